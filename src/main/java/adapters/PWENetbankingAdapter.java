/*
 * Draws the grid of popular banks, each cell with the bank's name and a logo loaded from the
 * gateway's base URL plus its image path, and marks one cell as selected. Because cells are
 * recycled, every getView sets the background either way, so a reused cell never keeps an old
 * highlight.
 */
package adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.NetBankingChild;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;

/**
 * The grid of popular banks. It shows the caller's list itself, which the caller fills after
 * creating it, and highlights the selected cell (-1 for none).
 */
public class PWENetbankingAdapter extends ArrayAdapter<NetBankingChild> {
    private final Activity context;
    private final PWEGeneralHelper generalHelper;
    private int selectedPosition = -1;

    public PWENetbankingAdapter(Activity context, ArrayList<NetBankingChild> banks) {
        super(context, R.layout.item_payment_option, banks);
        this.context = context;
        generalHelper = new PWEGeneralHelper(context);
    }

    /**
     * Redraws the whole grid so the old cell loses its highlight and the new one gains it; -1, or
     * any position outside the grid, matches no cell and clears the highlight.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View cell = view != null ? view : context.getLayoutInflater().inflate(R.layout.item_payment_option, parent, false);
        NetBankingChild bank = getItem(position);
        ((TextView) cell.findViewById(R.id.text_payment_option)).setText(bank.getName());
        generalHelper.setImageToImageView(PWEStaticDataModel.REST_BASE_URL + bank.getImage_Path(),
                (ImageView) cell.findViewById(R.id.img_payment_option), PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        cell.setBackgroundColor(position == selectedPosition ? Color.parseColor("#C8E6C9") : Color.TRANSPARENT);
        return cell;
    }
}
