/*
 * Shows EMI plans in a RecyclerView and tracks one selected plan by adapter position. A tap
 * refreshes the previously selected row and the tapped row so onBindViewHolder repaints their
 * backgrounds, then passes the plan and its position to the listener. getSelectedEmi reads the
 * same stored position and gives null until a plan is tapped. The listener is invoked on every
 * tap, so setEmiPlanListener has to be called before rows can be clicked.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.R;

import datamodels.EmiPlansModel;

import java.util.List;

import listeners.EmiPlanListener;

public class EmiPlansAdapter extends RecyclerView.Adapter<EmiPlansAdapter.EmiPlanViewHolder> {

    public Context context;
    private List<EmiPlansModel> emiPlansList;
    private EmiPlanListener emiPlanListener;

    /**
     * -1 means no plan selected; onBindViewHolder tints only the row equal to this value.
     */
    int selected_position = -1;

    public EmiPlansAdapter(List<EmiPlansModel> emiPlansList, Context context) {
        this.emiPlansList = emiPlansList;
        this.context = context;
    }

    public class EmiPlanViewHolder extends RecyclerView.ViewHolder {

        private TextView tvEmiPlan;
        private TextView tvEmiInstalment;
        private TextView tvEmiTotalCost;

        EmiPlanViewHolder(View itemView) {
            super(itemView);
            tvEmiPlan = itemView.findViewById(R.id.txt_emi_plan);
            tvEmiInstalment = itemView.findViewById(R.id.txt_emi_instalment);
            tvEmiTotalCost = itemView.findViewById(R.id.txt_emi_total_cost);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pending removal or data change can leave the holder without a position;
                    // returning avoids storing -1 and indexing the list with it.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Refreshing the old row first clears its tint once the index moves to the
                    // tapped row.
                    notifyItemChanged(selected_position);
                    selected_position = getAdapterPosition();
                    notifyItemChanged(selected_position);
                    emiPlanListener.selectPlan(emiPlansList.get(selected_position), selected_position);
                }
            });
        }

    }

    public void setEmiPlanListener(EmiPlanListener emiPlanListener) {
        this.emiPlanListener = emiPlanListener;
    }

    public EmiPlansModel getSelectedEmi() {
        if (selected_position != -1) {
            return emiPlansList.get(selected_position);
        }
        return null;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public EmiPlanViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int i) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emi_plan, parent, false);

        return new EmiPlanViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull EmiPlanViewHolder emiPlanViewHolder, int i) {
        String planDescription = emiPlansList.get(i).getEmi_desc() + "@" + emiPlansList.get(i).getEmi_roi() + "%";
        emiPlanViewHolder.tvEmiPlan.setText(planDescription);

        // Double.toString prints raw values, so 1500.0 shows as "1500.0" and values of ten million
        // or more switch to forms such as "1.0E7".
        String instalment = Double.toString(emiPlansList.get(i).getEmi_amount());
        emiPlanViewHolder.tvEmiInstalment.setText(instalment);

        String totalCost = Double.toString(emiPlansList.get(i).getEmi_total_cost());
        emiPlanViewHolder.tvEmiTotalCost.setText(totalCost);

        // Both branches set a colour so a recycled holder never keeps an old tint; alpha 0x0C is
        // 12 of 255, a faint black overlay.
        emiPlanViewHolder.itemView.setBackgroundColor(selected_position == i ? Color.parseColor("#0C000000") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return emiPlansList.size();
    }

}
