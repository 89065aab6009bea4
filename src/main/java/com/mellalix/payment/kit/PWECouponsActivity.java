/*
 * Runs the kit from start to finish: onCreate stores the merchant's access key and mode,
 * loadPaymentInfo asks the gateway, and a good answer is stored for the other screens, starts a
 * once-a-second session countdown on the main looper and fills the coupon list. Continue, or an
 * empty coupon list, opens PWEPaymentOptionActivity with the chosen coupon ids; its result, or a
 * failure or time-out built here, becomes this activity's result before it finishes. Coupon worth,
 * session time and this activity itself are shared through static fields of PWEStaticDataModel,
 * and the countdown reaches other screens as a broadcast limited to this app.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.PWEUpiListHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CouponsAdapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CouponDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;

import listeners.selectedCouponListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The kit's start. The merchant's app starts it for a result with "access_key" (the transaction
 * that its server created at the gateway) and "pay_mode" ("test" or "production"). It loads the
 * transaction's payment info from the gateway and stores it for every screen, runs the session
 * timer, shows the transaction's coupons, then opens the payment options and hands their result
 * (result code, "result" and "payment_response") back to the merchant unchanged.
 */
public class PWECouponsActivity extends AppCompatActivity implements View.OnClickListener {

    private MerchentPaymentInfoHandler payinfoHandler;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private PWEGeneralHelper generalHelper;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerViewCoupons;
    private Button buttonContinue;
    public ArrayList<CouponDataModel> couponList = new ArrayList<CouponDataModel>();
    /**
     * Ids of the ticked coupons in tick order, sent to the payment options as
     * selectedCouponIdList.
     */
    public ArrayList<String> selectedCouponIdList = new ArrayList<String>();
    /**
     * True only between onResume and onPause; decides whether the expiry tick ends the kit from
     * here.
     */
    private boolean is_in_front = false;

    /**
     * Ticks run on the main thread, so the countdown fields are only touched from that thread.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left; 125, for example, is published as 2 minutes and 5 seconds.
     */
    private int session_seconds_left = 0;
    private final Runnable sessionTick = new Runnable() {
        @Override
        public void run() {
            // Decrement first, then publish: starting from 600, the first tick a second later
            // publishes 9 minutes and 59 seconds.
            session_seconds_left--;
            PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES = session_seconds_left / 60;
            PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS = session_seconds_left % 60;
            // The tick re-posts itself only while time remains, so reaching zero ends the chain
            // without removeCallbacks.
            if (session_seconds_left > 0) {
                sendTimerBroadcast(false);
                timerHandler.postDelayed(this, 1000);
            } else {
                // The expired flag is written before the broadcast, so a screen that reacts to it
                // and reads the preference sees true.
                txnTimeOutHandler.setIsTxnSessionExpire(true);
                sendTimerBroadcast(true);
                // The screen in front ends the kit; this one does when it is in front itself.
                if (is_in_front) {
                    setTimoutResult();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons);
        // Published so other screens can reach this activity, for example to stop the timer;
        // onDestroy clears it only if it still points here.
        PWEStaticDataModel.topActivityCoup = this;
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Both session flags are reset on every start, since the preferences file keeps the last
        // transaction's values.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        generalHelper = new PWEGeneralHelper(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), false);
        generalHelper.setPWEActionBarTitle();

        recyclerViewCoupons = findViewById(R.id.rv_coupons);
        recyclerViewCoupons.setLayoutManager(new LinearLayoutManager(this));
        buttonContinue = findViewById(R.id.button_coupons_continue);
        buttonContinue.setOnClickListener(this);
        // Hidden until coupons are shown, so the user cannot go on before the payment info is
        // stored.
        buttonContinue.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the user waits for the payment-info answer; both callbacks dismiss
        // it.
        progressDialog.setCancelable(false);

        String access_key = getIntent().getStringExtra("access_key");
        String pay_mode = getIntent().getStringExtra("pay_mode");
        // A missing extra is stored as "", which goes to the gateway as an empty access key and,
        // for the mode, selects the production base URL.
        payinfoHandler.setMerchantAccessKey(access_key == null ? "" : access_key);
        payinfoHandler.setPaymentMode(pay_mode == null ? "" : pay_mode);
        loadPaymentInfo();
    }

    private void loadPaymentInfo() {
        // Only the exact text "test" selects the test base; "Test" and "" both use production.
        String base_url = payinfoHandler.getPaymentMode().equals("test") ? PWEStaticDataModel.REST_BASE_URL_TEST : PWEStaticDataModel.REST_BASE_URL;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url + "/webservice/")
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        progressDialog.show();
        retrofit.create(RetroAPI.class).getPaymentInfo(payinfoHandler.getMerchantAccessKey()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progressDialog.dismiss();
                try {
                    // A missing body, or one that is not a JSON object, throws here and is caught
                    // below, ending the kit with the server-error result.
                    JSONObject info = new JSONObject(response.body());
                    // status must be true; a missing status counts as failure, and the gateway's
                    // msg, or the generic server-error text, is sent back.
                    if (info.optBoolean("status", false)) {
                        storePaymentInfo(info);
                        // The session length defaults to 600 seconds, 10 minutes and 0 seconds,
                        // when the answer has no session_seconds.
                        startSessionTimer(info.optInt("session_seconds", 600));
                        // The info is stored before the coupons are shown, because an empty coupon
                        // list opens the payment options at once and they read the stored info.
                        showCoupons(info.optJSONArray("coupons"));
                    } else {
                        sendFailedResponseMerchant(info.optString("msg", PWEStaticDataModel.SERVER_ERROR_STR));
                    }
                } catch (Exception e) {
                    // Catches parse errors and any JSONException from storePaymentInfo or
                    // showCoupons, such as a missing txnid, amount or coupon_id.
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progressDialog.dismiss();
                sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR);
            }
        });
    }

    /** Stores the gateway's payment info where each screen's getters read it. */
    private void storePaymentInfo(JSONObject info) throws JSONException {
        // txnid and amount are required: getString throws when either is absent, which ends the
        // kit through the caller's catch.
        payinfoHandler.setMerchantTxnId(info.getString("txnid"));
        payinfoHandler.setPayAmountStr(info.getString("amount"));
        // optInt gives 0 for a missing flag, so a mode the answer leaves out is stored as 0.
        payinfoHandler.setIsEnableDebit(info.optInt("is_debit"));
        payinfoHandler.setIsCreditEnable(info.optInt("is_credit"));
        payinfoHandler.setIsEnableNetBanking(info.optInt("is_netbanking"));
        payinfoHandler.setIsEnableCashcard(info.optInt("is_cashcard"));
        payinfoHandler.setIsAtmPinEnable(info.optInt("is_atm_pin"));
        payinfoHandler.setIsUPIEnable(info.optInt("is_upi"));
        payinfoHandler.setIsEMIEnable(info.optInt("is_emi"));
        payinfoHandler.setIsSavedCard(info.optInt("is_saved_card"));
        payinfoHandler.setIsOlaMoneyEnabled(info.optInt("is_ola_money"));
        payinfoHandler.setIsEnableGpay(info.optInt("is_gpay"));
        payinfoHandler.setIsCReasonEabled(info.optInt("is_cancel_reason"));
        payinfoHandler.setCancellationReasons(jsonText(info, "cancel_reasons", "[]"));
        payinfoHandler.setCardTypes(jsonText(info, "card_types", "[]"));
        payinfoHandler.setSavedCards(jsonText(info, "saved_cards", "[]"));
        payinfoHandler.setIsCustomerSurcharge(info.optInt("is_customer_surcharge"));
        payinfoHandler.setCustomerSurchargeDetails(jsonText(info, "customer_surcharge_details", "{}"));
        payinfoHandler.setIsDiscountCouponEnabled(info.optBoolean("is_discount_enabled"));
        payinfoHandler.setDiscountCodes(jsonText(info, "discount_codes", "[]"));
        new PWEBankCodeHandler(this).setBankCodeString(jsonText(info, "bank_list", "[]"));
        new PWEUpiListHandler(this).setUpiListString(jsonText(info, "upi_list", "[]"));
        // These go to static fields rather than preferences; SELECTED_COUPON_WORTH restarts at 0
        // so the new coupon choices count from zero.
        PWEStaticDataModel.CUSTOMER_PHONE = info.optString("customer_phone");
        PWEStaticDataModel.ALLOWED_COUPON_WORTH = info.optDouble("allowed_coupon_worth", 0);
        PWEStaticDataModel.SELECTED_COUPON_WORTH = 0;
    }

    /** The JSON text of a key of the payment info, or the empty value when it is absent. */
    private static String jsonText(JSONObject info, String key, String empty) {
        // opt returns null only for a missing key; a JSON null comes back as JSONObject.NULL,
        // whose text is "null", and an array or object comes back as its JSON text, e.g. [] for an
        // empty list.
        Object value = info.opt(key);
        return value == null ? empty : value.toString();
    }

    private void showCoupons(JSONArray coupons) throws JSONException {
        // Both lists are cleared so a second load never mixes in old coupons or selections.
        couponList.clear();
        selectedCouponIdList.clear();
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            JSONObject object = coupons.getJSONObject(i);
            CouponDataModel coupon = new CouponDataModel();
            // coupon_id is required; without it getString throws and the whole load ends with the
            // server-error result.
            coupon.coupon_id = object.getString("coupon_id");
            coupon.coupon_brand = object.optString("coupon_brand");
            coupon.coupon_offer_title = object.optString("coupon_offer_title");
            coupon.coupon_content = object.optString("coupon_content");
            coupon.coupon_tnc = object.optString("coupon_tnc");
            coupon.coupon_image_name = object.optString("coupon_image_name");
            coupon.coupon_image_location = object.optString("coupon_image_location");
            coupon.coupon_price = (float) object.optDouble("coupon_price", 0);
            couponList.add(coupon);
        }
        // With no coupons, this screen is skipped and the payment options open at once with an
        // empty id list.
        if (couponList.isEmpty()) {
            openPaymentOptions();
            return;
        }
        CouponsAdapter adapter = new CouponsAdapter(couponList, this, this);
        adapter.setSelectedCouponListener(new selectedCouponListener() {
            @Override
            public void selectedCouponPrice(CouponDataModel coupon, boolean selected, int position) {
                // Kept in step with the adapter, which refuses a coupon past ALLOWED_COUPON_WORTH.
                if (selected) {
                    // Running total in a static field: ticking coupons worth 50 and 30, then
                    // unticking the first, leaves 30, with only the second id in the list.
                    PWEStaticDataModel.SELECTED_COUPON_WORTH += coupon.coupon_price;
                    selectedCouponIdList.add(coupon.coupon_id);
                } else {
                    PWEStaticDataModel.SELECTED_COUPON_WORTH -= coupon.coupon_price;
                    // Removes one occurrence of the id by String.equals, so the id list shrinks by
                    // one.
                    selectedCouponIdList.remove(coupon.coupon_id);
                }
            }
        });
        recyclerViewCoupons.setAdapter(adapter);
        buttonContinue.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_coupons_continue) {
            openPaymentOptions();
        }
    }

    private void openPaymentOptions() {
        Intent intent = new Intent(this, PWEPaymentOptionActivity.class);
        // The saved cards go as raw JSON text and the saved-card flag as an int.
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        intent.putExtra("saved_cards", payinfoHandler.getSavedCards());
        intent.putExtra("saved_card_flag_main", payinfoHandler.getIsSavedCard());
        // Request code 100 is the one onActivityResult checks before passing the result on.
        startActivityForResult(intent, 100);
    }

    private void startSessionTimer(int session_seconds) {
        // Published at once, so a screen reading the static fields before the first tick sees the
        // full length.
        session_seconds_left = session_seconds;
        PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES = session_seconds / 60;
        PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS = session_seconds % 60;
        // Removing any queued tick first keeps a second start from running two countdowns at
        // double speed.
        timerHandler.removeCallbacks(sessionTick);
        timerHandler.postDelayed(sessionTick, 1000);
    }

    private void sendTimerBroadcast(boolean is_session_expired) {
        Intent intent = new Intent("pwe_timer_broad_cast");
        intent.setPackage(getPackageName());
        intent.putExtra("is_session_expired", is_session_expired);
        sendBroadcast(intent);
    }

    /** Stops the session timer; the payment page calls it, as the gateway times the payment. */
    public void stopSessionTimer() {
        // Removing the queued tick ends the countdown; calling it again, or after expiry, does
        // nothing.
        timerHandler.removeCallbacks(sessionTick);
    }

    /** Ends the kit with the session time-out, as the other screens do. */
    public void setTimoutResult() {
        JSONObject response = new JSONObject();
        try {
            response.put("error", "Transaction timeout.");
            response.put("error_msg", PWEStaticDataModel.ERROR_DESC_STR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reported as RESULT_CANCELED with result "txn_session_timeout"; payment_response is JSON
        // text with error and error_msg.
        sendResponseToMerchant(RESULT_CANCELED, "txn_session_timeout", response.toString());
    }

    private void sendFailedResponseMerchant(String error) {
        JSONObject response = new JSONObject();
        try {
            response.put("error", error);
            response.put("error_msg", PWEStaticDataModel.ERROR_DESC_STR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A load failure is reported as RESULT_CANCELED with "error_server_error"; the error text
        // is the gateway's msg when it sent one.
        sendResponseToMerchant(RESULT_CANCELED, "error_server_error", response.toString());
    }

    private void sendResponseToMerchant(int result_code, String result, String payment_response) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", payment_response);
        setResult(result_code, intent);
        // The timer is stopped before finishing, so no tick runs after the result is set.
        stopSessionTimer();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // The payment options' result code and intent, null data included, are passed on
            // unchanged.
            setResult(resultCode, data);
            stopSessionTimer();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        is_in_front = true;
    }

    @Override
    protected void onPause() {
        is_in_front = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The countdown stops when this activity is destroyed, and the static reference is cleared
        // only if no newer start has replaced it.
        stopSessionTimer();
        if (PWEStaticDataModel.topActivityCoup == this) {
            PWEStaticDataModel.topActivityCoup = null;
        }
        super.onDestroy();
    }
}
