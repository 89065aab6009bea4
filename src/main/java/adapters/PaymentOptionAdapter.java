/*
 * Fills a grid of payment ways from the caller's list, each cell inflated from item_payment_option
 * or reused from the view given. The label is set as text and the image as a drawable resource id,
 * so these cells load nothing over the network, unlike the bank grids. Both are set on every call,
 * so a reused cell never shows another way's label or image.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.PayMethodCommonListModel;

import java.util.ArrayList;

/** The grid of the ways to pay, in list order: each cell shows its label and image. */
public class PaymentOptionAdapter extends ArrayAdapter<PayMethodCommonListModel> {
    private final Activity context;

    public PaymentOptionAdapter(Activity context, ArrayList<PayMethodCommonListModel> pay_options) {
        super(context, R.layout.item_payment_option, pay_options);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View cell = view != null ? view : context.getLayoutInflater().inflate(R.layout.item_payment_option, parent, false);
        ((TextView) cell.findViewById(R.id.text_payment_option)).setText(getItem(position).label);
        ((ImageView) cell.findViewById(R.id.img_payment_option)).setImageResource(getItem(position).image);
        return cell;
    }
}
