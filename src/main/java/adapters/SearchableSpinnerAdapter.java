/*
 * Draws each bank row of the searchable spinner with the row layout that the caller passes in, and
 * returns the same view for the drop-down list so both look alike. That layout must contain
 * netbaning_bank_name and netbaning_bank_logo, which getView looks up on every row.
 */
package adapters;

import android.app.Activity;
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
 * The other banks in the searchable spinner, over the caller's list. Row 0 is the caller's
 * placeholder, shown with its drawable.
 */
public class SearchableSpinnerAdapter extends ArrayAdapter<NetBankingChild> {
    private final Activity context;
    private final int resource;
    private final PWEGeneralHelper generalHelper;

    public SearchableSpinnerAdapter(Activity context, int resource, ArrayList<NetBankingChild> banks) {
        super(context, resource, banks);
        this.context = context;
        this.resource = resource;
        generalHelper = new PWEGeneralHelper(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view != null ? view : context.getLayoutInflater().inflate(resource, parent, false);
        NetBankingChild bank = getItem(position);
        ((TextView) row.findViewById(R.id.netbaning_bank_name)).setText(bank.getName());
        ImageView logo = row.findViewById(R.id.netbaning_bank_logo);
        // A non-zero drawable id takes precedence, as for the caller's placeholder row; otherwise
        // the logo is loaded from the base URL plus the bank's image path, with the default bank
        // icon handed along.
        if (bank.getImage() != 0) {
            logo.setImageResource(bank.getImage());
        } else {
            generalHelper.setImageToImageView(PWEStaticDataModel.REST_BASE_URL + bank.getImage_Path(), logo,
                    PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        }
        return row;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getView(position, view, parent);
    }
}
