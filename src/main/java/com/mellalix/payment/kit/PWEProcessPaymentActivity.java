/*
 * Reads the chosen payment details from the launching intent and builds an HTML page whose hidden
 * form posts itself to the gateway's initiate endpoint. It loads that page into a WebView, which
 * then follows the gateway's own pages. A JavaScript bridge named PwePayStatus receives the final
 * JSON outcome and checks that the reporting page lies on the gateway host for the current mode.
 * It then turns the outcome into an activity result carrying "result" and "payment_response"
 * extras, and finishes. Back presses, card validation errors and error dialogs end the activity
 * with RESULT_CANCELED instead. onCreate must read every extra before initViews runs, because the
 * form values are fixed when the page is built.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-use screen: each instance builds one form, loads it once and ends by calling finish with
 * a result for the caller.
 */
public class PWEProcessPaymentActivity extends AppCompatActivity {

    /**
     * Set by shouldOverrideUrlLoading and cleared by onPageStarted. onPageFinished stops the
     * loader only while it is false, so a page that redirects onward does not hide the spinner
     * before the next page starts.
     */
    private boolean isRedirected;
    TimerTask mTimerTask;
    TimerTask mTimerTaskLoader;
    /**
     * Becomes true as soon as the bridge receives any response, before the JSON is parsed or its
     * origin is checked.
     */
    public boolean isTransactionCompleted = false;
    /**
     * Built on the thread that creates the activity, the main thread, so stoploader's timer task
     * can post view changes back to the UI thread.
     */
    final Handler handler = new Handler();
    Timer timerSession = new Timer();
    public int ismobile=1;
    private ArrayList<String> selectedCouponIdList;
    /**
     * Every string starts as "" and onCreate replaces any null extra with "". Otherwise escapeHtml
     * would write the literal text "null" into a form input.
     */
    private String save_card_flag = "",card_id = "",saved_card_cvv = "",emibank="", emiid="", access_key = "", paymentoption = "", bankname = "", card_num = "", name_on_card = "", cardType = "", emi_dict="", exp_date = "", otherbankname ="", userAgent = "", device = "";
    /**
     * Posted as checkboxdebit; it stays "off" when the caller sends no "iscvv" extra.
     */
    private String is_cvv_param="off";
    private String cvv_string = "";

    WebView webviewProcessPayment;
    private ProgressDialog progressDialog;

    private PWEGeneralHelper generalHelper;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    public MerchentPaymentInfoHandler payinfoHandler ;
    private LinearLayout linear_test_env_notif_holder;

    Timer timerLoader;
    public ProgressBar page_loading_progress_bar;
    private String coupon_code = "";



    private String bank_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pweprocess_payment);
        this.isTransactionCompleted = false;
        Intent i = getIntent();
        generalHelper = new PWEGeneralHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Clears the shared timeout and minimize flags so that values saved by an earlier
        // transaction do not apply to this one.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        //*******************Setting Toolbar**********************//
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(),false);
        generalHelper.setPWEActionBarTitle();

        // Static state is reset here because it outlives any single instance of this screen.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        PWEProcessPaymentActivity.retry_cancel_count=0;
        selectedCouponIdList = i.getStringArrayListExtra("selectedCouponIdList");

        // With no list passed, a one-element list holding "" is used. Its toString is "[]", which
        // is the same text an empty list would post as selected_coupon.
        if(selectedCouponIdList == null){
            selectedCouponIdList   = new ArrayList<String>();
            selectedCouponIdList.add("");
        }
        // getStringExtra returns null for a missing key, so the null check after each read is what
        // normally supplies the default, not the catch.
        try{
            access_key = i.getStringExtra("access_key");
        } catch (Exception e) {
            access_key = "";
        }
        if(access_key==null){
            access_key="";
        }

        try{
            paymentoption = i.getStringExtra("paymentoption");
        } catch (Exception e) {
            paymentoption = "";
        }
        if(paymentoption==null){
            paymentoption="";
        }
        try{
            bankname = i.getStringExtra("bankname");
        } catch (Exception e) {
            bankname = "";
        }
        if(bankname==null){
            bankname="";
        }
        try{
            card_num = i.getStringExtra("card_num");
        } catch (Exception e) {
            card_num="";
        }

        if(card_num==null){
            card_num="";
        }
        try{
            name_on_card=i.getStringExtra("name_on_card");
        } catch (Exception e) {
            name_on_card="";
        }
        if(name_on_card==null){
            name_on_card="";
        }
        try{
            cardType = i.getStringExtra("cardType");
        } catch (Exception e) {
            cardType="";
        }
        if(cardType==null){
            cardType="";
        }
        try{
            exp_date = i.getStringExtra("exp_date");
        } catch (Exception e) {
            exp_date="";
        }
        if(exp_date==null){
            exp_date="";
        }
        try{
            is_cvv_param=i.getStringExtra("iscvv");
        } catch (Exception e) {
            is_cvv_param = "off";
        }
        if(is_cvv_param==null){
            is_cvv_param="off";
        }
        try{
            save_card_flag=i.getStringExtra("flag_save_card");
        } catch (Exception e) {
            save_card_flag = "";
        }
        // A missing "ismobile" extra gives 0; the form itself always posts isMobile as 1.
        ismobile=i.getIntExtra("ismobile",0);

        // Fixed literals, posted unchanged as the userAgent and device fields.
        userAgent="userAgent";
        device="device";

        if(save_card_flag==null){
            save_card_flag="";
        }
        try{
            card_id= i.getStringExtra("card_id");
        } catch (Exception e) {
            card_id="";
        }
        if(card_id==null){
            card_id="";
        }

        try{
            saved_card_cvv= i.getStringExtra("saved_card_cvv");
        } catch (Exception e) {
            saved_card_cvv="";
        }

        if(saved_card_cvv==null){
            saved_card_cvv="";
        }

        try{
            emibank = i.getStringExtra("emi_bank");
        } catch (Exception e) {
            emibank="";
        }
        if(emibank==null){
            emibank="";
        }
        try{
            emiid = i.getStringExtra("emi_id");
        } catch (Exception e) {
            emiid = "";
        }
        if(emiid==null){
            emiid="";
        }
        try{
            otherbankname = i.getStringExtra("otherbankname");
        } catch (Exception e) {
            otherbankname = "";
        }
        if(otherbankname==null){
            otherbankname="";
        }
        try{
            cvv_string = i.getStringExtra("cvv");
        } catch (Exception e) {
            cvv_string = "";
        }
        if(cvv_string==null){
            cvv_string="";
        }

        try{
            emi_dict = i.getStringExtra("emi_dict");
        } catch (Exception e) {
            emi_dict = "";
        }
        if(emi_dict==null){
            emi_dict="";
        }
        try{
            bank_code = i.getStringExtra("bankCode");
        } catch (Exception e) {
            bank_code = "";
        }
        if(bank_code==null){
            bank_code="";
        }
        // The coupon code comes from the stored payment info rather than from the intent.
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        coupon_code = payinfoHandler.getAppliedDiscountCouponCode();
        // Cookies are cleared before the page is built so the gateway session starts with an empty
        // cookie store.
        removeCookies();
        initViews();
    }

    // Escapes a value for use inside a quoted HTML attribute
    private static String escapeHtml(Object value) {
        // The ampersand is replaced first; otherwise the & inside the later entities would be
        // escaped again. For example, O'Neil becomes O&#39;Neil and a<b becomes a&lt;b. Taking an
        // Object lets the coupon list pass through its toString.
        return String.valueOf(value).replace("&", "&amp;").replace("'", "&#39;")
                .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Sets up the views and WebView, builds the test or live form from the fields filled by
     * onCreate, and loads it. The page's script submits the form at once.
     */
    private void initViews() {

        // Any screen held in topActivityCoup has its session timer stopped before the gateway flow
        // begins.
        if(PWEStaticDataModel.topActivityCoup != null){
            PWEStaticDataModel.topActivityCoup.stopSessionTimer();
        }

        webviewProcessPayment = (WebView) findViewById(R.id.webview_process_payment);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        // Only the exact string "test" counts as test mode; any other value is treated as live.
        // The same comparison picks the form and the gateway host for the origin check.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        page_loading_progress_bar = (ProgressBar) findViewById(R.id.process_payment_circular_progress_bar);
        page_loading_progress_bar.setVisibility(View.VISIBLE);

        progressDialog = new ProgressDialog(PWEProcessPaymentActivity.this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        WebSettings webSettings = webviewProcessPayment.getSettings();
        // JavaScript is required both for the autosubmit script and for the PwePayStatus bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // With mixed content never allowed, an https page cannot pull http resources.
        // LOAD_NO_CACHE fetches every gateway page fresh.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // With multiple windows off, a window.open call from the page is handled in this same
        // WebView rather than in a new window.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webviewProcessPayment.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // The client tracks redirects to drive the loader. The status object is exposed to page
        // script as window.PwePayStatus, whose onResponse the gateway page calls with its JSON
        // result.
        PWEWebViewClient client = new PWEWebViewClient(this);
        webviewProcessPayment.setWebViewClient(client);
        PWEPaymentStatus paymentStatus = new PWEPaymentStatus(this, webviewProcessPayment);
        webviewProcessPayment.addJavascriptInterface(paymentStatus, "PwePayStatus");

        // Both endpoints are fixed here; the payment mode decides which one the form posts to.
        String test_url = "https://testpay.mellalix.in/webservice/submitInitiatePayment";
        String live_url = "https://pay.mellalix.in/webservice/submitInitiatePayment";

        // Self-submitting form that posts the payment details to the gateway
        String test_env_html_response= "<html>\n" +
                        "    <head lang=\"en\">\n" +
                        "        <meta charset=\"UTF-8\">\n" +
                        "        <title></title>\n" +
                        "    </head>\n" +
                        "    <body>\n" +
                        "    <form action=\"" + test_url + "\" method=\"post\" id = 'autosubmit-form'>\n" +
                        "            <input  type='hidden' name='access_key' value='"+escapeHtml(access_key)+"'>\n" +
                        "            <input  type='hidden' name='saved_card_id' value='"+escapeHtml(card_id)+"'>\n" +
                        "            <input  type='hidden' name='paymentoption' value='"+escapeHtml(paymentoption)+"'>\n" +
                        "            <input  type='hidden' name='checkboxdebit' value='"+escapeHtml(is_cvv_param)+"'>\n" +
                        "            <input  type='hidden' name='bankname' value='"+escapeHtml(bankname)+"'>\n" +
                        "            <input  type='hidden' name='card_num' value='"+escapeHtml(card_num)+"'>\n" +
                        "            <input  type='hidden' name='name_on_card' value='"+escapeHtml(name_on_card)+"'>\n" +
                        "            <input  type='hidden' name='cardType' value='"+escapeHtml(cardType)+"'>\n" +
                        "            <input  type='hidden' name ='exp_date' value='" + escapeHtml(exp_date) + "'>\n" +
                        "            <input  type='hidden' name='selected_coupon' value='"+escapeHtml(selectedCouponIdList)+"'>\n" +
                        "            <input  type='hidden' name='otherbankname' value='"+escapeHtml(otherbankname)+"'>\n" +
                        "            <input  type='hidden' name ='cvv' value='"+escapeHtml(cvv_string)+"'>\n" +
                        "            <input  type='hidden' name ='saved_card_cvv' value='"+escapeHtml(saved_card_cvv)+"'>\n" +
                        "            <input  type='hidden' name='userAgent' value='"+escapeHtml(userAgent)+"'>\n" +
                        "            <input  type='hidden' name='device' value='"+escapeHtml(device)+"'>\n" +
                        "            <input  type='hidden' name='checkboxcarddetail' value='"+escapeHtml(save_card_flag)+"'>\n" +
                        "            <input  type='hidden' name='emi_dict' value='"+escapeHtml(emi_dict)+"'>\n" +
                        "            <input  type='hidden' name='discount_code' value='"+escapeHtml(coupon_code)+"'>\n" +
                        "            <input  type='hidden' name='mode_selected' value='"+escapeHtml(paymentoption)+"'>\n" +
                        "            <input  type='hidden' name ='isMobile' value='1'>\n" +
                        "        </form>\n" +
                        "        <script>\n" +
                        "    document.getElementById(\"autosubmit-form\").submit();\n" +
                        "</script>\n" +
                        "    </body>\n" +
                        "</html>";

        // Carries the same fields as the test form plus bank_code, which only the live form posts.
        // mode_selected repeats paymentoption.
        String production_env_html_response= "<html>\n" +
                "    <head lang=\"en\">\n" +
                "        <meta charset=\"UTF-8\">\n" +
                "        <title></title>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "    <form action=\"" + live_url + "\" method=\"post\" id = 'autosubmit-form'>\n" +
                "            <input  type='hidden' name='access_key' value='"+escapeHtml(access_key)+"'>\n" +
                "            <input  type='hidden' name='saved_card_id' value='"+escapeHtml(card_id)+"'>\n" +
                "            <input  type='hidden' name='paymentoption' value='"+escapeHtml(paymentoption)+"'>\n" +
                "            <input  type='hidden' name='checkboxdebit' value='"+escapeHtml(is_cvv_param)+"'>\n" +
                "            <input  type='hidden' name='bankname' value='"+escapeHtml(bankname)+"'>\n" +
                "            <input  type='hidden' name='card_num' value='"+escapeHtml(card_num)+"'>\n" +
                "            <input  type='hidden' name='name_on_card' value='"+escapeHtml(name_on_card)+"'>\n" +
                "            <input  type='hidden' name='cardType' value='"+escapeHtml(cardType)+"'>\n" +
                "            <input  type='hidden' name ='exp_date' value='" + escapeHtml(exp_date) + "'>\n" +
                "            <input  type='hidden' name='selected_coupon' value='"+escapeHtml(selectedCouponIdList)+"'>\n" +
                "            <input  type='hidden' name='otherbankname' value='"+escapeHtml(otherbankname)+"'>\n" +
                "            <input  type='hidden' name ='cvv' value='"+escapeHtml(cvv_string)+"'>\n" +
                "            <input  type='hidden' name ='saved_card_cvv' value='"+escapeHtml(saved_card_cvv)+"'>\n" +
                "            <input  type='hidden' name='userAgent' value='"+escapeHtml(userAgent)+"'>\n" +
                "            <input  type='hidden' name='device' value='"+escapeHtml(device)+"'>\n" +
                "            <input  type='hidden' name='checkboxcarddetail' value='"+escapeHtml(save_card_flag)+"'>\n" +
                "            <input  type='hidden' name='emi_dict' value='"+escapeHtml(emi_dict)+"'>\n" +
                "            <input  type='hidden' name='discount_code' value='"+escapeHtml(coupon_code)+"'>\n" +
                "            <input  type='hidden' name='mode_selected' value='"+escapeHtml(paymentoption)+"'>\n" +
                "            <input  type='hidden' name ='isMobile' value='1'>\n" +
                "            <input  type='hidden' name='bank_code' value='"+escapeHtml(bank_code)+"'>\n" +
                "        </form>\n" +
                "        <script>\n" +
                "    document.getElementById(\"autosubmit-form\").submit();\n" +
                "</script>\n" +
                "    </body>\n" +
                "</html>";

        // Live is the default; the test page is used only when the mode is exactly "test".
        String  html_response = production_env_html_response;
        if (payinfoHandler.getPaymentMode().equals("test")) {
            html_response= test_env_html_response;
        }
        // Base64, so that a '#' (as in &#39;) or '%' in the page is not read as part of a data URL
        webviewProcessPayment.loadData(Base64.encodeToString(html_response.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html",  "base64");


    }

    /**
     * Clears every cookie in the app's WebView cookie store, not only the gateway's.
     */
    public void removeCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }


    /**
     * Used when the gateway reports a cardvalidation error. It returns RESULT_CANCELED with result
     * "invalid_input_data" so the caller can tell this apart from a payment failure.
     */
    public void backToPaymentOptions() {
        Intent returnValue = new Intent();
        returnValue.putExtra("result", "invalid_input_data");
        setResult(RESULT_CANCELED, returnValue);
        finish();
    }


    /**
     * Back never steps through WebView history. It always asks for confirmation, and leaving ends
     * the transaction.
     */
    @Override
    public void onBackPressed() {
        showStopTransactionDialog();
    }

    /**
     * Passes any child activity's result code and data straight to the caller and finishes;
     * requestCode is not checked, and exceptions are swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            setResult(resultCode, data);
            finish();

        } catch (Exception e) {
        }
    }

    /**
     * The shared minimize flag follows whether this screen is in the foreground. It is cleared on
     * resume and set on pause.
     */
    @Override
    protected void onResume() {
        txnTimeOutHandler.setIsMinimize(false);
        super.onResume();
    }

    @Override
    protected void onPause() {
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Drives the loading spinner only; pages are never blocked or rewritten here.
     */
    private class PWEWebViewClient extends WebViewClient {

        private String url = "";
        AppCompatActivity activity;

        public PWEWebViewClient(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Returning false lets the WebView load the URL itself; this override only records that a
         * redirect happened.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            this.url = url;
            isRedirected = true;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String urls, Bitmap favicon) {
            super.onPageStarted(view, urls, favicon);

            isRedirected = false;
        }

        /**
         * Defers to the default WebViewClient handling, which cancels the request on a certificate
         * error.
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
            super.onReceivedSslError(view, sslErrorHandler, error);
        }

        /**
         * Runs after the start and redirect callbacks, so isRedirected tells whether this load led
         * on to another one.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if (!isRedirected) {
                stoploader();
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * Hides the spinner 2000 ms after the last finished load. Each call cancels the pending timer,
     * so loads finishing 1 s apart keep the spinner up until 2 s after the final one. The timer
     * runs on a background thread, which is why the view change is posted through handler.
     */
    public void stoploader(){

        mTimerTaskLoader = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        page_loading_progress_bar.setVisibility(View.GONE);
                        // The timer cancels itself once the hide has run, which lets its
                        // background thread end.
                        timerLoader.cancel();
                    }
                });
            }
        };
        // A cancelled Timer cannot schedule again, so a new one is created after cancelling the
        // old one.
        if(timerLoader!=null){
            timerLoader.cancel();
        }
        timerLoader = new Timer();
        timerLoader.schedule(mTimerTaskLoader, 2000);
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Ok ends the transaction through
     * setCancelResult, and Cancel leaves the WebView page where it is.
     */
    private void showStopTransactionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setCancelable(false);
        alert.setMessage("Do you really want to stop the transaction ?");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setCancelResult();
                dialog.dismiss();

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }


    /**
     * Finishes with RESULT_CANCELED, result "bank_back_pressed" and a payment_response such as
     * {"error": BANK_BACK_PRESSED_STR}.
     */
    private void setCancelResult() {

        JSONObject responseJsonInner = new JSONObject();
        try {
            responseJsonInner.put("error", PWEStaticDataModel.BANK_BACK_PRESSED_STR);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent cancelResult = new Intent();
        cancelResult.putExtra("result", "bank_back_pressed");
        cancelResult.putExtra("payment_response", responseJsonInner.toString());
        setResult(RESULT_CANCELED, cancelResult);
        finish();
    }

    /**
     * Bridge object whose public annotated method page script can call. It holds the WebView so
     * onResponse can check which page sent the outcome.
     */
    public class PWEPaymentStatus
    {
        private AppCompatActivity activityPWE;
        private WebView webviewProcessPaymentPWE;

        public PWEPaymentStatus(AppCompatActivity activityPWE) {
            this.activityPWE = activityPWE;
        }
        /**
         * The form used by initViews; onResponse reads the WebView's current URL for its origin
         * check.
         */
        public PWEPaymentStatus(AppCompatActivity activityPWE,WebView webviewProcessPaymentPWE) {
            this.activityPWE = activityPWE;
            this.webviewProcessPaymentPWE = webviewProcessPaymentPWE;
        }

        /**
         * WebView calls this on a background thread, so the JSON is parsed here and all UI work is
         * posted with runOnUiThread. A body without "flag" throws JSONException, which is only
         * logged, and the activity stays open.
         */
        @JavascriptInterface
        public void onResponse(String html) {
            final AppCompatActivity activityPWEInner = this.activityPWE;
            PWEProcessPaymentActivity.this.isTransactionCompleted = true;

            try {
                JSONObject jsonResponse = new JSONObject(html);
                final String errorFlag = jsonResponse.getString("flag");
                activityPWEInner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a page of the gateway may report the outcome.
                        String gatewayUrl = payinfoHandler.getPaymentMode().equals("test") ? PWEStaticDataModel.REST_BASE_URL_TEST : PWEStaticDataModel.REST_BASE_URL;
                        if (!String.valueOf(webviewProcessPaymentPWE.getUrl()).startsWith(gatewayUrl + "/")) {
                            return;
                        }
                        // A flag of "1" marks an error. A missing error_status throws, is logged,
                        // and leaves the screen open. Missing msg or msg_desc fall back to the
                        // defaults given.
                        if (errorFlag.equals("1")) {
                            try
                            {
                                String errorstatus = jsonResponse.getString("error_status");

                                String errorTitle = jsonResponse.optString("msg", "Transaction failed");
                                String errorDesc = jsonResponse.optString("msg_desc", PWEStaticDataModel.ERROR_DESC_STR);
                                if (errorstatus.equals("cardvalidation")) {
                                    backToPaymentOptions();
                                } else {
                                    showErrorDialog(errorTitle, errorDesc, "trxn_not_allowed");
                                }




                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } else {

                            // If "status" is missing it stays "", so the outcome is reported as
                            // payment_failed. Only the exact value "success" gives RESULT_OK. The
                            // raw JSON string is passed on unchanged in either case.
                            String status = "";

                            try
                            {
                                status = jsonResponse.getString("status");
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if(status.equals("success")){
                                sendResponseToMerchant("payment_successfull",html, Activity.RESULT_OK);
                            }else {
                                sendResponseToMerchant("payment_failed",html, Activity.RESULT_CANCELED);
                            }

                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Common exit for gateway outcomes and error dialogs. It sets the result extras and finishes
     * this activity.
     */
    private void sendResponseToMerchant(String result, String paymentResponse, int statusCode) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        returnIntent.putExtra("payment_response", paymentResponse);
        setResult(statusCode, returnIntent);
        finish();

    }

    /**
     * Wraps the dialog text as {"error": title, "error_msg": desc} and returns it with
     * RESULT_CANCELED. The result string comes from the caller, such as "trxn_not_allowed" from
     * onResponse.
     */
    private void sendFailedResponseMerchant(String error, String errorMsg, String result) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error", error);
            jsonObject.put("error_msg", errorMsg);
        } catch (JSONException e) {

        }
        sendResponseToMerchant(result, jsonObject.toString(), Activity.RESULT_CANCELED);
    }
    /**
     * Static, so the value is shared by every instance; onCreate resets it to 0.
     */
    public static int retry_cancel_count;
    public static int status_cancel;

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and OK sends the
     * failure result and finishes. The texts are set after show; the dialog is dismissed after the
     * result has been sent.
     */
    public void showErrorDialog(final String error_title, final String error_desc, final String result_code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PWEProcessPaymentActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View alertDialogView = inflater.inflate(R.layout.pwe_error_dialog, null);


        builder.setView(alertDialogView);
        builder.setCancelable(false);

        TextView title = (TextView) alertDialogView.findViewById(R.id.text_error_title);
        TextView desc = (TextView) alertDialogView.findViewById(R.id.text_error_desc);
        Button btn_alert_ok = (Button) alertDialogView.findViewById(R.id.btn_alert_ok);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        title.setText(error_title);
        desc.setText(error_desc);

        btn_alert_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFailedResponseMerchant(error_title, error_desc, result_code);
                alertDialog.dismiss();
            }
        });
    }
}
