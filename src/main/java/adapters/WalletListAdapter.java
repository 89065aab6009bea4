/*
 * Lists wallets and cash cards with a name, a logo and a selection mark, and filters them by name.
 * The displayed list is the same object given to ArrayAdapter, while back_up_cash_card_list keeps
 * every item; filter rebuilds the displayed list from that full set. Selection lives in each
 * model's isBankSelected flag rather than in a position, so it holds through filtering because
 * both lists share the same model objects. A tap marks the tapped item, clears every other item in
 * the full set, rebinds and reports the item and its displayed position to the listener.
 */
package adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.CashCardWalletDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;

import java.util.ArrayList;
import java.util.Locale;

import listeners.PWEWalletListener;

public class WalletListAdapter extends ArrayAdapter<CashCardWalletDataModel> {

    private final Activity context;
    private ArrayList<CashCardWalletDataModel> cash_card_names;
    private int selectedPosition = -1;
    public PWEWalletListener walletListener;
    /**
     * addAll copies references, so flag changes made through this list show up in the displayed
     * list too.
     */
    private ArrayList<CashCardWalletDataModel> back_up_cash_card_list;

    public WalletListAdapter(Activity context, ArrayList<CashCardWalletDataModel> cash_card_names) {
        super(context, R.layout.item_wallet_cashcard, cash_card_names);
        this.context = context;
        this.cash_card_names = cash_card_names;
        back_up_cash_card_list = new ArrayList<>();
        back_up_cash_card_list.addAll(cash_card_names);
    }

    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on each call, so nothing carries over from a recycled view.
        View rowView = inflater.inflate(R.layout.item_wallet_cashcard, null, true);

        TextView wallet_name = rowView.findViewById(R.id.text_wallet_pay_cash);
        ImageView wallet_logo = rowView.findViewById(R.id.img_wallet_logo);
        ImageView img_view_selected = rowView.findViewById(R.id.img_select_image);
        LinearLayout linearLayout = rowView.findViewById(R.id.linear_wallet_item_root);

        wallet_name.setText(cash_card_names.get(position).bank_name);

        wallet_logo.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);

        try {
            // The cache key is cash_card_img_name while the download path is cash_card_img_url;
            // the downloader stores under the same name.
            final Bitmap bitmap_from_cache = PWECacheImageManager.getImage(context, cash_card_names.get(position).cash_card_img_name);
            if (bitmap_from_cache == null) {

                final String[] bankURL = {PWEStaticDataModel.REST_BASE_URL + cash_card_names.get(position).cash_card_img_url};
                PWEDownloadImageManager pweDownloadImageManager = new PWEDownloadImageManager(context, cash_card_names.get(position).cash_card_img_name);
                pweDownloadImageManager.setImageView(wallet_logo);
                pweDownloadImageManager.execute(bankURL);
            } else {
                wallet_logo.setImageBitmap(bitmap_from_cache);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walking the full set clears items hidden by the filter too: with 2 of 5 shown,
                // tapping one sets it true and the other four false.
                for (int i = 0; i < back_up_cash_card_list.size(); i++) {
                    CashCardWalletDataModel cashCardWalletDataModel = back_up_cash_card_list.get(i);
                    if (cash_card_names.get(position).cash_card_id == cashCardWalletDataModel.cash_card_id) {
                        cashCardWalletDataModel.isBankSelected = true;
                    } else {
                        cashCardWalletDataModel.isBankSelected = false;
                    }
                }
                notifyDataSetChanged();
                // position is the index in the filtered list at bind time, not in the full set.
                walletListener.selectWallet(cash_card_names.get(position), position);
            }
        });
        // Read from the model flag, so a rebind after a tap or filter shows the mark on the right
        // row.
        if (cash_card_names.get(position).isBankSelected) {
            img_view_selected.setBackgroundDrawable(context.getResources().getDrawable(PWEStaticDataModel.PWEDefaultSelectedIcon));
        } else {
            img_view_selected.setBackgroundDrawable(null);
        }
        return rowView;
    }

    public void setPWEWalletListener(PWEWalletListener walletListener) {
        this.walletListener = walletListener;
    }

    public void filter(String charText) {
        // Both the query and each name are lowercased with the default locale, so matching ignores
        // case.
        charText = charText.toLowerCase(Locale.getDefault());
        // Clearing the adapter's own list empties the view until matching items are added back
        // below.
        cash_card_names.clear();
        // An empty query restores every item; "card" would keep any name containing "Card".
        if (charText.length() == 0) {
            cash_card_names.addAll(back_up_cash_card_list);
        } else {
            for (CashCardWalletDataModel cashCardWalletDataModel : back_up_cash_card_list) {
                if (cashCardWalletDataModel.bank_name.toLowerCase(Locale.getDefault()).contains(charText)) {
                    cash_card_names.add(cashCardWalletDataModel);
                }
            }
        }
        notifyDataSetChanged();
    }


}
