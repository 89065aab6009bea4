package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PWESpinnerAdapterOld;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CardValidationModel;
import datamodels.PWEStaticDataModel;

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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Pays by debit card: card number, name, expiry and CVV (and the save-card choice when the
 * merchant keeps cards), checked as the EMI screen checks its card, then
 * PWEProcessPaymentActivity. PWECreditCardActivity is the same screen with its own paymentoption,
 * mode and label. Every exit sets RESULT_CANCELED with a "result" extra, except when the payment
 * screen's own result is passed through.
 */
public class PWEDebitCardActivity extends AppCompatActivity implements View.OnClickListener {
    public Button buttonAbort,
            buttonUserCancell,
            buttonContinue;
    private Button buttonPayCard;
    private ImageView iv_card_type;
    public TextView tvExpMonthError,
            tvExpYearError,
            tvCardNumberError,
            tvNameOnCardError,
            tvCvvError;
    private TextView tv_conv_fee_header,
            tvCardDetailsLabel,
            tv_initial_amount_to_pay, tv_total_amount_payable;
    private LinearLayout linearCancellationReason,
            linearOtherReasonHolder,
            linear_test_env_notif_holder,
            linearSaveCardCheckHolder,
            linearLayoutRoot, linearMainViewHolder;
    private EditText editOtherCancelReason, editCVVNumber, editNameOnCard, editCardNumber;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private BroadcastReceiver timerBroadCastReciever;
    private RsaHelper rsaHelper;
    private PWEGeneralHelper generalHelper;
    private int create_options_menu_flag = 0, cancel_rsn_en_flag;
    private boolean is_other_reason_flag;
    private Menu pwe_card_menu;
    private ProgressDialog progressDialog;
    // The credit card screen sets these three in its constructor; nothing else differs.
    public String paymentoption = "debitcard", mode_selected = "debitcard", card_details_label = " Debit Card Details";
    public String otherbankname = "", bankname = "", card_num = "", name_on_card = "", cardType = "", exp_date = "",
            cvv = "", userAgent = "", access_key = "", device = "";
    private List<CancellationReasonModel> crList = new ArrayList<>();
    public int ismobile = 1;
    private ArrayList<String> selectedCouponIdList;
    ArrayList<String> CCExpiryYears = new ArrayList<>(),
            CCExpiryMonths = new ArrayList<>();

    public MerchentPaymentInfoHandler payinfoHandler;
    PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * These static fields outlive this instance (and are shared with the credit card screen).
     * onCreate resets cancellation_reason, retry_cancel_count and do_continue_same_trxn, and
     * status_cancel is set before each cancel request.
     */
    private static String cancellation_reason = "";
    private static int status_cancel;
    public static int retry_cancel_count, do_continue_same_trxn;
    private String save_card_flag = "";
    public String selected_card_type = "";
    PWESpinnerAdapterOld spinnerMonthAdapter, spinnerYearAdapter;
    private Spinner spinnerExpMonth, spinnerExpYear;
    private CheckBox chechebox_save_card;
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<>();
    int currentMonth, currentYear;
    private int is_save_card = 0;
    public PayAmountHelper pamtHelper;

    public boolean open_payment_option = true;

    String EndPointUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_card);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Both session flags start cleared, so a stale expiry cannot close this new screen in
        // onResume.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();

        open_payment_option = true;
        rsaHelper = new RsaHelper();
        // No discount code on this screen: a code applied on another screen is dropped.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");

        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        listCardExpression = generalHelper.getCardTypeExpressionsList();
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;

        initViews();
        configureCancellationReason();
        Intent intent = getIntent();
        // Passed on unchanged, null when the caller omitted it.
        selectedCouponIdList = intent.getStringArrayListExtra("selectedCouponIdList");
        // The save-card choice shows only when the merchant keeps cards.
        is_save_card = intent.getIntExtra("saved_card_flag", 0);
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }
        onCheckChange();
        setBasicInfo();

        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
    }

    private void onCheckChange() {
        // The save-card checkbox sends "true" when checked and an empty string otherwise.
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

    private void configureCancellationReason() {
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel model, boolean isSelectAll, int reason_position) {
                // Only the tapped reason stays selected; all others are cleared.
                for (int i = 0; i < crList.size(); i++) {
                    crList.get(i).setSelected_flag(i == reason_position);
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last reason is the free-text one: its text is read when the cancel is
                // confirmed.
                if (reason_position == (crList.size() - 1)) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = model.getReason();
                }
            }
        });
    }

    /**
     * True at once when reasons are off; otherwise a picked reason, or typed text for the last
     * one, is needed.
     */
    public boolean validateCancellation() {
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason.isEmpty()) {
                    editOtherCancelReason.setError("Please enter reason.");
                    return false;
                }
                return true;
            }
            if (cancellation_reason != null && !cancellation_reason.isEmpty()) {
                return true;
            }
            generalHelper.showPweToast("Please select cancellation reason.");
            return false;
        }
        return true;
    }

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
        pwe_card_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_card_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        linearLayoutRoot = findViewById(R.id.root_linear_pwe_card);
        linearMainViewHolder = findViewById(R.id.linear_card_holder);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);

        tvCardDetailsLabel = findViewById(R.id.text_card_type_label);
        tvCardDetailsLabel.setText(card_details_label);
        editCardNumber = findViewById(R.id.edit_card_number);
        iv_card_type = findViewById(R.id.imgv_card_type);
        tvCardNumberError = findViewById(R.id.text_card_no_error);
        editNameOnCard = findViewById(R.id.edit_name_on_card);
        tvNameOnCardError = findViewById(R.id.text_name_on_card_error);
        spinnerExpMonth = findViewById(R.id.spin_deb_exp_month);
        spinnerExpYear = findViewById(R.id.spin_deb_exp_yr);
        tvExpMonthError = findViewById(R.id.text_exp_month_error);
        tvExpYearError = findViewById(R.id.text_exp_year_error);
        editCVVNumber = findViewById(R.id.edit_cvv_number);
        tvCvvError = findViewById(R.id.text_cvv_error);
        linearSaveCardCheckHolder = findViewById(R.id.linear_check_save_card_holder);
        chechebox_save_card = findViewById(R.id.check_save_card);

        setExpiryDateInputs();
        spinnerYearAdapter = new PWESpinnerAdapterOld(this, CCExpiryYears, "Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);
        spinnerMonthAdapter = new PWESpinnerAdapterOld(this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);
        validateCardDetails();

        buttonPayCard = findViewById(R.id.button_proceed_for_payment);
        buttonPayCard.setOnClickListener(this);
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
    }

    //setting card expiry dates: "None" first, then the months, and this year to 50 years on
    private void setExpiryDateInputs() {
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0; the month spinner positions count from 1.
        currentMonth = cal.get(Calendar.MONTH) + 1;
        CCExpiryYears.add("None");
        for (int i = currentYear; i <= currentYear + 50; i++) {
            CCExpiryYears.add(Integer.toString(i));
        }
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

    /**
     * The amount with this mode's convenience fee; the fee line shows only when there is one.
     */
    private void setBasicInfo() {
        String payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
        String conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payment_amount_str);
        if ("0.0".equals(conv_fee_str)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + conv_fee_str + " ( Convenience fee )");
        }
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payment_amount_str);
    }

    //set cancel result and close the screen
    private void setCancelResult() {
        Intent intent = new Intent();
        // continue_same_txn is 1 only after the payment screen returned invalid_input_data.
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With cancellation reasons enabled, cancel first swaps to the reason panel, and the abort
        // button there opens the confirm dialog. Without reasons the dialog opens at once.
        if (id == R.id.button_cancel_trxn) {
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(false);
            } else {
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
        if (id == R.id.button_proceed_for_payment) {
            ConnectionDetector connectionDetector = new ConnectionDetector(this);
            if (connectionDetector.isConnectingToInternet()) {
                // Hyphens added while typing are stripped before the Luhn check and encryption.
                String cardnumber = editCardNumber.getText().toString().replaceAll("-", "");
                boolean lunh_vlue = generalHelper.validatePweCardByLunh(cardnumber);
                if (lunh_vlue && validateAllFields()) {
                    tvCardNumberError.setVisibility(View.GONE);
                    access_key = payinfoHandler.getMerchantAccessKey();
                    card_num = cardnumber;
                    name_on_card = editNameOnCard.getText().toString();
                    cardType = selected_card_type;
                    // Month spinner positions equal month numbers, so position 3 gives "03/".
                    String monthString = Integer.toString(spinnerExpMonth.getSelectedItemPosition());
                    if (monthString.length() == 1) {
                        monthString = "0" + monthString;
                    }
                    exp_date = monthString + "/" + spinnerExpYear.getSelectedItem().toString();
                    cvv = editCVVNumber.getText().toString();
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    String encryptedCardNumber = "", encryptedNameOnCard = "", encryptedExpDate = "", encryptedCvv = "";
                    try {
                        // Each card field is RSA-encrypted separately with the bundled public key.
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
                    // One tap starts one payment screen; onResume allows the next.
                    if (open_payment_option) {
                        open_payment_option = false;
                        processPayment(access_key, paymentoption, bankname, encryptedCardNumber, encryptedNameOnCard,
                                cardType, encryptedExpDate, selectedCouponIdList, otherbankname, encryptedCvv,
                                userAgent, device, ismobile, "off");
                    }
                } else {
                    open_payment_option = true;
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
    }

    /**
     * Checks the card number, name, expiry, then CVV. An empty number or name returns false at
     * once; otherwise every failing field shows its error. The CVV is checked only when the
     * expiry passed.
     */
    public boolean validateAllFields() {
        boolean flag = true;
        int month_selected;
        int year_selected;

        if (editCardNumber.getText().toString().isEmpty()) {
            tvCardNumberError.setVisibility(View.VISIBLE);
            tvCardNumberError.setText("Enter card number");
            return false;
        } else {
            tvCardNumberError.setVisibility(View.GONE);
        }

        if (editNameOnCard.getText().toString().isEmpty()) {
            tvNameOnCardError.setText("Enter name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            return false;
        } else {
            tvNameOnCardError.setVisibility(View.GONE);
        }

        month_selected = spinnerExpMonth.getSelectedItemPosition();
        String selectedItem = spinnerExpYear.getSelectedItem().toString();
        if (!(selectedItem.equals("None")) && month_selected > 0) {
            year_selected = Integer.parseInt(selectedItem);
            // The year list starts at the current year, so only a month before the current one
            // of this year is in the past.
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
        if (flag) {
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher matcher = pattern.matcher(editCVVNumber.getText().toString());
            if (matcher.find()) {
                // The length filter set by the card type caps the CVV; fewer than 3 digits fail.
                if (editCVVNumber.getText().toString().length() < 3) {
                    tvCvvError.setText("Invalid CVV number");
                    tvCvvError.setVisibility(View.VISIBLE);
                    flag = false;
                } else {
                    tvCvvError.setVisibility(View.GONE);
                }
            } else {
                tvCvvError.setText("Enter valid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                flag = false;
            }
        }
        return flag;
    }

    private void validateCardDetails() {
        editCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field shows the default card icon again.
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
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf('-')).length <= 4) {
                        s.insert(s.length() - 1, String.valueOf('-'));
                    }
                }
                strNumberEntered = strNumberEntered.replaceAll("-", "");
                // The first matching card type sets the CVV length (4 for amex, else 3) and the
                // card image; with no match both keep their previous values.
                InputFilter[] fArray = new InputFilter[1];
                for (CardValidationModel cardValidationModel : listCardExpression) {
                    if (strNumberEntered.matches(cardValidationModel.getCard_reg_exp())) {
                        if (cardValidationModel.getCard_type().equals("amex")) {
                            fArray[0] = new InputFilter.LengthFilter(4);
                        } else {
                            fArray[0] = new InputFilter.LengthFilter(3);
                        }
                        editCVVNumber.setFilters(fArray);
                        String cardTypeIconUrl = PWEStaticDataModel.REST_BASE_URL + cardValidationModel.getCard_type_image();
                        generalHelper.setImageToImageView(cardTypeIconUrl, iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);
                        selected_card_type = cardValidationModel.getCard_type();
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
                    // The character at start is the one just entered; a non-digit clears the
                    // field. A deletion at the end throws, and is ignored.
                    Character cvvDigit = cs.toString().charAt(start);
                    if (Character.isDigit(cvvDigit)) {
                        tvCvvError.setText("");
                        tvCvvError.setVisibility(View.GONE);
                    } else {
                        tvCvvError.setText("Please enter valid CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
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
                                int isMobile, String isCvv) {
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
        i.putExtra("bankCode", "");
        // Request code 100 must match the check in onActivityResult.
        startActivityForResult(i, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                // "invalid_input_data" keeps this screen open and records continue_same_txn = 1
                // for a later back result. Any other result is passed back unchanged.
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }

    private void showUserCancelDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, 5);
        alert.setCancelable(false);
        alert.setMessage("Do you really want to cancel the transaction ?");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request goes out only with a valid reason; the dialog closes either way.
                if (validateCancellation()) {
                    status_cancel = 1;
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

    private void sendUserCancelRequest() {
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
                    // A null body (a non-2xx answer) throws and keeps the screen open.
                    handleUserCancelResponse(response.body().toString());
                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The first failure offers a retry, the second gives up.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Finishes as user_cancelled with the gateway's final_response (null when it has none).
     */
    private void handleUserCancelResponse(String cancel_response) {
        String final_response = null;
        try {
            final_response = new JSONObject(cancel_response).getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "user_cancelled");
        intent.putExtra("payment_response", final_response);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage("Please retry ");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) {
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
        // On the second failure the counter resets, and OK closes this screen as user_cancelled
        // with an error JSON in payment_response.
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

    //updating session expiry time
    private void updateRemainingTime(boolean is_time_expired) {
        MenuItem menu_remaining_time = null;
        // The menu exists only after onCreateOptionsMenu or onPrepareOptionsMenu.
        if (create_options_menu_flag == 1) {
            menu_remaining_time = pwe_card_menu.findItem(R.id.menu_txn_session_time);
        }
        final MenuItem finalMenu_remaining_time = menu_remaining_time;
        if (is_time_expired) {
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMenu_remaining_time.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        } else {
            final String minutes = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String seconds = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMenu_remaining_time.setTitle(" " + minutes + ":" + seconds + " ");
                    }
                });
            }
        }
    }

    public void showSessionTimeOut() {
        // While minimised, the timeout result is left for onResume.
        if (!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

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
        open_payment_option = true;
        txnTimeOutHandler.setIsMinimize(false);
        // An expiry that arrived while paused ends the screen as soon as it returns.
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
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
}
