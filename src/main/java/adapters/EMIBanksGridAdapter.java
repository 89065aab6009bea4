/*
 * Fills a grid of EMI banks, each cell showing the bank's display name and logo. getView inflates
 * a new cell on every call instead of reusing the passed view. It sets the default bank icon
 * first, then shows the logo from PWECacheImageManager when one is cached for the bank's image
 * name. Otherwise it starts a PWEDownloadImageManager aimed at that cell's image view. Any
 * exception while loading the image is printed, and the cell is returned showing whatever it
 * already has.
 */
package adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import datamodels.EmiBanksModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;

import java.util.ArrayList;

public class EMIBanksGridAdapter extends ArrayAdapter<EmiBanksModel> {

    /**
     * An Activity is required here, not a plain Context, because getView needs getLayoutInflater
     * from it.
     */
    private final Activity context;
    private ArrayList<EmiBanksModel> bank_list;
    private ArrayList<EmiBanksModel> back_up_bank_list;

    public EMIBanksGridAdapter(Activity context, ArrayList<EmiBanksModel> bank_list) {
        // The live list is handed to ArrayAdapter, so the count and items it reports follow
        // bank_list.
        super(context, R.layout.item_payment_option, bank_list);
        this.context = context;
        this.bank_list = bank_list;
        // This is a separate list holding the same entries, so adding to or removing from
        // bank_list leaves it unchanged.
        this.back_up_bank_list = new ArrayList<EmiBanksModel>();
        this.back_up_bank_list.addAll(bank_list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        // A null root means the layout's own params are not resolved against the grid, and the
        // attach flag has no effect.
        View rowView = inflater.inflate(R.layout.item_payment_option, null, true);

        TextView text_payment_option = (TextView) rowView.findViewById(R.id.text_payment_option);
        final ImageView  imageViewLoader = (ImageView) rowView.findViewById(R.id.img_payment_option);

        text_payment_option.setText(bank_list.get(position).getBank_display_name());

        try {

            // The default icon goes in first, so the cell shows it while a download runs or if the
            // download never delivers.
            imageViewLoader.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);

            // The cache is looked up by the bank image name, and the downloader is created with
            // that same name.
            Bitmap mIcon = PWECacheImageManager.getImage(context, bank_list.get(position).getBank_image_name());
            if (mIcon== null) {
                // Not cached yet: download the bank logo into the image view
                String[] downLoadParams = {PWEStaticDataModel.REST_BASE_URL + bank_list.get(position).getBank_logo()};
                PWEDownloadImageManager downloadImageManager = new PWEDownloadImageManager(context, bank_list.get(position).getBank_image_name());
                downloadImageManager.setImageView(imageViewLoader);
                downloadImageManager.execute(downLoadParams);
            } else {
                imageViewLoader.setImageBitmap(mIcon);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return rowView;

    }
}
