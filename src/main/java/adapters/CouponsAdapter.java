/*
 * Shows coupons as cards in a RecyclerView and lets the user pick coupons up to a total worth.
 * Each bind fills in the brand, title, formatted price and image, and shows the selected icon when
 * coupon_selectedFlag is 1. Tapping a card toggles that flag. A coupon can be selected only if
 * PWEStaticDataModel.SELECTED_COUPON_WORTH plus its price stays within ALLOWED_COUPON_WORTH, while
 * deselecting is never limited. Each change is reported to the selectedCouponListener with the
 * coupon, its new state and its position. The adapter only reads SELECTED_COUPON_WORTH, so the
 * limit check uses whatever value it holds at click time. Tapping the coupon image opens
 * PWECouponsDetailActivity with that coupon.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.PWECouponsDetailActivity;
import com.mellalix.payment.kit.R;

import datamodels.CouponDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.text.DecimalFormat;
import java.util.List;

import listeners.selectedCouponListener;

public class CouponsAdapter extends RecyclerView.Adapter<CouponsAdapter.CouponViewHolder> {

    /**
     * Loaded once in the constructor from PWEDefaultSelectedIcon and shared by every row as the
     * select button's right compound drawable.
     */
    public Drawable isSelectedDrawable;
    public Context context;
    public PWEGeneralHelper generalHelper;
    public AppCompatActivity activity;
    /**
     * These four worth fields are overwritten on each card click, so they hold only the numbers
     * from the most recent click.
     */
    public double current_coupon_cost;
    public double allowedCouponWorth;
    public double selectedCouponWorth;
    public double new_selected_worth;
    private int is_filter_flag = 0;
    private selectedCouponListener selectedCouponListener;
    private List<CouponDataModel> CouponDataList;

    /**
     * The listener must be set before a card is clicked, because both toggle branches call it
     * without a check.
     */
    public void setSelectedCouponListener(selectedCouponListener selectedCouponListener) {
        this.selectedCouponListener = selectedCouponListener;
    }

    public CouponsAdapter(List<CouponDataModel> list, Context context, AppCompatActivity activity) {
        CouponDataList = list;
        // The helper is built from the adapter's context and used on every bind to load the coupon
        // image.
        generalHelper = new PWEGeneralHelper(context);
        this.context = context;
        this.activity = activity;
        is_filter_flag = 0;
        isSelectedDrawable = ContextCompat.getDrawable(context, PWEStaticDataModel.PWEDefaultSelectedIcon);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_coupon, parent, false);
        return new CouponViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CouponsAdapter.CouponViewHolder holder, final int position) {

        holder.textview_coupons_brand.setText(CouponDataList.get(position).coupon_brand);
        holder.textview_coupons_title.setText(CouponDataList.get(position).coupon_offer_title);

        // Going through the float's decimal string keeps the printed value: 9.99f becomes 9.99,
        // while a plain widening cast gives 9.989999771118164.
        double price = Double.parseDouble(Float.toString(CouponDataList.get(position).coupon_price));

        // "##.##" keeps at most two decimals and drops trailing zeros, so 12.456 becomes "12.46",
        // 12.5 becomes "12.5" and 12.0 becomes "12". With the space added here and the one added
        // on the next line, the text starts with two spaces.
        String longPrice = " " + new DecimalFormat("##.##").format(price);

        holder.textview_coupons_price.setText(" " + longPrice);

        // The icon is set or cleared on every bind, so a recycled holder never shows another
        // coupon's selection.
        if(CouponDataList.get(position).coupon_selectedFlag==1)
        {
            holder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null , isSelectedDrawable, null);
        }
        else
        {
            holder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null , null, null);
        }

        holder.image_view_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CouponDataModel coupon = CouponDataList.get(position);
                Intent intent = new Intent(context, PWECouponsDetailActivity.class);
                Bundle bundle = new Bundle();
                // The whole coupon goes in as a Serializable extra under the key "selectedCoupon".
                bundle.putSerializable("selectedCoupon", coupon);
                intent.putExtras(bundle);
                activity.startActivity(intent);

            }
        });


        // Passes PWEDefaultPlaceholder to the helper as the placeholder for this coupon's image.
        generalHelper.setImageToImageView(CouponDataList.get(position).coupon_image_location, holder.image_coupon, PWEStaticDataModel.PWEDefaultPlaceholder);


        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both limits are read from the static model on each click, so a change made
                // elsewhere applies on the next tap.
                allowedCouponWorth = PWEStaticDataModel.ALLOWED_COUPON_WORTH;
                selectedCouponWorth = PWEStaticDataModel.SELECTED_COUPON_WORTH;
                current_coupon_cost = CouponDataList.get(position).coupon_price;

                // Example: with 300 already selected, a limit of 500 and a price of 250, the total
                // is 550, which is over 500, so the toast is shown. A price of 200 gives exactly
                // 500 and is accepted, because the check is inclusive.
                new_selected_worth = selectedCouponWorth + current_coupon_cost;

                if (CouponDataList.get(position).coupon_selectedFlag==0) {

                    if (new_selected_worth <= allowedCouponWorth) {
                        // The model's flag is set before the icon and the callback, so a later
                        // rebind of this row shows the same state.
                        CouponDataList.get(position).coupon_selectedFlag = 1;
                        holder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null , isSelectedDrawable, null);
                        selectedCouponListener.selectedCouponPrice(CouponDataList.get(position), true, position);

                    } else {
                        Toast.makeText(context, "Sorry ! you can not select more coupons", Toast.LENGTH_LONG).show();
                    }

                } else {

                    // Deselecting skips the worth check and always succeeds.
                    CouponDataList.get(position).coupon_selectedFlag = 0;
                    holder.buttonSelect.setCompoundDrawablesWithIntrinsicBounds(null, null , null, null);
                    selectedCouponListener.selectedCouponPrice(CouponDataList.get(position), false, position);

                }

            }

        });
    }

    @Override
    public int getItemCount() {
        return CouponDataList.size();
    }

    public class CouponViewHolder extends RecyclerView.ViewHolder {


        private CardView cv;
        private TextView textview_coupons_brand;
        private TextView textview_coupons_title;
        private ImageView image_coupon;
        private TextView textview_coupons_price;
        private ImageView image_view_coupon;
        private Button buttonView;
        private Button buttonSelect;

        /**
         * Each view is looked up once by id when the holder is created.
         */
        CouponViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cardviewCoupons);
            textview_coupons_brand = (TextView) itemView.findViewById(R.id.text_coupons_brand_name);
            textview_coupons_title = (TextView) itemView.findViewById(R.id.text_coupons_offer_title);
            textview_coupons_price = (TextView) itemView.findViewById(R.id.text_coupon_price);
            image_coupon = (ImageView) itemView.findViewById(R.id.img_coupon);
            image_view_coupon = (ImageView) itemView.findViewById(R.id.image_view_view_coupon);
            buttonSelect = (Button) itemView.findViewById(R.id.button_select_coupon);
        }
    }
}
