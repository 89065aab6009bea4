/*
 * Fills a grid of UPI payment options, each cell holding an icon, an optional label and a check
 * mark. Selection is kept twice: selectedPosition, which every bind uses to show or hide the
 * check, and last_selected_view, which lets a tap hide the previous check directly without a
 * rebind. selectUpiOption updates both and notifies the listener, while setSelectedPosition
 * changes only the index and rebinds the whole grid. Icons come from the image cache by file name,
 * or are downloaded from the REST base URL and shown in the cell when not cached.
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

import datamodels.PWEStaticDataModel;
import datamodels.PWEUPIOptionsDataModel;

import helper.PWECacheImageManager;
import helper.PWEDownloadImageManager;
import helper.PWEGeneralHelper;

import java.util.ArrayList;

import listeners.PWEUpiOptionListener;

/**
 * Grid of UPI options. A tap moves the check mark from the last selected view to the tapped one;
 * each bind shows it only on the selected position.
 */
public class PWEUpiOptionsGridAdapter extends ArrayAdapter<PWEUPIOptionsDataModel> {

    private final Activity context;
    private ArrayList<PWEUPIOptionsDataModel> upi_option_list;
    /**
     * Stays -1 until a tap or the automatic default selection during a bind.
     */
    private int selectedPosition = -1;
    public PWEUpiOptionListener upiOptionListener;
    /**
     * Holds the option layout passed to select, not the cell root; its parent is where the check
     * is found.
     */
    public View last_selected_view;
    public PWEGeneralHelper generalHelper;

    public PWEUpiOptionsGridAdapter(Activity context, ArrayList<PWEUPIOptionsDataModel> upi_option_list) {
        super(context, R.layout.item_grid_upi_option, upi_option_list);
        this.context = context;
        this.generalHelper = new PWEGeneralHelper(context);
        this.upi_option_list = upi_option_list;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = view;
        final ViewHolder viewHolder;
        if (view == null) {
            // With a null root the attachToRoot flag has no effect and the XML root's layout
            // params are dropped.
            rowView = inflater.inflate(R.layout.item_grid_upi_option, null, true);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }


        // Only the selected option's cell shows the check, so a reused cell shows no earlier selection.
        viewHolder.image_check.setImageResource(PWEStaticDataModel.PWEDefaultSelectedIcon);
        viewHolder.image_check.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);

        // The default icon is set first so a reused cell does not show the previous option's icon
        // while a download runs.
        viewHolder.imageView.setImageResource(PWEStaticDataModel.PWEDefaultBankPaymentIcon);

        try {
            String[] imgName = upi_option_list.get(position).getImage().split("/");
            // The last path segment is the cache key, e.g. "icons/upi/option1.png" gives
            // "option1.png", and the downloader receives the same name.
            String image_name = imgName[imgName.length - 1];
            final Bitmap bitmap_from_cache = PWECacheImageManager.getImage(context, image_name);
            if (bitmap_from_cache == null) {

                // Wrapped in an array because execute takes its URLs as varargs.
                final String[] bankURL = {PWEStaticDataModel.REST_BASE_URL + upi_option_list.get(position).getImage()};
                PWEDownloadImageManager pweDownloadImageManager = new PWEDownloadImageManager(context, image_name);
                pweDownloadImageManager.setImageView(viewHolder.imageView);
                pweDownloadImageManager.execute(bankURL);
            } else {
                viewHolder.imageView.setImageBitmap(bitmap_from_cache);
            }
        } catch (Exception e) {
            // Any failure here, such as a null image path, leaves the default icon in place.
            e.printStackTrace();
        }

        if (upi_option_list.get(position).isShow_label()) {
            viewHolder.tvDisplayName.setVisibility(View.VISIBLE);
            viewHolder.tvDisplayName.setText(upi_option_list.get(position).getLable());
        } else {
            // INVISIBLE rather than GONE keeps the label's space so cells stay aligned.
            viewHolder.tvDisplayName.setVisibility(View.INVISIBLE);
        }

        // Google Pay is selected by default while no option has been selected yet
        if (selectedPosition == -1 && upi_option_list.get(position).getKey().equals("gpay")) {
            // upiOptionListener must be set before the grid is displayed.
            selectUpiOption(viewHolder.linearRoot, position);
        }

        // Re-registered on every bind so the captured position matches the option now shown in
        // this cell.
        viewHolder.linearRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUpiOption(v, position);
            }
        });
        return rowView;
    }

    private void selectUpiOption(View v, int position) {
        // The listener hears of the choice before any check mark changes.
        upiOptionListener.selectUPIOption(upi_option_list.get(position), position);
        if (last_selected_view != null) {
            deselect(last_selected_view);
        }
        select(v);
        last_selected_view = v;
        // Kept in step with last_selected_view so a later rebind shows the check on the same cell.
        selectedPosition = position;
    }

    private void select(View v) {
        // v is the option's layout (linear_upi_option_root). Its parent, the cell root, must be a
        // LinearLayout that contains img_select_upi, or the cast or lookup fails.
        LinearLayout linear_root = (LinearLayout) v.getParent();
        linear_root.findViewById(R.id.img_select_upi).setVisibility(View.VISIBLE);
    }

    private void deselect(View v) {
        // Needs the same parent layout as select; it hides the check that an earlier select
        // showed.
        LinearLayout linear_root = (LinearLayout) v.getParent();
        linear_root.findViewById(R.id.img_select_upi).setVisibility(View.INVISIBLE);
    }

    public void setPWEUpiOptionListener(PWEUpiOptionListener upiOptionListener) {
        this.upiOptionListener = upiOptionListener;
    }

    private static class ViewHolder {
        private LinearLayout linearRoot;
        private ImageView image_check;
        private ImageView imageView;
        private TextView tvDisplayName;

        public ViewHolder(View view) {
            linearRoot = view.findViewById(R.id.linear_upi_option_root);
            image_check = view.findViewById(R.id.img_select_upi);
            imageView = view.findViewById(R.id.img_upi_option);
            tvDisplayName = view.findViewById(R.id.text_upi_option_display_name);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * last_selected_view is left as is; the rebind shows the check only at the new index.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
