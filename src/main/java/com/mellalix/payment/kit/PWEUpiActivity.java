/*
 * Runs a UPI checkout: the user picks a UPI option or types an address, may apply a discount code,
 * and pays by collect request, QR code or the Google Pay client. A successful initiate call starts
 * checkUPITransactionStatus, which, while the server answers "false", schedules a 3-second poll
 * until a "true" status hands payment_response to onUPIResponse. Every outcome ends in
 * sendResponseToMerchant, which cancels the poll timer, sets the activity result and finishes.
 * Flags shared by click handlers and network callbacks (open_payment_option, allowCancel,
 * cancelRequest, was_gpay_started, was_transaction_pending) gate double submission, cancellation
 * and which failure gets reported.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEUpiListHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PWESpinnerAdapter;
import adapters.PWEUpiOptionsGridAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEUPIOptionsDataModel;
import datamodels.PWEUPIPspDataModel;

import helper.PWECacheImageManager;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import listeners.CancelReasonListener;
import listeners.DiscountCodeListener;
import listeners.PWEUpiOptionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import static datamodels.PWEStaticDataModel.*;

/**
 * Implements View.OnClickListener so the main screen's buttons and discount controls all go
 * through the single onClick dispatcher below.
 */
public class PWEUpiActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Merchant access key sent with every server call; it is read again from payinfoHandler before
     * each request instead of being kept from onCreate.
     */
    public String access_key = "";
    /**
     * paymentoption, upiVA, userAgent and device are filled by sendUpiRequest or startGooglePay
     * and read again by checkUPITransactionStatus, so each status poll repeats the values of the
     * request that started it.
     */
    public String paymentoption = "";
    public String upiVA = "";
    public String userAgent = "";
    public String device = "";
    public int ismobile = 1;
    /**
     * The QR code is shown in a WebView because it is fetched as a page from the chart URL built
     * in handleSubmitInitiateResponse.
     */
    public WebView ivUPIQr;
    public ProgressBar progressGeneratingQr;
    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder;
    public ImageView imageDiscountIcon, ivShowDiscountCodePopup, buttonResetAppliedDiscount, imageDiscountIcon2;
    public TextView tvDiscountAmount, tvAppliedDiscountCode, tvAppliedDiscountType, tvAvailableCodesCount, tvConvFeeWithDiscount, tvDiscountedAmount, tvAmtPayablelabel;
    public LinearLayout linearDiscountCodeHolder, linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    public TextView tvScanOrAcceptRequest;
    public View viewDiscountDivider;
    /**
     * Supplies every amount string drawn by setBasicInfo and holds the applied-coupon state that
     * resetDiscounts clears.
     */
    public PayAmountHelper pamtHelper;
    private PWEDiscountCodeHelper discountCodeHelper;
    /**
     * Copied from payinfoHandler in onCreate; decides whether the discount holder may be shown at
     * all, including when a UPI option is picked.
     */
    public boolean is_discount_enabled = false;
    /**
     * Builds the payment bottom sheet, binds its views into fields that the request callbacks use,
     * and then starts the request; these sheet views are null until this method has run.
     */
    public void openBottomUPI(){
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_upi, null);
        mBottomSheetDialog = new Dialog(this,R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivSendRequest = view.findViewById(R.id.image_upi_req);
        progressUpiLoader = view.findViewById(R.id.progress_upi_request);
        tv_upi_req_text = view.findViewById(R.id.txt_upi_req);
        btn_cancel_upi_request = view.findViewById(R.id.button_cancel_upi_request);
        linearNormalUPINoteHolder = view.findViewById(R.id.linear_normal_upi_note_holder);
        linearScanQrHolder = view.findViewById(R.id.linear_pwe_scan_qr_holder);
        progressGeneratingQr = view.findViewById(R.id.progress_generating_qr);
        ivUPIQr = view.findViewById(R.id.image_pwe_upi_qr_to_scan);
        btnOpenUpiApps  = view.findViewById(R.id.button_open_upi_apps);
        tvScanOrAcceptRequest = view.findViewById(R.id.txt_scan_or_accept);
        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        // This overrides the earlier setCancelable(true), so the back key cannot close the sheet;
        // it closes only through the cancel button once allowCancel is set, or when a result
        // dismisses it.
        mBottomSheetDialog.setCancelable(false);
        // The open-apps button and its hint stay hidden until setUPIIntentData finds an app that
        // can handle the QR link.
        btnOpenUpiApps.setVisibility(View.GONE);
        tvScanOrAcceptRequest.setVisibility(View.GONE);
        // QR mode shows a spinner where the QR will appear until the initiate reply supplies a
        // link; collect mode shows the normal UPI note holder instead.
        if(is_selected_upi_qr){
            linearScanQrHolder.setVisibility(View.VISIBLE);
            linearNormalUPINoteHolder.setVisibility(View.GONE);
            progressGeneratingQr.setVisibility(View.VISIBLE);
            ivUPIQr.setVisibility(View.GONE);
        }
        else {
            linearScanQrHolder.setVisibility(View.GONE);
            progressGeneratingQr.setVisibility(View.GONE);
            ivUPIQr.setVisibility(View.GONE);
            linearNormalUPINoteHolder.setVisibility(View.VISIBLE);
        }
        btn_cancel_upi_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until handleSubmitInitiateResponse sets allowCancel, so no
                // cancel call goes out before an initiate reply has succeeded. cancelRequest makes
                // later successful status polls skip their result, leaving the cancel reply to end
                // the flow.
                if(allowCancel){
                    open_payment_option = true;
                    cancelRequest = true;
                    cancelUPIRequest();
                }
            }
        });
        btnOpenUpiApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upiChooser is set by setUPIIntentData, which runs only in QR mode after a link
                // arrives, and the button is visible only in that case.
                startActivity(upiChooser);
            }
        });
        mBottomSheetDialog.show();
        // start upi process
        sendUpiRequest();
    }

    /**
     * Fixes the request parameters and submits once: open_payment_option is cleared before
     * processPayment and set back to true by the request callbacks, onResume and the click
     * handlers, so repeated taps while a request is in flight send nothing.
     */
    private void sendUpiRequest(){
        paymentoption = "upiview";
        upiVA = getCompleteUPIAddress();
        userAgent = "userAgent";
        device = "android";
        ismobile = 1;
        // A QR payment carries no payer address, so upiVA is sent empty, and the status polls then
        // send it empty too.
        if(is_selected_upi_qr){
            upiVA = "";
        }
        if(open_payment_option) {
            open_payment_option = false;
            processPayment(paymentoption, upiVA, userAgent, device, ismobile, is_selected_upi_qr);
        }
    }

    /**
     * Posts the initiate request to EndPointUrl. The coupon list goes in its List.toString form:
     * the default list holding one empty string becomes "[]", and a list of "12" and "34" becomes
     * "[12, 34]".
     */
    private void processPayment(String paymentoption, String upiVA, String userAgent, String device, int ismobile, boolean is_selected_upi_qr){
        access_key = payinfoHandler.getMerchantAccessKey();
        ivSendRequest.setVisibility(View.INVISIBLE);
        progressUpiLoader.setVisibility(View.VISIBLE);
        tv_upi_req_text.setText("Sending request");
        // A new Retrofit client is built for each call; the calls are typed as String bodies and
        // parsed by hand with org.json, the same pattern every request in this class follows.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        api.submitInitiateUPI(paymentoption, upiVA, access_key, selectedCouponIdList.toString(), userAgent, device, Integer.toString(ismobile), payinfoHandler.getAppliedDiscountCouponCode(), is_selected_upi_qr).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                    // Re-armed as soon as any reply arrives, so the user can submit again if the
                    // reply turns out to be an error.
                    open_payment_option = true;
                try {
                    // A null body throws here and is treated like any other unreadable reply: the
                    // sheet closes and the merchant gets a server-error result.
                    String unEscapedJsonString = response.body().toString();
                    handleSubmitInitiateResponse(unEscapedJsonString);
                }catch(Exception e){
                    dismissUpiBottomSheet();
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                open_payment_option = true;
                    // A transport failure is not reported to the merchant: the sheet closes and
                    // the user may try again from the same screen.
                    generalHelper.showPweToast(SERVER_ERROR_STR + ", Please try again");
                    dismissUpiBottomSheet();
            }
        });
    }

    /**
     * Interprets the initiate reply. A "true" status arms cancellation and starts status checking;
     * any other status shows the server's error as a toast and closes the sheet without ending the
     * screen; a null or unparseable reply ends the screen with the QR error pair in QR mode or the
     * general server error pair otherwise.
     */
    private void handleSubmitInitiateResponse(String unEscapedJsonString){
        if (unEscapedJsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(unEscapedJsonString);
                // getString returns the value as text, so both a JSON boolean true and the string
                // "true" pass this test.
                if (jsonObject.getString("status").equals("true")) {
                    // optString yields an empty string when qr_link is absent, which is what the
                    // empty-link check below relies on.
                    pwe_qr_link = jsonObject.optString("qr_link");
                    if(is_selected_upi_qr){
                        if(pwe_qr_link.equals("")){
                            // report the failure to the merchant
                            sendFailedResponseMerchant(UPIQR_ERROR_STR,  UPIQR_DESC_STR, "error_server_error");
                            return;
                        }
                        else{
                            String returnGoogleChartLink;
                            // The link is URL-encoded before it becomes the chl query value, so
                            // characters such as & and = inside it do not split the chart URL's
                            // own parameters.
                            String text = URLEncoder.encode(pwe_qr_link, "utf-8");
                            String levelCorrection = "H",
                                    size = "180x180",
                                    margin = "0";
                            // With size 180x180, level H and margin 0 the URL ends in
                            // chart?cht=qr&chs=180x180&chl=<encoded link>&chld=H|0.
                            returnGoogleChartLink = UPI_QR_BASE +"chart?cht=qr&chs="+ size + "&chl=" + text + "&chld=" + levelCorrection + "|" + margin;
                            progressGeneratingQr.setVisibility(View.GONE);
                            ivUPIQr.setVisibility(View.VISIBLE);
                            ivUPIQr.loadUrl(returnGoogleChartLink);
                            // Setting a plain WebViewClient keeps later navigations and redirects
                            // of the chart page inside this WebView instead of handing them to a
                            // browser.
                            ivUPIQr.setWebViewClient(new WebViewClient());
                            setUPIIntentData();
                        }
                    }
                    else{
                        // Collect mode has no link to open, so the open-apps controls stay hidden.
                        btnOpenUpiApps.setVisibility(View.GONE);
                        tvScanOrAcceptRequest.setVisibility(View.GONE);
                    }
                    // From here the request counts as live: declining a cancel dialog now reports
                    // a failure to the merchant instead of leaving the screen open.
                    was_transaction_pending = true;
                    ivSendRequest.setVisibility(View.GONE);
                    progressUpiLoader.setVisibility(View.VISIBLE);
                    tv_upi_req_text.setText(jsonObject.optString("message"));
                    allowCancel = true;
                    // The first status call runs immediately; the repeating poll starts only if
                    // that call reports a "false" status or fails.
                    checkUPITransactionStatus();
                }else {
                    // An error text is shown only when the reply carries one; the screen stays
                    // open in either case.
                    if(jsonObject.has("error")) {
                        String error = jsonObject.getString("error");
                        generalHelper.showPweToast(error);
                    }
                    dismissUpiBottomSheet();
                }
            } catch (JSONException e) {
                // JSON and encoding failures close the sheet and end the screen; QR mode reports
                // the QR-specific error pair, collect mode the general server error pair.
                dismissUpiBottomSheet();
                if(is_selected_upi_qr){
                    sendFailedResponseMerchant(UPIQR_ERROR_STR,  UPIQR_DESC_STR, "error_server_error");
                }
                else{
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            } catch (UnsupportedEncodingException e) {
                dismissUpiBottomSheet();
                if(is_selected_upi_qr){
                    sendFailedResponseMerchant(UPIQR_ERROR_STR,  UPIQR_DESC_STR, "error_server_error");
                }
                else{
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        } else {
            dismissUpiBottomSheet();
            if(is_selected_upi_qr){
                sendFailedResponseMerchant(UPIQR_ERROR_STR,  UPIQR_DESC_STR, "error_server_error");
            }
            else{
                sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");

            }
        }
    }

    /**
     * Link returned by the initiate call in QR mode; used both as the QR content and as the data
     * of the intent that opens UPI apps.
     */
    public String pwe_qr_link = "";
    /**
     * Wraps the QR link in an ACTION_VIEW chooser and shows the open-apps button and its hint only
     * when some activity resolves it.
     */
    private void setUPIIntentData(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(pwe_qr_link));
        upiChooser = Intent.createChooser(intent, "Pay with...");
        if (upiChooser.resolveActivity(getPackageManager()) != null) {
            btnOpenUpiApps.setVisibility(View.VISIBLE);
            tvScanOrAcceptRequest.setVisibility(View.VISIBLE);
        } else {
            btnOpenUpiApps.setVisibility(View.GONE);
            tvScanOrAcceptRequest.setVisibility(View.GONE);
        }
    }

    private ImageView ivSendRequest;
    private ProgressBar progressUpiLoader;
    private TextView tv_upi_req_text;
    private Button btn_cancel_upi_request;
    public Button btnOpenUpiApps;
    public Intent upiChooser;
    boolean cancelRequest = false, allowCancel = false;
    private Menu pwe_upi_menu;
    /**
     * Set to 1 once the options menu exists; updateRemainingTime checks it before touching
     * pwe_upi_menu, which is null until then.
     */
    private int create_options_menu_flag = 0;
    private ArrayList<PWEUPIOptionsDataModel> upi_options_list;
    /**
     * Static, so it outlives the activity instance; it holds the PSP list of the last option
     * tapped, and the spinner entries are built from it.
     */
    private static ArrayList<PWEUPIPspDataModel> selected_psp_list;

    private EditText etUPIAddress;
    private EditText editPsp;
    private LinearLayout LinearUpiAddressHolder;
    public TextView tvUpiAddressError;
    private TextView tvAtUpi;
    private Spinner spinnerPsp;
    LinearLayout linearNormalUPINoteHolder, linearScanQrHolder;
    LinearLayout linearMainViewHolder, linearCancellationReason, linearOtherReasonHolder;
    public Button buttonUserCancell, buttonProceedPay;
    private Button buttonAbort, buttonContinue, buttonUserFail;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    private EditText editOtherCancelReason;
    private TextView tv_initial_amount_to_pay, tv_total_amount_payable, tv_conv_fee_header;
    public TextView tv_internet_label;
    private LinearLayout linear_test_env_notif_holder;
    /**
     * Static value sent with the user-cancel request; showUserCancelDialog sets it to 1 before the
     * first request, and retries resend the same value.
     */
    private static int status_cancel;
    public String discount_code = "", txn_id = "";
    /**
     * Mode keys passed to PayAmountHelper and the discount helper: "upi" for the plain amount and
     * fee, "upiview" for the discounted figures and the discount code list.
     */
    public String mode_selected = "upi", mode_selected_for_discount="upiview";
    /**
     * These stay empty in this class; validateApplyDiscountCode echoes them into its result next
     * to an empty card_id.
     */
    public String bin_number = "", bank_wallet_name="";
    private PWEtxnTimoutPreference txnTimeOutHandler;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Base URL for the initiate, user-cancel and Google Pay calls, chosen in onCreate from the
     * payment mode; cancel and status calls build a /upi/ base per call instead.
     */
    String EndPointUrl = "";
    public boolean open_payment_option = true;
    public MerchentPaymentInfoHandler payinfoHandler;
    private PWEUpiOptionsGridAdapter upiOptionGridAdapter;
    private ExpandableHeightGridView gridUPIOptions;
    /**
     * true means the PSP part of the address comes from the free-text field, false means from the
     * spinner; getSelectedPspValue reads whichever is active.
     */
    private boolean other_psp_flag = true;
    private ArrayList<String> selected_psp_adapter_list, selectedCouponIdList;
    private PWESpinnerAdapter spinnerPspAdapter;

    /**
     * Failure counters are static and reset in onCreate; each lets three failures pass with a
     * toast or another poll and ends the screen on the fourth. Example: status polls failing at
     * transport level count 1, 2, 3 and keep waiting, and the fourth failure reports a server
     * error.
     */
    private static int TXN_CHECK_STATUS_EXCEPT_COUNT_1 = 0;
    private static int TXN_CHECK_STATUS_SERVER_COUNT_ERROR = 0;
    private static int CANCEL_UPI_EXCEPT_COUNT_1 = 0;
    private static int CANCEL_UPI_EXCEPT_COUNT_2 = 0;
    private static int CANCEL_UPI_SERVER_ERROR_COUNT = 0;

    /**
     * retry_cancel_count drives the dialogs in retryCancelRequest; do_continue_same_trxn is put
     * into the back-press result. onCreate resets both to 0.
     */
    public static int retry_cancel_count=0, do_continue_same_trxn=0;
    /**
     * Request code passed to loadPaymentData; onActivityResult handles only results that carry it.
     */
    private int LOAD_PAYMENT_DATA_REQUEST_CODE = 123;
    private PaymentsClient paymentClient;
    private ProgressDialog progressDialog;
    /**
     * The two transaction ids come from the Google Pay initiate reply and are echoed back in the
     * error JSON built by handleGpayStatusCodes; at_the_upi joins the user name and PSP into an
     * address.
     */
    private String gPayTransactionId = "", pweTransactionId = "", selected_upi_option_key = "", at_the_upi="@";
    /**
     * was_gpay_started marks that the payments client was launched, so cancellation skips the
     * bottom-sheet views it never created and the retry path skips reason validation;
     * was_transaction_pending marks that the server accepted a request, so declining a cancel
     * dialog reports a failure.
     */
    private boolean was_gpay_started = false, was_transaction_pending=false;
    private BroadcastReceiver timerBroadCastReciever;
    private PWEGeneralHelper generalHelper;
    public Dialog mBottomSheetDialog;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_upis_layout);
        // These counters are static and keep their values from any earlier instance in the same
        // process, so each new screen starts counting failures from zero here.
        TXN_CHECK_STATUS_EXCEPT_COUNT_1 = 0;
        TXN_CHECK_STATUS_SERVER_COUNT_ERROR = 0;
        CANCEL_UPI_EXCEPT_COUNT_1 = 0;
        CANCEL_UPI_EXCEPT_COUNT_2 = 0;
        CANCEL_UPI_SERVER_ERROR_COUNT = 0;
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        pamtHelper = new PayAmountHelper(this);
        generalHelper = new PWEGeneralHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Clears the stored expiry and minimized flags so state left by a previous session does
        // not end this screen at once in onResume.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();
        is_selected_upi_qr = false;
        is_check_status_timer_started = false;
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        // The discount helper calls back to validate a typed code and to redraw amounts after a
        // code is applied; its selection callback does nothing in this class.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public JSONObject validateApplyDiscount(String discount_code) {
                return validateApplyDiscountCode(discount_code);
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }

            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel model, int position) {
            }
        });
        was_gpay_started = false;
        was_transaction_pending = false;
        allowCancel = false;
        // Test mode points the webservice endpoint at the test base URL; the test banner in
        // initViews follows the same setting.
        if(payinfoHandler.getPaymentMode().equals("test")){
            EndPointUrl = REST_BASE_URL_TEST + "/webservice/";
        }
        else{
            EndPointUrl = REST_BASE_URL + "/webservice/";
        }
        open_payment_option = true;
        is_discount_enabled = false;
        // Resets the helper's applied-coupon state with empty values before the amounts are first
        // drawn.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        discount_list  = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        txn_id = payinfoHandler.getMerchantTxnId();
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();
        IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        initViews();
        // The address row stays hidden until an option is chosen, unless
        // initializeUpiOptionAdapter finds no options and shows it straight away.
        LinearUpiAddressHolder.setVisibility(View.GONE);
        // The payments client exists only when Google Pay is enabled; the gpay option path is
        // taken only under the same check.
        if(payinfoHandler.getIsEnableGpay() == 1) {
            paymentClient = Wallet.getPaymentsClient();
        }
        prepareUpiOptions();
        initializeUpiOptionAdapter();
        configureCancellationReason();
        // When the caller passes no coupon ids the list holds a single empty string, which the
        // requests send as "[]".
        selectedCouponIdList  = getIntent().getStringArrayListExtra("selectedCouponIdList");
        if(selectedCouponIdList == null){
            selectedCouponIdList = new ArrayList<>();
            selectedCouponIdList.add("");
        }
        retry_cancel_count=0;
        do_continue_same_trxn=0;
        create_options_menu_flag = 0;
        access_key = payinfoHandler.getMerchantAccessKey();
        setBasicInfo();
        // Each countdown broadcast carries is_session_expired; a tick updates the menu title and
        // an expired session ends the screen. The receiver is unregistered in onDestroy.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
    }

    /**
     * Fills the option grid and decides, per tapped option, how the address is entered: gpay (when
     * enabled) and upi_qr hide the address row, an option with PSPs offers them in a spinner, and
     * one without PSPs gets a free-text PSP field. With no options at all the grid is hidden and
     * free text is used.
     */
    private void initializeUpiOptionAdapter(){
        if(upi_options_list.size() > 0){
            upiOptionGridAdapter = new PWEUpiOptionsGridAdapter(this, upi_options_list);
            gridUPIOptions.setAdapter(upiOptionGridAdapter);
            upiOptionGridAdapter.setPWEUpiOptionListener(new PWEUpiOptionListener() {
                @Override
                public void selectUPIOption(PWEUPIOptionsDataModel pweupiOptionsDataModel, int position) {
                    selected_psp_list = new ArrayList<>();
                    selected_psp_list = pweupiOptionsDataModel.getPsp_list();
                    is_selected_upi_qr = false;
                    // Any applied discount is cleared on every option change, since the coupon
                    // sheet was opened for the address entered before.
                    resetDiscounts();
                    if(selected_psp_list.size() > 0){
                        selected_upi_option_key = pweupiOptionsDataModel.getKey();
                        tvUpiAddressError.setText("");
                        tvUpiAddressError.setVisibility(View.GONE);
                        // The gpay key leads to the payments client only when it is enabled;
                        // otherwise it is handled like any other option with its PSP list.
                        if(selected_upi_option_key.equals("gpay") && payinfoHandler.getIsEnableGpay() == 1){
                            LinearUpiAddressHolder.setVisibility(View.GONE);
                            linearDiscountCodeHolder.setVisibility(View.GONE);
                            return;
                        }
                        if(selected_upi_option_key.equals("upi_qr")){
                            LinearUpiAddressHolder.setVisibility(View.GONE);
                            linearDiscountCodeHolder.setVisibility(View.GONE);
                            // QR mode needs no address, so validateAllFields passes at once and
                            // the discount holder is hidden.
                            is_selected_upi_qr = true;
                            return;
                        }
                        LinearUpiAddressHolder.setVisibility(View.VISIBLE);
                        if(is_discount_enabled) {
                            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
                        }
                        // The spinner lists the upiId of each PSP; an option with PSPs "bank1" and
                        // "bank2" shows those two, and the address is built from the selected one.
                        other_psp_flag = false;
                        selected_psp_adapter_list = new ArrayList<>();
                        spinnerPsp.setVisibility(View.VISIBLE);
                        editPsp.setVisibility(View.GONE);
                        for (int i = 0; i < selected_psp_list.size(); i++) {
                            selected_psp_adapter_list.add(selected_psp_list.get(i).getUpi_at());
                        }
                        spinnerPspAdapter = new PWESpinnerAdapter(PWEUpiActivity.this, selected_psp_adapter_list, "PSP");
                        spinnerPsp.setAdapter(spinnerPspAdapter);
                    }
                    else{
                        tvUpiAddressError.setText("");
                        tvUpiAddressError.setVisibility(View.GONE);
                        selected_upi_option_key = "";
                        LinearUpiAddressHolder.setVisibility(View.VISIBLE);
                        if(is_discount_enabled) {
                            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
                        }
                        other_psp_flag = true;
                        spinnerPsp.setVisibility(View.GONE);
                        editPsp.setVisibility(View.VISIBLE);
                    }
                }
            });
            gridUPIOptions.setNumColumns(3);
            gridUPIOptions.setExpanded(true);
        }
        else{
            gridUPIOptions.setVisibility(View.GONE);
            tvUpiAddressError.setText("");
            tvUpiAddressError.setVisibility(View.GONE);
            selected_upi_option_key = "";
            LinearUpiAddressHolder.setVisibility(View.VISIBLE);
            if(is_discount_enabled) {
                linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            }
            other_psp_flag = true;
            spinnerPsp.setVisibility(View.GONE);
            editPsp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the stored option list JSON into upi_options_list. Each entry needs a "psp" array: an
     * entry without it throws, parsing stops there, and the options added before it are kept
     * because the list is created first. An unparseable string leaves the list empty, which
     * selects free-text entry.
     */
    private void prepareUpiOptions(){
        String jsonArrayString = "";
        try {
            upi_options_list = new ArrayList<>();
            PWEUpiListHandler pweUpiListHandler = new PWEUpiListHandler(this);
            jsonArrayString = pweUpiListHandler.getUpiListString();
            JSONArray array = new JSONArray(jsonArrayString);
            for (int i = 0; i < array.length(); i++) {
                PWEUPIOptionsDataModel upiOptionsDataModel = new PWEUPIOptionsDataModel();
                JSONObject jsonObject = array.getJSONObject(i);
                upiOptionsDataModel.setImage(jsonObject.optString("image"));
                upiOptionsDataModel.setKey(jsonObject.optString("key"));
                upiOptionsDataModel.setLable(jsonObject.optString("label"));
                // showLabel defaults to false when the key is absent.
                upiOptionsDataModel.setShow_label(jsonObject.optBoolean("showLabel", false));
                JSONArray psp_list_array = jsonObject.getJSONArray("psp");
                ArrayList<PWEUPIPspDataModel> psp_list = new ArrayList<>();
                for (int j = 0; j < psp_list_array.length(); j++) {
                    JSONObject pspJsonObject = psp_list_array.getJSONObject(j);
                    PWEUPIPspDataModel psp = new PWEUPIPspDataModel();
                    psp.setUpi_at(pspJsonObject.optString("upiId"));
                    psp_list.add(psp);
                }
                upiOptionsDataModel.setPsp_list(psp_list);
                upi_options_list.add(upiOptionsDataModel);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    private static String cancellation_reason = "";
    private int cancel_rsn_en_flag = 0;
    private boolean is_other_reason_flag = false;
    /**
     * A flag of 1 makes the cancel button open the inline reason panel first; 0 goes straight to
     * the confirmation dialog.
     */
    private void configureCancellationReason(){
        if(payinfoHandler.getIsCReasonEabled() == 1){
            cancel_rsn_en_flag = 1;
            crList = new ArrayList<>();
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        }
        else {
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter(){
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel, boolean is_check, int position) {
                // Single selection: every row other than the tapped one is unselected before the
                // adapter redraws.
                for(int i=0;i<crList.size();i++){
                    if(i == position){
                        crList.get(i).setSelected_flag(true);
                    }
                    else{
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last reason is the free-text one: choosing it shows the text field and
                // clears cancellation_reason so validateCancellation reads the typed text instead.
                // With four reasons, position 3 opens the field and positions 0 to 2 take their
                // reason text directly.
                if(position == (crList.size() - 1)){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }
                else{
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cancellationReasonModel.getReason();
                }
            }
        });
    }

    /**
     * Returns true when reasons are off; otherwise requires typed text for the free-text reason or
     * a selected reason, flagging the field or showing a toast when missing. It also copies typed
     * text into cancellation_reason, which sendUserCancelRequest sends.
     */
    public boolean validateCancellation(){
        boolean is_reason_valid_flag = false;
        if(payinfoHandler.getIsCReasonEabled() == 1){
            if(is_other_reason_flag){
                is_reason_valid_flag = true;
                cancellation_reason = editOtherCancelReason.getText().toString();
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_reason_valid_flag = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
                else {
                    is_reason_valid_flag = true;
                }
            }
            else{
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_reason_valid_flag = false;
                    generalHelper.showPweToast("Please select cancellation reason");
                }
                else {
                    is_reason_valid_flag = true;
                }
            }
        }
        else{
            is_reason_valid_flag = true;
        }
        return is_reason_valid_flag;
    }

    /**
     * Switches between the payment view (true) and the cancellation-reason panel (false).
     */
    private void doContinueTransaction(boolean is_yes){
        if(is_yes){
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }
        else{
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeping the menu lets the countdown update its session-time item; the flag tells
        // updateRemainingTime the reference is usable.
        pwe_upi_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_upi_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow takes the back-press path, which sets a back_pressed result and
        // finishes.
        if (id == android.R.id.home) {
            open_payment_option = true;
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the main-screen views, routes the buttons and discount controls to onClick, loads
     * the default icons through the image cache, and attaches watchers to both address fields; it
     * has to run before anything reads these fields.
     */
    private void initViews(){
        gridUPIOptions = findViewById(R.id.grid_upi_options);
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tvUpiAddressError = findViewById(R.id.text_upi_address_error);
        tvAtUpi = findViewById(R.id.text_at_upi_sym);
        tvAtUpi.setText(at_the_upi);
        etUPIAddress = findViewById(R.id.edit_upi_username);
        editPsp = findViewById(R.id.edit_upi_psp);
        spinnerPsp = findViewById(R.id.spinner_upi_psp);
        LinearUpiAddressHolder = findViewById(R.id.linear_upi_address_holder);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEDefaultCloseIcon), PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEDefaultForwardIcon), PWEDefaultForwardIcon, ivShowDiscountCodePopup);
        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEDefaultDiscountIcon), PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEDefaultDiscountIcon), PWEDefaultDiscountIcon, imageDiscountIcon2);
        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        if(payinfoHandler.getPaymentMode().equals("test")){
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }
        else{
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonUserFail = findViewById(R.id.button_fail_txn);
        buttonUserFail.setVisibility(View.GONE);
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_nb_view_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        buttonProceedPay = findViewById(R.id.button_proceed_for_payment);
        buttonProceedPay.setOnClickListener(this);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // Editing the user name clears the error line; when a coupon is applied, the field text is
        // compared with the address the discount helper holds and discounts are reset if they
        // differ.
        etUPIAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(payinfoHandler.getIsDiscountCouponApplied()){
                    String upi = editable.toString();
                    if(!upi.equals(discountCodeHelper.getUpiVA())){
                        resetDiscounts();
                    }
                }
            }
        });
        // The PSP field follows the same rules as the user-name field, so a change in either part
        // of the address can drop an applied coupon.
        editPsp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(payinfoHandler.getIsDiscountCouponApplied()){
                    String upi = editable.toString();
                    if(!upi.equals(discountCodeHelper.getUpiVA())){
                        resetDiscounts();
                    }
                }
            }
        });
    }

    /**
     * Returns RESULT_CANCELED with result "back_pressed" and the continue_same_txn value, then
     * finishes.
     */
    private void setCancelResult(){
        Intent intent = new Intent();
        intent.putExtra("result", "back_pressed");
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set and finish is called before the superclass handler runs.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Called for each countdown broadcast. An expired session retitles the menu item and ends the
     * screen unless it is minimized; otherwise the item shows zero-padded minutes and seconds,
     * e.g. 4 and 7 become " 04:07 ".
     */
    private void updateRemainingTime(boolean IS_SESSION_EXPIRED){
        final MenuItem mi;
        // Before the menu is created there is no item to update, so only the expiry handling runs.
        if (create_options_menu_flag == 1) {
            mi = pwe_upi_menu.findItem(R.id.menu_txn_session_time);
        }
        else {
            mi = null;
        }
        if (IS_SESSION_EXPIRED) {
            if (create_options_menu_flag == 1) {
                MenuItem finalMi = mi;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        }
        else {
            String upadte_min = String.format("%02d",TXN_SESSION_UPDATED_MINUTES);
            String upadte_sec = String.format("%02d",TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                MenuItem finalMi1 = mi;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi1.setTitle(" "+upadte_min+":"+ upadte_sec+" ");
                    }
                });
            }

        }
    }

    /**
     * Redraws the amount summary in one of three states: discounts off, discounts on without a
     * coupon, and a coupon applied, where the original amount, discount, discounted fee and
     * discounted total come from the discount mode key. Called on start, after a reset and by the
     * discount helper.
     */
    private void setBasicInfo() {
        String initial_amt_to_pay = pamtHelper.getPaymentAmountStr(mode_selected);
        String discounted_amt_payble = "0.0", discount_amount="0.0", applied_discount_code="", transaction_amount_label = "";
        String conv_fee_with_discount_str = "0.0", discounted_payment_amount_to_pay = "0.0", applied_discount_type = payinfoHandler.getAppliedDiscountType();
        // The type is wrapped for display, so a type "X" shows as " (X)".
        applied_discount_type = " ("+applied_discount_type+")";
        String convenience_fee_str = "0.0";
        if(is_discount_enabled  == true){
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            // Three codes in discount_list show "3 discount code available".
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            if(payinfoHandler.getIsDiscountCouponApplied()){
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                initial_amt_to_pay = pamtHelper.getInitialPaymentAmountStr();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amount = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_amt_payble = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_payment_amount_to_pay = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                conv_fee_with_discount_str = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                // With a coupon applied the base fee header is hidden through the "0.0" value, and
                // any fee appears in the discounted-fee row instead.
                convenience_fee_str = "0.0";
                transaction_amount_label = "Transaction Amount";
            }
            else{
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                discounted_payment_amount_to_pay = pamtHelper.getPaymentAmountStr(mode_selected);
                convenience_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
                transaction_amount_label = " Payable Amount";
            }
        }
        else{
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            discounted_payment_amount_to_pay = pamtHelper.getPaymentAmountStr(mode_selected);
            convenience_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
            transaction_amount_label = " Payable Amount";
        }

        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+initial_amt_to_pay);
        // The header is hidden only for the exact text "0.0"; any other fee string is shown with
        // the rupee sign.
        if ("0.0".equals(convenience_fee_str)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + convenience_fee_str + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(applied_discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) +" "+discount_amount);
        if("0.0".equals(conv_fee_with_discount_str)){
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }
        else{
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " +getApplicationContext().getString(R.string.rupees)+" "+ conv_fee_with_discount_str);
        }
        tvDiscountedAmount.setText(" "+getApplicationContext().getString(R.string.rupees) + " "+discounted_amt_payble);
        tv_total_amount_payable.setText(" "+getApplicationContext().getString(R.string.rupees)+" " + discounted_payment_amount_to_pay);
        tvAmtPayablelabel.setText(transaction_amount_label);
    }

    /**
     * Re-arms submission and clears the minimized flag; if the session expired while the screen
     * was away, the timeout result is set now, since showSessionTimeOut does nothing while
     * minimized.
     */
    @Override
    protected void onResume() {
        open_payment_option = true;
        txnTimeOutHandler.setIsMinimize(false);
        if(txnTimeOutHandler.IsTxnSessionExpire()){
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Marks the screen minimized so an expiry broadcast received meanwhile leaves the timeout
        // to onResume.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Dispatches every registered click by view id; the checks are separate ifs, and each id
     * matches at most one of them.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // With reasons enabled the cancel button first opens the reason panel, whose abort button
        // then opens the confirmation dialog; without reasons the dialog opens at once.
        if (id == R.id.button_cancel_trxn) {
            open_payment_option = true;
            if(cancel_rsn_en_flag == 1){
                doContinueTransaction(false);
            }
            else{
                showUserCancelDialog();
            }
        }
        if (id == R.id.btn_continue_txn) {
            open_payment_option = true;
            if(cancel_rsn_en_flag == 1){
                doContinueTransaction(true);
            }
        }

        if (id == R.id.button_proceed_for_payment) {
            was_gpay_started =false;
            // Google Pay skips address validation and the bottom sheet; every other option
            // validates the address first.
            if(selected_upi_option_key.equals("gpay") && payinfoHandler.getIsEnableGpay() == 1){
                startGooglePay();
            }
            else{
                if(validateAllFields()){
                    openBottomUPI();
                }
            }
        }
        if (id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }
        if(id == R.id.image_apply_discount_forward ||id == R.id.text_applied_discount_code_n || id == R.id.linear_apply_discount_holder_n){
            // Opening the coupon sheet requires codes to exist and a well-formed address; the
            // address is handed to the helper so later edits can be compared with it.
            JSONObject rs = validateBeforeDiscountCode();
            try {
                boolean vstatus = rs.getBoolean("status");
                if(vstatus){
                    discountCodeHelper.setUpiVA(getCompleteUPIAddress());
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                } else{
                    generalHelper.showPweToast(rs.getString("error_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(id == R.id.btn_reset_applied_discount_code_n){
            resetDiscounts();
        }

    }

    /**
     * Clears the applied coupon and redraws the amounts; called on option change, on address edits
     * and by the reset button.
     */
    public void resetDiscounts() {
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        setBasicInfo();
    }

    /**
     * Returns {status, error_message}. Checks run in order: no codes, empty address, missing "@",
     * address starting or ending with "@". With both fields empty the address is "@", which fails
     * the start rule with "Please enter valid UPI address"; "user@bank" passes.
     */
    public JSONObject validateBeforeDiscountCode(){
        JSONObject rs = new JSONObject();
        boolean bstatus = false;
        String gen_error="";
        String upivpa = getCompleteUPIAddress();
        if (discount_list.size() < 1){
            gen_error = "Discount codes are not available for this payment mode";
        } else if (upivpa == null || upivpa.isEmpty() || upivpa.equals("")) {
            gen_error = "Please enter UPI address before applying discount code";
        } else {
            if(!upivpa.equals("")){
                if(upivpa.contains("@")) {
                    boolean cflag = false;
                    if (upivpa.startsWith("@")) {
                        cflag = true;
                        gen_error = "Please enter valid UPI address";
                    }
                    if (!cflag) {
                        if (upivpa.endsWith("@")) {
                            gen_error = "Please enter valid UPI address";
                        } else {
                            bstatus = true;
                        }
                    }
                }else{
                    gen_error = "Please enter valid UPI address";
                }
            }
            else {
                gen_error = "Please enter UPI address before applying discount code";
            }
        }
        try {
            rs.put("status", bstatus);
            rs.put("error_message", gen_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rs;
    }

    public String getCompleteUPIAddress(){
        String completeAddress = "";
        try {
            String userName = etUPIAddress.getText().toString();
            String psp = getSelectedPspValue();
            completeAddress = userName + at_the_upi + psp;
            completeAddress = completeAddress.trim();
        }catch (Exception e){}
        return completeAddress;
    }

    /**
     * Reads the free-text PSP or the spinner selection according to other_psp_flag; a spinner with
     * no selection returns null from getSelectedItem, the toString throws, and "" is returned.
     */
    private String getSelectedPspValue(){
        try {
            String psp = "";
            if (other_psp_flag)
                psp = editPsp.getText().toString();
            else
                psp = spinnerPsp.getSelectedItem().toString();
            return psp;
        }catch (Exception e){}
        return "";
    }

    /**
     * Set by the upi_qr option and cleared by any other; it switches validation, the sheet layout,
     * the empty upiVA and which error pair is reported.
     */
    public boolean is_selected_upi_qr = false;
    /**
     * The QR option needs no address. Otherwise the same "@" rules apply as in
     * validateBeforeDiscountCode, and the error text is cleared only when the address passes.
     */
    private boolean validateAllFields(){
        boolean flag = false;
        if(is_selected_upi_qr){
            flag = true;
        }
        else{
            String upiAddress = getCompleteUPIAddress();
            flag = true;
            if(upiAddress == null){
                flag = false;
                tvUpiAddressError.setText("Please enter UPI address");
                tvUpiAddressError.setVisibility(View.VISIBLE);
            }
            else if(upiAddress.isEmpty() || upiAddress.equals("")){
                flag = false;
                tvUpiAddressError.setText("Please enter UPI address");
                tvUpiAddressError.setVisibility(View.VISIBLE);
            }
            else {
                // Both edge checks run, so "@bank" and "user@" each fail while "user@bank" passes.
                if(upiAddress.contains("@")) {
                    if (upiAddress.startsWith("@")) {
                        flag = false;
                        tvUpiAddressError.setText("Please enter valid UPI address");
                        tvUpiAddressError.setVisibility(View.VISIBLE);
                    }
                    if (upiAddress.endsWith("@")) {
                        flag = false;
                        tvUpiAddressError.setText("Please enter valid UPI address");
                        tvUpiAddressError.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    flag = false;
                    tvUpiAddressError.setText("Please enter valid UPI address");
                    tvUpiAddressError.setVisibility(View.VISIBLE);
                }
            }
            if(flag == true){
                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);
            }
        }
        return flag;
    }

    /**
     * Ok sends the cancel request only if the reason check passes, and closes the dialog either
     * way. Cancel keeps the screen open unless a request is already live, in which case it ends
     * the screen with a server-error result.
     */
    private void showUserCancelDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                if(validateCancellation()) {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                if(was_transaction_pending){
                    sendFailedResponseMerchant(SERVER_ERROR_STR,ERROR_DESC_STR, "error_server_error");
                }
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the cancel with the access key, status_cancel and reason. A transport failure or an
     * unreadable body raises retry_cancel_count and goes to retryCancelRequest while the count is
     * at most 2.
     */
    private void sendUserCancelRequest(){
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        api.userCancelRequest(access_key, status_cancel,cancellation_reason).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                try {
                    String unEscapedJsonString = response.body().toString();
                    handleUserCancelResponse(unEscapedJsonString);
                }catch(Exception e){
                    retry_cancel_count = retry_cancel_count+1;
                    if(retry_cancel_count <= 2){
                        retryCancelRequest();
                    } else {
                        sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                retry_cancel_count = retry_cancel_count+1;
                if(retry_cancel_count <= 2){
                    retryCancelRequest();
                } else {
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        });
    }

    /**
     * Always ends the screen as user_cancelled; when the reply lacks final_response the payload is
     * an empty string.
     */
    private void handleUserCancelResponse(String unEscapedJsonString){
        String final_response = "";
        try {
            JSONObject jsonObject = new JSONObject(unEscapedJsonString);
            final_response = jsonObject.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * The first failure (count 1) offers a retry dialog; the second (count 2) resets the count to
     * 0 and offers only Ok, which ends the screen with a weak-connection error. Trace: fail, tap
     * Ok to retry, fail again, then the failure dialog.
     */
    private void retryCancelRequest(){
        if(retry_cancel_count == 1){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    // After Google Pay the reason panel was never shown, so the retry resends
                    // without validating a reason.
                    if(was_gpay_started){
                        sendUserCancelRequest();
                    }
                    else {
                        if(validateCancellation()) {
                            sendUserCancelRequest();
                        }
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    if(was_transaction_pending) {
                        // Declining the retry ends the screen with a bank-back-pressed result only
                        // when a request is live; otherwise the screen stays open.
                        sendFailedResponseMerchant(BANK_BACK_PRESSED_STR, ERROR_DESC_STR, "bank_back_pressed");
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        if(retry_cancel_count == 2){
            retry_cancel_count=0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection");
            alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    JSONObject cancelErrorObj = new JSONObject();
                    try {
                        cancelErrorObj.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("user_cancelled", cancelErrorObj.toString(), RESULT_CANCELED);
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * While minimized nothing happens here; onResume checks the stored expiry flag when the screen
     * returns.
     */
    public void showSessionTimeOut(){
        if(!txnTimeOutHandler.IsMinimize()){
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog and receiver may never have been set up or may already be gone, so errors
        // from either step are ignored.
        try{
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch(Exception e){}
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception e) {} catch (Error e) {}
        // No status check may run for a screen that is gone.
        checkStatusTimer.cancel();
        super.onDestroy();
    }

    /**
     * Asks the /upi/ endpoint to cancel the pending request; on success the reply's
     * payment_response decides the result. Up to three failures of each kind only show a toast,
     * and the fourth ends the screen.
     */
    public void cancelUPIRequest(){
        if (progressDialog != null) {
            progressDialog.show();
        }
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        access_key = payinfoHandler.getMerchantAccessKey();
        // The sheet views are set only by openBottomUPI, which the Google Pay path never calls, so
        // they are touched only when that path was not taken.
        if(!was_gpay_started){
            ivSendRequest.setVisibility(View.VISIBLE);
            progressUpiLoader.setVisibility(View.GONE);
            tv_upi_req_text.setText("Cancelling upi payment");
        }
        String endpoint_url;
        if(payinfoHandler.getPaymentMode().equals("test")){
            endpoint_url = REST_BASE_URL_TEST + "/upi/";
        }
        else{
            endpoint_url = REST_BASE_URL + "/upi/";
        }
        Retrofit retrofit = new Retrofit.Builder().baseUrl(endpoint_url).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        api.cancelUPIRequest(access_key).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    String unEscapedJsonString = response.body().toString();
                    handleCancelUPIRequest(unEscapedJsonString);
                }catch(Exception e){
                    // Unreadable bodies and transport failures are counted separately.
                    CANCEL_UPI_EXCEPT_COUNT_1 = CANCEL_UPI_EXCEPT_COUNT_1+1;
                    if(CANCEL_UPI_EXCEPT_COUNT_1 <= 3){
                        generalHelper.showPweToast("Please try again");
                    } else {
                        sendFailedResponseMerchant(BANK_BACK_PRESSED_STR, ERROR_DESC_STR, "bank_back_pressed");
                    }
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                CANCEL_UPI_SERVER_ERROR_COUNT = CANCEL_UPI_SERVER_ERROR_COUNT+1;
                if(CANCEL_UPI_SERVER_ERROR_COUNT <= 3){
                    generalHelper.showPweToast("Please try again");
                } else {
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        });
    }

    /**
     * A "true" status closes the sheet and forwards payment_response; a false status and a parse
     * failure share CANCEL_UPI_EXCEPT_COUNT_2, so three of them combined only show a toast and the
     * fourth ends the screen.
     */
    private void handleCancelUPIRequest(String unEscapedJsonString){
        try {
            JSONObject jsonObject = new JSONObject(unEscapedJsonString);
            if (jsonObject.getString("status").equals("true")) {
                dismissUpiBottomSheet();
                onUPIResponse(jsonObject.getString("payment_response"));
            }
            else{
                CANCEL_UPI_EXCEPT_COUNT_2 = CANCEL_UPI_EXCEPT_COUNT_2+1;
                if(CANCEL_UPI_EXCEPT_COUNT_2 <= 3) {
                    generalHelper.showPweToast("Please try again");
                }
                else {
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CANCEL_UPI_EXCEPT_COUNT_2 = CANCEL_UPI_EXCEPT_COUNT_2+1;
            if(CANCEL_UPI_EXCEPT_COUNT_2 <= 3) {
                generalHelper.showPweToast("Please try again");
            }
            else {
                sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
            }
        }
    }

    /**
     * Runs on the UI thread; status "success" returns RESULT_OK with payment_successfull, any
     * other status RESULT_CANCELED with payment_failed, and unparseable text a server error. The
     * raw JSON is passed on unchanged.
     */
    public void onUPIResponse(final String json_response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json_response);
                    if (jsonObject.getString("status").equals("success")) {
                        sendResponseToMerchant("payment_successfull", json_response, RESULT_OK);
                    }
                    else {
                        sendResponseToMerchant("payment_failed", json_response, RESULT_CANCELED);
                    }
                } catch (Exception e) {
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        });
    }
    /**
     * Ensures only one repeating poll is scheduled per activity; reset in onCreate.
     */
    public boolean is_check_status_timer_started = false;
    /**
     * Runs checkUPITransactionStatus off the main thread; that call only enqueues a Retrofit
     * request, whose callbacks Retrofit delivers on the main thread on Android.
     */
    public class PerformBackgroundTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            checkUPITransactionStatus();
            return null;
        }
    }

    /**
     * Posts the stored request parameters to the /upi/ status endpoint. "false" keeps polling,
     * starting the timer on the first such reply; "true" forwards payment_response unless the user
     * asked to cancel; any other status does nothing, and if it comes before the timer has started
     * no poll is scheduled.
     */
    public void checkUPITransactionStatus(){
        String endpoint_url;
        if(payinfoHandler.getPaymentMode().equals("test")){
            endpoint_url = REST_BASE_URL_TEST + "/upi/";
        }
        else{
            endpoint_url = REST_BASE_URL + "/upi/";
        }
        Retrofit retrofit = new Retrofit.Builder().baseUrl(endpoint_url).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        api.checkUpiTransactionStatus(paymentoption, upiVA, access_key, selectedCouponIdList.toString(), userAgent, device).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response != null){
                    try {
                        String unEscapedJsonString = response.body().toString();
                        JSONObject jsonObject = new JSONObject(unEscapedJsonString);
                        if (jsonObject.getString("status").equals("false")) {
                            if(!is_check_status_timer_started){
                                is_check_status_timer_started = true;
                                initiateCheckStatusTask();
                            }
                        }
                        else if (jsonObject.getString("status").equals("true")) {
                            if(!cancelRequest) {
                                // In the Google Pay flow there is no sheet to dismiss.
                                if(!was_gpay_started){
                                    dismissUpiBottomSheet();
                                }
                                onUPIResponse(jsonObject.getString("payment_response"));
                            }
                        }
                    }catch(Exception e){
                        // Unreadable replies count toward a limit of three; each still starts the
                        // poll if it is not running, and the fourth ends the screen.
                        TXN_CHECK_STATUS_EXCEPT_COUNT_1 = TXN_CHECK_STATUS_EXCEPT_COUNT_1+1;
                        if(TXN_CHECK_STATUS_EXCEPT_COUNT_1 <= 3){
                            if(!is_check_status_timer_started){
                                is_check_status_timer_started = true;
                                initiateCheckStatusTask();
                            }
                        } else {
                            sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                TXN_CHECK_STATUS_SERVER_COUNT_ERROR = TXN_CHECK_STATUS_SERVER_COUNT_ERROR+1;
                if(TXN_CHECK_STATUS_SERVER_COUNT_ERROR <= 3){
                    if(!is_check_status_timer_started){
                        is_check_status_timer_started = true;
                        initiateCheckStatusTask();
                    }
                } else {
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread, so runnables posted from the timer thread run
     * on the main thread, where AsyncTask.execute has to be called.
     */
    final Handler checkStatusHandler = new Handler();
    /**
     * One Timer per activity; sendResponseToMerchant and onDestroy cancel it, and a cancelled
     * java.util.Timer accepts no new tasks.
     */
    Timer checkStatusTimer = new Timer();
    TimerTask checkStatusTask;
    /**
     * Schedules a status check at once and then every 3000 ms at a fixed rate; each tick starts a
     * new request without waiting for the previous one, so replies may overlap.
     */
    public void initiateCheckStatusTask(){
        int initialDelay = 0;
        int repeateInterval = 3000;

        checkStatusTask = new TimerTask() {
            @Override
            public void run() {

                checkStatusHandler.post(new Runnable() {
                    public void run() {
                        PerformBackgroundTask performBackgroundTask = new PerformBackgroundTask();
                        performBackgroundTask.execute();
                    }
                });
            }
        };
        checkStatusTimer.scheduleAtFixedRate(checkStatusTask,initialDelay,repeateInterval);
    }

    /**
     * Returns {status, bin_number, bank_wallet_name, card_id, error_message} for the discount
     * helper. Later checks overwrite earlier messages: an empty code while a coupon is applied
     * reports "Remove existing discount code", and a missing transaction id overrides both.
     */
    public JSONObject validateApplyDiscountCode(String discount_code) {
        discount_validation_error = "";
        JSONObject rs = new JSONObject();
        boolean bstatus = true;
        discount_code = discount_code.trim();
        if (discount_code == null || discount_code.isEmpty() || discount_code.equals("")) {
            bstatus = false;
            discount_validation_error = "Please enter valid discount code";
        }
        if(payinfoHandler.getIsDiscountCouponApplied()){
            bstatus = false;
            discount_validation_error = "Remove existing discount code";
        }
        if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
            bstatus = false;
            discount_validation_error = "Invalid transaction id";
        }

        try {
            rs.put("status", bstatus);
            rs.put("bin_number",bin_number);
            rs.put("bank_wallet_name",bank_wallet_name);
            rs.put("card_id","");
            rs.put("error_message", discount_validation_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * Sets the gpayview option and the shared request fields, so later status polls send gpayview;
     * upiVA keeps whatever an earlier request left in it.
     */
    private void startGooglePay(){
        paymentoption = "gpayview";
        userAgent = "userAgent";
        device = "android";
        submitInitiateGpay(paymentoption, userAgent, device, 1);
    }

    /**
     * Asks the server for a Google Pay request. A transport failure only suggests another option
     * and keeps the screen open; an unreadable body ends the screen.
     */
    private void submitInitiateGpay(String paymentOption, String userAgent, String device, int ismobile){
        progressDialog.show();
        access_key = payinfoHandler.getMerchantAccessKey();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        api.submitInitiateGPay(paymentOption, access_key, selectedCouponIdList.toString(), userAgent, device, Integer.toString(ismobile), payinfoHandler.getAppliedDiscountCouponCode()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                open_payment_option = true;
                progressDialog.dismiss();
                try {
                    String unEscapedJsonString = response.body().toString();
                    handleSubmitInitiateGpay(unEscapedJsonString);
                }catch(Exception e){
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                open_payment_option = true;
                progressDialog.dismiss();
                generalHelper.showPweToast("Please try other payment option.");
            }
        });
    }

    /**
     * On status true, reads both ids from the parameters of the first allowedPaymentMethods entry
     * and launches the client with the whole gpay_details object; a false status shows the server
     * error or a default text and keeps the screen open. A missing nested key throws JSONException
     * and ends the screen.
     */
    private void handleSubmitInitiateGpay(String unEscapedJsonString){
        try {
            JSONObject jsonObject = new JSONObject(unEscapedJsonString);
            boolean g_status = jsonObject.optBoolean("status", false);
            if (g_status) {
                was_transaction_pending = true;
                JSONObject gpay_details = jsonObject.getJSONObject("gpay_details");
                JSONObject allowedPaymentMethods = gpay_details.getJSONArray("allowedPaymentMethods").getJSONObject(0);
                JSONObject parameters = allowedPaymentMethods.getJSONObject("parameters");
                gPayTransactionId = parameters.optString("transactionId");
                pweTransactionId = parameters.optString("transactionReferenceId");
                openGpay(gpay_details.toString());
            } else {
                String message = jsonObject.optString("error", "Please try other payment option.");
                generalHelper.showPweToast(message);
            }
        }
        catch(JSONException e){
            sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
        }
        catch(Exception e){
            sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
        }
    }

    /**
     * The Google Pay flag is set before launching so cancel and status handling skip the sheet;
     * the client reports back through onActivityResult with request code 123.
     */
    private void openGpay(String paymentDataRequestJson){
        try {
            was_gpay_started = true;
            paymentClient.loadPaymentData(this, paymentDataRequestJson, LOAD_PAYMENT_DATA_REQUEST_CODE);
        }
        catch (Exception e){
            sendFailedResponseMerchant(SERVER_ERROR_STR,ERROR_DESC_STR, "error_server_error");
        }
    }

    /**
     * Only the payment-data request code is handled. RESULT_OK submits the returned payment data,
     * RESULT_CANCELED cancels the pending request on the server, and every result code other than
     * these and 1 goes to handleGpayStatusCodes with 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_OK:
                    submitGpayResponse(WalletUtils.getPaymentDataFromIntent(data));
                    break;
                case RESULT_CANCELED:
                    cancelUPIRequest();
                    break;
                // result code 1: the payments client reports an error code in the intent
                case 1:
                    handleGpayStatusCodes(data.getIntExtra("errorCode", 8));
                    break;
                default:
                    handleGpayStatusCodes(0);
                    break;
            }
        }
    }

    /**
     * Names the code per the switch, with unlisted codes including 0 becoming "Internal error.",
     * and submits a JSON error with both transaction ids through the same call as a successful
     * payment. Example: code 409 sends error BUYER_ACCOUNT_ERROR with error_code 409.
     */
    private void handleGpayStatusCodes(int statusCode){
        String error_response = "";
        try {
            switch (statusCode) {
                case 8:
                    error_response = "INTERNAL_ERROR";
                    break;
                case 10:
                    error_response = "DEVELOPER_ERROR";
                    break;
                case 409:
                    error_response = "BUYER_ACCOUNT_ERROR";
                    break;
                case 412:
                    error_response = "UNSUPPORTED_API_VERSION";
                    break;
                default:
                    error_response = "Internal error.";
            }
            JSONObject errorResponseObj = new JSONObject();
            errorResponseObj.put("peb_transaction_id", pweTransactionId);
            errorResponseObj.put("gpay_id", gPayTransactionId);
            errorResponseObj.put("error_code", statusCode);
            errorResponseObj.put("error", error_response);
            submitGpayResponse(errorResponseObj.toString());
        }catch(Exception e){
            sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
        }
    }

    /**
     * Posts the payments-client result or the built error JSON; the reply goes to
     * gPayMellalixResponse, and any failure ends the screen.
     */
    private void submitGpayResponse(String upi_response){
        progressDialog.show();
        access_key = payinfoHandler.getMerchantAccessKey();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        api.submitPostGPay(upi_response).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                open_payment_option = true;
                progressDialog.dismiss();
                try {
                    String unEscapedJsonString = response.body().toString();
                    gPayMellalixResponse(unEscapedJsonString);
                }catch(Exception e){
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                open_payment_option = true;
                progressDialog.dismiss();
                sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
            }
        });
    }

    /**
     * status true forwards payment_response, which is an empty string when absent and then fails
     * to parse in onUPIResponse, giving a server error; any other status falls back to polling the
     * status endpoint.
     */
    public void gPayMellalixResponse(final String json_response) {
        progressDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject responseObj = new JSONObject(json_response);
                    boolean g_status = responseObj.optBoolean("status", false);
                    if (g_status) {
                        String payment_response = responseObj.optString("payment_response","");
                        onUPIResponse(payment_response);
                    } else {
                        checkUPITransactionStatus();
                    }
                } catch (Exception e) {
                    sendFailedResponseMerchant(SERVER_ERROR_STR, ERROR_DESC_STR, "error_server_error");
                }
            }
        });
    }

    /**
     * Single exit for results: the poll timer is stopped first so no status check fires after the
     * result is set, then the result code and extras are set and the activity finishes.
     */
    private void sendResponseToMerchant(String result_status, String payment_response, int result_code){
        if(checkStatusTimer != null)
            checkStatusTimer.cancel();
        Intent intent = new Intent();
        intent.putExtra("result", result_status);
        intent.putExtra("payment_response", payment_response);
        setResult(result_code, intent);
        finish();
    }

    /**
     * Wraps key and desc as {error, error_msg} and exits with RESULT_CANCELED, using the third
     * argument as the result string.
     */
    private void sendFailedResponseMerchant(String key, String desc, String result){
        JSONObject cancelErrorObj = new JSONObject();
        try {
            cancelErrorObj.put("error", key);
            cancelErrorObj.put("error_msg", desc);
        } catch (JSONException e) {}
        sendResponseToMerchant(result, cancelErrorObj.toString(), RESULT_CANCELED);
    }

    /**
     * Ends the screen with result txn_session_timeout and a fixed "Transaction timeout." error.
     */
    public void setTimoutResult(){
        JSONObject respObjOnError = new JSONObject();
        try {
            respObjOnError.put("error", "Transaction timeout.");
            respObjOnError.put("error_msg", ERROR_DESC_STR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String SESSION_TIMEOUT_RESULT_STR = "txn_session_timeout";
        sendResponseToMerchant(SESSION_TIMEOUT_RESULT_STR, respObjOnError.toString(), RESULT_CANCELED);
    }

    /**
     * Does nothing before openBottomUPI has built the sheet or once it is no longer showing.
     */
    public void dismissUpiBottomSheet(){
        if(mBottomSheetDialog != null){
            if(mBottomSheetDialog.isShowing()){
                mBottomSheetDialog.dismiss();
            }
        }
    }
}
