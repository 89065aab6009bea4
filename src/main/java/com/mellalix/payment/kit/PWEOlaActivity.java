/*
 * Runs one payment-mode screen that asks a web service whether the customer may pay this way,
 * shows the amount breakdown, and then either hands the payment to PWEProcessPaymentActivity or
 * posts a cancel request. Each exit sets a result for the calling activity and finishes. onCreate
 * fixes the order: helpers and the endpoint first, then initViews (which builds the progress
 * dialog and draws the amounts), then the eligibility call, then the cancel-reason list, then the
 * timer receiver. Static fields hold the retry count, the cancel reason and the continue flag
 * across calls. A broadcast timer updates the menu clock and ends the screen with a timeout result
 * once the session expires.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Each click on a view registered with this listener goes through onClick, which ignores every
 * action while offline and shows a snackbar instead.
 */
public class PWEOlaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it outlives one instance; onCreate resets it to 0. It becomes 1 when the payment
     * screen reports invalid_input_data, and it is then sent back as continue_same_txn on back
     * press.
     */
    public static int do_continue_same_trxn = 0;
    /**
     * Counts failed cancel requests: 1 shows a retry prompt, and 2 shows the final failure dialog
     * and is reset to 0, so in this flow it never passes 2.
     */
    public static int retry_cancel_count = 0;
    /**
     * Set to 1 just before the first cancel request and sent as that request's status value;
     * retries reuse the same value.
     */
    private static int status_cancel;
    /**
     * Holds the reason posted with the cancel request: either the chosen list entry, or the typed
     * text when the last, free-text entry is chosen. Static, and cleared in onCreate.
     */
    private static String cancellation_reason = "";
    Button buttonPayOla;

    private CancellationReasonAdapter cancellation_reason_adapter;
    LinearLayout linearMainViewHolder, linearLayoutRoot, linearCancellationReason, linearOtherReasonHolder;
    private EditText editOtherCancelReason;
    public TextView tv_internet_label;
    private LinearLayout linear_test_env_notif_holder;
    private TextView tv_initial_amount_to_pay,tv_conv_fee_header;
    private TextView tv_total_amount_payable;
    private TextView tv_ola_eligibility_message;
    private TextView tv_ola_eligibility_details;
    private Button buttonContinue;
    private Button buttonAbort;
    private Button buttonUserFail;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private ProgressDialog progressDialog;
    private Menu pwe_ola_menu;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    public TextView tvAppliedDiscountCode;
    public TextView tvAppliedDiscountType;
    public TextView tvDiscountAmount;
    public TextView tvDiscountedAmount;
    public TextView tvConvFeeWithDiscount;
    public TextView tvAmtPayablelabel;
    public TextView tvAvailableCodesCount;
    public Button buttonUserCancell;
    public ImageView buttonResetAppliedDiscount;
    public ImageView imageDiscountIcon,imageDiscountIcon2,ivShowDiscountCodePopup;
    public LinearLayout linearApplyDiscountCodeHolder;
    public LinearLayout linearDiscountedAmountHolder;
    public LinearLayout linearConvFeeWithDiscountHolder;
    public LinearLayout linearAppliedDiscountCodeHolder;
    public LinearLayout linearDiscountCodeHolder;

    public View viewDiscountDivider;

    public String discount_code = "";
    public String txn_id = "";
    /**
     * True while the last list entry is selected, so validateCancellation reads the text box
     * instead of the stored reason.
     */
    private boolean is_other_reason_flag;
    /**
     * 1 when cancel reasons are enabled for the merchant; it decides whether the cancel button
     * opens the reason panel or goes straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    private TextView tOlaMobileMessage;
    public PayAmountHelper pamtHelper;
    PWEtxnTimoutPreference txnTimeoutHandler;
    public MerchentPaymentInfoHandler payinfoHandler;
    private PWEGeneralHelper generalHelper;
    private PWEDiscountCodeHelper discountCodeHelper;
    public String mode_selected = "ola";
    public String mode_selected_for_discount = "olaview";
    public String bin_number = "";
    public String bank_wallet_name="";
    public boolean is_discount_enabled = false;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Base URL for every Retrofit call in this screen; set in onCreate before checkOlaEligibility
     * needs it.
     */
    String EndPointUrl = "";
    private BroadcastReceiver timerBroadCastReciever;
    /**
     * Becomes 1 once a menu has been stored; until then updateRemainingTime leaves the clock
     * untouched.
     */
    private int create_options_menu_flag = 0;
    private ImageView ivRefresh;
    /**
     * Coupon ids passed in by the launching activity and forwarded unchanged to the payment
     * screen; null if the extra was absent.
     */
    private ArrayList<String> selectedCouponIdList;

    boolean cancelTransaction = false;
    public String access_key=null,paymentoption="olaview", device="",userAgent ="";
    public int ismobile =1;
    public String selected_coupon = "";
    /**
     * Guards against launching the payment screen twice: the first pay tap clears it, and onResume
     * sets it again when this screen returns to the front.
     */
    public boolean open_payment_option = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pwe_olamoney);

        payinfoHandler = new MerchentPaymentInfoHandler(this);

        // create general helper
        generalHelper = new PWEGeneralHelper(this);

        // create transaction expires handler

        txnTimeoutHandler = new PWEtxnTimoutPreference(this);
        // Clears both timeout flags so that an expiry or minimized state left by an earlier screen
        // does not end this one at once.
        txnTimeoutHandler.setIsTxnSessionExpire(false);
        txnTimeoutHandler.setIsMinimize(false);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        generalHelper.setPWEActionBar(getSupportActionBar(), true);

        // Get Access Key
        access_key = payinfoHandler.getMerchantAccessKey();
        // Must exist before initViews, because setBasicInfo reads every amount through it.
        pamtHelper = new PayAmountHelper(this);

        //Mode selected

        mode_selected = "ola";
        // mode_selected picks which amounts the helper returns; paymentoption is the value sent as
        // paymentoption to the payment screen.
        paymentoption = "olaview";
        open_payment_option = true;

        // Built with the discount view name and the mode; it supplies the coupon list below and
        // opens the coupon sheet from onClick.
        discountCodeHelper = new PWEDiscountCodeHelper(this,mode_selected_for_discount,mode_selected);
        // is_discount_enabled is false here, so the first setBasicInfo run (from initViews) hides
        // every discount row.
        is_discount_enabled = false;
        // Called with false and empty values before any amount is drawn; the reset button in
        // onClick makes the same call and then redraws.
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        // This list drives the "available" count and the check in validateBeforeDiscountCode. An
        // empty list blocks the coupon sheet from opening.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);

        // select the web service endpoint for the payment mode
        if(payinfoHandler.getPaymentMode().equals("test")){
            // The trailing slash matters because Retrofit requires a base URL ending in '/'. A
            // mode of "test" points at the test server, and any other value points at the live
            // one.
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        }else{
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        // reset retry count to 0
        retry_cancel_count = 0;

        // set continue  transaction to 0
        do_continue_same_trxn = 0;
        // Cleared so the clock is not written until this instance's menu has been created.
        create_options_menu_flag = 0;

        selectedCouponIdList=getIntent().getStringArrayListExtra("selectedCouponIdList");


        generalHelper.setPWEActionBarTitle();

        PWEStaticDataModel.IS_APP_MINIMIZE = 0;


        cancellation_reason = "";

        // initialise views
        initViews();

        //check ola eligibility
        checkOlaEligibility();
        // configure cancellation
        configureCancellationReason();

        // register timer broadcast receiver
        timerBroadCastReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Defaults to false, so a broadcast without the extra is treated as an ordinary
                // tick.
                boolean isExpired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(isExpired);
            }
        };
        // Listens for the timer broadcast by its action name; onDestroy unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));

    }

    /**
     * Reads the merchant flag once. With reasons on, it loads the list and binds it to
     * recyclerView_cancellationReason, which initViews creates, so this must run after initViews.
     */
    private void configureCancellationReason() {

        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            crList = new ArrayList<>();
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();

        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter() {

        // The adapter and the listener below share crList, so selection flags set in the listener
        // appear after notifyDataSetChanged.
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel reasonModel, boolean flag, int position) {

                // Marks only the tapped row. For example, with four reasons and position 1, index
                // 1 becomes selected and indexes 0, 2 and 3 are cleared, so at most one reason is
                // selected at a time.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }

                // Redraws every row, because any row's flag may have changed.
                cancellation_reason_adapter.notifyDataSetChanged();

                // the last entry is the free-text "other" reason
                if (position == crList.size() - 1) {
                    // With four reasons, position 3 is the last one: the text box appears and the
                    // stored reason is emptied, so validateCancellation must read the typed text
                    // instead.
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";

                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    // A list choice hides the text box and takes that row's reason text directly.
                    cancellation_reason = reasonModel.getReason();
                }

            }
        });

    }


    /**
     * Returns true when cancel reasons are disabled. Otherwise it needs either typed text (when
     * the free-text row is chosen) or a stored list reason. An empty value sets an error on the
     * text box or shows a toast and returns false, so the cancel request is not sent.
     */
    public boolean validateCancellation() {

        if (payinfoHandler.getIsCReasonEabled() == 1) {

            if (is_other_reason_flag) {
                // Copies the typed text into the static reason, so this same value is what
                // sendUserCancelRequest posts.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {

                    editOtherCancelReason.setError("Please enter reason");
                    return false;
                } else {
                    return true;
                }
            } else {

                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {

                    generalHelper.showPweToast("Please select cancellation reason.");
                    return false;
                } else {
                    return true;
                }
            }

        } else {
            return true;
        }


    }

    /**
     * true shows the payment view and hides the reason panel, and false does the opposite; it is
     * only called when reasons are enabled.
     */
    private void doContinueTransaction(boolean do_continue_txn) {

        if (do_continue_txn) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);

        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The menu is only touched after onCreateOptionsMenu or onPrepareOptionsMenu has stored it and
     * set the flag. Before that, pwe_ola_menu is still null.
     */
    private void updateRemainingTime(boolean is_expired) {
        // Stays null until a menu exists; every use below sits behind the same flag check.
        MenuItem settingsItem = null;
        if (create_options_menu_flag == 1)
            settingsItem = pwe_ola_menu.findItem(R.id.menu_txn_session_time);

        if (is_expired) {
            if (create_options_menu_flag == 1) {
                final MenuItem finalSettingsItem = settingsItem;
                // The receiver is called on the main thread, and runOnUiThread runs the action
                // straight away when it is already on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalSettingsItem.setTitle("Session Expired");
                    }
                });
            }
            // Called even when no menu exists yet, so an expiry still ends the screen.
            showSessionTimeOut();
        } else {


            // Zero-pads both parts: 4 minutes and 7 seconds become "04" and "07" and are shown as
            // " 04:07 ".
            final String minutes = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String seconds = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                final MenuItem finalSettingsItem1 = settingsItem;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalSettingsItem1.setTitle(" " + minutes + ":" + seconds + " ");
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Storing the menu here as well as in onCreateOptionsMenu keeps the reference current each
        // time the menu is prepared.
        pwe_ola_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);

        pwe_ola_menu = menu;

        create_options_menu_flag = 1;

        return true;
    }

    /**
     * Finds and wires the views, builds the progress dialog that checkOlaEligibility shows, and
     * ends by drawing the amounts, so pamtHelper and discount_list must already be set.
     */
    private void initViews() {


        tv_internet_label = (TextView) findViewById(R.id.no_internet_text);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);

        // get payment info handler
        payinfoHandler = new MerchentPaymentInfoHandler(this);

        // Not cancelable, so the user cannot dismiss it while a request runs; each request
        // callback dismisses it.
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // get root view in linearlayout
        linearLayoutRoot = (LinearLayout) findViewById(R.id.root_linear_debit_card);

        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);

        ivRefresh = (ImageView) findViewById(R.id.img_refresh);
        ivRefresh.setOnClickListener(this);
        // The refresh icon appears only after a failed or negative eligibility check.
        ivRefresh.setVisibility(View.GONE);

        tv_ola_eligibility_message = (TextView) findViewById(R.id.text_ola_message);
        tv_ola_eligibility_details = (TextView) findViewById(R.id.text_ola_error_details);
        tOlaMobileMessage = (TextView) findViewById(R.id.text_ola_mobile_number_message);


        // Shows the test-environment banner only when the payment mode is "test".
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        // The list's own size does not depend on its contents.
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        buttonUserFail = (Button) findViewById(R.id.button_fail_txn);
        // Hidden, and it is given no click listener in this screen.
        buttonUserFail.setVisibility(View.GONE);

        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_dc_view_holder);
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        // Hidden until the free-text reason is chosen in the list.
        linearOtherReasonHolder.setVisibility(View.GONE);

        //discount code holder

        linearAppliedDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_applied_discount_code_holder_n);

        linearApplyDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);

        ivShowDiscountCodePopup = (ImageView) findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = (TextView) findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);

        tvAppliedDiscountCode = (TextView) findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = (TextView) findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = (TextView) findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = (ImageView) findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon = (ImageView) findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = (ImageView) findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView) findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);

        buttonPayOla = (Button) findViewById(R.id.button_proceed_for_payment);
        buttonPayOla.setOnClickListener(this);
        // The pay button stays hidden until an eligibility check succeeds.
        buttonPayOla.setVisibility(View.GONE);

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        //populate amount

        setBasicInfo();

    }

    /**
     * Builds every amount string and row visibility for one of three cases: discounts off,
     * discounts on with no coupon applied, or a coupon applied. Locals start at "0.0" or empty so
     * that rows not used by a case still get text.
     */
    private void setBasicInfo() {

        String appliedCodeStr = "";
        String discountAmountStr = "0.0";
        String discountedPaymentAmountStr = "0.0";
        String discountedConvenienceFeeStr = "0.0";
        String paymentAmountStr = pamtHelper.getPaymentAmountStr(mode_selected);
        String convenienceFeeStr;
        String initialAmountStr = paymentAmountStr;
        String discountedAmountPayableStr = "0.0";
        String totalAmoutHeaderStr = " Payable Amount";
        // Built even when no coupon is applied; in that case the type row sits inside hidden
        // holders.
        String discount_type_str = " (" + payinfoHandler.getAppliedDiscountType() + ")";

        if(is_discount_enabled)
        {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            // Shows the list size; for example, 3 codes gives "3 discount code available".
            tvAvailableCodesCount.setText(discount_list.size()+ " discount code available");

            // check if discount code applied ..
            if(payinfoHandler.getIsDiscountCouponApplied()) //code applied
            {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                // With a coupon applied, the top line shows the amount before discount, the fee
                // moves into the discounted breakdown, and the total line is relabelled
                // "Transaction Amount".
                initialAmountStr = pamtHelper.getInitialPaymentAmountStr(); //initially payable amount
                appliedCodeStr = payinfoHandler.getAppliedDiscountCouponCode() + " Applied"; //code with applied text
                discountAmountStr = pamtHelper.getDiscountAmountStr(mode_selected_for_discount); // - Discount
                discountedAmountPayableStr = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discountedPaymentAmountStr =pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);// Transaction Amount
                discountedConvenienceFeeStr = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount); //+ Convinience Fee
                // Set to the literal "0.0" so that the reference test further down hides the plain
                // fee header in this case.
                convenienceFeeStr= "0.0";
                totalAmoutHeaderStr = "Transaction Amount";

            }else{
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                discountedPaymentAmountStr =pamtHelper.getPaymentAmountStr(mode_selected);// Transaction Amount
                convenienceFeeStr = pamtHelper.getConvenienceFeeStr(mode_selected); //+ Convinience Fee
            }

        }else{

            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            // The divider is hidden only here; the discount-on branches leave its visibility
            // unchanged.
            viewDiscountDivider.setVisibility(View.GONE);
            discountedPaymentAmountStr =pamtHelper.getPaymentAmountStr(mode_selected);// Transaction Amount
            convenienceFeeStr = pamtHelper.getConvenienceFeeStr(mode_selected); //+ Convinience Fee

        }


        // initial Amount
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initialAmountStr);

        //conv fee
        if(convenienceFeeStr =="0.0")
        {
            // The == test compares references, so it is true for the literal "0.0" assigned in the
            // applied-coupon branch.
            tv_conv_fee_header.setVisibility(View.GONE);
        }else{

            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + convenienceFeeStr + " ( Convenience fee )");

        }


        // applied coupon code data
        tvAppliedDiscountCode.setText(appliedCodeStr);
        tvAppliedDiscountType.setText(discount_type_str);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discountAmountStr);
        // Outside the applied-coupon case this still holds the literal "0.0" set at the top, so
        // the discounted fee row and its holder are hidden.
        if(discountedConvenienceFeeStr =="0.0")
        {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }else{
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discountedConvenienceFeeStr);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discountedAmountPayableStr);

        //totalPayableAmount
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discountedPaymentAmountStr);
        tvAmtPayablelabel.setText(totalAmoutHeaderStr);
        // pay now button
        buttonPayOla.setText(" Pay ");

    }


    /**
     * Posts the access key to the eligibility service and sets up the screen from the reply, a
     * JSON object with a boolean "status" and a "message". The pay button is shown only when
     * status is true. Every other outcome shows the refresh icon, which calls this method again.
     */
    public void checkOlaEligibility() {

        progressDialog.show();

        // The string converter matches the Callback<String> type below, so the body arrives as raw
        // text for JSONObject to parse.
        RetroAPI retroAPI = new Retrofit.Builder().baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory()).build()
                .create(RetroAPI.class);
        retroAPI.checkOlaEligibilty(access_key).enqueue(
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        // Dismissed before parsing, so a parse error never leaves the dialog on
                        // screen.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            // Retrofit gives a null body for a non-2xx reply. The catch below then
                            // shows the error state with the refresh icon, as for an unreadable reply.
                            String responseString = response.body().toString();
                            JSONObject eligibilityResponse = new JSONObject(responseString);
                            // getBoolean throws if "status" is missing or is not a boolean, and
                            // that lands in the catch below.
                            if (eligibilityResponse.getBoolean("status")) {
                                String success_message = eligibilityResponse.getString("message");
                                tv_ola_eligibility_message.setTextColor(Color.parseColor("#006400"));
                                tv_ola_eligibility_details.setTextColor(Color.parseColor("#006400"));
                                // Uses the static customer phone number; this line is shown only
                                // in the success case.
                                tOlaMobileMessage.setText("We will proceed with the Mobile Number +91 "+PWEStaticDataModel.CUSTOMER_PHONE);
                                tv_ola_eligibility_message.setText(success_message);
                                tv_ola_eligibility_details.setText("");
                                tv_ola_eligibility_details.setVisibility(View.GONE);
                                ivRefresh.setVisibility(View.GONE);
                                tOlaMobileMessage.setVisibility(View.VISIBLE);
                                buttonPayOla.setVisibility(View.VISIBLE);

                            } else {

                                String error_message = eligibilityResponse.getString("message");

                                tv_ola_eligibility_message.setTextColor(Color.parseColor("#B71C1C"));
                                tv_ola_eligibility_details.setTextColor(Color.parseColor("#B71C1C"));
                                tv_ola_eligibility_message.setText(error_message);
                                tv_ola_eligibility_details.setText("");
                                ivRefresh.setVisibility(View.VISIBLE);
                                buttonPayOla.setVisibility(View.GONE);
                                tOlaMobileMessage.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            tv_ola_eligibility_message.setText("Unable to check eligibilty.");
                            tv_ola_eligibility_details.setText(PWEStaticDataModel.SERVER_ERROR_STR);
                            ivRefresh.setVisibility(View.VISIBLE);
                            buttonPayOla.setVisibility(View.GONE);
                            tOlaMobileMessage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Same error state as the catch above, used when the request itself fails,
                        // for example with no network.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        tv_ola_eligibility_message.setText("Unable to check eligibilty.");
                        tv_ola_eligibility_details.setText(PWEStaticDataModel.SERVER_ERROR_STR);
                        ivRefresh.setVisibility(View.VISIBLE);
                        buttonPayOla.setVisibility(View.GONE);
                        tOlaMobileMessage.setVisibility(View.GONE);

                    }
                });


    }

    @Override
    public void onClick(View v) {

        // Connectivity is checked first; when offline, no branch runs, including refresh and
        // cancel.
        ConnectionDetector cd = new ConnectionDetector(this);
        int i = v.getId();

        if (cd.isConnectingToInternet()) {

            if(i== R.id.button_proceed_for_payment){
                userAgent ="android";
                device="mobile";
                ismobile=1;
                // Only the first tap launches the payment screen; onResume sets the flag again
                // when that screen returns.
                if(open_payment_option) {
                    open_payment_option = false;
                    // The card fields are empty for this mode; the coupon ids come from the
                    // launching intent.
                    processPayment(access_key,paymentoption, "", "", "", "", "",selectedCouponIdList, "", "",userAgent ,device,ismobile,"");
                }
            }
            // With reasons on, cancel swaps to the reason panel, whose continue and abort buttons
            // are handled below; otherwise it asks for confirmation at once.
            if(i == R.id.button_cancel_trxn)
            {
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(false);
                } else {
                    showUserCancelDialog();
                }
            }

            if (i == R.id.btn_continue_txn) {

                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(true);

                }
            } else if (i == R.id.img_refresh) {

                checkOlaEligibility(); //check eligibility again

            }
            else if (i == R.id.btn_abort_txn) {

                showUserCancelDialog();
            }

            else if(i == R.id.image_apply_discount_forward || i == R.id.text_applied_discount_code_n || i == R.id.linear_apply_discount_holder_n)
            {
                // The three views all open the same coupon sheet, but only when
                // validateBeforeDiscountCode finds at least one code; otherwise its message is
                // shown as a toast.
                JSONObject validation = validateBeforeDiscountCode();
                try {
                    if (validation.getBoolean("status")) {
                        //show bottom sheet
                        discountCodeHelper.openBottomSheetApplyCoupon(this);

                    } else {
                        // show error message
                        generalHelper.showPweToast(validation.getString("error_message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else if(i == R.id.btn_reset_applied_discount_code_n)
            {
                // Clears the applied coupon and redraws, so the amounts return to the no-coupon
                // case.
                pamtHelper.resetAppliedCouponFlag(false,"","","");
                setBasicInfo();
            }

        } else {
            // show not connecting to internet
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }


    }

    // checks whether discount codes are available for this payment mode
    public JSONObject validateBeforeDiscountCode() {

        // Returns a JSON object with status and error_message: an empty list gives status false
        // with a message, and any other size gives true with an empty message.
        JSONObject validationResult = new JSONObject();
        boolean status = true;
        String error_message = "";
        if (discount_list.size() < 1) {
            status = false;
            error_message = "Discount codes are not available for this payment mode";
        }

        try {
            validationResult.put("status", status);
            validationResult.put("error_message", error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validationResult;

    }

    /**
     * Not cancelable, so only the two buttons close it. Ok sends the cancel request only when
     * validateCancellation passes. The dialog closes either way, and a failed check leaves its
     * error or toast for the user to correct before trying again.
     */
    private void showUserCancelDialog() {

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertbox.setCancelable(false);
        alertbox.setMessage("Do you really want to cancel the transaction ?");

        alertbox.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        if (validateCancellation()) {
                            cancelTransaction = true;
                            // Set to 1 for this request; retryCancelRequest resends with the same
                            // value.
                            status_cancel = 1;
                            sendUserCancelRequest();
                        }
                        arg0.dismiss();
                    }
                });

        alertbox.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertbox.show();
    }

    /**
     * Posts the access key, status_cancel and cancellation_reason. A reply body goes to
     * handleUserCancelResponse, which ends the screen. A null body throws inside the try and only
     * shows a toast, leaving the screen open.
     */
    private void sendUserCancelRequest() {

        progressDialog.show();

        RetroAPI retroAPI = new Retrofit.Builder().baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory()).build()
                .create(RetroAPI.class);
        retroAPI.userCancelRequest(access_key, status_cancel, cancellation_reason).enqueue(
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {

                            String res_user_cancel = response.body().toString();
                            handleUserCancelResponse(res_user_cancel);
                        } catch (Exception e) {

                            generalHelper.showPweToast("Please try again");
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // For example, the first failure makes the count 1 and shows the retry
                        // prompt; a second failure makes it 2 and shows the final failure dialog,
                        // which resets it to 0.
                        retry_cancel_count++;
                        if (retry_cancel_count <= 2) {

                            retryCancelRequest();
                        }
                    }
                });

    }

    /**
     * Whatever the reply holds, the screen finishes with RESULT_CANCELED and the result
     * "user_cancelled". If the body is not JSON or lacks "final_response", the exception is logged
     * and payment_response is null.
     */
    private void handleUserCancelResponse(String res_user_cancel) {
        JSONObject user_cancel_object;
        String result = null;
        try {
            user_cancel_object = new JSONObject(res_user_cancel);
            result = user_cancel_object.getString("final_response");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "user_cancelled");
        intent.putExtra("payment_response", result);
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    /**
     * Picks a dialog by retry_cancel_count: 1 asks the user to retry and resends after checking
     * the reason again, and 2 reports the failure and ends the screen.
     */
    private void retryCancelRequest() {

        if (retry_cancel_count == 1) {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setCancelable(false);
            alertbox.setMessage("Please retry ");

            alertbox.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                            if (validateCancellation()) {
                                sendUserCancelRequest();
                            }
                            arg0.dismiss();
                        }
                    });

            alertbox.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertbox.show();
        }
        if (retry_cancel_count == 2) {

            // Reset before the dialog so that a later attempt starts counting from zero.
            retry_cancel_count = 0;
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setCancelable(false);
            alertbox.setTitle("Failed");
            alertbox.setMessage("Please check your internet connection !");
            alertbox.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                            // The caller gets an error JSON in payment_response, with the same
                            // user_cancelled result as a normal cancel.
                            JSONObject errorObject = new JSONObject();
                            try {
                                errorObject.put("error", "This transaction is dropped because weak internet connection");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("result", "user_cancelled");
                            intent.putExtra("payment_response", errorObject.toString());
                            setResult(RESULT_CANCELED, intent);
                            finish();
                            arg0.dismiss();
                        }
                    });
            alertbox.show();
        }

    }


    /**
     * Packs every argument into extras for PWEProcessPaymentActivity and starts it with request
     * code 100, which onActivityResult matches. The saved-card extras are always empty here.
     */
    private void processPayment(String access_key,String paymentoption,String bankname, String card_num, String name_on_card, String cardType,
                                String exp_date,ArrayList<String> selected_coupon, String otherbankname, String cvv,String userAgent,String device,int ismobile,String iscvv_flag) {
        Intent intent = new Intent(PWEOlaActivity.this, PWEProcessPaymentActivity.class);
        intent.putExtra("access_key",access_key);
        intent.putExtra("paymentoption",paymentoption);
        intent.putExtra("bankname", bankname);
        intent.putExtra("card_num", card_num);
        intent.putExtra("name_on_card", name_on_card);
        intent.putExtra("cardType", cardType);
        intent.putExtra("exp_date", exp_date);
        intent.putExtra("selected_coupon",selected_coupon);
        intent.putExtra("otherbankname", otherbankname);
        intent.putExtra("cvv", cvv);
        intent.putExtra("userAgent",userAgent);
        intent.putExtra("device",device);
        intent.putExtra("ismobile",ismobile);
        intent.putExtra("iscvv",iscvv_flag);
        intent.putExtra("flag_save_card", "");
        intent.putExtra("saved_card_cvv", "");
        intent.putExtra("card_id", "");
        // The coupon list is sent twice: as selected_coupon from the argument and as
        // selectedCouponIdList from the field. onClick passes the field as the argument, so both
        // carry the same list.
        intent.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);

        startActivityForResult(intent, 100);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button behaves like back, so it also returns the back_pressed result.
        if (id == android.R.id.home) onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the payment screen's result is handled. invalid_input_data keeps this screen open
        // and sets the continue flag, while any other result is passed to the caller unchanged. A
        // missing intent or result throws inside the try and is ignored, leaving this screen open.
        if (requestCode == 100) {

            try {
                String result = data.getStringExtra("result");
                if (result.equals("invalid_input_data")) {
                    // continue transaction
                    do_continue_same_trxn = 1;
                } else {
                    setResult(resultCode, data);
                    finish();

                }
            } catch (Exception e) {

            }

        }
    }

    @Override
    public void onBackPressed() {
        // Sets the back_pressed result, carrying the continue flag, before the default back
        // handling runs.
        setCancelResult();
        super.onBackPressed();
    }

    private void setCancelResult() {
        Intent intent = new Intent();
        intent.putExtra("result", "back_pressed");
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Ends the screen with the result txn_session_timeout and a JSON error in payment_response;
     * used by the timer path and by onResume.
     */
    public void setTimoutResult() {

        JSONObject errorObject = new JSONObject();
        try {
            errorObject.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "txn_session_timeout");
        intent.putExtra("payment_response", errorObject.toString());
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    @Override
    protected void onResume() {
        // Lets the pay button launch again after returning from the payment screen.
        open_payment_option = true;
        txnTimeoutHandler.setIsMinimize(false);
        // Catches an expiry that happened while the screen was in the background, when
        // showSessionTimeOut did nothing.
        if (txnTimeoutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {


        // Marks the screen as minimized so that a timer expiry while paused does not finish it;
        // onResume handles that case instead.
        txnTimeoutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Finishes with the timeout result only while the screen is not minimized.
     */
    public void showSessionTimeOut() {

        if (txnTimeoutHandler.IsMinimize()) {
            // do nothing
        } else {
            setTimoutResult();
        }

    }

    @Override
    protected void onDestroy() {

        try {
            // Any exception or error from unregistering is swallowed, so super.onDestroy still
            // runs.
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception e) {

        } catch (Error e) {

        }
        super.onDestroy();
    }


}
