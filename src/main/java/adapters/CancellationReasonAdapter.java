/*
 * Lists cancellation reasons in a RecyclerView, each row showing the reason text and a radio
 * button that mirrors the model's selected flag. Tapping the row or its radio button sends that
 * row's model and position to the CancelReasonListener given through setCancelReasonListener. The
 * adapter never changes the selected flag itself, so a row's check changes only when the list
 * models change and the rows are bound again. The listener must be set before any row is clicked,
 * because both click handlers call it directly.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.R;

import datamodels.CancellationReasonModel;

import java.util.List;

import listeners.CancelReasonListener;

public class CancellationReasonAdapter extends RecyclerView.Adapter<CancellationReasonAdapter.CancellViewHolder> {

    public Context context;
    public AppCompatActivity activity;
    /**
     * Held by reference, not copied: its size is the item count, and each bind reads the text and
     * selected flag from it.
     */
    private List<CancellationReasonModel> CRList;
    private CancelReasonListener c_r_Listener;

    /**
     * Both click handlers call this listener, always with true as the second argument, so a
     * deselection is never reported from here.
     */
    public void setCancelReasonListener(CancelReasonListener c_r_Listener) {
        this.c_r_Listener = c_r_Listener;
    }

    public CancellationReasonAdapter(List<CancellationReasonModel> list, Context context, AppCompatActivity activity) {
        CRList = list;
        this.context = context;
        this.activity = activity;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public CancellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the parent only supplies layout params and the RecyclerView
        // adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cancellation_reason, parent, false);
        return new CancellViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CancellViewHolder holder, final int position) {

        holder.tv_reason.setText(CRList.get(position).getReason());

        // The check state is always set because holders are recycled. Otherwise a reused row could
        // keep the previous row's check.
        holder.rb_select_reason.setChecked(CRList.get(position).isSelected_flag());
        // The row and the radio button make the same call, so a tap anywhere on the row picks the
        // reason.
        holder.linearRootHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c_r_Listener.selectReason(CRList.get(position), true, position);
            }
        });


        holder.rb_select_reason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c_r_Listener.selectReason(CRList.get(position), true, position);
            }
        });
    }


    @Override
    public int getItemCount() {
        return CRList.size();
    }

    public class CancellViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_reason;
        private RadioButton rb_select_reason;
        private LinearLayout linearRootHolder;

        /**
         * The three views are looked up once per holder, and every later bind of a recycled holder
         * reuses them.
         */
        CancellViewHolder(View itemView) {
            super(itemView);


            linearRootHolder = (LinearLayout) itemView.findViewById(R.id.linear_root_c_reason);

            tv_reason = (TextView) itemView.findViewById(R.id.txt_cn_reason);
            rb_select_reason = (RadioButton) itemView.findViewById(R.id.rb_cn_reason);
        }
    }
}
