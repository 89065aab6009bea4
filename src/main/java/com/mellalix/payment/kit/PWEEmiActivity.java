/*
 * Runs the EMI checkout screen in three stages: the user picks a bank, then a plan, then enters a
 * credit card. It first fetches the EMI banks and plans for the payable amount from the web
 * service. The showEMIBanks, showEMIPlans and showEMICreditCards methods switch between the stages
 * by toggling panel visibility, and the chosen bank code, name and plan stay in fields between
 * stages. When the user pays, the card data is RSA-encrypted and passed to
 * PWEProcessPaymentActivity, and that activity's result is forwarded to the caller. A broadcast
 * receiver keeps a session timer in the options menu and can end the screen with a timeout result.
 * A cancel path can collect a reason and posts a cancel request, with a bounded number of retries.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.EMIBanksGridAdapter;
import adapters.EmiOtherBanksAdapter;
import adapters.EmiPlansAdapter;
import adapters.PWESpinnerAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CardValidationModel;
import datamodels.DiscountCodeDataModel;
import datamodels.EmiBanksModel;
import datamodels.EmiPlansModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.RsaHelper;
import helper.ToStringConverterFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.EmiPlanListener;

import listfilter.SearchableSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements View.OnClickListener so that the single onClick method handles every button and
 * discount view that initViews registers, switching on the view id.
 */
public class PWEEmiActivity extends AppCompatActivity implements View.OnClickListener {
    public Button buttonAbort,
            buttonUserCancell,
            buttonUserFail,
            buttonContinue;
    private Button buttonToCreditCard,
            buttonChangeBank,
            buttonChangePlan,
            buttonBackToPaymentOptions;
    private ImageView iv_card_type;
    public TextView tv_selected_bank,
            tv_emi_option_error,
            tv_internet_label,
            tvExpMonthError,
            tvExpYearError,
            tvCardNumberError,
            tvNameOnCardError,
            tvCvvError;
    private TextView tv_conv_fee_header,
            tvCardDetailsLabel,
            tv_initial_amount_to_pay, tv_total_amount_payable;
    private LinearLayout linearEmiBanksHolder,
            linearEmiPlansHolder,
            linearEmiCreditCardHolder,
            linearCancellationReason,
            linearOtherReasonHolder,
            LinearNoEmiOptionsError, linearNoCvvHolder,
            linear_test_env_notif_holder,
            linearLayoutRoot, linearMainViewHolder;
    private EditText editOtherCancelReason;
    private List<EmiPlansModel> emiPlansList;
    private RecyclerView recyclerViewEMIPlans, recyclerView_cancellationReason;
    private LinearLayoutManager emiPlansLayoutManager, layoutManager_c_rasons;
    private EmiPlansAdapter emiPlansAdapter;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private BroadcastReceiver timerBroadCastReciever;
    private RsaHelper rsaHelper;
    private PWEGeneralHelper generalHelper;
    /**
     * create_options_menu_flag becomes 1 once the options menu exists, and updateRemainingTime
     * checks it before looking up the timer item, because broadcasts can arrive earlier.
     * cancel_rsn_en_flag copies the merchant setting read in configureCancellationReason. It
     * decides whether the cancel button opens the reason panel or goes straight to the confirm
     * dialog.
     */
    private int create_options_menu_flag = 0, cancel_rsn_en_flag;
    private boolean is_other_reason_flag;
    private Menu pwe_emi_menu;
    private ProgressDialog progressDialog;
    /**
     * Request values are assigned in onClick just before processPayment. card_num holds the digits
     * without display hyphens, and exp_date is either "MM/" plus the year item or the fixed value
     * used when no CVV is needed.
     */
    public String otherbankname = "", bankname = "", card_num = "", name_on_card = "", cardType = "", exp_date = "",
            cvv = "", userAgent = "", access_key = "", device = "",
            paymentoption = "";
    private String selected_bank_name = "", selected_bank_code = "";
    /**
     * Reasons shown on the cancel panel. The last entry is treated as the free-text option by the
     * reason listener.
     */
    private List<CancellationReasonModel> crList = new ArrayList<>();
    public int ismobile = 1;
    private ArrayList<String> selectedCouponIdList;
    ArrayList<String> CCExpiryYears = new ArrayList<>(),
            CCExpiryMonths = new ArrayList<>();

    public MerchentPaymentInfoHandler payinfoHandler;
    PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * These fields are static, so their values are shared by every instance of this activity and
     * persist between launches. onCreate resets cancellation_reason, is_cvv, retry_cancel_count
     * and do_continue_same_trxn so each new screen starts from known values. status_cancel is only
     * ever set to 1, after the user confirms a cancel.
     */
    private static String cancellation_reason = "";
    private static int status_cancel;
    public static int is_cvv = 1, retry_cancel_count, do_continue_same_trxn;
    private String save_card_flag = "";
    public String selected_card_type = "", is_cvv_param = "";
    PWESpinnerAdapter spinnerMonthAdapter, spinnerYearAdapter;
    private Spinner spinnerExpMonth, spinnerExpYear;
    GridView gridView;
    SearchableSpinner searchableSpinner;
    EMIBanksGridAdapter emiBanksGridAdapter;
    EmiOtherBanksAdapter emiOtherBanksAdapter;
    private CheckBox chechebox_save_card;
    /**
     * Card-type patterns loaded in onCreate. The first one whose regular expression matches the
     * typed digits decides the CVV length, the icon and selected_card_type.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<>();
    /**
     * popular_bank_list feeds the grid and holds at most the first five banks from the server.
     * other_bank_list feeds the spinner: a "Select bank" placeholder sits at index 0, followed by
     * every bank, so spinner positions match list indexes.
     */
    ArrayList<EmiBanksModel> popular_bank_list = new ArrayList<>(), other_bank_list = new ArrayList<>();
    EditText editCVVNumber, editNameOnCard, editCardNumber;
    Drawable cardDrawable;
    LinearLayout linearSaveCardCheckHolder;
    String emiPlanId = "";
    public String txn_id = "",
            mode_selected = "emi",
            bank_wallet_name = "",
            discount_code = "",
            bin_number = "",
            discount_validation_error = "";
    private double amount_;
    /**
     * Payable amount as text. setBasicInfo writes it, and getEmiOptions sends it as the total
     * amount, so setBasicInfo must run before the fetch or "0.0" is sent.
     */
    private String amount_str_ = "0.0";
    Button buttonPayCredit;
    /**
     * Plan tapped in the plans list. It is null until a tap, and both clear methods set it back to
     * null, which makes the Next button refuse to leave the plans stage.
     */
    private EmiPlansModel selectedEmiPlan = null;
    int currentMonth, currentYear;
    private int is_save_card = 0;
    private TextView tvTotalEmiAmount;

    //add for discount
    public ImageView ivShowDiscountCodePopup, imageDiscountIcon, imageDiscountIcon2, buttonResetAppliedDiscount;
    public TextView tvAmtPayablelabel;
    public TextView tvAppliedDiscountCode,
            tvAppliedDiscountType,
            tvDiscountAmount,
            tvDiscountedAmount,
            tvConvFeeWithDiscount,
            tvAvailableCodesCount;
    public LinearLayout linearAppliedDiscountCodeHolder,
            linearApplyDiscountCodeHolder,
            linearDiscountCodeHolder,
            linearDiscountedAmountHolder,
            linearConvFeeWithDiscountHolder;
    public String mode_selected_for_discount = "emiview";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    public boolean is_discount_available = false, is_discount_enabled = false;
    private PWEDiscountCodeHelper discountCodeHelper;
    public View viewDiscountDivider;
    public PayAmountHelper pamtHelper;

    /**
     * One-shot guard so that repeated taps on Pay launch the payment activity only once. It is set
     * to false at launch and back to true in onResume, after a failed validation, and when
     * offline.
     */
    public boolean open_payment_option = true;

    /**
     * Base URL used by both the EMI-options request and the cancel request. It is chosen in
     * onCreate from the payment mode.
     */
    String EndPointUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_emi);
        //initialize class instances
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        generalHelper = new PWEGeneralHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Clears the expiry and minimize flags stored by an earlier session. Otherwise onResume
        // could end this new screen at once with a timeout result.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        //setting custom toolbar
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        //setting actionBar title & icon
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();

        //add for discount
        pamtHelper = new PayAmountHelper(this);
        mode_selected = "emi";


        chechebox_save_card = (CheckBox) findViewById(R.id.check_save_card);
        // Allows the first Pay tap to launch payment. onResume sets the same value again.
        open_payment_option = true;
        //Rsa Instance
        rsaHelper = new RsaHelper();
        //discount handler
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        is_discount_enabled = false;
        // Loads the discount codes for the EMI view mode. The list size feeds the "available" text
        // in setBasicInfo and is the first check in validateBeforeDiscountCode.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        // Makes the same call the reset-discount button makes, so the screen starts with no coupon
        // applied.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");

        // Test mode uses the test base URL. Both Retrofit clients are built from EndPointUrl, so
        // it has to be set before getEmiOptions runs.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        paymentoption = "emiview";
        is_cvv = 1;
        listCardExpression = new ArrayList<CardValidationModel>();
        // Replaces the empty list created on the previous line with the card-type patterns from
        // the helper.
        listCardExpression = generalHelper.getCardTypeExpressionsList();
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";

        //initialize views and listeners
        initViews();
        configureCancellationReason();
        //extract data from called Intent
        Intent intent = getIntent();
        // The coupon id list from the caller is not read here. It is passed unchanged to the
        // payment activity under both the "selected_coupon" and "selectedCouponIdList" extras.
        selectedCouponIdList = intent.getStringArrayListExtra("selectedCouponIdList");
        //check card saving is enable
        is_save_card = intent.getIntExtra("saved_card_flag", 0);
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }
        //initialize default values
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        onCheckChange();
        // Fills the amount summary and amount_str_. This has to happen before getEmiOptions below,
        // because that request sends amount_str_.
        setBasicInfo();

        //register session broadcast-reciver
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        // Registered for the "pwe_timer_broad_cast" action. onDestroy unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
        // Starts the bank and plan fetch. The grid and spinner stay without adapters until its
        // callback has data.
        new getEmiOptions().execute();
    }

    /**
     * While the box is checked, save_card_flag is "true"; otherwise it is empty. processPayment
     * sends it as "flag_save_card".
     */
    private void onCheckChange() {
        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chechebox_save_card.isChecked()) {
                    save_card_flag = "true";
                } else {
                    save_card_flag = "";
                }

            }
        });
    }

    /**
     * A merchant setting of 1 turns on reason collection and builds the reason list. Any other
     * value leaves cancel_rsn_en_flag at 0 and skips the adapter.
     */
    private void configureCancellationReason() {
        int is_reason_enable = payinfoHandler.getIsCReasonEabled();
        if (is_reason_enable == 1) {
            cancel_rsn_en_flag = 1;
            crList = new ArrayList<>();
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    //cancellation reasons
    private void initCancelReasonAdapter() {
        //init adapter class
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        //set reason listener
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel model, boolean isSelectAll, int reason_position) {
                // Keeps exactly one reason marked: the tapped position is set and every other
                // entry is cleared before the list is redrawn.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == reason_position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                //if other reasons are iterating,then show input edit text
                if (reason_position == (crList.size() - 1)) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                //otherwise, other edit text not needed
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = model.getReason();
                }
            }
        });
    }


    //cancellation reason validation
    public boolean validateCancellation() {
        int is_reason_enable = payinfoHandler.getIsCReasonEabled();
        if (is_reason_enable == 1) {
            //if select reason is others(other edit text available)
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    editOtherCancelReason.setError("Please enter reason.");
                    return false;
                } else {
                    return true;
                }
                //if selected any reason from listed reasons
            } else {
                if (cancellation_reason != null && !(cancellation_reason.equals("")) && !(cancellation_reason.isEmpty())) {
                    return true;
                } else {
                    generalHelper.showPweToast("Please select cancellation reason.");
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    //maitain current screen if continue transaction
    private void doContinueTransaction(boolean status) {
        if (status) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stores the menu so that updateRemainingTime can find the timer item. Setting the flag
        // here as well covers a menu rebuilt outside onCreateOptionsMenu.
        pwe_emi_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pwe_menu, menu);
        pwe_emi_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed to onBackPressed, so it returns the same "back_pressed"
        // cancel result as the system back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    //init all the views,listeners and local instances
    private void initViews() {
        gridView = findViewById(R.id.popular_banks_grid);
        searchableSpinner = findViewById(R.id.search_spinner);
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_selected_bank = findViewById(R.id.txt_selected_bank);
        tv_emi_option_error = findViewById(R.id.text_emi_option_error);
        tvCardNumberError = findViewById(R.id.text_card_no_error);
        tvNameOnCardError = findViewById(R.id.text_name_on_card_error);
        tvExpMonthError = findViewById(R.id.text_exp_month_error);
        tvExpYearError = findViewById(R.id.text_exp_year_error);
        tvCvvError = findViewById(R.id.text_cvv_error);
        iv_card_type = findViewById(R.id.imgv_card_type);

        tvCardDetailsLabel = (TextView) findViewById(R.id.text_card_type_label);
        tvCardDetailsLabel.setText(" Credit Card Details");

        linearNoCvvHolder = (LinearLayout) findViewById(R.id.linear_check_cvv_holder);
        // The no-CVV option is hidden on this screen, so the CVV field is always shown here.
        linearNoCvvHolder.setVisibility(View.GONE);

        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        linearEmiBanksHolder = (LinearLayout) findViewById(R.id.linear_emi_banks_holder);
        linearEmiPlansHolder = (LinearLayout) findViewById(R.id.linear_emi_plans_holder);
        linearEmiCreditCardHolder = (LinearLayout) findViewById(R.id.linear_emi_credit_layout_holder);
        LinearNoEmiOptionsError = (LinearLayout) findViewById(R.id.linear_no_emi_options_error);
        linearSaveCardCheckHolder = (LinearLayout) findViewById(R.id.linear_check_save_card_holder);

        //add for discount
        linearAppliedDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = (TextView) findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = (TextView) findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = (TextView) findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = (TextView) findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);
        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);
        linearDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView) findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);

        String payment_mode = payinfoHandler.getPaymentMode();
        // The test-environment banner follows the same payment-mode check that onCreate uses to
        // pick the endpoint.
        if (payment_mode.equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        //payment option & emi plans listing
        emiPlansLayoutManager = new LinearLayoutManager(this);
        recyclerViewEMIPlans = findViewById(R.id.rv_emi_plans);
        recyclerViewEMIPlans.setLayoutManager(emiPlansLayoutManager);
        recyclerViewEMIPlans.setHasFixedSize(true);
        //Show Cancellation reason
        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        //continue listener
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonUserFail = (Button) findViewById(R.id.button_fail_txn);
        buttonUserFail.setVisibility(View.GONE);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        buttonToCreditCard = (Button) findViewById(R.id.btn_next_emi);
        buttonToCreditCard.setOnClickListener(this);
        buttonChangeBank = findViewById(R.id.btn_change_bank);
        buttonChangeBank.setOnClickListener(this);
        buttonChangePlan = (Button) findViewById(R.id.btn_change_plan);
        buttonChangePlan.setOnClickListener(this);
        buttonBackToPaymentOptions = findViewById(R.id.button_back_to_payment_option);
        buttonBackToPaymentOptions.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_emi_holder);
        //other reason edit text
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);
        //grid view listener
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Grid positions index popular_bank_list directly, because that list is the grid
                // adapter's data. The bank name and code are stored even when offline, but the
                // plans are loaded and shown only with a connection.
                ConnectionDetector connectionDetector = new ConnectionDetector(PWEEmiActivity.this);
                EmiBanksModel selected_bank = (EmiBanksModel) adapterView.getItemAtPosition(position);
                selected_bank_name = selected_bank.getBank_display_name();
                selected_bank_code = selected_bank.getBank_code();
                if (connectionDetector.isConnectingToInternet()) {
                    emiPlansList = new ArrayList<>();
                    emiPlansList = popular_bank_list.get(position).getEmi_list();
                    showEMIPlans();
                } else {
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        });
        //other bank spinner listener
        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                ConnectionDetector connectionDetector = new ConnectionDetector(PWEEmiActivity.this);
                if (connectionDetector.isConnectingToInternet()) {
                    if (position != 0) {
                        emiPlansList = new ArrayList<>();
                        selected_bank_name = other_bank_list.get(position).getBank_display_name();
                        selected_bank_code = other_bank_list.get(position).getBank_code();
                        emiPlansList = other_bank_list.get(position).getEmi_list();
                        showEMIPlans();
                    }
                } else {
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //setup amount & payment instances
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        linearLayoutRoot = findViewById(R.id.linear_root_pwenet);
        //user click cancel button
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        //progress dialog
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        //set expiry year and month
        setExpiryDateInputs();

        editCVVNumber = (EditText) findViewById(R.id.edit_cvv_number);
        editNameOnCard = (EditText) findViewById(R.id.edit_name_on_card);
        editCardNumber = (EditText) findViewById(R.id.edit_card_number);
        spinnerExpMonth = (Spinner) findViewById(R.id.spin_deb_exp_month);
        spinnerExpYear = (Spinner) findViewById(R.id.spin_deb_exp_yr);
        buttonPayCredit = (Button) findViewById(R.id.button_proceed_for_payment);
        tvTotalEmiAmount = (TextView) findViewById(R.id.txt_total_emi_amount);

        buttonPayCredit.setOnClickListener(this);
        spinnerExpYear.setDropDownVerticalOffset(30);
        spinnerYearAdapter = new PWESpinnerAdapter(this, CCExpiryYears, "Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);
        spinnerMonthAdapter = new PWESpinnerAdapter(this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);

        // Attaches the card-number and CVV watchers once the edit fields have been found.
        validateCardDetails();

        showEMIBanks();
    }


    /**
     * Builds new grid and spinner adapters over the current bank lists. It is called when the
     * fetch returns banks and again by Change bank, then shows the bank stage.
     */
    private void initializeBanksAdapter() {
        //set emi banks in vertical grid-form
        emiBanksGridAdapter = new EMIBanksGridAdapter(this, popular_bank_list);
        gridView.setAdapter(emiBanksGridAdapter);
        //set other emi banks into spinner list
        emiOtherBanksAdapter = new EmiOtherBanksAdapter(this, R.layout.item_netbanking_child, other_bank_list);
        searchableSpinner.setAdapter(emiOtherBanksAdapter);

        showEMIBanks();
    }


    //set cancel result and close the screen
    private void setCancelResult() {
        Intent intent = new Intent();
        intent.putExtra("result", "back_pressed");
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        setCancelResult();
        super.onBackPressed();
    }

    //EMI plan listener
    public void initializeEMIPlansAdapter() {
        emiPlansAdapter = new EmiPlansAdapter(emiPlansList, this);
        recyclerViewEMIPlans.setAdapter(emiPlansAdapter);
        emiPlansAdapter.setEmiPlanListener(new EmiPlanListener() {
            @Override
            public void selectPlan(EmiPlansModel model, int plan_pos) {
                selectedEmiPlan = null;
                selectedEmiPlan = model;
                tvTotalEmiAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + selectedEmiPlan.getEmi_total_cost());
            }
        });
    }


    //displaying emi plans views
    public void showEMIPlans() {
        linearEmiBanksHolder.setVisibility(View.GONE);
        linearEmiCreditCardHolder.setVisibility(View.GONE);
        buttonPayCredit.setVisibility(View.GONE);
        buttonChangePlan.setVisibility(View.GONE);
        buttonChangeBank.setText("Change bank");
        linearEmiPlansHolder.setVisibility(View.VISIBLE);
        buttonChangeBank.setVisibility(View.VISIBLE);
        tv_selected_bank.setText("Bank : " + selected_bank_name);
        tvTotalEmiAmount.setText("");
        initializeEMIPlansAdapter();
    }

    /**
     * Used when the server reports no EMI options. It hides every stage and the navigation buttons
     * and shows the message. This class never hides the error panel again.
     */
    public void showNoEmiError(String emi_error) {
        linearEmiBanksHolder.setVisibility(View.GONE);
        linearEmiCreditCardHolder.setVisibility(View.GONE);
        buttonPayCredit.setVisibility(View.GONE);
        buttonChangePlan.setVisibility(View.GONE);
        linearEmiPlansHolder.setVisibility(View.GONE);
        buttonChangeBank.setVisibility(View.GONE);
        LinearNoEmiOptionsError.setVisibility(View.VISIBLE);
        tv_emi_option_error.setText(emi_error);
        tv_selected_bank.setText("");
        tvTotalEmiAmount.setText("");
        buttonChangeBank.setText("");
    }

    /**
     * Bank stage: only the bank panel is visible, and Change bank, Change plan and Pay are hidden,
     * so the user can only move on by picking a bank.
     */
    public void showEMIBanks() {
        linearEmiCreditCardHolder.setVisibility(View.GONE);
        linearEmiPlansHolder.setVisibility(View.GONE);
        buttonPayCredit.setVisibility(View.GONE);
        buttonChangeBank.setVisibility(View.GONE);
        buttonChangePlan.setVisibility(View.GONE);
        linearEmiBanksHolder.setVisibility(View.VISIBLE);
        tv_selected_bank.setText("Select bank");
    }

    //displaying only credit card for EMI
    private void showEMICreditCards() {
        linearEmiPlansHolder.setVisibility(View.GONE);
        linearEmiBanksHolder.setVisibility(View.GONE);
        buttonChangeBank.setVisibility(View.GONE);
        buttonChangePlan.setVisibility(View.VISIBLE);
        buttonPayCredit.setVisibility(View.VISIBLE);
        linearEmiCreditCardHolder.setVisibility(View.VISIBLE);
        tv_selected_bank.setText("Bank : " + selected_bank_name);
    }

    /**
     * Used by Change plan. It forgets the plan and empties the card form and expiry spinners, but
     * keeps the bank so the same plans can be shown again.
     */
    public void clearSelectedCardData() {
        selectedEmiPlan = null;
        editCardNumber.setText("");
        editCVVNumber.setText("");
        editNameOnCard.setText("");
        spinnerExpMonth.setSelection(0);
        spinnerExpYear.setSelection(0);
    }


    /**
     * Used by Change bank. It also clears the bank name and code, so emiDict and the request carry
     * no stale bank when the user picks a new one.
     */
    public void clearSelectedPlanData() {
        selectedEmiPlan = null;
        editCardNumber.setText("");
        editCVVNumber.setText("");
        editNameOnCard.setText("");
        spinnerExpMonth.setSelection(0);
        spinnerExpYear.setSelection(0);
        selected_bank_name = "";
        selected_bank_code = "";
    }

    //setting credit card expiry dates
    private void setExpiryDateInputs() {

        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        currentMonth = cal.get(Calendar.MONTH);
        currentMonth = currentMonth + 1;
        CCExpiryYears.add("None");
        for (int i = currentYear; i <= currentYear + 50; i++) {
            CCExpiryYears.add(Integer.toString(i));
        }
        //ArrayList of Expiry Months
        CCExpiryMonths.add("None");
        CCExpiryMonths.add("Jan (01)");
        CCExpiryMonths.add("Feb (02)");
        CCExpiryMonths.add("Mar (03)");
        CCExpiryMonths.add("Apr (04)");
        CCExpiryMonths.add("May (05)");
        CCExpiryMonths.add("June (06)");
        CCExpiryMonths.add("July (07)");
        CCExpiryMonths.add("Aug (08)");
        CCExpiryMonths.add("Sep (09)");
        CCExpiryMonths.add("Oct (10)");
        CCExpiryMonths.add("Nov (11)");
        CCExpiryMonths.add("Dec (12)");
    }

    //updating session expiry time
    private void updateRemainingTime(boolean is_time_expired) {
        // Runs on every timer broadcast. The menu item is only looked up once the options menu
        // exists, so early ticks change nothing in the menu.
        final String minutes, seconds;
        MenuItem menu_remaining_time = null;
        if (create_options_menu_flag == 1) {
            menu_remaining_time = pwe_emi_menu.findItem(R.id.menu_txn_session_time);
        }
        // On expiry the title changes to "Session Expired" and showSessionTimeOut decides whether
        // to end the screen now. Otherwise the shared minute and second counters are zero-padded:
        // for example, 4 and 7 show as " 04:07 ".
        if (is_time_expired) {
            if (create_options_menu_flag == 1) {
                final MenuItem finalMenu_remaining_time = menu_remaining_time;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMenu_remaining_time.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        } else {
            minutes = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            seconds = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                final MenuItem finalMenu_remaining_time = menu_remaining_time;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMenu_remaining_time.setTitle(" " + minutes + ":" + seconds + " ");
                    }
                });
            }
        }
    }


    //session timeout
    public void showSessionTimeOut() {
        //Session Timeout response capture.
        if (!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    /**
     * Computes the summary amounts and the value kept in amount_str_. With discounts off, or on
     * but with no coupon applied, the amount and fee come from PayAmountHelper for the "emi" mode.
     * With a coupon applied, the discount, discounted payable, amount and fee come from the
     * "emiview" discount mode, and the label becomes "Transaction Amount". It is called from
     * onCreate and after a reset of the applied discount.
     */
    private void setBasicInfo() {
        String initial_pay_amt_str = pamtHelper.getPaymentAmountStr(mode_selected);
        String initial_conv_fee_str = "0.0";

        String final_payment_amount_str = "0.0", final_convenience_fee_str = "0.0";

        String final_discount_amount_str = "0.0", final_amount_payable_str = "0.0";

        String applied_discount_code = "", amt_payable_label_str = " Payable Amount";

        // The discount type text is set even when no coupon is applied. Its holder is hidden in
        // that case.
        String applied_discount_type_str = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                initial_pay_amt_str = pamtHelper.getInitialPaymentAmountStr();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                final_discount_amount_str = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                final_amount_payable_str = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                final_payment_amount_str = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                final_convenience_fee_str = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                amt_payable_label_str = "Transaction Amount";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                final_payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
                initial_conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            final_payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
            initial_conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
        }

        //set basic payment info
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_pay_amt_str);

        if (initial_conv_fee_str == "0.0") {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee_str + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(applied_discount_type_str);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + final_discount_amount_str);

        if (final_convenience_fee_str == "0.0") {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_convenience_fee_str);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_amount_payable_str);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payment_amount_str);
        buttonPayCredit.setText(" Pay ");
        tvAmtPayablelabel.setText(amt_payable_label_str);
        // Stores the amount shown as the total payable. getEmiOptions sends this value as the
        // total.
        amount_str_ = final_payment_amount_str;
    }

    //timeout response
    public void setTimoutResult() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("result", "txn_session_timeout");
        intent.putExtra("payment_response", jsonObject.toString());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Re-enables Pay on return from the payment activity or from the background. Then it ends
        // the screen if the session expired while it was hidden.
        open_payment_option = true;
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Setting the minimize flag stops showSessionTimeOut from finishing the activity while it
        // is in the background.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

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


    //listener
    @Override
    public void onClick(View v) {

        // Each test checks a different view id, so only one branch runs per click even though they
        // are separate if statements.
        int id = v.getId();
        // With reasons enabled, Cancel only swaps to the reason panel, and the Abort button there
        // asks for confirmation. Without reasons, Cancel asks for confirmation directly.
        if (id == R.id.button_cancel_trxn) {
            //screen level cancellation
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(false);
            } else {
                //form level cancellation
                showUserCancelDialog();
            }
        }
        if (id == R.id.btn_continue_txn) {
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(true);
            }
        }
        if (id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }
        // Clears the plan, card and bank, rebuilds the bank adapters from the fetched lists and
        // returns to the bank stage.
        if (id == R.id.btn_change_bank) {
            clearSelectedPlanData();
            initializeBanksAdapter();
            showEMIBanks();
        }

        if (id == R.id.btn_change_plan) {
            clearSelectedCardData();
            showEMIPlans();
        }

        if (id == R.id.button_back_to_payment_option) {
            onBackPressed();
        }
        // Records the plan id for the request and moves to the card form. Without a selected plan,
        // it only shows a toast.
        if (id == R.id.btn_next_emi) {
            if (selectedEmiPlan != null) {
                emiPlanId = selectedEmiPlan.getEmi_plan_id();
                showEMICreditCards();
            } else {
                generalHelper.showPweToast("Please select plan");
            }
        }

        // Pay: requires a connection, then a Luhn pass on the digits without hyphens. Because of
        // &&, validateAllFields runs only when Luhn passes, so a bad number shows only the
        // card-number error from this method.
        if (id == R.id.button_proceed_for_payment) {
            ConnectionDetector connectionDetector = new ConnectionDetector(PWEEmiActivity.this);
            if (connectionDetector.isConnectingToInternet()) {
                String cardnumber = editCardNumber.getText().toString().replaceAll("-", "");

                boolean lunh_vlue = generalHelper.validatePweCardByLunh(cardnumber);
                //check validations of fields
                if (lunh_vlue && validateAllFields()) {
                    //validation flag
                    tvCardNumberError.setVisibility(View.GONE);
                    //access key
                    access_key = payinfoHandler.getMerchantAccessKey();
                    //payment option
                    paymentoption = "emiview";
                    //cardnumber
                    card_num = cardnumber;
                    //name on card
                    name_on_card = editNameOnCard.getText().toString();
                    //card type
                    cardType = selected_card_type;
                    //expiry month & year
                    String monthString, year_selected;
                    // The month spinner's position is the month number, so position 3 becomes "03"
                    // and position 11 stays "11".
                    int month_selected = spinnerExpMonth.getSelectedItemPosition();
                    monthString = Integer.toString(month_selected);
                    //if single digit then add 0 prefix
                    if ((monthString.length()) == 1) {
                        monthString = "0" + monthString;
                    }
                    year_selected = spinnerExpYear.getSelectedItem().toString();
                    //if card requires cvv number
                    if (is_cvv == 1) {
                        exp_date = monthString + "/" + year_selected;
                        cvv = editCVVNumber.getText().toString();
                        is_cvv_param = "off";
                    } else {
                        //if card does not require cvv
                        is_cvv_param = "on";
                        exp_date = "00/0000";
                        cvv = "0";
                    }
                    // Fixed client markers sent with every EMI payment request.
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    String encryptedCardNumber = "", encryptedNameOnCard = "", encryptedExpDate = "", encryptedCvv = "";
                    // Each field is encrypted on its own with the RSA public key from
                    // PWEStaticDataModel, loaded again for each call, and Base64-encoded with
                    // NO_WRAP so the extras carry no line breaks.
                    try {
                        encryptedCardNumber = Base64.encodeToString(rsaHelper.RSAEncrypt(card_num,
                                RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);
                        encryptedNameOnCard = Base64.encodeToString(rsaHelper.RSAEncrypt(name_on_card,
                                RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);
                        encryptedExpDate = Base64.encodeToString(rsaHelper.RSAEncrypt(exp_date,
                                RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);
                        encryptedCvv = Base64.encodeToString(rsaHelper.RSAEncrypt(cvv,
                                RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Plan details go into a JSON object that is sent as a string in "emi_dict".
                    // It is filled only if a plan is still selected, and bank_code comes from the
                    // chosen bank.
                    JSONObject emiDict = new JSONObject();
                    try {
                        if (selectedEmiPlan != null) {
                            emiDict.put("rate_of_interest", selectedEmiPlan.getEmi_roi());
                            emiDict.put("emi_amount", selectedEmiPlan.getEmi_amount());
                            emiDict.put("is_flat_rate", selectedEmiPlan.getEmi_process_flat());
                            emiDict.put("emi_id", selectedEmiPlan.getEmi_plan_id());
                            emiDict.put("discount", selectedEmiPlan.getEmi_discount());
                            emiDict.put("principal_amount", selectedEmiPlan.getPrincipal_amount());
                            emiDict.put("emi_tenure", selectedEmiPlan.getEmi_tenure());
                            emiDict.put("total_interest", selectedEmiPlan.getEmi_interest());
                            emiDict.put("description", selectedEmiPlan.getEmi_desc());
                            emiDict.put("bank_code", selected_bank_code);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the first tap after open_payment_option was reset launches the payment
                    // activity.
                    if (open_payment_option) {
                        open_payment_option = false;
                        processPayment(access_key, paymentoption, bankname, encryptedCardNumber, encryptedNameOnCard,
                                cardType, encryptedExpDate, selectedCouponIdList, otherbankname, encryptedCvv,
                                userAgent, device, ismobile, is_cvv_param, selected_bank_code, emiPlanId, emiDict);
                    }


                } else {
                    // A Luhn failure shows its own message here. Errors from the other fields were
                    // already set by validateAllFields.
                    open_payment_option = true;
                    //card details not valid
                    if (!lunh_vlue) {
                        tvCardNumberError.setText("Invalid card number");
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                open_payment_option = true;
                generalHelper.showNotInternetSnack(linearLayoutRoot);
            }

        }
        //check & load discount code when open the bottom sheet
        if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n || id == R.id.linear_apply_discount_holder_n) {
            JSONObject jsonResponse = validateBeforeDiscountCode();
            try {
                boolean flag = jsonResponse.getBoolean("status");
                if (flag) {
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                } else {
                    String text_error_msg = jsonResponse.getString("text_error_message");
                    String toast_error_msg = jsonResponse.getString("toast_error_message");
                    generalHelper.showPweToast(toast_error_msg);
                    if (!(text_error_msg.equals("")) && !(text_error_msg.isEmpty())) {
                        tvCardNumberError.setVisibility(View.VISIBLE);
                        tvCardNumberError.setText(text_error_msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //reset applied discount
        if (id == R.id.btn_reset_applied_discount_code_n) {
            pamtHelper.resetAppliedCouponFlag(false, "", "", "");
            //reset basic info
            setBasicInfo();
        }

    }


    /**
     * Returns a JSON object with "status", "toast_error_message" and "text_error_message". Checks
     * run in order: no discount codes, then an empty card number, then a Luhn failure; the first
     * one that fails sets the messages. An empty code list gives no field message, only the toast.
     */
    public JSONObject validateBeforeDiscountCode() {
        String cardnumber = editCardNumber.getText().toString();        //getting card number
        cardnumber = cardnumber.replaceAll("-", "");         //remove "-" from card number
        String message = "", text_error_message = "";
        boolean status = true;
        JSONObject jsonObject = new JSONObject();
        if (discount_list.size() < 1) {
            status = false;
            message = "Discount codes are not available for this payment mode";
        } else {
            if (cardnumber == null || cardnumber.isEmpty() || (cardnumber.equals(""))) {
                message = "Please enter card number before applying discount code";
                text_error_message = "Enter card number";
                status = false;
            } else {
                //if card detail not valid
                boolean lunh_vlue = generalHelper.validatePweCardByLunh(cardnumber);
                if (!lunh_vlue) {
                    status = false;
                    message = "Please enter valid card number before applying discount code";
                    text_error_message = "Invalid card number";
                }
            }
        }
        //hide message, if card number valid
        if (status) {
            tvCardNumberError.setVisibility(View.GONE);
        }
        try {
            jsonObject.put("status", status);
            jsonObject.put("toast_error_message", message);
            jsonObject.put("text_error_message", text_error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Confirm dialog for a cancel. It cannot be dismissed by touching outside. Ok validates the
     * reason and sends the cancel request only if that passes; the dialog closes either way.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setCancelable(false);
        alert.setMessage("Do you really want to cancel the transaction ?");
        //ok button
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean status = validateCancellation();
                if (status) {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        //cancel
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //show dialog
        alert.show();
    }


    //verify user Cancel Request
    private void sendUserCancelRequest() {
        //access key VALUE
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI ApiInterface = retrofit.create(RetroAPI.class);

        Call<String> call = ApiInterface.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    handleUserCancelResponse(response.body().toString());
                } catch (Exception e) {
                    retry_cancel_count++;
                    if (retry_cancel_count <= 2) {
                        retryCancelRequest();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progressDialog.dismiss();
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });

    }

    //user cancel response
    private void handleUserCancelResponse(String cancel_response) {

        String final_response = null;
        try {
            JSONObject jsonObject = new JSONObject(cancel_response);
            final_response = jsonObject.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("result", "user_cancelled");
        intent.putExtra("payment_response", final_response);
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    //show retry dialog if user cancel request got failed
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage("Please retry ");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean status = validateCancellation();
                    if (status) {
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.show();
        }

        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("Failed");
            alert.setMessage("Please check your internet connection !");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent();
                    intent.putExtra("result", "user_cancelled");
                    intent.putExtra("payment_response", jsonObject.toString());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /************************************************************************************************
     * all card validations
     ***********************************************************************************************/
    public boolean validateAllFields() {
        boolean flag = true;
        int month_selected = 0;
        int year_selected = 0;

        //card number validation
        if (editCardNumber.getText().toString().isEmpty()) {
            tvCardNumberError.setVisibility(View.VISIBLE);
            tvCardNumberError.setText("Enter card number");
            return false;
        } else {
            tvCardNumberError.setVisibility(View.GONE);
        }

        //card holder name validation
        if (editNameOnCard.getText().toString().isEmpty()) {
            tvNameOnCardError.setText("Enter name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            return false;
        } else {
            tvNameOnCardError.setVisibility(View.GONE);
        }

        //month and year validation
        month_selected = spinnerExpMonth.getSelectedItemPosition();
        //spinnerExpYear year spinner item selected,not position
        String selectedItem = spinnerExpYear.getSelectedItem().toString();
        // The expiry is valid when the year is later than this year or the month has not passed.
        // For example, with the current month 6, a current-year month 5 fails and month 6 passes.
        // Year items are only "None" or numbers, so parseInt gets a number here.
        if (!(selectedItem.equals("None")) && month_selected > 0) {
            year_selected = Integer.parseInt(spinnerExpYear.getSelectedItem().toString());
            if (year_selected > currentYear || (month_selected >= currentMonth)) {
                tvExpYearError.setVisibility(View.GONE);
                tvExpMonthError.setVisibility(View.GONE);
            } else {
                if (year_selected < currentYear) {
                    tvExpYearError.setText("Select valid year");
                    tvExpYearError.setVisibility(View.VISIBLE);
                } else {
                    tvExpYearError.setVisibility(View.GONE);
                }
                tvExpMonthError.setText("Select valid month");
                tvExpMonthError.setVisibility(View.VISIBLE);
                flag = false;
            }
        } else {
            // An incomplete expiry reports each missing part separately, so choosing only a month
            // still shows "Select expiry year".
            if (selectedItem.equals("None")) {
                tvExpYearError.setText("Select expiry year");
                tvExpYearError.setVisibility(View.VISIBLE);
                flag = false;
            } else {
                tvExpYearError.setVisibility(View.GONE);
            }
            if (month_selected <= 0) {
                tvExpMonthError.setText("Select expiry month");
                tvExpMonthError.setVisibility(View.VISIBLE);
                flag = false;
            } else {
                tvExpMonthError.setVisibility(View.GONE);
            }
        }
        //if all details are valid
        if (flag) {
            //if cvv is enable
            if (is_cvv == 1) {
                //check only have numbers
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher matcher = pattern.matcher(editCVVNumber.getText().toString());
                if (matcher.find()) {
                    tvCvvError.setVisibility(View.GONE);
                    //cvv number empty or not
                    if (editCVVNumber.getText().toString().isEmpty()) {
                        tvCvvError.setText("Enter CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
                        flag = false;
                    } else {
                        //if length of cvv is less than 3
                        if (editCVVNumber.getText().toString().length() < 3) {
                            tvCvvError.setText("Invalid CVV number");
                            tvCvvError.setVisibility(View.VISIBLE);
                            flag = false;
                        } else {
                            tvCvvError.setVisibility(View.GONE);
                        }
                    }
                } else {
                    tvCvvError.setText("Enter valid CVV number");
                    tvCvvError.setVisibility(View.VISIBLE);
                    flag = false;
                }
            }
        }
        return flag;
    }


    /**
     * Attaches two watchers. The card-number watcher formats the digits into groups and detects
     * the card type; the CVV watcher rejects non-digit input as it is typed.
     */
    private void validateCardDetails() {

        editCardNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the field is empty, the default card-type icon is restored. The type stored
                // in selected_card_type is kept until another pattern matches.
                if (s.toString().isEmpty()) {
                    generalHelper.setImageToImageView("", iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strNumberEntered = s.toString();
                //group digits in fours separated by hyphens
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    final char hyphen = '-';
                    if (hyphen == s.charAt(s.length() - 1)) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Typing a fifth digit gives "12345", length 5 with a digit at the end, so a
                // hyphen is inserted before it: "1234-5". The split limit of four groups stops
                // hyphens from being added after the fourth group.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), "-").length <= 4) {
                        s.insert(s.length() - 1, "-");
                    }
                }
                // The regular expressions are matched against the digits without hyphens.
                strNumberEntered = strNumberEntered.replaceAll("-", "");
                //checking card pattern until pattern get matched
                InputFilter[] fArray = new InputFilter[1];
                // The first pattern that matches wins, and the loop breaks. An "amex" match caps
                // the CVV at 4 characters and any other match at 3. The icon always loads from
                // REST_BASE_URL plus the type's image path.
                for (CardValidationModel cardValidationModel : listCardExpression) {
                    if (strNumberEntered.matches(cardValidationModel.getCard_reg_exp())) {
                        if (cardValidationModel.getCard_type().equals("amex")) {
                            fArray[0] = new InputFilter.LengthFilter(4);
                            editCVVNumber.setFilters(fArray);
                        } else {
                            fArray[0] = new InputFilter.LengthFilter(3);
                            editCVVNumber.setFilters(fArray);
                        }
                        String cardTypeIconUrl = PWEStaticDataModel.REST_BASE_URL + cardValidationModel.getCard_type_image();
                        generalHelper.setImageToImageView(cardTypeIconUrl, iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);
                        if ((cardValidationModel.getCard_type()) != null) {
                            selected_card_type = cardValidationModel.getCard_type();
                        }
                        break;
                    }
                }

            }

        });

        editCVVNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                try {
                    // The character at start is the one just typed. A deletion leaves start past
                    // the end, and the resulting StringIndexOutOfBoundsException is caught, so
                    // deletions are skipped.
                    char cvvDigit = cs.toString().charAt(start);
                    if (Character.isDigit(cvvDigit)) {
                        tvCvvError.setText("");
                        tvCvvError.setVisibility(View.GONE);
                        editCVVNumber.refreshDrawableState();
                    } else {
                        tvCvvError.setText("Please enter valid CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
                        // A non-digit clears the whole CVV field. That setText fires this watcher
                        // again on empty text, and the index exception is caught.
                        editCVVNumber.setText("");
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //call payment process activity
    private void processPayment(String accessKey, String paymentOption, String bankName, String cardNum,
                                String nameOnCard, String card_type, String expDate, ArrayList<String> selectedCoupon,
                                String otherBankName, String cvvNumber, String user_agent, String deviceType,
                                int isMobile, String isCvv, String emiBank, String emiId, JSONObject emiDict) {
        Intent i = new Intent(this, PWEProcessPaymentActivity.class);
        i.putExtra("access_key", accessKey);
        i.putExtra("paymentoption", paymentOption);
        i.putExtra("bankname", bankName);
        i.putExtra("card_num", cardNum);
        i.putExtra("name_on_card", nameOnCard);
        i.putExtra("cardType", card_type);
        i.putExtra("exp_date", expDate);
        i.putExtra("selected_coupon", selectedCoupon);
        i.putExtra("otherbankname", otherBankName);
        i.putExtra("cvv", cvvNumber);
        i.putExtra("userAgent", user_agent);
        i.putExtra("device", deviceType);
        i.putExtra("ismobile", isMobile);
        i.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        i.putExtra("iscvv", isCvv);
        i.putExtra("flag_save_card", save_card_flag);
        i.putExtra("saved_card_cvv", "");
        i.putExtra("card_id", "");
        i.putExtra("emi_bank", emiBank);
        i.putExtra("emi_id", emiId);
        i.putExtra("emi_dict", emiDict.toString());
        startActivityForResult(i, 100);
    }

    //when payment process finish
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                String result = data.getStringExtra("result");
                if (result.equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }


    /*****************************************************************************************
     * get emi options from server
     ***************************************************************************************/

    public class getEmiOptions extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

            if (progressDialog != null) {
                progressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            access_key = payinfoHandler.getMerchantAccessKey();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(EndPointUrl)
                    .addConverterFactory(new ToStringConverterFactory()).build();
            RetroAPI ApiInterface = retrofit.create(RetroAPI.class);
            // Sends the payable amount computed by setBasicInfo, so the server returns plans for
            // that amount.
            String totalAmount = amount_str_;
            Call<String> call = ApiInterface.getEMIOptions(access_key, totalAmount);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    try {
                        // A non-success status has no body: "null" then fails as JSON below.
                        String emi_response = String.valueOf(response.body());
                        JSONObject jsonObject = new JSONObject(emi_response);
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            // Both lists are replaced, not appended to, so a second response does
                            // not duplicate banks.
                            popular_bank_list = new ArrayList<EmiBanksModel>();
                            other_bank_list = new ArrayList<EmiBanksModel>();

                            //placeholder for other banks
                            EmiBanksModel blank_emi_bank = new EmiBanksModel();
                            blank_emi_bank.setId("-1");
                            blank_emi_bank.setBank_code("NA");
                            blank_emi_bank.setBank_logo("NA");
                            blank_emi_bank.setBank_display_name("Select bank");
                            blank_emi_bank.setEmi_list(new ArrayList<EmiPlansModel>());
                            other_bank_list.add(blank_emi_bank);


                            if (jsonObject.has("data")) {
                                JSONArray bank_dat_array = jsonObject.getJSONArray("data");
                                for (int i = 0; i < bank_dat_array.length(); i++) {
                                    JSONObject bank_obj = bank_dat_array.getJSONObject(i);
                                    EmiBanksModel emiBanksModel = new EmiBanksModel();
                                    // A bank's id is its index in the server array as text. The
                                    // placeholder uses "-1", so it cannot collide with a real
                                    // index.
                                    emiBanksModel.setId(Integer.toString(i));
                                    emiBanksModel.setBank_code(bank_obj.getString("bank_code"));
                                    emiBanksModel.setBank_logo(bank_obj.getString("bank_logo"));
                                    emiBanksModel.setBank_display_name(bank_obj.getString("display_name"));
                                    ArrayList<EmiPlansModel> emiPlansList = new ArrayList<>();
                                    JSONArray emi_dat_array = bank_obj.getJSONArray("emis");
                                    for (int j = 0; j < emi_dat_array.length(); j++) {
                                        EmiPlansModel emiPlansModel = new EmiPlansModel();
                                        JSONObject emi_obj = emi_dat_array.getJSONObject(j);
                                        emiPlansModel.setEmi_plan_id(emi_obj.getString("emi_id"));
                                        emiPlansModel.setEmi_desc(emi_obj.getString("description"));

                                        double emi_amount = emi_obj.getDouble("emi_amount");
                                        double emi_tenure = emi_obj.getDouble("emi_tenure");
                                        // Total plan cost is the instalment times the tenure. For
                                        // example, 1750.5 over 6 gives 10503.0, which is the value
                                        // shown when that plan is chosen.
                                        double total_cost_plan = emi_amount * emi_tenure;

                                        emiPlansModel.setEmi_amount(emi_amount);
                                        emiPlansModel.setPrincipal_amount(emi_obj.getDouble("principal_amount"));
                                        emiPlansModel.setEmi_tenure(emi_tenure);
                                        emiPlansModel.setEmi_roi(emi_obj.getDouble("rate_of_interest"));
                                        emiPlansModel.setEmi_process_flat(emi_obj.getDouble("is_flat_rate"));
                                        emiPlansModel.setEmi_discount(emi_obj.getDouble("discount"));
                                        emiPlansModel.setEmi_interest(emi_obj.getDouble("total_interest"));
                                        emiPlansModel.setEmi_total_cost(total_cost_plan);
                                        emiPlansList.add(emiPlansModel);
                                    }
                                    String bank_logo_url = bank_obj.getString("bank_logo");
                                    // The image name is the last path segment of the logo URL:
                                    // "a/b/logo.png" gives "logo.png".
                                    String bank_img_arr[] = bank_logo_url.split("/");
                                    String bank_img_name = bank_img_arr[bank_img_arr.length - 1];
                                    emiBanksModel.setBank_image_name(bank_img_name);
                                    emiBanksModel.setEmi_list(emiPlansList);
                                    // The first five banks also go to the grid. Every bank goes to
                                    // the spinner list, so a popular bank can be chosen from
                                    // either place.
                                    if (i < 5) {
                                        popular_bank_list.add(emiBanksModel);
                                    }

                                    other_bank_list.add(emiBanksModel);

                                }
                            }
                        } else {
                            // Falls back to a default message when the server gives no "msg_desc".
                            // The same text goes to the toast and to the error panel.
                            String emi_error_msg = "Unable to get emi options, Please try again";
                            if (jsonObject.has("msg_desc")) {
                                emi_error_msg = jsonObject.getString("msg_desc");
                            }
                            generalHelper.showPweToast(emi_error_msg);
                            showNoEmiError(emi_error_msg);
                        }
                        // The adapters are built only when at least one bank arrived. With status
                        // false, the lists keep their earlier contents.
                        if (popular_bank_list.size() > 0 && other_bank_list.size() > 0) {
                            initializeBanksAdapter();
                        }
                    } catch (JSONException e) {
                        generalHelper.showPweToast("Please try again");
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    generalHelper.showPweToast("Failed, Please try again");
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            super.onPostExecute(s);
        }
    }

}
