/*
 * Builds the discount-code sheet from the stored code list of one mode and runs a tapped or typed
 * code through two checks: the screen's check first, then the gateway's validate call. When the
 * gateway accepts the code, its amounts are stored through PayAmountHelper, the sheet closes and
 * the screen is asked to redraw. setUpiVA and setBankCode must be called before a code is applied
 * if their values are to go with the request, because both start as empty strings. The listener is
 * optional: without it no screen check runs and the request goes out at once.
 */
package helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mellalix.payment.kit.R;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import clientRequestsApi.RetroAPI;

import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import java.util.ArrayList;

import listeners.DiscountCodeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The discount codes of one payment mode, and the sheet that applies one. The screen checks its
 * own fields first (DiscountCodeListener.validateApplyDiscount); the gateway then checks the code
 * for the mode and reckons its amounts, which are stored through PayAmountHelper so that the
 * screen's getters and the payment (discount_code) carry it.
 */
public class PWEDiscountCodeHelper {
    private final Activity activity;
    /**
     * Picks which stored codes are listed, goes to the gateway, and becomes the "mode" key under
     * which the amounts are stored, so they only show on screens that ask for this same mode.
     */
    private final String mode_for_discount;
    /**
     * Sent to the gateway together with mode_for_discount; nothing else here reads it.
     */
    private final String mode;
    private DiscountCodeListener discountCodeListener;
    /**
     * Sent with every validate request, including as "" when setUpiVA was never called.
     */
    private String upiVA = "";
    private String bank_code = "";

    public PWEDiscountCodeHelper(Activity activity, String mode_for_discount, String mode) {
        this.activity = activity;
        this.mode_for_discount = mode_for_discount;
        this.mode = mode;
    }

    public void setDiscountCodeListener(DiscountCodeListener discountCodeListener) {
        this.discountCodeListener = discountCodeListener;
    }

    public void setUpiVA(String upiVA) { this.upiVA = upiVA; }

    public String getUpiVA() { return upiVA; }

    public void setBankCode(String bank_code) { this.bank_code = bank_code; }

    /** The merchant's discount codes for that mode (e.g. "netbankingview"). */
    public ArrayList<DiscountCodeDataModel> getDiscountCodeList(String mode_for_discount) {
        ArrayList<DiscountCodeDataModel> list = new ArrayList<>();
        try {
            // The stored codes are one JSON array. Unparsable text, or an entry without
            // discount_code, ends the loop and keeps the codes read so far.
            JSONArray codes = new JSONArray(new MerchentPaymentInfoHandler(activity).getDiscountCodes());
            for (int i = 0; i < codes.length(); i++) {
                JSONObject code = codes.getJSONObject(i);
                // optString gives "" for an entry with no mode, so such an entry never matches a
                // real mode.
                if (code.optString("mode").equals(mode_for_discount)) {
                    list.add(new DiscountCodeDataModel(code.getString("discount_code"), code.optString("discount_type"),
                            code.optString("description"), code.optString("mode")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Opens the sheet: the mode's codes to tap, and a box to type one. */
    public void openBottomSheetApplyCoupon(Activity activity) {
        final Dialog sheet = new Dialog(activity, R.style.MaterialDialogSheet);
        sheet.setContentView(activity.getLayoutInflater().inflate(R.layout.bottom_sheet_discount_code, null));
        sheet.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sheet.getWindow().setGravity(Gravity.BOTTOM);
        final EditText editCode = sheet.findViewById(R.id.edit_discount_code);
        final TextView textError = sheet.findViewById(R.id.text_discount_code_error);
        ListView listCodes = sheet.findViewById(R.id.list_discount_codes);
        Button buttonApply = sheet.findViewById(R.id.button_apply_discount_code);

        // rows is built in the same order as codes, so a tapped row position indexes straight into
        // codes.
        final ArrayList<DiscountCodeDataModel> codes = getDiscountCodeList(mode_for_discount);
        ArrayList<String> rows = new ArrayList<>();
        for (DiscountCodeDataModel code : codes) {
            rows.add(code.discount_code + "  " + code.description);
        }
        listCodes.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        listCodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The screen hears of the tapped code before its validateApplyDiscount check runs.
                if (discountCodeListener != null) {
                    discountCodeListener.applySelectedDiscountCode(codes.get(position), position);
                }
                // The tapped code is put in the box and applied from the box's text, the same path
                // the Apply button takes.
                editCode.setText(codes.get(position).discount_code);
                applyDiscountCode(editCode.getText().toString(), sheet, textError);
            }
        });
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyDiscountCode(editCode.getText().toString(), sheet, textError);
            }
        });
        sheet.show();
    }

    private void applyDiscountCode(final String code, final Dialog sheet, final TextView textError) {
        // A missing listener gives an empty object, so status falls to its default below and the
        // optString fields sent to the gateway are all "".
        JSONObject validation = discountCodeListener == null ? new JSONObject() : discountCodeListener.validateApplyDiscount(code);
        // The default is true only when there is no listener. A listener whose answer lacks
        // "status" therefore blocks the code, and its error_message (or "") is shown.
        if (!validation.optBoolean("status", discountCodeListener == null)) {
            showError(textError, validation.optString("error_message"));
            return;
        }
        MerchentPaymentInfoHandler payinfoHandler = new MerchentPaymentInfoHandler(activity);
        // The stored payment mode "test" selects the test base URL; any other value selects the
        // live one.
        String base_url = payinfoHandler.getPaymentMode().equals("test") ? PWEStaticDataModel.REST_BASE_URL_TEST : PWEStaticDataModel.REST_BASE_URL;
        // A new Retrofit is built on each apply. ToStringConverterFactory is what lets
        // validateDiscountCode return its body as a plain String.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url + "/webservice/")
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        // The code is trimmed both here and when it is stored. The bin_number, bank_wallet_name
        // and card_id sent are the screen's answers, or "" when it gave none.
        retrofit.create(RetroAPI.class).validateDiscountCode(payinfoHandler.getMerchantAccessKey(), code.trim(), mode_for_discount, mode,
                validation.optString("bin_number"), validation.optString("bank_wallet_name"), validation.optString("card_id"),
                bank_code, upiVA).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // A null body, which Retrofit gives for an error status, or a body that is not
                    // JSON throws and ends in the catch below as a server error.
                    JSONObject answer = new JSONObject(response.body());
                    if (answer.optBoolean("status", false)) {
                        // These keys are the shape PayAmountHelper.discountDetails reads.
                        // getDouble throws when an accepted answer lacks discount,
                        // discounted_amount or convenience_fee, which shows the server error and
                        // stores nothing.
                        JSONObject details = new JSONObject();
                        details.put("mode", mode_for_discount);
                        details.put("discount", answer.getDouble("discount"));
                        details.put("discounted_amount", answer.getDouble("discounted_amount"));
                        details.put("convenience_fee", answer.getDouble("convenience_fee"));
                        // Stored before setBasicPaymentInfo, so the screen's redraw reads the new
                        // amounts.
                        new PayAmountHelper(activity).resetAppliedCouponFlag(true, code.trim(), answer.optString("discount_type"), details.toString());
                        sheet.dismiss();
                        if (discountCodeListener != null) {
                            discountCodeListener.setBasicPaymentInfo();
                        }
                    } else {
                        // When the gateway rejects the code, the sheet stays open with its
                        // message, or "Invalid discount code" when no message came.
                        showError(textError, answer.optString("message", "Invalid discount code"));
                    }
                } catch (Exception e) {
                    showError(textError, PWEStaticDataModel.SERVER_ERROR_STR + ", Please try again");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure leaves the sheet open and stores nothing, so the same code can
                // be tried again.
                showError(textError, PWEStaticDataModel.SERVER_ERROR_STR + ", Please try again");
            }
        });
    }

    private void showError(TextView textError, String message) {
        textError.setText(message);
        textError.setVisibility(View.VISIBLE);
    }
}
