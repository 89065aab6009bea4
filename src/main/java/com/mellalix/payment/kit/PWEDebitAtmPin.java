/*
 * Lets the user pick a debit-card bank for an ATM-PIN payment, shows the amount, convenience fee
 * and discount breakdown, and on a bank tap launches PWEProcessPaymentActivity with that bank's
 * id, then passes the child's result back to its own caller. It also runs the user-cancel flow: an
 * optional reason panel, a confirm dialog, a server cancel request through Retrofit, and one retry
 * before giving up. A broadcast from a session timer drives a countdown in the menu and ends the
 * screen with a timeout result once the session expires. The static fields retry_cancel_count,
 * do_continue_same_trxn, status_cancel and cancellation_reason outlive any single instance, so
 * onCreate resets them. onCreate must bind the views in initViews before any later setup step
 * touches them.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.DebitAtmPinAdapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DebitAtmPinBankModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Handles its own button clicks through one onClick that branches on the view id, covering cancel,
 * continue, abort, the discount-code popup and reset of an applied coupon.
 */
public class PWEDebitAtmPin extends AppCompatActivity implements View.OnClickListener {
    private ListView listviewDebitAtmPinBanks;
    private DebitAtmPinAdapter adapterBankList;
    /**
     * Filled once by prepareBankNameList and handed to the adapter; the item-click handler reads
     * bank_id from this list at the tapped position.
     */
    private ArrayList<DebitAtmPinBankModel> bankNames = new ArrayList<DebitAtmPinBankModel>();
    private EditText edittext_search_bank_list;

    public MerchentPaymentInfoHandler payinfoHandler;
    LinearLayout linearLayoutRoot;
    private PWEGeneralHelper generalHelper;
    private BroadcastReceiver timerBroadCastReciever;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private Menu pwe_debit_atm_menu;
    private TextView tv_conv_fee_header, tv_initial_amount_to_pay, tv_total_amount_payable;
    public TextView tv_internet_label;
    /**
     * These values are forwarded as extras by sendDebitAtmPaymentRequest; this class assigns only
     * access_key, paymentoption, bankname, userAgent and device, so the rest go out as null.
     */
    public String access_key = null, paymentoption = null, bankname = null, card_num = null, name_on_card = null, cardType = null,
            exp_date = null, selected_coupon = null, otherbankname = null, cvv = null, userAgent = null, device = null;

    public int ismobile = 1;
    /**
     * Becomes 1 once the options menu has been created or prepared; updateRemainingTime checks it
     * first because pwe_debit_atm_menu is null until then.
     */
    private int create_options_menu_flag = 0;
    private ProgressDialog progressDialog;
    /**
     * Base URL for the cancel request, chosen in onCreate from the payment mode and always ending
     * in "/webservice/".
     */
    String EndPointUrl = "";
    public Button buttonUserCancell, buttonUserFail;
    private Button buttonContinue, buttonAbort, buttonProccedPay;
    /**
     * Copy of whether cancellation reasons are enabled (1) or not (0), set in
     * configureCancellationReason; it decides whether the cancel button opens the reason panel or
     * goes straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    /**
     * Counts failed cancel requests; at 1 a retry dialog is shown, at 2 it is reset to 0 and the
     * screen ends.
     */
    public static int retry_cancel_count;
    /**
     * Set to 1 when the payment child returns "invalid_input_data"; reported back as
     * "continue_same_txn" by setCancelResult.
     */
    public static int do_continue_same_trxn;
    LinearLayout linearCancellationReason, linearMainViewHolder, linearOtherReasonHolder;
    private EditText editOtherCancelReason;
    private boolean is_other_reason_flag;
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;


    private List<CancellationReasonModel> crList = new ArrayList<CancellationReasonModel>();

    /**
     * Set to 1 just before a confirmed cancel request and sent with it.
     */
    private static int status_cancel = 0;
    /**
     * Holds the chosen or typed reason; "" means none is chosen yet, and the "other" choice also
     * sets it to "" until the text box is read.
     */
    private static String cancellation_reason = "";



    public PayAmountHelper pamtHelper;

    public String discount_code = "", txn_id = "";

    private LinearLayout linear_test_env_notif_holder;
    /**
     * mode_selected keys the plain amount and fee lookups in pamtHelper;
     * mode_selected_for_discount keys the discount list and the discounted amounts.
     */
    public String mode_selected = "debitatm", mode_selected_for_discount = "debitatmview";
    private PWEDiscountCodeHelper discountCodeHelper;
    public String bin_number = "", bank_wallet_name = "";
    /**
     * onCreate sets is_discount_enabled to false; setBasicInfo reads it to pick which breakdown
     * rows to show.
     */
    public boolean is_discount_available = false, is_discount_enabled = false;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<DiscountCodeDataModel>();
    /**
     * Read from the launching intent in onCreate and forwarded as is to the payment activity.
     */
    private ArrayList<String> selectedCouponIdList;

    public ImageView imageDiscountIcon, imageDiscountIcon2, buttonResetAppliedDiscount;
    public LinearLayout linearDiscountCodeHolder,linearDiscountCodeParentHolder, linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    public ImageView ivShowDiscountCodePopup;
    public TextView tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount, tvDiscountedAmount, tvConvFeeWithDiscount, tvAvailableCodesCount, tvAmtPayablelabel;

    /**
     * Guard that lets a bank tap start the payment screen only once; it is cleared on the tap and
     * set back to true in onResume, so quick repeated taps cannot launch a second payment
     * activity.
     */
    public boolean open_payment_option = true;
    public View viewDiscountDivider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwedebit_atm_pin);
        mode_selected = "debitatm";
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);

        // Clears both flags before the first onResume, which would otherwise end this screen at
        // once if an earlier session had left the expired flag set.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        // Only the exact mode "test" selects the test base URL; any other value selects the main
        // one.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        open_payment_option = true;
        //set default value
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        is_discount_enabled = false;
        // Loaded before setBasicInfo, which prints its size, and before
        // validateBeforeDiscountCode, which refuses the coupon sheet when it is empty.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        // Starts with no coupon applied, so the first breakdown shows plain amounts.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        generalHelper.setPWEActionBarTitle();
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        // These are static, so values left by an earlier instance of this screen would carry over
        // without this reset.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        cancellation_reason = "";
        // Must run before the calls below: configureCancellationReason needs the RecyclerView,
        // setBasicInfo writes the amount views, and searchForBank and onDebitAtmBankItemClick
        // attach listeners to the bound views.
        initViews();
        configureCancellationReason();
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        setBasicInfo();
        searchForBank();
        onDebitAtmBankItemClick();
        // Each timer broadcast carries is_session_expired; false refreshes the countdown title,
        // true shows "Session Expired" and may end the screen.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        // Matched by unregisterReceiver in onDestroy.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
    }

    /**
     * When reasons are enabled, loads the list from generalHelper and binds it to the
     * RecyclerView; otherwise only the flag is cleared and no adapter is created.
     */
    private void configureCancellationReason() {
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            crList = new ArrayList<CancellationReasonModel>();
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * The listener keeps single selection: only the tapped position is flagged selected and the
     * adapter is redrawn. The last entry acts as "other": with 4 reasons, tapping position 3 shows
     * the free-text box and clears cancellation_reason, while tapping position 1 hides the box and
     * stores that entry's reason text.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), PWEDebitAtmPin.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel, boolean is_user_cancel, int postion) {
                for (int i = 0; i < crList.size(); i++) {
                    if (i == postion) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                if (postion == (crList.size() - 1)) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cancellationReasonModel.getReason();
                }
            }
        });
    }

    /**
     * Returns true straight away when reasons are disabled. In "other" mode it copies the typed
     * text into cancellation_reason, so the request sends it, and marks the field with an error
     * when it is empty; otherwise it needs a reason picked from the list and shows a toast if none
     * is picked.
     */
    public boolean validateCancellation() {
        boolean is_valid = false;
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    editOtherCancelReason.setError("Please enter reason.");
                    is_valid = false;
                } else {
                    is_valid = true;
                }
            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    generalHelper.showPweToast("Please select cancellation reason.");
                    is_valid = false;
                } else {
                    is_valid = true;
                }
            }

        } else {
            is_valid = true;
        }
        return is_valid;
    }

    /**
     * true shows the payment content and hides the reason panel; false does the reverse.
     */
    private void doContinueTransaction(boolean is_do_txn) {
        if (is_do_txn) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called each time the menu is about to be shown, so the stored menu and flag stay set
        // even if creation is skipped.
        pwe_debit_atm_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the session-time item read by updateRemainingTime.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_debit_atm_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same path as the back key, so both give the same cancel
        // result.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns "back_pressed" with RESULT_CANCELED and the current do_continue_same_trxn value;
     * setResult comes before finish so the caller receives it.
     */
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

    /**
     * mi stays null until the menu exists, and each title change is guarded by the same flag.
     * Title updates are posted through runOnUiThread. With minutes 4 and seconds 7 the title
     * becomes " 04:07 ". On expiry the title becomes "Session Expired", then showSessionTimeOut
     * ends the screen only when it is not minimized.
     */
    private void updateRemainingTime(boolean is_session_expired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) {
            mi = pwe_debit_atm_menu.findItem(R.id.menu_txn_session_time);
        }
        if (is_session_expired) {
            if (create_options_menu_flag == 1) {
                final MenuItem finalMi = mi;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle("Session Expired");
                    }
                });

            }
            showSessionTimeOut();
        } else {
            final String finalMin = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                final MenuItem finalMi1 = mi;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi1.setTitle(" " + finalMin + ":" + finalSec + " ");
                    }
                });
            }


        }
    }


    /**
     * Fills the amount header and discount rows for three cases: discounts disabled (plain amount
     * and mode fee, discount rows hidden), enabled with no coupon (apply row shown, plain
     * amounts), and enabled with a coupon applied (initial amount in the header, the header fee
     * hidden, and discount, discounted fee and discounted totals from pamtHelper). The string
     * "0.0" serves as the hide marker for both fee rows.
     */
    private void setBasicInfo() {
        String payable_amt_string = pamtHelper.getPaymentAmountStr(mode_selected);
        String initial_conv_fee_str = "";
        String final_payable_amt = "";
        String txt_final_amt_payable_label = "";
        String discount_amt_string = "";
        String final_conv_fee_str = "";
        String final_amount_payable = "";
        // Built every time, even when no coupon is applied, so the type row always shows whatever
        // type payinfoHandler returns.
        String discount_type_label = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        String applied_discount_code = "";
        txt_final_amt_payable_label = " Payable Amount";
        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            linearDiscountCodeParentHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");

            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                // Setting "0.0" hides the header fee line, because the discounted fee appears in
                // its own row in this case.
                initial_conv_fee_str = "0.0";
                payable_amt_string = pamtHelper.getInitialPaymentAmountStr();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amt_string = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                final_amount_payable = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                final_payable_amt = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                final_conv_fee_str = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                txt_final_amt_payable_label = "Transaction Amount";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);

                final_payable_amt = pamtHelper.getPaymentAmountStr(mode_selected);
                initial_conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
                applied_discount_code = "";
                discount_amt_string = "0.0";
                final_conv_fee_str = "0.0";
                final_amount_payable = "0.0";
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeParentHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            final_payable_amt = pamtHelper.getPaymentAmountStr(mode_selected);
            initial_conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
            discount_amt_string = "0.0";
            final_conv_fee_str = "0.0";
            final_amount_payable = "0.0";
        }
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payable_amt_string);
        // Exact string match: only "0.0" hides the fee line; a fee of "12.5" shows it as the
        // rupees string, " 12.5" and " ( Convenience fee )".
        if ("0.0".equals(initial_conv_fee_str)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + initial_conv_fee_str + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(discount_type_label);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amt_string);
        // The discounted fee row and its holder are hidden together; otherwise the row shows the
        // fee prefixed with "+ ".
        if ("0.0".equals(final_conv_fee_str)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee_str);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_amount_payable);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payable_amt);
        tvAmtPayablelabel.setText(txt_final_amt_payable_label);
    }

    /**
     * Connectivity is checked once, when onCreate calls this method; if offline at that moment no
     * item listener is attached, so bank taps do nothing for the life of this screen, and only the
     * no-internet snackbar is shown.
     */
    private void onDebitAtmBankItemClick() {
        ConnectionDetector cd = new ConnectionDetector(this);
        if (cd.isConnectingToInternet()) {
            listviewDebitAtmPinBanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "debitatmview";
                    // Takes the id of the entry at the tapped position in bankNames, the same list
                    // the adapter was built from.
                    bankname = bankNames.get(position).bank_id;
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    // Only the first tap passes until onResume sets the flag back to true.
                    if (open_payment_option) {
                        open_payment_option = false;
                        sendDebitAtmPaymentRequest(access_key, paymentoption, bankname, card_num, name_on_card, cardType, exp_date, selected_coupon, otherbankname, cvv, userAgent, device, ismobile);
                    }
                }
            });
        } else {
            open_payment_option=true;
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }

    }

    /**
     * Packs every argument as an intent extra, with the save-card fields as empty strings, and
     * starts the payment screen with request code 100, which onActivityResult matches.
     */
    private void sendDebitAtmPaymentRequest(String _accessKey, String _paymentOption, String _bankName, String _cardNum, String _nameOnCard, String _cardType, String _expDate, String _selectedCoupon, String _otherBankName,
                                            String _cvv, String _userAgent, String _device, int _isMobile) {
        Intent intent = new Intent(this, PWEProcessPaymentActivity.class);
        intent.putExtra("access_key", _accessKey);
        intent.putExtra("paymentoption", _paymentOption);
        intent.putExtra("bankname", _bankName);
        intent.putExtra("card_num", _cardNum);
        intent.putExtra("name_on_card", _nameOnCard);
        intent.putExtra("cardType", _cardType);
        intent.putExtra("exp_date", _expDate);
        intent.putExtra("selected_coupon", _selectedCoupon);
        intent.putExtra("otherbankname", _otherBankName);
        intent.putExtra("cvv", _cvv);
        intent.putExtra("userAgent", _userAgent);
        intent.putExtra("device", _device);
        intent.putExtra("ismobile", _isMobile);
        intent.putExtra("flag_save_card", "");
        intent.putExtra("saved_card_cvv", "");
        intent.putExtra("card_id", "");
        // Same list reference read from this screen's own launching intent.
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        startActivityForResult(intent, 100);
    }


    /**
     * Binds every view used later, sets up a non-cancelable progress dialog, shows the test banner
     * only in "test" mode, loads the default icons through PWECacheImageManager, and hides the
     * fail and proceed buttons. The "other reason" box starts hidden until the last reason is
     * picked.
     */
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        linearLayoutRoot = (LinearLayout) findViewById(R.id.root_linear_debit_atm_pin);
        listviewDebitAtmPinBanks = (ListView) findViewById(R.id.list_atm_debit_pin_banks);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        linearAppliedDiscountCodeHolder=findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder=findViewById(R.id.linear_apply_discount_holder_n);
        viewDiscountDivider=findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = (ImageView) findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = (TextView) findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = (TextView) findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = (TextView) findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = (TextView) findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = (ImageView) findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon),
                PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon),
                PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);
        imageDiscountIcon = (ImageView) findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = (ImageView) findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder = (LinearLayout) findViewById(R.id.linear_discount_code_holder);
        linearDiscountCodeParentHolder = (LinearLayout) findViewById(R.id.linear_discount_code_parent_holder);
        tvDiscountedAmount = (TextView) findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = (TextView) findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = (LinearLayout) findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = (LinearLayout) findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = (TextView) findViewById(R.id.text_amt_payable_label);

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        buttonUserFail = (Button) findViewById(R.id.button_fail_txn);
        // Hidden here and never shown again by this class.
        buttonUserFail.setVisibility(View.GONE);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        buttonProccedPay = (Button) findViewById(R.id.button_proceed_for_payment);
        buttonProccedPay.setVisibility(View.GONE);


        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_deb_atm_holder);
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        // The list must be filled before the adapter is built, and both must exist before
        // searchForBank attaches a filter that calls the adapter.
        prepareBankNameList();
        setBankNameAdpter();

        edittext_search_bank_list = (EditText) findViewById(R.id.edit_searchview_atm_debit_pin);
        // The search box takes no focus when the screen opens; the first touch makes it focusable,
        // and returning false lets that same touch reach the EditText's normal handling.
        edittext_search_bank_list.setFocusable(false);
        edittext_search_bank_list.clearFocus();

        edittext_search_bank_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                edittext_search_bank_list.setFocusableInTouchMode(true);

                return false;
            }
        });
    }


    /**
     * Parses the stored bank-code JSON array and keeps only entries whose "category" is exactly
     * "Debit Card". "bank_name" and "bank_id" are required, and "image" defaults to "NA". Any
     * parse error ends the loop early, keeping the entries already added, so a malformed or empty
     * string leaves a partial or empty list.
     */
    private void prepareBankNameList() {
        PWEBankCodeHandler bch = new PWEBankCodeHandler(this);
        String bank_code_string = bch.getBankCodeString();
        try {
            JSONArray mJsonArray = new JSONArray(bank_code_string);
            for (int i = 0; i < mJsonArray.length(); i++) {
                JSONObject mJsonObject = mJsonArray.getJSONObject(i);
                String category = mJsonObject.getString("category");
                if (category.equals("Debit Card")) {
                    String bank_name = mJsonObject.getString("bank_name");
                    String bank_image_name = mJsonObject.optString("image", "NA");
                    String bank_id = mJsonObject.getString("bank_id");
                    DebitAtmPinBankModel bankNameModel = new DebitAtmPinBankModel(bank_name, bank_id, bank_image_name);
                    bankNames.add(bankNameModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter holds the same bankNames list and also provides the filter used by the search
     * box.
     */
    private void setBankNameAdpter() {
        adapterBankList = new DebitAtmPinAdapter(PWEDebitAtmPin.this, bankNames);
        listviewDebitAtmPinBanks.setAdapter(adapterBankList);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With reasons enabled the cancel button only switches to the reason panel; the confirm
        // dialog then comes from the abort button there.
        if (id == R.id.button_cancel_trxn) {
            if (cancel_rsn_en_flag == 1) {
                // show the cancellation reason layout
                doContinueTransaction(false);
            } else {
                showUserCancelDialog();
            }
        }
        if (id == R.id.btn_continue_txn) {
            // Returns from the reason panel to the payment content; it does nothing when reasons
            // are disabled.
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(true);
            }
        }
        if (id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }
        // The coupon sheet opens only when validateBeforeDiscountCode reports status true;
        // otherwise its error_message is shown as a toast.
        if(id==R.id.image_apply_discount_forward || id==R.id.text_applied_discount_code_n){
            boolean is_allow_coupon_add = true;
            JSONObject validation = validateBeforeDiscountCode();
            try {
                is_allow_coupon_add = validation.getBoolean("status");
                if (is_allow_coupon_add) {

                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                } else {
                    String error_msg_coupon = validation.getString("error_message");
                    generalHelper.showPweToast(error_msg_coupon);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Clears the applied coupon in pamtHelper, then redraws the breakdown so the discount rows
        // hide again.
        if(id==R.id.btn_reset_applied_discount_code_n){
            pamtHelper.resetAppliedCouponFlag(false, "", "", "");
            setBasicInfo();
        }

    }

    /**
     * Returns a JSON object with "status" and "error_message"; status is false only when
     * discount_list is empty, and error_message is "" when status is true.
     */
    public JSONObject validateBeforeDiscountCode() {
        boolean is_allow_add = true;
        JSONObject validation = new JSONObject();
        String error_message = "";
        if (discount_list.size() < 1) {
            is_allow_add = false;
            error_message = "Discount codes are not available for this payment mode";
        }
        try {
            validation.put("status", is_allow_add);
            validation.put("error_message", error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return validation;
    }


    /**
     * The dialog cannot be dismissed by tapping outside it. Ok sends the request only if
     * validateCancellation passes, and the dialog closes either way, so a missing reason leaves
     * the user on the screen with the error shown.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PWEDebitAtmPin.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean is_valid = validateCancellation();
                if (is_valid) {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


    /**
     * Builds a new Retrofit client on every call, with ToStringConverterFactory so the body
     * arrives as a raw String, and sends the access key, status_cancel and cancellation_reason.
     * The progress dialog shown here is dismissed in both callbacks.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();

        progressDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        //Defining the method for user cancel
        Call<String> call_cancel = api.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call_cancel.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    // A null body throws here and lands in the catch, which shows a toast and
                    // leaves the screen open.
                    String api_response = response.body().toString();
                    handleUserCancelResponse(api_response);
                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            //This method is called when the error occurs during the api call
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                retry_cancel_count++;
                // The counter is static, so it carries across instances until onCreate clears it.
                // The first failure (count 1) offers a retry. The second failure (count 2) gives
                // up: it resets the count to 0, and its dialog's only button ends the screen.
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * If the body is not JSON or lacks "final_response", the value stays null, yet the screen
     * still ends with "user_cancelled" and RESULT_CANCELED.
     */
    private void handleUserCancelResponse(String response) {
        String final_response = null;
        try {
            JSONObject jObj_cancel = new JSONObject(response);
            final_response = jObj_cancel.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "user_cancelled");
        intent.putExtra("payment_response", final_response);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * At count 1, Ok validates the reason again and resends the request, while Cancel just closes
     * the dialog and leaves the count at 1, so the next failure takes the count-2 path. The
     * give-up path returns an error JSON as payment_response.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PWEDebitAtmPin.this);
            builder.setCancelable(false);
            builder.setMessage("Please retry ");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean is_valid = validateCancellation();
                    if (is_valid) {
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(PWEDebitAtmPin.this);
            builder.setCancelable(false);
            builder.setTitle("Failed");
            builder.setMessage("Please check your internet connection !");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    JSONObject responseObject = new JSONObject();
                    try {
                        responseObject.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("result", "user_cancelled");
                    intent.putExtra("payment_response", responseObject.toString());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * After each edit, the whole search text is lowercased with the default locale and passed to
     * the adapter's filter; an empty box passes "".
     */
    private void searchForBank() {
        edittext_search_bank_list.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = edittext_search_bank_list.getText().toString().toLowerCase(Locale.getDefault());
                adapterBankList.filter(text);
            }
        });
    }

    /**
     * Only request code 100 is handled. "invalid_input_data" keeps this screen open and sets
     * do_continue_same_trxn to 1; any other result is passed on with the child's own resultCode
     * and data, and this screen ends. Null data or a missing "result" throws inside the try and is
     * ignored, so the screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                String result = data.getStringExtra("result");
                if (result.equals("invalid_input_data")) {
                    //do not call resultcallback
                    do_continue_same_trxn = 1;
                } else {
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {

            }

        }
    }


    /**
     * Ends the screen with RESULT_CANCELED, result "txn_session_timeout" and an error JSON as
     * payment_response.
     */
    public void setTimoutResult() {
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "txn_session_timeout");
        intent.putExtra("payment_response", responseObject.toString());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Re-enables bank taps after returning from the payment screen or from the background.
        open_payment_option = true;
        txnTimeOutHandler.setIsMinimize(false);
        // Catches an expiry that arrived while the screen was minimized, when showSessionTimeOut
        // did not end it.
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Marks the screen minimized so an expiry broadcast arriving now does not end it; onResume
        // handles it instead.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Acts only while the screen is in the foreground; when minimized it does nothing and leaves
     * the expiry for onResume.
     */
    public void showSessionTimeOut() {
        if (!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception or error from unregistering, such as a receiver that was never registered,
        // is ignored so super.onDestroy still runs.
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception ex) {

        } catch (Error e) {

        }
        super.onDestroy();
    }
}
