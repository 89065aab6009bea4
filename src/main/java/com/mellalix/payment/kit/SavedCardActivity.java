/*
 * Lists the saved cards held by payinfoHandler as a JSON array string, lets the user pick one,
 * enter or waive its CVV and optionally apply a discount code. It then starts
 * PWEProcessPaymentActivity with request code 100, passing the CVV RSA-encrypted and
 * Base64-encoded. onCreate loads payment settings, builds the discount helper and views, and
 * registers a receiver for "pwe_timer_broad_cast" whose ticks update a menu title or end the
 * screen when the session expires. Every change of card, CVV text or no-CVV checkbox goes through
 * resetDiscounts, which clears the coupon and redraws amounts with setBasicInfo and setCardView.
 * Card deletion and user cancellation call the webservice through Retrofit; a successful cancel
 * finishes with a result.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.CardsAdapter;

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
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import datamodels.CardDataModel;
import datamodels.CardValidationModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.RsaHelper;
import helper.ToStringConverterFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.CvvListener;
import listeners.DiscountCodeListener;
import listeners.KeyBoardListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SavedCardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it outlives one instance; it is set to 1 just before sendUserCancelRequest and
     * sent as the status argument of the cancel call.
     */
    private static int status_cancel;
    /**
     * Static reason text for the cancel call; onCreate clears it because a value from an earlier
     * instance would otherwise be reused. The reason list sets it, or validateCancellation copies
     * it from the free-text field.
     */
    private static String cancellation_reason = "";
    /**
     * Counts failed cancel requests; retryCancelRequest offers a retry at 1 and gives up at 2,
     * resetting it to 0.
     */
    public static int retry_cancel_count;
    /**
     * Becomes 1 when the payment screen returns "invalid_input_data" and is reported as
     * "continue_same_txn" when the user backs out.
     */
    public static int do_continue_same_trxn;
    /**
     * Set to 1 once the options menu exists; until then pwe_saved_card_menu is unset and
     * updateRemainingTime must not touch it.
     */
    private int create_options_menu_flag = 0;
    boolean cancelTransaction = false;
    public String access_key = "";
    private KeyBoardListener keyBoardListener;
    private ProgressDialog progressDialog;
    public TextView tv_internet_label, tvAmtPayablelabel, tvCvvError, tvSelectedCard, tvSelectedCardLabel,
            tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount, tvDiscountedAmount, tvAvailableCodesCount,tvConvFeeWithDiscount;
    private TextView tv_initial_amount_to_pay, tv_total_amount_payable, tv_conv_fee_header;
    LinearLayout linearLayoutRoot,linearMainViewHolder,linearCancellationReason,linearOtherReasonHolder;
    private RecyclerView recyclerView_Cards,recyclerView_cancellationReason;
    Button buttonPayDebit,buttonUserCancell,buttonUserFail;
    private Button buttonContinue,buttonAbort;
    private LinearLayoutManager layoutManager_cards,layoutManager_c_rasons;
    private CardsAdapter card_list_adapter;
    /**
     * Built from the saved-card JSON array in the same order, so an adapter position also indexes
     * the stored array; handleDeleteCardResponse relies on this when it removes one entry from
     * both.
     */
    private ArrayList<CardDataModel> cardDataList = new ArrayList<>();
    /**
     * card_id stays empty until a card is tapped, and both discount validators reject it then. cvv
     * holds the plain typed CVV copied in by the validators, and is encrypted only on Pay.
     */
    private String card_id = "", card_type = "", cvv = "";
    /**
     * is_cvv is 1 while a CVV is expected and 0 while the no-CVV box is checked;
     * cancel_rsn_en_flag copies the cancellation-reason setting read in
     * configureCancellationReason.
     */
    private int is_cvv = 1,cancel_rsn_en_flag;
    private String bankname = "";
    public String txn_id = "";
    private String exp_date = "";
    private String otherbankname = "";
    private String userAgent = "";
    private String device = "";
    public int ismobile = 1;
    /**
     * setBasicInfo overwrites this with "savedcard" or "creditcard" before any amount is read, so
     * the starting value is never used for pricing.
     */
    public String mode_selected = "savedcard";
    /**
     * Key used for the discount code list and for every discounted amount lookup on this screen.
     */
    public String mode_selected_for_discount = "savedcardview";
    /**
     * Reported as they stand in the result of validateApplyDiscountCode.
     */
    public String bin_number = "";
    public String bank_wallet_name = "";
    public ImageView imgSelectedCardType,buttonResetAppliedDiscount,imageDiscountIcon,imageDiscountIcon2;
    public CheckBox checkDontHaveCVVSelectedCard;
    public EditText editCVVSelectedCard;
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    /**
     * Guard against starting the payment screen twice from repeated Pay taps; cleared just before
     * processPayment and set again in onResume and when CVV validation fails.
     */
    public boolean open_payment_option = true;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    String EndPointUrl = "";
    private PWEDiscountCodeHelper discountCodeHelper;
    public LinearLayout linearDiscountCodeHolder,linearApplyDiscountCodeHolder,linearAppliedDiscountCodeHolder,linearDiscountedAmountHolder,linearConvFeeWithDiscountHolder;
    public ImageView ivShowDiscountCodePopup;
    public View viewDiscountDivider;
    /**
     * Read from the launching intent and forwarded unchanged to the payment screen; it is null if
     * the extra was not supplied.
     */
    private ArrayList<String> selectedCouponIdList;

    private BroadcastReceiver timerBroadCastReciever;
    public PayAmountHelper pamtHelper;

    private RsaHelper rsaHelper;
    public MerchentPaymentInfoHandler payinfoHandler;
    private PWEGeneralHelper generalHelper;
    public LinearLayout linearSelectedSavedCardLayout,linearNocardsLayout;
    private LinearLayout linear_test_env_notif_holder;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private Menu pwe_saved_card_menu;
    private EditText editOtherCancelReason;
    /**
     * "off" when a CVV was expected (is_cvv 1) and "on" when the no-CVV box is checked; sent as
     * the "iscvv" extra.
     */
    private String is_cvv_param = "";
    /**
     * The saved-card JSON string read once in onCreate and parsed by showCards; deletions rewrite
     * the stored preference, not this copy.
     */
    private String saved_card = "";
    private CancellationReasonAdapter cancellation_reason_adapter;
    private List<CancellationReasonModel> crList = new ArrayList<>();

    /**
     * True while the last reason in the list, the free-text one, is selected.
     */
    private boolean is_other_reason_flag;

    /**
     * Stays null on this screen and is forwarded as the "selected_coupon" extra.
     */
    private String selected_coupon = null;
    /**
     * Set to "savedcardview" on Pay and forwarded as "paymentoption".
     */
    private String paymentoption = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_card);
        keyBoardListener = new KeyBoardListener();
        // These counters are static, so each new screen starts them again from zero.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        is_cvv = 1;
        open_payment_option = true;
        rsaHelper = new RsaHelper();
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        generalHelper = new PWEGeneralHelper(this);

        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        Toolbar pwe_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(pwe_toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();
        pamtHelper = new PayAmountHelper(this);
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        saved_card = payinfoHandler.getSavedCards();

        // Test mode picks the test base URL; both Retrofit calls build on EndPointUrl, so it must
        // be set before any delete or cancel request.
        if(payinfoHandler.getPaymentMode().equals("test")) EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST+"/webservice/";
        else EndPointUrl = PWEStaticDataModel.REST_BASE_URL+"/webservice/";

        txn_id = payinfoHandler.getMerchantTxnId() ;

        // The helper works with the "savedcardview" mode and the "creditcard" type. Through the
        // listener it asks this screen to redraw amounts (setBasicPaymentInfo) and to validate a
        // typed code (validateApplyDiscount); applySelectedDiscountCode is a no-op here.
        discountCodeHelper = new PWEDiscountCodeHelper(SavedCardActivity.this, mode_selected_for_discount,"creditcard");
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discountCodeDataModel, int apply_code_flag) {
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
                setCardView();
            }

            @Override
            public JSONObject validateApplyDiscount(String discount_code) {
                return validateApplyDiscountCode(discount_code);
            }
        });

        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();

        // Clears any coupon left applied from an earlier screen, so the first setBasicInfo draws
        // undiscounted amounts.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        // Must be loaded before initViews, because setBasicInfo shows discount_list.size() as the
        // available-code count.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";

        // initViews must run first: showSelectedCard and configureCancellationReason use views it
        // looks up, such as recyclerView_cancellationReason.
        initViews();
        showSelectedCard(false);
        configureCancellationReason();
        // Each broadcast carries is_session_expired (false if missing); the receiver is
        // unregistered in onDestroy.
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
     * With reasons enabled, loads the reason list and its adapter and sets cancel_rsn_en_flag to
     * 1, so the Cancel button opens the reason panel instead of the confirm dialog.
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

    /**
     * Single-choice reason list: the last entry is the free-text "other" option and shows
     * linearOtherReasonHolder. For example, with four reasons, tapping position 3 shows the text
     * field and clears cancellation_reason; tapping 0 to 2 hides it and stores that entry's reason
     * text.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), SavedCardActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel, boolean isSelected, int position) {
                // Clears every flag except the tapped one, so only one reason is marked selected.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == position) crList.get(i).setSelected_flag(true);
                    else crList.get(i).setSelected_flag(false);
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                if (position == crList.size() - 1) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    // Cleared here because the typed text is read later, in validateCancellation.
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
     * Gate before each cancel request, including retries. With reasons disabled it returns true;
     * with "other" selected it needs non-empty typed text and marks the field otherwise; otherwise
     * it needs a reason picked from the list and shows a toast if none is.
     */
    public boolean validateCancellation() {
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason != null && !cancellation_reason.equals("") && !cancellation_reason.isEmpty()) {
                    return true;
                } else {
                    editOtherCancelReason.setError("Please enter reason");
                    return false;
                }
            } else {
                if (cancellation_reason != null && !cancellation_reason.equals("") && !cancellation_reason.isEmpty()) {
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

    /**
     * true shows the card screen and hides the reason panel, false does the reverse; the two
     * panels are never shown together by this method.
     */
    private void doContinueTransaction(boolean isShow) {
        if (isShow) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        // Non-cancelable, so the user cannot dismiss it while a delete or cancel request is in
        // flight.
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tvCvvError = findViewById(R.id.text_cvv_error);

        recyclerView_Cards = findViewById(R.id.rvCards);
        layoutManager_cards = new LinearLayoutManager(SavedCardActivity.this);
        recyclerView_Cards.setLayoutManager(layoutManager_cards);
        recyclerView_Cards.setHasFixedSize(true);

        linearLayoutRoot = findViewById(R.id.root_linear_saved_card);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        linearSelectedSavedCardLayout = findViewById(R.id.linear_selected_card_layout);
        linearNocardsLayout = findViewById(R.id.linear_no_saved_cards);
        imgSelectedCardType = findViewById(R.id.img_selected_card_type);
        tvSelectedCard = findViewById(R.id.text_selected_saved_card_no);
        tvSelectedCardLabel = findViewById(R.id.text_selected_card_check_label);
        checkDontHaveCVVSelectedCard = findViewById(R.id.selected_check_dont_have_cvv);
        editCVVSelectedCard = findViewById(R.id.selected_edit_cvv_number);
        // Any toggle empties the CVV and drops the applied coupon, since discount checks depend on
        // the CVV state. Checking the box sets is_cvv 0, clears cvv and hides the keyboard and
        // error; unchecking shows the field again with is_cvv 1.
        checkDontHaveCVVSelectedCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editCVVSelectedCard.setText("");
                resetDiscounts();
                if (checkDontHaveCVVSelectedCard.isChecked()) {
                    editCVVSelectedCard.setVisibility(View.GONE);
                    tvCvvError.setVisibility(View.GONE);
                    is_cvv = 0;
                    cvv = "";
                    keyBoardListener.hideKeyboard(SavedCardActivity.this);
                } else {
                    editCVVSelectedCard.setVisibility(View.VISIBLE);
                    is_cvv = 1;
                }
            }
        });
        // Each keystroke in the CVV field resets discounts, so a coupon applied earlier is removed
        // as soon as the CVV is edited; setText("") calls also trigger this.
        editCVVSelectedCard.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetDiscounts();
            }
            public void afterTextChanged(Editable s) {
            }
        });
        // Selected-card widgets start invisible; showSelectedCard(false) in onCreate then switches
        // them to GONE until a card is tapped.
        tvSelectedCard.setVisibility(View.INVISIBLE);
        imgSelectedCardType.setVisibility(View.INVISIBLE);
        checkDontHaveCVVSelectedCard.setVisibility(View.INVISIBLE);
        editCVVSelectedCard.setVisibility(View.INVISIBLE);
        tvSelectedCardLabel.setVisibility(View.INVISIBLE);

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

        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);

        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);

        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        // Test mode shows a test-environment banner.
        if(payinfoHandler.getPaymentMode().equals("test")) linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        else linear_test_env_notif_holder.setVisibility(View.GONE);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_save_cardview_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);


        buttonPayDebit = findViewById(R.id.button_proceed_for_payment);
        buttonPayDebit.setOnClickListener(this);
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        buttonUserFail = findViewById(R.id.button_fail_txn);
        // Hidden and given no click listener.
        buttonUserFail.setVisibility(View.GONE);
        // Order matters: setCardView reads cardDataList filled by showCards, and with no cards it
        // hides the discount section that setBasicInfo may just have shown.
        setBasicInfo();
        showCards();
        setCardView();
    }

    /**
     * Chooses the pricing mode and then fills every amount label. mode_selected is "savedcard"
     * only when customer surcharge is on and its details JSON has a "savedcard" key; otherwise, or
     * on unparsable details, it is "creditcard". The labels then follow one of three branches:
     * discounts disabled, enabled with no coupon, or enabled with a coupon applied.
     */
    private void setBasicInfo() {
        mode_selected = "creditcard";
        if (payinfoHandler.getIsCustomerSurcharge() == 1) {
            String customer_sur_details = payinfoHandler.getCustomerSurchargeDetails();
            try {
                JSONObject jsonObject = new JSONObject(customer_sur_details);
                if (jsonObject.has("savedcard")) mode_selected = "savedcard";
                else mode_selected = "creditcard";
            } catch (JSONException e) {
                mode_selected = "creditcard";
                e.printStackTrace();
            }
        }

        String initial_amount_to_pay = pamtHelper.getPaymentAmountStr(mode_selected);
        String total_amount_payable="", conv_fee = "";
        // The discount type text is built from payinfoHandler even when no coupon is applied, and
        // is always written to tvAppliedDiscountType.
        String applied_coupon = "", discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")", discount_amount_str = "";
        String discounted_amount="",discounted_conv_fee = "";
        String amt_payable_label = " Payable Amount";
        if (is_discount_enabled) {

            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");

            // With a coupon applied, the first line shows the pre-discount amount, the total shows
            // the discounted amount, the label becomes "Transaction Amount", and the fee moves to
            // the discounted-fee row.
            if (payinfoHandler.getIsDiscountCouponApplied() == true) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                initial_amount_to_pay = pamtHelper.getInitialPaymentAmountStr();
                total_amount_payable = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                applied_coupon = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amount_str = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);

                discounted_amount = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_conv_fee = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                conv_fee = "0.0";
                amt_payable_label = "Transaction Amount";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                total_amount_payable = pamtHelper.getPaymentAmountStr(mode_selected);
                conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
                discounted_conv_fee = "0.0";
                discounted_amount = "0.0";
                applied_coupon = "";
                discount_amount_str = "0.0";
            }
        } else {
            // Discounts disabled: the whole discount section and its divider are hidden and
            // amounts come from mode_selected.
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            total_amount_payable = pamtHelper.getPaymentAmountStr(mode_selected);
            conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            discounted_conv_fee = "0.0";
            discounted_amount = "0.0";
            applied_coupon = "";
            discount_amount_str = "0.0";
        }

        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_amount_to_pay);
        if (conv_fee == "0.0") {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + conv_fee + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_coupon);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amount_str);

        if(discounted_conv_fee=="0.0") {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discounted_conv_fee);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + total_amount_payable);
        buttonPayDebit.setText(" Pay ");
        tvAmtPayablelabel.setText(amt_payable_label);

    }

    /**
     * Hides every part of the discount section; setCardView calls it when no cards remain.
     */
    public void hideDiscountCodeLayout() {
        linearApplyDiscountCodeHolder.setVisibility(View.GONE);
        linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
        linearDiscountCodeHolder.setVisibility(View.GONE);
        viewDiscountDivider.setVisibility(View.GONE);
    }

    /**
     * Each array entry must have an int "saved_card_id", "saved_card_number" and "card_type". A
     * parse error ends the loop, but cards added before it stay and the adapter is still built.
     */
    private void showCards() {
        cardDataList.clear();
        try {
            JSONArray savedCardsArray = new JSONArray(saved_card);
            for (int i = 0; i < savedCardsArray.length(); i++) {
                JSONObject jsonObject = savedCardsArray.getJSONObject(i);
                cardDataList.add(new CardDataModel(jsonObject.getInt("saved_card_id"), jsonObject.getString("saved_card_number"), jsonObject.getString("card_type")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initializeAdapter(cardDataList);
    }

    /**
     * Both branches uncheck the no-CVV box and empty the CVV, so a newly chosen card starts with a
     * CVV expected; only the hide branch also hides the CVV error.
     */
    public void showSelectedCard(boolean isSet) {
        if (isSet == true) {

            linearSelectedSavedCardLayout.setVisibility(View.VISIBLE);
            tvSelectedCard.setVisibility(View.VISIBLE);
            imgSelectedCardType.setVisibility(View.VISIBLE);
            checkDontHaveCVVSelectedCard.setVisibility(View.VISIBLE);
            tvSelectedCardLabel.setVisibility(View.VISIBLE);
            editCVVSelectedCard.setVisibility(View.VISIBLE);
            checkDontHaveCVVSelectedCard.setChecked(false);
            editCVVSelectedCard.setText("");

        } else {
            linearSelectedSavedCardLayout.setVisibility(View.GONE);
            tvSelectedCard.setVisibility(View.GONE);
            imgSelectedCardType.setVisibility(View.GONE);
            checkDontHaveCVVSelectedCard.setVisibility(View.GONE);
            editCVVSelectedCard.setVisibility(View.GONE);
            tvCvvError.setVisibility(View.GONE);
            tvSelectedCardLabel.setVisibility(View.GONE);

            checkDontHaveCVVSelectedCard.setChecked(false);
            editCVVSelectedCard.setText("");
        }
    }

    /**
     * Tapping a card shows the CVV panel, stores its id and type, and drops any coupon. Delete
     * sends the server request and hides the panel right away, before the server has answered.
     */
    private void initializeAdapter(ArrayList<CardDataModel> carddata) {
        cardDataList = carddata;
        card_list_adapter = new CardsAdapter(cardDataList, getApplicationContext(), SavedCardActivity.this);
        recyclerView_Cards.setAdapter(card_list_adapter);

        card_list_adapter.setSelectedCvvListener(new CvvListener() {
            @Override
            public void selectCard(CardDataModel data, int pos) {
                showSelectedCard(true);
                setSelectedCardDetails(data);
                resetDiscounts();
            }

            @Override
            public void deleteCard(CardDataModel data, int pos) {
                String data_id = Integer.toString(data.card_id);
                deleteSavedCard(data_id, pos);
                showSelectedCard(false);
                resetDiscounts();
            }
        });
    }

    /**
     * The card-type icon URL is REST_BASE_URL plus the path from getCardTypeObject, whatever the
     * payment mode; a default icon is passed for use in its place.
     */
    private void setSelectedCardDetails(CardDataModel data) {
        card_id = Integer.toString(data.card_id);
        card_type = data.card_type;
        tvSelectedCard.setText("" + data.card_str);
        CardValidationModel cmodel = generalHelper.getCardTypeObject(card_type);
        String card_type_image_url = PWEStaticDataModel.REST_BASE_URL + cmodel.getCard_type_image();
        generalHelper.setImageToImageView(card_type_image_url, imgSelectedCardType, PWEStaticDataModel.PWEDefaultCardTypeIcon);
    }

    /**
     * Uses ToStringConverterFactory so the raw body arrives as a String. The progress dialog stays
     * up until handleDeleteCardResponse or an error path dismisses it; a missing body throws
     * inside the try and shows "Please try again.".
     */
    public void deleteSavedCard(String data_id, int position) {
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI service = retrofit.create(RetroAPI.class);
        Call<String> call = service.deleteSavedCard(payinfoHandler.getMerchantAccessKey(), data_id);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    String res = response.body().toString();
                    handleDeleteCardResponse(res, position);
                } catch (Exception e) {
                    if (progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                generalHelper.showPweToast("Please try again.");
            }
        });
    }

    /**
     * On "status" true, removes the entry at the same position from the list and from the stored
     * JSON. For example, with three stored cards and position 1, the new array holds old entries 0
     * and 2. The progress dialog is dismissed on success, rejection and JSON error alike.
     */
    private void handleDeleteCardResponse(String res, int position) {
        try {
            JSONObject object = new JSONObject(res);
            if (object.getBoolean("status")) {
                cardDataList.remove(position);
                card_list_adapter.removeCard(cardDataList);
                JSONArray oldArray = new JSONArray(payinfoHandler.getSavedCards());
                JSONArray newArray = new JSONArray();
                int l = oldArray.length();
                for (int i = 0; i < l; i++) {
                    if (i != position) newArray.put(oldArray.get(i));
                }
                payinfoHandler.setSavedCards(newArray.toString());
                // Refreshes the empty state, so deleting the last card shows the no-cards layout
                // and hides the discount section.
                setCardView();

            } else {
                generalHelper.showPweToast("Unable to delete the card, Please try again.");
            }

            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        } catch (JSONException e) {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            generalHelper.showPweToast("Exception occured, Please try again.");
        }

    }

    private void setCardView() {
        if (cardDataList.size() == 0) {
            hideDiscountCodeLayout();
            recyclerView_Cards.setVisibility(View.GONE);
            linearNocardsLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView_Cards.setVisibility(View.VISIBLE);
            linearNocardsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu callbacks store the menu and raise the flag, so the timer can write to it from
        // either point on.
        pwe_saved_card_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_saved_card_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * On a normal tick, writes the shared minutes and seconds zero-padded, for example 4 and 7
     * become " 04:07 ". On expiry, titles the item "Session Expired" and calls showSessionTimeOut.
     * Both write only when the menu exists.
     */
    private void updateRemainingTime(boolean is_session_expired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) mi = pwe_saved_card_menu.findItem(R.id.menu_txn_session_time);

        if (is_session_expired) {
            final MenuItem finalMi = mi;

            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle("Session Expired");
                    }
                });
            }

            showSessionTimeOut();
        } else {
            int min = PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES;
            int sec = PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS;

            String display_min = String.format("%02d", min);
            String display_sec = String.format("%02d", sec);
            final String finalMin = display_min;
            final String finalSec = display_sec;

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

    @Override
    public void onBackPressed() {
        // setCancelResult already calls finish; super.onBackPressed then runs on the finishing
        // activity.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Every exit from this screen reports RESULT_CANCELED and describes the
     * outcome in the "result" extra. Only results forwarded from the payment screen keep their own
     * code.
     */
    private void setCancelResult() {
        Intent myIntent = new Intent();
        myIntent.putExtra("result", "back_pressed");
        myIntent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, myIntent);
        finish();
    }



    /**
     * Ends the screen with RESULT_CANCELED, result "txn_session_timeout" and a JSON
     * payment_response whose "error" is "Transaction timeout.".
     */
    public void setTimoutResult() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent myIntent = new Intent();
        myIntent.putExtra("result", "txn_session_timeout");
        myIntent.putExtra("payment_response", obj.toString());
        setResult(RESULT_CANCELED, myIntent);
        finish();
    }

    /**
     * Ends the screen only while it is in the foreground; if it is paused, onResume checks
     * IsTxnSessionExpire and ends it then.
     */
    public void showSessionTimeOut() {
        if (txnTimeOutHandler.IsMinimize() == false) {
            setTimoutResult();
        }
    }

    @Override
    public void onClick(View v) {
        // Connectivity is checked before any button is handled, including cancel and discount
        // reset; when offline, only a snackbar is shown.
        ConnectionDetector connectionDetector = new ConnectionDetector(SavedCardActivity.this);
        int view_id = v.getId();
        if (connectionDetector.isConnectingToInternet()) {
            if (view_id == R.id.button_proceed_for_payment) {
                // validateCvv fails only when a CVV is expected and the field is empty; that case
                // goes to the else branch below.
                if (validateCvv()) {
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "savedcardview";
                    String saved_card_cvv = "";

                    if (is_cvv == 1) is_cvv_param = "off";
                    else  is_cvv_param = "on";


                    // The CVV is encrypted with the RSA public key in PWEStaticDataModel and
                    // Base64-encoded with NO_WRAP. With the no-CVV box checked, cvv is "" and that
                    // empty value is encrypted. A key or IO error sends an empty saved_card_cvv.
                    try {
                        PublicKey publickey = RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa);
                        byte[] encryptedBytes = rsaHelper.RSAEncrypt(cvv, publickey);
                        saved_card_cvv = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        saved_card_cvv = "";
                    } catch (IOException e) {
                        e.printStackTrace();
                        saved_card_cvv = "";
                    }
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    // Only the first tap after the guard was set starts the payment screen; later
                    // taps do nothing until onResume or a failed CVV check sets it again.
                    if(open_payment_option){
                        open_payment_option = false;
                        processPayment(card_id, access_key, paymentoption, bankname, "", "", card_type, "", selectedCouponIdList, otherbankname, saved_card_cvv, "android", "mobile", 1, is_cvv_param);
                    }
                } else {
                    open_payment_option = true;
                    tvCvvError.setText("Enter CVV number");
                    tvCvvError.setVisibility(View.VISIBLE);
                }
            } else if (view_id == R.id.button_cancel_trxn) {
                // With reasons enabled, Cancel first shows the reason panel, and its Abort button
                // then opens the confirm dialog.
                if (cancel_rsn_en_flag == 1) doContinueTransaction(false);
                else showUserCancelDialog();

            } else if (view_id == R.id.btn_continue_txn && cancel_rsn_en_flag == 1) {
                doContinueTransaction(true);
            } else if (view_id == R.id.btn_abort_txn) {
                showUserCancelDialog();
            } else if (view_id == R.id.image_apply_discount_forward || view_id == R.id.text_applied_discount_code_n || view_id == R.id.linear_apply_discount_holder_n) {
                //apply_discount_code
                JSONObject jobj = validateBeforeDiscountCode();
                try {
                    if (jobj.getBoolean("status")) {
                        discountCodeHelper.openBottomSheetApplyCoupon(SavedCardActivity.this);
                    } else {
                        String error_text = jobj.getString("text_error_message");
                        String error_toast = jobj.getString("toast_error_message");
                        generalHelper.showPweToast(error_toast);
                        if (!error_text.equals("") && !error_text.isEmpty()) {
                            tvCvvError.setText(error_text);
                            tvCvvError.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (view_id == R.id.btn_reset_applied_discount_code_n) {
                resetDiscounts();
            }
        } else {
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }
    }

    /**
     * Empty discount list fails at once and skips the card and CVV checks. Otherwise a missing
     * card and a bad CVV are both checked, and the CVV messages overwrite the card ones. For
     * example, no card plus CVV "12" ends with "Invalid CVV number". Returns status,
     * toast_error_message and text_error_message.
     */
    public JSONObject validateBeforeDiscountCode() {
        JSONObject res_obj = new JSONObject();
        String error_text_message = "";
        String error_toast_message = "";
        boolean status = true;

        if (discount_list.size() < 1) {
            error_toast_message = "Discount codes are not available for this payment mode";
            status = false;
        } else {
            if (card_id != null && !card_id.isEmpty() && !card_id.equals("")) {

            } else {
                error_toast_message = "Please select saved card";
                error_text_message = "Select saved card";
                status = false;
            }

            if (is_cvv == 1) {
                String enter_cvv_number = editCVVSelectedCard.getText().toString();
                cvv = enter_cvv_number;
                if (enter_cvv_number != null && !enter_cvv_number.isEmpty() && !enter_cvv_number.equals("")) {
                    // Only a minimum length of 3 is checked here; there is no upper bound and no
                    // digit check.
                    if (enter_cvv_number.length() >= 3) {
                        tvCvvError.setVisibility(View.GONE);
                    } else {
                        error_toast_message = "Please enter valid CVV number before applying discount code";
                        error_text_message = "Invalid CVV number";
                        tvCvvError.setText("Please enter valid CVV number before applying discount code");
                        tvCvvError.setVisibility(View.VISIBLE);
                        status = false;
                    }

                } else {
                    error_toast_message = "Please enter CVV number before applying discount code";
                    error_text_message = "Enter CVV number";
                    tvCvvError.setText("Please enter CVV number before applying discount code");
                    tvCvvError.setVisibility(View.VISIBLE);
                    status = false;
                }
            }
        }

        if (status) tvCvvError.setVisibility(View.GONE);

        try {
            res_obj.put("status", status);
            res_obj.put("toast_error_message", error_toast_message);
            res_obj.put("text_error_message", error_text_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res_obj;
    }

    /**
     * Only the CVV field is examined here. With is_cvv 1 any non-empty CVV passes, without the
     * 3-character minimum of validateBeforeDiscountCode, and card_id is not looked at. It also
     * copies the typed CVV into cvv for encryption.
     */
    private boolean validateCvv() {
        String enter_cvv_number = editCVVSelectedCard.getText().toString();
        cvv = enter_cvv_number;
        boolean valid = true;
        if (is_cvv == 1) {
            valid = !cvv.isEmpty();
        }
        if (valid) tvCvvError.setVisibility(View.GONE);
        return valid;
    }

    /**
     * The cvv parameter holds the encrypted value and goes out as "saved_card_cvv", while the
     * "cvv" extra is always empty. Request code 100 is matched in onActivityResult.
     */
    private void processPayment(String selected_card_id, String access_key, String paymentoption, String bankname, String card_num, String cardholder_name, String cardType, String exp_date, ArrayList<String> selectedCouponIdList, String otherbankname, String cvv, String userAgent, String device, int ismobile, String iscvv) {

        Intent intent = new Intent(this, PWEProcessPaymentActivity.class);
        intent.putExtra("access_key", access_key);
        // This is this screen's only route into PWEProcessPaymentActivity. The empty strings
        // passed for card number, name and bank fields are forwarded as they stand.
        intent.putExtra("paymentoption", paymentoption);
        intent.putExtra("bankname", bankname);
        intent.putExtra("card_num", card_num);
        intent.putExtra("name_on_card", cardholder_name);
        intent.putExtra("cardType", cardType);
        intent.putExtra("exp_date", this.exp_date);
        intent.putExtra("selected_coupon", selected_coupon);
        intent.putExtra("otherbankname", otherbankname);
        intent.putExtra("cvv", "");
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("device", device);
        intent.putExtra("ismobile", ismobile);
        intent.putExtra("iscvv", iscvv);
        intent.putExtra("flag_save_card", "");
        intent.putExtra("saved_card_cvv", cvv);
        intent.putExtra("card_id", selected_card_id);
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // "invalid_input_data" keeps this screen open and sets the continue flag for a later back
        // press; any other result is passed up with the same code and data, and the screen
        // finishes. Missing data throws, the exception is swallowed, and the screen stays.
        if (requestCode == 100) {
            try {
                String result = data.getStringExtra("result");
                if (result.equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;

                }else {
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * OK runs the reason check and, if it passes, sends the cancel request; the dialog closes
     * either way, so after a failed check the user must tap cancel again.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SavedCardActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (validateCancellation()) {
                    cancelTransaction = true;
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
     * Sends the access key, status_cancel and cancellation_reason. A response with a body finishes
     * the screen through handleUserCancelResponse, and a missing body shows a toast. A network
     * failure increments retry_cancel_count: the first failure offers a retry and the second shows
     * a failure dialog.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI service = retrofit.create(RetroAPI.class);
        Call<String> call = service.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (progressDialog != null) progressDialog.dismiss();
                try {
                    String res = response.body().toString();
                    handleUserCancelResponse(res);
                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) progressDialog.dismiss();
                retry_cancel_count++;
                if (retry_cancel_count <= 2) retryCancelRequest();
            }
        });
    }

    /**
     * If "final_response" is missing or the body is not JSON, payment_response is null, but the
     * screen still finishes with "user_cancelled".
     */
    private void handleUserCancelResponse(String res) {
        String final_response = null;
        try {
            JSONObject jsonobject = new JSONObject(res);
            final_response = jsonobject.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent myIntent = new Intent();
        myIntent.putExtra("result", "user_cancelled");
        myIntent.putExtra("payment_response", final_response);
        setResult(RESULT_CANCELED, myIntent);
        finish();
    }

    /**
     * At count 1 the user can resend after the reason check passes again. At count 2 the count
     * returns to 0 and OK finishes with "user_cancelled" and an error JSON.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Please retry ");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) sendUserCancelRequest();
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
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Failed");
            builder.setMessage("Please check your internet connection !");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("error", "This transaction is dropped because weak internet connection.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent myIntent = new Intent();
                    myIntent.putExtra("result", "user_cancelled");
                    myIntent.putExtra("payment_response", obj.toString());
                    setResult(RESULT_CANCELED, myIntent);
                    finish();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Re-enables Pay and clears the minimized flag; a session that expired while paused ends the
     * screen here.
     */
    @Override
    protected void onResume() {
        open_payment_option = true;
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) setTimoutResult();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
        }

        try {
            // Wrapped because unregistering can throw if registration did not happen; Error is
            // caught too.
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception | Error e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen minimized so timer expiry while paused does not finish it straight
        // away.
        txnTimeOutHandler.setIsMinimize(true);
    }

    /**
     * Clears the applied coupon and redraws amounts and the card-list state; every card, CVV and
     * checkbox change and the reset button come here.
     */
    private void resetDiscounts() {
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        setBasicInfo();
        setCardView();
    }

    /**
     * Runs every check without stopping, so the last failure sets the message, in this order:
     * empty code, coupon already applied, missing transaction id, no card, empty CVV when one is
     * expected. For example, an empty code with no card selected reports "Select saved card". The
     * result carries status, bin_number, bank_wallet_name, card_id and error_message.
     */
    public JSONObject validateApplyDiscountCode(String discount_code) {
        JSONObject res_obj = new JSONObject();
        boolean status = true;

        try {
            discount_code = discount_code.trim();
            discount_validation_error = "";

            if (discount_code != null && !discount_code.isEmpty() && !discount_code.equals("")) {

            } else {
                discount_validation_error = "Please enter valid discount code";
                status = false;
            }

            if (payinfoHandler.getIsDiscountCouponApplied() == true) {
                discount_validation_error = "Remove existing discount code";
                status = false;
            }

            if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
                discount_validation_error = "Invalid transaction id";
                status = false;
            }

            if (card_id == null || card_id.isEmpty() || card_id.equals("")) {
                discount_validation_error = "Select saved card";
                status = false;
            }

            if (is_cvv == 1) {
                String enter_cvv_number = editCVVSelectedCard.getText().toString();
                cvv = enter_cvv_number;
                if (enter_cvv_number == null || enter_cvv_number.isEmpty() || enter_cvv_number.equals("")) {
                    discount_validation_error = "Enter CVV number";
                    status = false;
                }
            }
            if (status) tvCvvError.setVisibility(View.GONE);

            res_obj.put("status", status);
            res_obj.put("bin_number", bin_number);
            res_obj.put("bank_wallet_name", bank_wallet_name);
            res_obj.put("card_id", card_id);
            res_obj.put("error_message", discount_validation_error);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res_obj;
    }

}
