/*
 * Collects and checks card details, then hands them, encrypted, to the payment screen. Two text
 * watchers run while typing: the card-number one inserts hyphens every four digits and picks the
 * first matching card type, which sets the CVV length, the icon and selected_card_type; the CVV
 * one clears the field when a non-digit is typed. The checkbox listener keeps save_card_flag up to
 * date. On Pay, the base class's onClick calls proceedToPay, which runs the Luhn check and
 * validateAllFields, builds the expiry from the spinners, RSA-encrypts four fields and calls
 * processPayment at most once until open_payment_option is set again.
 */
package com.mellalix.payment.kit;

import adapters.PWESpinnerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import datamodels.CardValidationModel;
import datamodels.PWEStaticDataModel;

import helper.RsaHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pays by debit card: card number, name, expiry and CVV (and the save-card choice when the
 * merchant keeps cards), checked as the EMI screen checks its card, then
 * PWEProcessPaymentActivity. PWECreditCardActivity is the same screen with its own paymentoption,
 * mode and label. What it shares with the wallet screen is in PWEPayScreenActivity.
 */
public class PWEDebitCardActivity extends PWEPayScreenActivity {
    /**
     * Shows the icon of the card type the card-number watcher last matched, or the default icon
     * once the field is emptied.
     */
    private ImageView iv_card_type;
    /**
     * Error labels; each check in validateAllFields or in the watchers shows or hides its own
     * label and sets its text.
     */
    public TextView tvExpMonthError,
            tvExpYearError,
            tvCardNumberError,
            tvNameOnCardError,
            tvCvvError;
    private TextView tvCardDetailsLabel;
    private LinearLayout linearSaveCardCheckHolder;
    private EditText editCVVNumber, editNameOnCard, editCardNumber;
    /**
     * Used for RSAEncrypt in encrypt; the key itself comes from the static loadPublicKey.
     */
    private RsaHelper rsaHelper;
    // The credit card screen sets these three in its constructor; nothing else differs.
    public String paymentoption = "debitcard", mode_selected = "debitcard", card_details_label = " Debit Card Details";
    /**
     * Filled in by proceedToPay just before processPayment; bankname and otherbankname are not
     * assigned in this class and go out as empty strings.
     */
    public String otherbankname = "", bankname = "", card_num = "", name_on_card = "", cardType = "", exp_date = "",
            cvv = "", userAgent = "", access_key = "", device = "";
    public int ismobile = 1;
    /**
     * Spinner items, filled once by setExpiryDateInputs; index 0 is "None" in both lists, so a
     * month's position equals its number and year position 1 is the current year.
     */
    ArrayList<String> CCExpiryYears = new ArrayList<>(),
            CCExpiryMonths = new ArrayList<>();

    /**
     * Sent as the flag_save_card extra: "true" while the save-card box is ticked, empty otherwise.
     */
    private String save_card_flag = "";
    /**
     * Type of the pattern the number last matched; it stays empty until a first match and keeps an
     * old match when later text matches none.
     */
    public String selected_card_type = "";
    PWESpinnerAdapter spinnerMonthAdapter, spinnerYearAdapter;
    private Spinner spinnerExpMonth, spinnerExpYear;
    private CheckBox chechebox_save_card;
    /**
     * Patterns from generalHelper, tried in list order; the first whose regex matches the whole
     * digit string wins.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<>();
    /**
     * Taken once when the views are set up; the expiry check compares against them, so a screen
     * left open past a month end keeps the old month.
     */
    int currentMonth, currentYear;
    /**
     * The saved_card_flag extra; 1 shows the save-card row, while any other value, or a missing
     * extra read as 0, hides it.
     */
    private int is_save_card = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpPayScreen has to come first: it sets the layout and creates generalHelper, which
        // the card pattern list and the views below need.
        setUpPayScreen(R.layout.activity_pwe_card, R.id.root_linear_pwe_card, R.id.linear_card_holder);
        rsaHelper = new RsaHelper();
        listCardExpression = generalHelper.getCardTypeExpressionsList();

        // initViews finds the checkbox row used just below, fills the expiry spinners and attaches
        // the text watchers.
        initViews();
        // The save-card choice shows only when the merchant keeps cards.
        is_save_card = getIntent().getIntExtra("saved_card_flag", 0);
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }
        onCheckChange();
        // mode_selected may have been replaced by the credit card subclass, so the amount and fee
        // shown match the mode being paid.
        setBasicInfo(mode_selected);
    }

    private void onCheckChange() {
        // The save-card checkbox sends "true" when checked and an empty string otherwise.
        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the box itself rather than isChecked; both give the same state here.
                if (chechebox_save_card.isChecked()) {
                    save_card_flag = "true";
                } else {
                    save_card_flag = "";
                }
            }
        });
    }

    private void initViews() {
        tvCardDetailsLabel = findViewById(R.id.text_card_type_label);
        // card_details_label is already set here, because field initialisers and any subclass
        // constructor run before onCreate.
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

        // The lists must be filled before the adapters are built from them.
        setExpiryDateInputs();
        spinnerYearAdapter = new PWESpinnerAdapter(this, CCExpiryYears, "Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);
        spinnerMonthAdapter = new PWESpinnerAdapter(this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);
        validateCardDetails();
    }

    //setting card expiry dates: "None" first, then the months, and this year to 50 years on
    private void setExpiryDateInputs() {
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0; the month spinner positions count from 1.
        currentMonth = cal.get(Calendar.MONTH) + 1;
        CCExpiryYears.add("None");
        // Adds 51 years, from the current year Y up to Y + 50, after "None", so the year list has
        // 52 items.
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

    @Override
    protected void proceedToPay() {
        // Hyphens added while typing are stripped before the Luhn check and encryption.
        String cardnumber = editCardNumber.getText().toString().replaceAll("-", "");
        // Because of the && below, validateAllFields runs only when the Luhn check passes, so with
        // a bad number only the card-number error is updated.
        boolean lunh_vlue = generalHelper.validatePweCardByLunh(cardnumber);
        if (lunh_vlue && validateAllFields()) {
            tvCardNumberError.setVisibility(View.GONE);
            access_key = payinfoHandler.getMerchantAccessKey();
            card_num = cardnumber;
            name_on_card = editNameOnCard.getText().toString();
            // Whatever the watcher last matched; empty when no pattern has matched yet.
            cardType = selected_card_type;
            // Month spinner positions equal month numbers, so position 3 gives "03/".
            String monthString = Integer.toString(spinnerExpMonth.getSelectedItemPosition());
            if (monthString.length() == 1) {
                monthString = "0" + monthString;
            }
            // validateAllFields has already rejected "None", so, for example, month position 3
            // with year item Y gives "03/Y".
            exp_date = monthString + "/" + spinnerExpYear.getSelectedItem().toString();
            cvv = editCVVNumber.getText().toString();
            userAgent = "android";
            device = "mobile";
            ismobile = 1;
            // If an encryption throws, the rest are skipped; values not yet encrypted stay empty
            // strings and processPayment still runs with them.
            String encryptedCardNumber = "", encryptedNameOnCard = "", encryptedExpDate = "", encryptedCvv = "";
            try {
                // Each card field is RSA-encrypted separately with the bundled public key.
                PublicKey key = RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa);
                encryptedCardNumber = encrypt(card_num, key);
                encryptedNameOnCard = encrypt(name_on_card, key);
                encryptedExpDate = encrypt(exp_date, key);
                encryptedCvv = encrypt(cvv, key);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // One tap starts one payment screen; onResume allows the next.
            if (open_payment_option) {
                open_payment_option = false;
                // The coupon list goes out twice, as selectedCoupon and as the field itself, and
                // "off" becomes the iscvv extra.
                processPayment(access_key, paymentoption, bankname, encryptedCardNumber, encryptedNameOnCard,
                        cardType, encryptedExpDate, selectedCouponIdList, otherbankname, encryptedCvv,
                        userAgent, device, ismobile, "off");
            }
        } else {
            // A failed check lets the next tap try again.
            open_payment_option = true;
            // validateAllFields has set its own errors when it ran; this only adds the Luhn
            // message, which replaces any empty-number text.
            if (!lunh_vlue) {
                tvCardNumberError.setText("Invalid card number");
                tvCardNumberError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * RSA output is binary, so it is Base64 encoded; NO_WRAP keeps the result on one line with no
     * line breaks.
     */
    private String encrypt(String value, PublicKey key) throws GeneralSecurityException {
        return Base64.encodeToString(rsaHelper.RSAEncrypt(value, key), Base64.NO_WRAP);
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

        // The raw text is tested with hyphens included; an empty number stops here and leaves the
        // name, expiry and CVV errors as they were.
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
        // Both spinners must be past "None" before the date is compared at all.
        if (!(selectedItem.equals("None")) && month_selected > 0) {
            year_selected = Integer.parseInt(selectedItem);
            // The year list starts at the current year, so only a month before the current one
            // of this year is in the past.
            if (year_selected > currentYear || (month_selected >= currentMonth)) {
                tvExpYearError.setVisibility(View.GONE);
                tvExpMonthError.setVisibility(View.GONE);
            } else {
                // Example: in month 5 of the current year, picking month 3 of that year fails the
                // test above; the year error stays hidden and only the month error shows.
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
            // At least one spinner is on "None"; each shows its own "Select expiry" error, so both
            // can show at once.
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
            // find() passes when any digit is present, while the length test counts every
            // character; the CVV watcher clears the field when a non-digit is typed.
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
                    // A trailing hyphen at a multiple of five, such as "1234-" after the fifth
                    // digit is deleted, is removed so a hyphen never ends the text.
                    final char hyphen = '-';
                    if (hyphen == s.charAt(s.length() - 1)) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    // Example: typing a fifth digit gives "12345", so a hyphen goes before that
                    // digit, giving "1234-5"; no hyphen is added once the text already splits into
                    // more than four groups. The insert fires this watcher again, at a length that
                    // is no longer a multiple of five.
                    char c = s.charAt(s.length() - 1);
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), "-").length <= 4) {
                        s.insert(s.length() - 1, "-");
                    }
                }
                // strNumberEntered was read before the edits above, but with hyphens removed it
                // holds the same digits.
                strNumberEntered = strNumberEntered.replaceAll("-", "");
                // The first matching card type sets the CVV length (4 for amex, else 3) and the
                // card image; with no match both keep their previous values.
                InputFilter[] fArray = new InputFilter[1];
                for (CardValidationModel cardValidationModel : listCardExpression) {
                    // String.matches needs the pattern to match the whole digit string, not just a
                    // prefix.
                    if (strNumberEntered.matches(cardValidationModel.getCard_reg_exp())) {
                        if (cardValidationModel.getCard_type().equals("amex")) {
                            fArray[0] = new InputFilter.LengthFilter(4);
                        } else {
                            fArray[0] = new InputFilter.LengthFilter(3);
                        }
                        editCVVNumber.setFilters(fArray);
                        // The icon path from the pattern is relative to REST_BASE_URL.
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
                    char cvvDigit = cs.toString().charAt(start);
                    if (Character.isDigit(cvvDigit)) {
                        tvCvvError.setText("");
                        tvCvvError.setVisibility(View.GONE);
                    } else {
                        tvCvvError.setText("Please enter valid CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
                        // Clearing the field fires this watcher again with empty text and start 0;
                        // charAt then throws, and the catch below ignores it.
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
        // Builds the intent for a newly entered card: card_id, saved_card_cvv and bankCode are
        // sent empty.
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
        // When called from proceedToPay, this is the same list as the selected_coupon extra.
        i.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        i.putExtra("iscvv", isCvv);
        i.putExtra("flag_save_card", save_card_flag);
        i.putExtra("saved_card_cvv", "");
        i.putExtra("card_id", "");
        i.putExtra("bankCode", "");
        // Request code 100 must match the check in PWEPayScreenActivity.onActivityResult.
        startActivityForResult(i, 100);
    }

    @Override
    protected void onDestroy() {
        // The card screen also closes a progress dialog that is still showing.
        try {
            // progressDialog belongs to the base class and is shown during a cancel request;
            // dismissing it before the window goes avoids a leaked-window error.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
        // The base onDestroy then unregisters the timer receiver.
        super.onDestroy();
    }
}
