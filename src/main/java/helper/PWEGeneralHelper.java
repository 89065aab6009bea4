/*
 * Helpers the screens share through one Context: action bar setup, toasts and a short-lived
 * no-internet banner; lists parsed from the stored merchant info (cancellation reasons, card type
 * patterns); the Luhn check; and image loading that tries PWECacheImageManager before starting a
 * PWEDownloadImageManager. The list getters re-read and re-parse the stored JSON on every call, so
 * getCardTypeObject does so on each lookup. setPWEActionBarTitle acts only when the Context is an
 * AppCompatActivity.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import datamodels.CancellationReasonModel;
import datamodels.CardValidationModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the screens share: the action bar, messages, cancellation reasons, card types, images. */
public class PWEGeneralHelper {
    private final Context context;

    public PWEGeneralHelper(Context context) {
        this.context = context;
    }

    public void setPWEActionBar(ActionBar actionBar, boolean show_home_as_up) {
        // A null bar, as in a theme without one, is ignored.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show_home_as_up);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void setPWEActionBarTitle() {
        if (context instanceof AppCompatActivity && ((AppCompatActivity) context).getSupportActionBar() != null) {
            ((AppCompatActivity) context).getSupportActionBar().setTitle("Payment");
        }
    }

    public void showPweToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows "No internet connection" at the bottom of the screen's root layout for a few seconds. */
    public void showNotInternetSnack(final View root) {
        // root must be a ViewGroup for the casts. The banner is added as its last child and
        // removed by postDelayed on root 3000 ms later.
        final TextView snack = new TextView(context);
        snack.setText("No internet connection");
        snack.setTextColor(Color.WHITE);
        snack.setBackgroundColor(Color.DKGRAY);
        snack.setPadding(32, 24, 32, 24);
        ((ViewGroup) root).addView(snack);
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) root).removeView(snack);
            }
        }, 3000);
    }

    /** The merchant's cancellation reasons, then the free-text "Other" as the last entry. */
    public List<CancellationReasonModel> getCancellationsReasonList() {
        ArrayList<CancellationReasonModel> list = new ArrayList<>();
        try {
            // The stored reasons are a JSON array of strings. If it cannot be parsed, the list
            // holds only "Other".
            JSONArray reasons = new JSONArray(new MerchentPaymentInfoHandler(context).getCancellationReasons());
            for (int i = 0; i < reasons.length(); i++) {
                list.add(new CancellationReasonModel(reasons.getString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Added after the try, so "Other" is present even when parsing fails.
        list.add(new CancellationReasonModel("Other"));
        return list;
    }

    public ArrayList<CardValidationModel> getCardTypeExpressionsList() {
        ArrayList<CardValidationModel> list = new ArrayList<>();
        try {
            // Each entry needs card_type and card_reg_exp. A missing one throws and ends the loop
            // with the types read so far, while a missing card_type_image becomes "".
            JSONArray types = new JSONArray(new MerchentPaymentInfoHandler(context).getCardTypes());
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                list.add(new CardValidationModel(type.getString("card_type"), type.getString("card_reg_exp"),
                        type.optString("card_type_image", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** The card type of that name, or one with no pattern and no image when it is unknown. */
    public CardValidationModel getCardTypeObject(String card_type) {
        for (CardValidationModel model : getCardTypeExpressionsList()) {
            // The match is exact and case-sensitive.
            if (model.getCard_type().equals(card_type)) {
                return model;
            }
        }
        return new CardValidationModel(card_type, "", "");
    }

    /** The Luhn (mod 10) check of a card number; false when it is empty or not all digits. */
    public boolean validatePweCardByLunh(String card_number) {
        // This rejects null, "" and any spaces or dashes, so callers must strip separators first.
        if (card_number == null || !card_number.matches("[0-9]+")) {
            return false;
        }
        int sum = 0;
        boolean double_it = false;
        // The loop walks from the rightmost digit and doubles every second one. For "18": 8 stays
        // 8, 1 doubles to 2, and the sum 10 ends in 0, so the check passes.
        for (int i = card_number.length() - 1; i >= 0; i--) {
            int digit = card_number.charAt(i) - '0';
            if (double_it) {
                digit *= 2;
                // A doubled digit above 9 loses 9, which equals the sum of its two digits; 7
                // becomes 14, then 5.
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            double_it = !double_it;
        }
        return sum % 10 == 0;
    }

    /**
     * Shows the placeholder, then the image of the URL: from the cache, keyed by the URL's last path
     * segment, or downloaded into it. An empty URL keeps the placeholder.
     */
    public void setImageToImageView(String url, ImageView imageView, int placeholder) {
        // The placeholder is set first, so the view shows it during a download and keeps it if the
        // download fails.
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty()) {
            return;
        }
        // A URL whose path ends in /img/bank.png is cached as bank.png, so two URLs with the same
        // last segment share one cache entry.
        String image_name = Uri.parse(url).getLastPathSegment();
        // A URL with no path segment gives null, and the placeholder stays with no download.
        Bitmap cached = image_name == null ? null : PWECacheImageManager.getImage(context, image_name);
        if (cached != null) {
            imageView.setImageBitmap(cached);
        } else if (image_name != null) {
            // A new task per call: it caches the image and then sets it on this view once the
            // download finishes.
            PWEDownloadImageManager download = new PWEDownloadImageManager(context, image_name);
            download.setImageView(imageView);
            download.execute(url);
        }
    }
}
