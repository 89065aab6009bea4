/*
 * Lists the banks for debit card plus ATM PIN payment, one row per bank with its name and logo,
 * and narrows the list as the user types. The adapter shares the caller's list object and takes a
 * snapshot of it once, in the constructor, so banks the caller adds later never come back after a
 * filter.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.DebitAtmPinBankModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The debit+ATM PIN banks. filter() narrows the caller's own list in place, from a copy of every
 * bank, so the caller's list.get(position) is the bank on that row.
 */
public class DebitAtmPinAdapter extends ArrayAdapter<DebitAtmPinBankModel> {
    private final Activity context;
    private final ArrayList<DebitAtmPinBankModel> banks;
    private final ArrayList<DebitAtmPinBankModel> all_banks;
    private final PWEGeneralHelper generalHelper;

    public DebitAtmPinAdapter(Activity context, ArrayList<DebitAtmPinBankModel> banks) {
        super(context, R.layout.item_netbanking_child, banks);
        this.context = context;
        this.banks = banks;
        all_banks = new ArrayList<>(banks);
        generalHelper = new PWEGeneralHelper(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = view != null ? view : context.getLayoutInflater().inflate(R.layout.item_netbanking_child, parent, false);
        DebitAtmPinBankModel bank = banks.get(position);
        ((TextView) row.findViewById(R.id.netbaning_bank_name)).setText(bank.bank_name);
        // "NA" marks a bank without an image: an empty URL goes to the helper with the default
        // bank icon instead of a URL built from "NA".
        String image = bank.bank_image_name.equals("NA") ? "" : PWEStaticDataModel.REST_BASE_URL + bank.bank_image_name;
        generalHelper.setImageToImageView(image, (ImageView) row.findViewById(R.id.netbaning_bank_logo),
                PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        return row;
    }

    /** Keeps the banks whose name contains the (lower-case) text; empty text shows them all. */
    public void filter(String text) {
        // Clearing and refilling the shared list, rather than assigning a new one, keeps the
        // ArrayAdapter and the caller on the same object. Only the bank name is lower-cased, so
        // the caller passes lower-case text: "ban" matches a bank named "XYZ Bank" because its
        // name becomes "xyz bank".
        banks.clear();
        for (DebitAtmPinBankModel bank : all_banks) {
            if (bank.bank_name.toLowerCase(Locale.getDefault()).contains(text)) {
                banks.add(bank);
            }
        }
        notifyDataSetChanged();
    }
}
