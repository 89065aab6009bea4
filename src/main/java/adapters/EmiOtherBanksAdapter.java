/*
 * Supplies rows for a dropdown or list of EMI banks, each showing a bank's display name beside a
 * logo. Every override reads the list handed to the constructor rather than ArrayAdapter's own
 * storage, which stays empty because only a layout id is passed to super. Both view methods share
 * one builder that inflates a row once, keeps its child views in a ViewHolder stored as the view's
 * tag and refills them for recycled rows. Logos load through the general helper, from the REST
 * base URL joined with each bank's logo path.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mellalix.payment.kit.R;

import datamodels.EmiBanksModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;

public class EmiOtherBanksAdapter extends ArrayAdapter<String> {
    private PWEGeneralHelper generalHelper;
    /**
     * Sole source of rows: getCount, getItem and getCustomView all index it, so it must be set
     * before the adapter is shown.
     */
    ArrayList<EmiBanksModel> list;
    Activity context;

    public EmiOtherBanksAdapter(@NonNull Activity context, int resource, ArrayList<EmiBanksModel> list) {
        super(context, resource);
        generalHelper = new PWEGeneralHelper(context);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Nullable
    @Override
    public String getItem(int position) {
        // Returns the display name rather than the model, to match the String type parameter.
        return list.get(position).getBank_display_name();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means layout params on the XML root are not applied.
            convertView = inflater.inflate(R.layout.item_netbanking_child, null);

            viewHolder = new ViewHolder();

            viewHolder.bankNamne = convertView.findViewById(R.id.netbaning_bank_name);
            viewHolder.imageView = convertView.findViewById(R.id.netbaning_bank_logo);
            viewHolder.linearRoot = (LinearLayout) convertView.findViewById(R.id.linear_root_layout);
            convertView.setTag(viewHolder);
        } else {
            // The tag is the ViewHolder set above; a recycled row from another layout would fail
            // this cast.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.bankNamne.setText(list.get(position).getBank_display_name());

        // The first entry is the search row and shows a search icon instead of a bank logo
        if (position == 0) {
            generalHelper.setImageToImageView("", viewHolder.imageView, android.R.drawable.ic_menu_search);
        } else {
            // The path is appended with no separator added, so the base URL or logo path must
            // supply the slash.
            String bankURL = PWEStaticDataModel.REST_BASE_URL + list.get(position).getBank_logo();
            generalHelper.setImageToImageView(bankURL, viewHolder.imageView, PWEStaticDataModel.PWEDefaultBankPaymentIcon);
        }


        return convertView;
    }

    public class ViewHolder {
        TextView bankNamne;
        ImageView imageView;
        LinearLayout linearRoot;
    }
}
