/*
 * Runs the net banking step of the payment flow: it builds a grid of major banks and a searchable
 * list of the other banks from a stored bank-code JSON string, records the chosen bank in fields,
 * and on proceed hands those fields to PWEProcessPaymentActivity, then passes that screen's result
 * back to its own caller. Coupons go through PWEDiscountCodeHelper, which calls back into
 * validateApplyDiscountCode and setBasicInfo, and setBasicInfo redraws the amount labels from
 * PayAmountHelper and MerchentPaymentInfoHandler after each bank or coupon change. setBankCode
 * must run before the discount or payment checks, because they read selected_net_bank_code and
 * selected_bank_id. Cancelling posts a cancel request through Retrofit, with a reason from a list
 * when the merchant requires one, and offers a retry after a network failure; a timer broadcast
 * updates the menu countdown and ends the screen with a timeout result once the session expires.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PWENetbankingAdapter;
import adapters.SearchableSpinnerAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import datamodels.NetBankingChild;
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
import listeners.DiscountCodeListener;

import listfilter.SearchableSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/***
 * PWENetBankingActivity lets the user pick a bank (from the popular bank grid or the
 * list of other banks), apply a discount code and proceed with the net banking payment,
 * or cancel the transaction, optionally with a cancellation reason.
 */

public class PWENetBankingActivity extends AppCompatActivity implements View.OnClickListener  {

    //get flag if user cancel the transaction and .. do ANOTHER transaction SAME parameters
    public static int do_continue_same_trxn = 0;
    /**
     * Counts failed cancel requests. It is static, so every instance of this activity shares it,
     * and onCreate resets it to 0. onFailure increments it, and retryCancelRequest shows a retry
     * dialog at 1 and a final failure dialog at 2, which resets it to 0.
     */
    public static int retry_cancel_count = 0;

    /**
     * Source of merchant and coupon state: access key, transaction id, payment mode, whether
     * coupons are enabled or applied, and whether cancellation reasons are required.
     */
    public MerchentPaymentInfoHandler payinfoHandler;
    private PWEGeneralHelper generalHelper;

    private Menu pwe_net_bank_menu;
    private LinearLayout linearLayoutRoot;
    private MenuItem timerMenuItem;
    /**
     * Holds the session flags shared with the timer: onCreate clears both, onPause and onResume
     * set the minimize flag, and onResume and showSessionTimeOut read them to decide whether to
     * finish with a timeout result.
     */
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private BroadcastReceiver timerBroadCastReciever;
    public Button buttonUserCancell;
    private ProgressDialog progressDialog;
    /**
     * create_options_menu_flag becomes 1 once either menu callback has stored the menu;
     * updateRemainingTime checks it so it only looks up the timer item after pwe_net_bank_menu is
     * set.
     */
    private int create_options_menu_flag = 0, is_filter_flag = 0;

    ExpandableHeightGridView gridView;


    /**
     * Base URL for the cancel request. onCreate picks the test or live base from
     * PWEStaticDataModel by payment mode and appends /webservice/, so the Retrofit base URL ends
     * with a slash.
     */
    String EndPointUrl = "";
    /**
     * Code of the current bank, written by setBankCode and sent as the bankCode extra; it stays
     * null until setBankCode first runs.
     */
    private String selected_net_bank_code = null;
    /**
     * Bank id that validateAllFields requires to be non-empty before a payment starts; setBankCode
     * fills it from bankname or otherbankname.
     */
    private String selected_bank_id = "";

    SearchableSpinner searchableSpinner;
    SearchableSpinnerAdapter searchableSpinnerAdapter;
    /**
     * Non-major banks shown in the spinner. Index 0 is the "Try Other Bank" entry added in
     * SetNetBankGroups, which has no bank id or code, so the spinner listener treats position 0 as
     * no selection.
     */
    ArrayList<NetBankingChild> allBanksList;

    /**
     * linearMainViewHolder and linearCancelViewHolder make up the normal screen;
     * linearCancellationReason replaces both while a reason is being picked, see
     * doContinueTransaction.
     */
    LinearLayout linearMainViewHolder,linearCancelViewHolder,linearCancellationReason;
    private Button buttonContinue,buttonAbort,buttonUserFail;

    /**
     * The fields from access_key through ismobile are passed unchanged to
     * sendNetBankPaymentRequest on proceed. Only the selection listeners and setBankCode write
     * them; card_num, name_on_card, cardType, exp_date and cvv are never assigned here, so they go
     * out as null.
     */
    public String access_key = null;
    public String paymentoption = null;
    public String bankname = null;
    public String card_num = null;
    public String name_on_card = null;
    public String cardType = null;
    public String exp_date = null;
    /**
     * selectedCouponIdList comes from the launching intent; selected_coupon is pointed at that
     * same list whenever a bank is chosen.
     */
    private ArrayList<String> selectedCouponIdList,selected_coupon;
    public String otherbankname = null;
    public String cvv = null;
    public String userAgent = null;
    public String device = null;
    public int ismobile = 1;
    /**
     * Kept for the retry dialog's resend. onCreate clears the reason.
     */
    private static int status_cancel;
    /**
     * Reason sent with the cancel request. The reason list sets it directly, or for the last,
     * free-text entry validateCancellation reads it from editOtherCancelReason. It is static and
     * outlives the activity, so onCreate clears it.
     */
    private static String cancellation_reason = "";
    LinearLayout linearOtherReasonHolder;

    private EditText editOtherCancelReason;
    /**
     * 1 when the merchant requires a cancellation reason; then the cancel button opens the reason
     * panel instead of going straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    /**
     * True while the last entry of crList, the free-text option, is selected; validateCancellation
     * then reads the text box instead of the stored reason.
     */
    private boolean is_other_reason_flag;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private LinearLayoutManager layoutManager_c_rasons;
    private List<CancellationReasonModel> crList = new ArrayList<>();

    public LinearLayout linearDiscountCodeHolder,linearAppliedDiscountCodeHolder;
    public LinearLayout linearApplyDiscountCodeHolder,linearDiscountedAmountHolder;
    private LinearLayout linear_test_env_notif_holder;
    public LinearLayout linearConvFeeWithDiscountHolder;
    public TextView tvAppliedDiscountCode,tvAppliedDiscountType,tvDiscountAmount;
    public TextView tvDiscountedAmount,tvAvailableCodesCount,tvAmtPayablelabel,tvConvFeeWithDiscount;

    public ImageView ivShowDiscountCodePopup,buttonResetAppliedDiscount;
    Button buttonPayNetBank;

    private PWEDiscountCodeHelper discountCodeHelper;
    /**
     * txn_id is read from payinfoHandler in onCreate; validateApplyDiscountCode refuses any coupon
     * while it is null or empty.
     */
    public String discount_code = "",txn_id = "";
    /**
     * mode_selected keys the plain amount lookups in PayAmountHelper; mode_selected_for_discount
     * keys the discount list and all discounted amount lookups.
     */
    public String mode_selected = "netbanking",mode_selected_for_discount = "netbankingview";
    /**
     * Both stay empty in this activity and are only echoed back to the discount helper in
     * validateApplyDiscountCode.
     */
    public String bin_number = "",bank_wallet_name = "";
    public boolean is_discount_available = false,is_discount_enabled = false;
    public String  discount_validation_error = "";
    /**
     * Snapshot taken once in onCreate; its size drives the "discount code available" text and
     * validateBeforeDiscountCode refuses to open the coupon sheet when it is empty.
     */
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();

    public ImageView imageDiscountIcon,imageDiscountIcon2;
    public View viewDiscountDivider;

    private TextView tv_conv_fee_header,tv_initial_amount_to_pay,tv_total_amount_payable;
    public PayAmountHelper pamtHelper;

    /**
     * Guards proceed against a second tap: it is cleared just before PWEProcessPaymentActivity
     * starts and set back to true in onResume, when a selection is made offline, and when proceed
     * finds no connection.
     */
    public boolean open_payment_option = true;
    public TextView tv_internet_label;

    String gridBankCode = "", otherBankCode = "";

    /**
     * Helpers are built before initViews, which reads payinfoHandler for the test banner and fills
     * the bank adapters; configureCancellationReason then needs the RecyclerView from initViews,
     * and setBasicInfo needs its text views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwenet_banking);

        payinfoHandler = new MerchentPaymentInfoHandler(this);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Clears leftover session flags, so an expiry or minimize recorded earlier does not make
        // onResume finish this new screen at once.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(),true);

        mode_selected = "netbanking";
        open_payment_option = true;
        is_discount_enabled = false;
        // Called with false and empty code values before coupons are read as enabled and before
        // the first setBasicInfo, which picks its layout from getIsDiscountCouponApplied.
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();

        discountCodeHelper = new PWEDiscountCodeHelper(PWENetBankingActivity.this,mode_selected_for_discount,mode_selected);
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);

        txn_id = payinfoHandler.getMerchantTxnId();

        // The helper calls back here: validateApplyDiscount runs this activity's checks on a typed
        // code and returns their JSON, and setBasicPaymentInfo redraws the amounts after a coupon
        // change.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public JSONObject validateApplyDiscount(String discountCode) {
                return validateApplyDiscountCode(discountCode);
            }

            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel selectedCouponDataModel, int position) {

            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }
        });


        // Any payment mode other than exactly "test" uses the live base URL.
        if(payinfoHandler.getPaymentMode().equals("test")){
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST+"/webservice/";
        }else{
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL+"/webservice/";
        }

        generalHelper.setPWEActionBarTitle();

        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        initViews();
        configureCancellationReason();

        // getStringArrayListExtra returns null when the launching intent has no such extra; the
        // list is then passed on as null.
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        // The two static counters outlive the activity, so each new screen starts them at zero.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        is_filter_flag = 0;

        setBasicInfo();        //set basic payment information

        // Each tick from the timer refreshes the countdown title; a tick with is_session_expired
        // set runs the timeout path instead.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                boolean is_session_expired = intent.getBooleanExtra("is_session_expired",false);
                updateRemainingTime(is_session_expired);

            }
        };

        // Unregistered in onDestroy. Ticks also arrive while the screen is paused;
        // showSessionTimeOut then skips finishing and onResume checks the expiry flag when the
        // user returns.
        registerReceiver(timerBroadCastReciever,new IntentFilter("pwe_timer_broad_cast"));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Highlights the tapped cell and moves the spinner back to its placeholder at 0,
                // so only one bank shows as selected.
                netBankingGridAdapter.setSelectedPosition(position);
                searchableSpinner.setSelection(0);

                // Every bank change resets an applied coupon and redraws the undiscounted amounts,
                // so a coupon has to be applied again for the new bank.
                pamtHelper.resetAppliedCouponFlag(false,"","","");
                setBasicInfo();

                ConnectionDetector connectionDetector = new ConnectionDetector(PWENetBankingActivity.this);
                NetBankingChild selectedBank = (NetBankingChild) parent.getItemAtPosition(position);
                // The bank's code and the payment fields are recorded even when offline, so the
                // bank that was tapped last is the one paid once the connection returns.
                gridBankCode = selectedBank.getBankCode();
                otherBankCode = "";
                // remember the selected popular bank for the payment request
                access_key = payinfoHandler.getMerchantAccessKey();
                paymentoption = "netbankingview";
                // For grid banks bankname holds the bank id; for spinner banks it holds the
                // literal "otherbank" and the id goes to otherbankname. setBankCode relies on this
                // split to pick selected_bank_id.
                bankname = selectedBank.getBankId();
                userAgent = "android";
                device = "mobile";
                ismobile = 1;
                selected_coupon = selectedCouponIdList;
                otherbankname = null;
                if(!connectionDetector.isConnectingToInternet()) {
                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        });

        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                ConnectionDetector connectionDetector = new ConnectionDetector(PWENetBankingActivity.this);

                // Offline, a spinner choice is not recorded and the previous selection stays,
                // unlike a grid tap, which records the bank before showing the offline notice.
                if(connectionDetector.isConnectingToInternet()) {
                    // Position 0 is the placeholder, so only i != 0 is a real bank; i indexes
                    // allBanksList directly.
                    if(i != 0) {
                        // -1 clears the grid highlight so the grid and spinner never both look
                        // selected.
                        netBankingGridAdapter.setSelectedPosition(-1);

                        pamtHelper.resetAppliedCouponFlag(false,"","","");
                        setBasicInfo();

                        // remember the bank selected from the "Try Other Bank" list for the payment request
                        access_key = payinfoHandler.getMerchantAccessKey();
                        paymentoption = "netbankingview";
                        bankname = "otherbank";
                        otherbankname = allBanksList.get(i).getBankId();
                        userAgent = "android";
                        device = "mobile";
                        ismobile = 1;
                        selected_coupon = selectedCouponIdList;

                        gridBankCode = "";
                        otherBankCode = allBanksList.get(i).getBankCode();

                    }else{
                        // Going back to the placeholder clears the other-bank id and code but
                        // leaves bankname, so after an earlier spinner choice bankname stays
                        // "otherbank" with an empty otherbankname; setBankCode then finds no bank
                        // id and proceed asks the user to select a bank.
                        otherbankname = null;
                        otherBankCode = "";
                        pamtHelper.resetAppliedCouponFlag(false,"","","");
                        setBasicInfo();
                    }
                }else{
                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reads the merchant flag once; with reasons enabled the list comes from generalHelper and is
     * bound to the RecyclerView, otherwise cancel goes straight to the confirm dialog.
     */
    private void configureCancellationReason() {
        if (payinfoHandler.getIsCReasonEabled()==1){
            cancel_rsn_en_flag = 1;
            crList = new ArrayList<>();

            crList = generalHelper.getCancellationsReasonList();

            initCancelReasonAdapter();
        }else {
            cancel_rsn_en_flag =  0;
        }
    }

    /**
     * Keeps a single selection: the listener marks only the tapped position in crList, unmarks all
     * others and redraws the whole list.
     */
    private void initCancelReasonAdapter() {

        cancellation_reason_adapter = new CancellationReasonAdapter(crList,getApplicationContext(),PWENetBankingActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel,
                                     boolean isCheckboxSelected,int position) {

                for (int i = 0;i<crList.size();i++){

                    if (i == position){
                        crList.get(i).setSelected_flag(true);
                    }else {
                        crList.get(i).setSelected_flag(false);
                    }

                }

                cancellation_reason_adapter.notifyDataSetChanged();

                // The last entry is the free-text option: it shows the text box and clears the
                // stored reason, which validateCancellation later reads from the box. With four
                // reasons, position 3 opens the box and positions 0 to 2 store their own text.
                if (position == crList.size()-1){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cancellationReasonModel.getReason();
                }
            }
        });
    }

    /**
     * Returns true when no reason is required. Otherwise it needs a non-empty reason: from the
     * text box when the free-text option is picked, showing an error on the box if empty, or from
     * the list, showing a toast if none was picked. Reading the box also stores its text in
     * cancellation_reason for the request.
     */
    public boolean validateCancellation(){
        if (payinfoHandler.getIsCReasonEabled()==1){

            if (is_other_reason_flag){
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason==null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    editOtherCancelReason.setError("Please enter reason");
                    return false;
                }else {
                    return true;
                }
            }else {
                if (cancellation_reason==null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    generalHelper.showPweToast("Please select cancellation reason.");
                    return false;
                }else {
                    return true;
                }
            }

        }else {
            return true;
        }
    }

    /**
     * true returns to the bank screen with its pay and cancel buttons; false hides both and shows
     * the reason panel with its continue and abort buttons.
     */
    private void doContinueTransaction(boolean is_proceed) {

        if (is_proceed){
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
            linearCancelViewHolder.setVisibility(View.VISIBLE);

        }else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
            linearCancelViewHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Both menu callbacks store the menu and set the flag, so updateRemainingTime can find the
     * timer item whichever of them has run.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // pwe_menu holds the menu_txn_session_time item whose title updateRemainingTime rewrites
        // on each tick.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it also returns the back_pressed
        // cancel result.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up views and routes their clicks to onClick. The grid and spinner adapters are
     * attached to their empty lists before SetNetBankGroups runs, because it adds to those same
     * lists and then notifies the adapters.
     */
    private void initViews(){

        gridView = (ExpandableHeightGridView) findViewById(R.id.popular_banks_grid);
        searchableSpinner = (SearchableSpinner) findViewById(R.id.search_spinner);

        tv_internet_label = (TextView)findViewById(R.id.no_internet_text);

        buttonPayNetBank = (Button)findViewById(R.id.button_proceed_for_payment);
        buttonPayNetBank.setOnClickListener(this);

        linearAppliedDiscountCodeHolder = (LinearLayout)findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = (LinearLayout)findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);

        ivShowDiscountCodePopup = (ImageView) findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = (TextView) findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);

        tvAppliedDiscountCode = (TextView)findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = (TextView)findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = (TextView)findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = (ImageView) findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        // Each default icon is passed with its resource name and id to PWECacheImageManager
        // together with the ImageView that shows it.
        PWECacheImageManager.saveDefaultIconIntoCache(PWENetBankingActivity.this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon),
                PWEStaticDataModel.PWEDefaultCloseIcon,buttonResetAppliedDiscount);

        PWECacheImageManager.saveDefaultIconIntoCache(PWENetBankingActivity.this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon),
                PWEStaticDataModel.PWEDefaultForwardIcon,ivShowDiscountCodePopup);

        imageDiscountIcon = (ImageView) findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = (ImageView) findViewById(R.id.img_discount_icon2);

        PWECacheImageManager.saveDefaultIconIntoCache(PWENetBankingActivity.this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon,imageDiscountIcon);

        PWECacheImageManager.saveDefaultIconIntoCache(PWENetBankingActivity.this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon,imageDiscountIcon2);

        linearDiscountCodeHolder = (LinearLayout)findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = (TextView)findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView)findViewById(R.id.text_discounted_conv_fee);

        linearDiscountedAmountHolder = (LinearLayout)findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout)findViewById(R.id.linear_discounted_conv_fee_holder);

        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);

        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        if(payinfoHandler.getPaymentMode().equals("test")){
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }else{
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonUserFail = (Button)findViewById(R.id.button_fail_txn);
        buttonUserFail.setVisibility(View.GONE);

        buttonContinue = (Button)findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonAbort = (Button)findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = (LinearLayout)findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout)findViewById(R.id.linear_nb_view_holder);
        linearCancelViewHolder = (LinearLayout)findViewById(R.id.linear_pay_button_holder);

        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout)findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        gridList = new ArrayList<>();

        netBankingGridAdapter = new PWENetbankingAdapter(this, gridList);
        gridView.setAdapter(netBankingGridAdapter);
        gridView.setNumColumns(3);
        gridView.setExpanded(true);

        allBanksList = new ArrayList<>();
        searchableSpinnerAdapter = new SearchableSpinnerAdapter(this, R.layout.item_netbanking_child,allBanksList);
        searchableSpinner.setAdapter(searchableSpinnerAdapter);
        SetNetBankGroups();

        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);

        linearLayoutRoot = (LinearLayout) findViewById(R.id.linear_root_pwenet);

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        // Not cancelable, so the user cannot dismiss it while the cancel request is running;
        // sendUserCancelRequest shows it and both callbacks dismiss it.
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    /**
     * Returns RESULT_CANCELED with result back_pressed and continue_same_txn, which is 1 after
     * onActivityResult saw invalid_input_data and 0 otherwise, then finishes.
     */
    private void setCancelResult() {
        Intent return_data = new Intent();
        return_data.putExtra("result","back_pressed");
        return_data.putExtra("continue_same_txn",do_continue_same_trxn);
        setResult(Activity.RESULT_CANCELED,return_data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so the caller receives the back_pressed
        // extras rather than a bare cancel.
        setCancelResult();//set canceled result
        super.onBackPressed();
    }

    /**
     * Called from the receiver on each tick. The timer item is looked up only after the menu
     * exists; before that the title update is skipped, but an expiry still runs
     * showSessionTimeOut.
     */
    private void updateRemainingTime(boolean is_session_expired) {

        final MenuItem menu_timer = create_options_menu_flag == 1
                ? pwe_net_bank_menu.findItem(R.id.menu_txn_session_time) : null;

        if (is_session_expired) {

            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menu_timer.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();

        } else {

            // Both parts are zero padded to two digits; 4 minutes and 7 seconds show as " 04:07 ".
            final String minutes = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String seconds = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);

            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menu_timer.setTitle(" " + minutes + ":" + seconds + " ");
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the amount labels for three cases: coupons disabled, enabled with none applied, or
     * applied. Only the applied case shows the amount before discount, the discount and the
     * discounted fee; the other two show the plain payable amount and convenience fee, with every
     * discount value set to 0.0.
     */
    private void setBasicInfo() {

        String initialAmount = pamtHelper.getPaymentAmountStr(mode_selected);
        String applied_coupontype = payinfoHandler.getAppliedDiscountType();
        // The type is always wrapped in brackets, so a type T shows as " (T)", even when no coupon
        // is applied.
        applied_coupontype = " (" + applied_coupontype + ")";
        String applied_discount_code = "";
        String discount_amount = "";
        String discounted_amount = "", amount_payable = "";

        String convenience_fee = "";
        String discounted_convenience_fee = "";
        String amount_payable_label = "";

        if (is_discount_enabled) {

            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");

            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                initialAmount = pamtHelper.getInitialPaymentAmountStr();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amount = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_amount = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);

                amount_payable = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                discounted_convenience_fee = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                amount_payable_label = "Transaction Amount";
                // Setting this literal hides the plain convenience fee header below; the
                // discounted fee row shows the fee instead.
                convenience_fee = "0.0";

            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);

                amount_payable = pamtHelper.getPaymentAmountStr(mode_selected);
                convenience_fee = pamtHelper.getConvenienceFeeStr(mode_selected);

                discount_amount = "0.0";
                discounted_convenience_fee = "0.0";
                applied_discount_code = "";
                discounted_amount = "0.0";
                amount_payable_label = " Payable Amount";
            }

        } else {

            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);

            amount_payable = pamtHelper.getPaymentAmountStr(mode_selected);
            convenience_fee = pamtHelper.getConvenienceFeeStr(mode_selected);

            discount_amount = "0.0";
            discounted_convenience_fee = "0.0";
            applied_discount_code = "";
            discounted_amount = "0.0";
            amount_payable_label = " Payable Amount";
        }

        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initialAmount);
        if (convenience_fee == "0.0") {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + convenience_fee + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(applied_coupontype);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amount);

        if (discounted_convenience_fee == "0.0") {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discounted_convenience_fee);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + amount_payable);
        tvAmtPayablelabel.setText(amount_payable_label);
    }

    /**
     * Grid adapter and its list of major banks; initViews creates both before SetNetBankGroups
     * fills the list.
     */
    PWENetbankingAdapter netBankingGridAdapter;
    ArrayList<NetBankingChild> gridList;

    /**
     * Parses the stored bank JSON array and keeps only entries whose category is "Net Banking":
     * eb_category "major" goes to the grid, any other value to the spinner list. bank_code is read
     * with optString, so a missing code becomes an empty string, while a missing bank_name,
     * bank_id or image throws, ends the loop and also skips the adapter refresh and the
     * placeholder.
     */
    private void SetNetBankGroups() {

        PWEBankCodeHandler bankCodeHandler = new PWEBankCodeHandler(PWENetBankingActivity.this);
        String banks_list = bankCodeHandler.getBankCodeString();

        try {
            JSONArray bank_code_array = new JSONArray(banks_list);
            for(int i=0;i<bank_code_array.length();i++){

                    JSONObject jsonObject = bank_code_array.getJSONObject(i);
                    if(jsonObject.getString("category").equals("Net Banking")) {

                        if (jsonObject.getString("eb_category").equals("major")) {
                            NetBankingChild netBankingChild = new NetBankingChild();
                            netBankingChild.setName(jsonObject.getString("bank_name"));
                            netBankingChild.setBankId(jsonObject.getString("bank_id"));
                            netBankingChild.setImage_Path(jsonObject.getString("image"));
                            netBankingChild.setBankCode(jsonObject.optString("bank_code"));

                            // The image name is the text after the last slash, so "a/b/logo.png"
                            // gives "logo.png"; a path with no slash is kept whole.
                            String[] split = jsonObject.getString("image").split("/");
                            netBankingChild.setImageName(split[split.length - 1]);

                            gridList.add(netBankingChild);
                        } else {
                            NetBankingChild netBankingChild = new NetBankingChild();
                            netBankingChild.setName(jsonObject.getString("bank_name"));
                            netBankingChild.setBankId(jsonObject.getString("bank_id"));
                            netBankingChild.setImage_Path(jsonObject.getString("image"));
                            netBankingChild.setBankCode(jsonObject.optString("bank_code"));

                            String[] split = jsonObject.getString("image").split("/");
                            netBankingChild.setImageName(split[split.length - 1]);

                            allBanksList.add(netBankingChild);
                        }
                    }
            }

            netBankingGridAdapter.notifyDataSetChanged();

            // The placeholder goes in at index 0 after parsing so real banks start at 1; it has
            // only a name and an icon.
            NetBankingChild b = new NetBankingChild();
            b.setName("Try Other Bank");
            b.setImage(R.drawable.search_icon_grey);
            allBanksList.add(0,b);

            searchableSpinnerAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts PWEProcessPaymentActivity with request code 100. The save-card extras are empty
     * strings, and bankCode comes from selected_net_bank_code set by setBankCode, not from the
     * parameters.
     */
    private void sendNetBankPaymentRequest(String access_key, String paymentoption, String bankname,
                                           String card_num, String name_on_card, String cardType,
                                           String exp_date, ArrayList<String> selected_coupon,
                                           String otherbankname, String cvv, String userAgent,
                                           String device, int ismobile) {

        Intent intent = new Intent(PWENetBankingActivity.this,PWEProcessPaymentActivity.class);
        intent.putExtra("access_key",access_key);
        intent.putExtra("paymentoption",paymentoption);
        intent.putExtra("bankname",bankname);
        intent.putExtra("card_num",card_num);
        intent.putExtra("name_on_card",name_on_card);
        intent.putExtra("cardType",cardType);
        intent.putExtra("exp_date",exp_date);
        intent.putExtra("selected_coupon",selected_coupon);
        intent.putExtra("otherbankname",otherbankname);
        intent.putExtra("cvv",cvv);
        intent.putExtra("userAgent",userAgent);
        intent.putExtra("device",device);
        intent.putExtra("ismobile",ismobile);
        intent.putExtra("flag_save_card","");
        intent.putExtra("saved_card_cvv","");
        intent.putExtra("card_id","");
        intent.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
        intent.putExtra("bankCode", selected_net_bank_code);

        startActivityForResult(intent,100);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {

        // For request 100, invalid_input_data keeps this screen open and sets
        // do_continue_same_trxn to 1 so a later back press reports it; any other result is handed
        // on to this activity's caller with the same code and data. A null intent or result string
        // throws inside the try and the screen stays open.
        if(request_code == 100) {

            try {
                String result = data.getStringExtra("result");
                if (result.equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {
                    //transaction is done set return result
                    setResult(result_code,data);
                    finish();
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Finishes with RESULT_CANCELED, result txn_session_timeout and a JSON string holding the
     * timeout error as payment_response.
     */
    public void setTimoutResult(){

        JSONObject timout_response_json = new JSONObject();
        try {
            timout_response_json.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent return_data_intent = new Intent();
        return_data_intent.putExtra("result","txn_session_timeout");
        return_data_intent.putExtra("payment_response",timout_response_json.toString());
        setResult(Activity.RESULT_CANCELED,return_data_intent);
        finish();
    }

    /**
     * Re-enables proceed after returning from the payment screen, and finishes with the timeout
     * result if the session expired while the screen was minimized.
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
        // Marks the screen minimized so an expiry tick while paused does not finish it; onResume
        // handles that case instead.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Dispatches on view id; the checks are separate ifs, but each click matches only one of them.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_cancel_trxn) {

            // With reasons enabled, cancel first shows the reason panel; abort there opens the
            // confirm dialog and continue goes back to the banks.
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(false);
            } else {
                showUserCancelDialog();
            }
        }

        if (v.getId() == R.id.btn_continue_txn) {
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(true);
            }
        }

        if (v.getId() == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }

        if (v.getId() == R.id.image_apply_discount_forward || v.getId() == R.id.text_applied_discount_code_n ||
                v.getId() == R.id.linear_apply_discount_holder_n) {

            // Must run before validateBeforeDiscountCode, which needs the selected bank code.
            setBankCode();

            JSONObject validate_json = validateBeforeDiscountCode();
            try {
                // The coupon sheet opens only when a bank is chosen and the mode has codes;
                // otherwise the message from validateBeforeDiscountCode is shown as a toast.
                if (validate_json.getBoolean("status")) {
                    discountCodeHelper.openBottomSheetApplyCoupon(PWENetBankingActivity.this);
                } else {
                    generalHelper.showPweToast(validate_json.getString("error_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (v.getId() == R.id.btn_reset_applied_discount_code_n) {
            // Removing a coupon resets the applied flag and redraws the plain amounts.
            pamtHelper.resetAppliedCouponFlag(false,"","","");
            setBasicInfo();
        }

        if (v.getId() == R.id.button_proceed_for_payment) {

            // setBankCode fills selected_bank_id first, so validateAllFields sees the current
            // selection.
            setBankCode();

            if (validateAllFields()){

                ConnectionDetector connectionDetector = new ConnectionDetector(PWENetBankingActivity.this);

                if(connectionDetector.isConnectingToInternet()) {
                    // The flag is cleared before the payment screen starts, so a second tap does
                    // nothing until onResume sets it back.
                    if(open_payment_option){
                        open_payment_option = false;
                        sendNetBankPaymentRequest(access_key, paymentoption, bankname, card_num, name_on_card,
                                cardType, exp_date, selected_coupon, otherbankname, cvv, userAgent, device, ismobile);
                    }

                }else{
                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        }

    }

    /**
     * Picks the bank the payment and the discount lookup will use. Only one of gridBankCode and
     * otherBankCode is non-empty at a time, because each selection listener clears the other one.
     * If both are empty, selected_net_bank_code becomes "", which validateBeforeDiscountCode
     * treats as "no bank selected". This must run before validateBeforeDiscountCode and
     * validateAllFields, because they read the fields set here.
     */
    public void setBankCode(){

        if (!gridBankCode.equals("")){
            discountCodeHelper.setBankCode(gridBankCode);
            selected_net_bank_code = gridBankCode;
        }else if (!otherBankCode.equals("")){
            discountCodeHelper.setBankCode(otherBankCode);
            selected_net_bank_code = otherBankCode;
        }else {
            selected_net_bank_code = "";
        }

        // Nulls become empty strings so the equals checks below cannot throw; as a result a grid
        // payment sends otherbankname as "" rather than null.
        if (bankname == null){
            bankname = "";
        }
        if (otherbankname == null){
            otherbankname = "";
        }

        // Worked cases: a grid bank with id 12 gives selected_bank_id 12; bankname "otherbank"
        // with otherbankname 34 gives 34; "otherbank" with an empty otherbankname, or no choice at
        // all, gives "".
        if (!bankname.equals("") && bankname != null && !bankname.equals("otherbank") ){
            selected_bank_id = bankname;
        }else if (!otherbankname.equals("") && otherbankname != null && bankname.equals("otherbank") ){
            selected_bank_id = otherbankname;
        }else {
            selected_bank_id = "";
        }
    }

    /**
     * Checks the bank first, then the code list, and returns a JSON object with status and
     * error_message; the caller opens the coupon sheet only on status true.
     */
    public JSONObject validateBeforeDiscountCode() {

        boolean status = false;
        String error_message = "";
        if (selected_net_bank_code != null && !selected_net_bank_code.equals("")) {

            if (discount_list.size() < 1) {
                error_message = "Discount codes are not available for this payment mode";
            } else {
                status = true;
            }

        } else {
            error_message = "Please select bank before applying discount code";
        }

        JSONObject validate_info = new JSONObject();
        try {
            validate_info.put("status", status);
            validate_info.put("error_message", error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validate_info;
    }

    /**
     * The dialog cannot be dismissed by tapping outside. Ok checks the reason and sends only when
     * it passes, and the dialog closes either way, so a missing reason leaves the user on the
     * reason panel with the error shown.
     */
    private void showUserCancelDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean reason_entered = validateCancellation();

                if (reason_entered){
                    // Stored so that a retry from retryCancelRequest sends the same status.
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Posts the cancel with the merchant access key, status_cancel and cancellation_reason through
     * a Retrofit client built for this call on EndPointUrl, reading the body as a string. The
     * progress dialog blocks input until a response or a failure arrives.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call = api.userCancelRequest(access_key,status_cancel,cancellation_reason);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                try{
                    // Retrofit gives a null body for an error response, which throws here and
                    // shows a toast instead of finishing the screen.
                    String final_response = response.body().toString();
                    handleUserCancelResponse(final_response);

                }catch (Exception e){
                    generalHelper.showPweToast("Please try again.");
                }
            }

            // Each network failure increments retry_cancel_count: the first shows the retry
            // dialog, the second shows the final failure dialog, which resets the count to 0.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progressDialog.dismiss();
                retry_cancel_count = retry_cancel_count+1;
                if(retry_cancel_count<=2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Takes final_response from the JSON body and returns it as payment_response with result
     * user_cancelled; if the body is not JSON or lacks that key, payment_response is null but the
     * screen still finishes.
     */
    private void handleUserCancelResponse(String final_response) {

        String final_response_val = null;
        try {
            JSONObject response_json_obj = new JSONObject(final_response);
            final_response_val = response_json_obj.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent return_data_intent = new Intent();
        return_data_intent.putExtra("result","user_cancelled");
        return_data_intent.putExtra("payment_response",final_response_val);
        setResult(Activity.RESULT_CANCELED,return_data_intent);
        finish();
    }

    /**
     * At count 1 it offers one resend that rechecks the reason first. At count 2 it resets the
     * count and, on Ok, ends the screen with a user_cancelled result carrying a JSON connection
     * error.
     */
    private void retryCancelRequest() {

        if(retry_cancel_count == 1){

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    boolean reason_entered = validateCancellation();
                    if (reason_entered){
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        if(retry_cancel_count == 2){

            retry_cancel_count = 0;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject error_response = new JSONObject();
                    try {
                        error_response.put("error","This transaction is dropped because weak internet connection.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent return_data_intent = new Intent();
                    return_data_intent.putExtra("result","user_cancelled");
                    return_data_intent.putExtra("payment_response",error_response.toString());
                    setResult(Activity.RESULT_CANCELED,return_data_intent);
                    finish();
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Finishes with the timeout result only while the screen is in the foreground; a minimized
     * screen is finished later by onResume.
     */
    public void showSessionTimeOut() {

        if(!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    /**
     * Dismisses a showing progress dialog so its window is not leaked, then unregisters the timer
     * receiver; failures from either, such as an already unregistered receiver, are ignored.
     */
    @Override
    protected void onDestroy() {

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception e) {
        } catch (Error e) {
        }

        super.onDestroy();
    }

    /**
     * Checks run in order and a later failure overwrites the earlier message: an empty code, then
     * a coupon already applied, then a missing transaction id. An empty code with an empty txn_id
     * reports "Invalid transaction id". The result also carries bin_number, bank_wallet_name and
     * an empty card_id for the helper.
     */
    public JSONObject validateApplyDiscountCode(String discount_code) {

        boolean valid_inputs = false;
        discount_validation_error = "";

        JSONObject validation_info = new JSONObject();

        try {

            discount_code = discount_code.trim();

            if (discount_code != null && !discount_code.isEmpty() && !discount_code.equals("")) {
                valid_inputs = true;
            } else {
                discount_validation_error = "Please enter valid discount code";
                valid_inputs = false;
            }

            if (payinfoHandler.getIsDiscountCouponApplied()) {
                discount_validation_error = "Remove existing discount code";
                valid_inputs = false;
            }

            if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
                valid_inputs = false;
                discount_validation_error = "Invalid transaction id";
            }

            validation_info.put("status", valid_inputs);
            validation_info.put("bin_number", bin_number);
            validation_info.put("bank_wallet_name", bank_wallet_name);
            validation_info.put("card_id", "");
            validation_info.put("error_message", discount_validation_error);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validation_info;
    }

    /**
     * Only checks that setBankCode found a bank id; on failure a toast asks the user to select a
     * bank.
     */
    boolean validateAllFields() {
        if (selected_bank_id != null && !selected_bank_id.equals("")) {
            return true;
        }else {
            generalHelper.showPweToast("Please select bank.");
            return false;
        }
    }

}
