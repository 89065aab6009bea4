/*
 * Shows the wallet entries of the stored bank list in a searchable list and turns the one tapped
 * into a wallet payment. onCreate sets up the shared pay screen, fills walletList once, hands it
 * to a WalletListAdapter, then connects the search field to the adapter's filter. A tap stores the
 * model in selectedWallet, and the overridden proceedToPay reads it, fills the public request
 * fields and starts PWEProcessPaymentActivity for a result. The inherited open_payment_option flag
 * is cleared before that launch, so further taps do nothing until it is set again.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.PWEBankCodeHandler;

import adapters.WalletListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import datamodels.CashCardWalletDataModel;

import java.util.ArrayList;
import java.util.Locale;

import listeners.PWEWalletListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pays by wallet: the "Cash Card" entries of the stored bank list, searchable, one of them chosen,
 * then PWEProcessPaymentActivity with the wallet's bank_id as "bankname". What it shares with the
 * card screens is in PWEPayScreenActivity.
 */
public class PWEWalletActivity extends PWEPayScreenActivity {
    private ListView listviewWallets;
    private WalletListAdapter walletListAdapter;
    /**
     * Filled once by prepareWalletList and never cleared; the adapter is built over this same list
     * object.
     */
    private ArrayList<CashCardWalletDataModel> walletList = new ArrayList<CashCardWalletDataModel>();
    /**
     * Null until a row is tapped; proceedToPay refuses to pay while it is null.
     */
    private CashCardWalletDataModel selectedWallet = null;
    private EditText edittext_search_wallet;

    /**
     * Set by proceedToPay just before the request is sent; until the first attempt they stay null.
     */
    public String access_key = null, paymentoption = null, bankname = null, userAgent = null, device = null;

    public int ismobile = 1;
    /**
     * Given to setBasicInfo; it equals the paymentoption literal that proceedToPay sends.
     */
    public String mode_selected = "cashcard";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before initViews looks up its views, and
        // searchForWallet comes last because it needs both the search field and the adapter that
        // initViews creates.
        super.onCreate(savedInstanceState);
        setUpPayScreen(R.layout.activity_pwe_wallet, R.id.root_linear_pwe_wallet, R.id.linear_wallet_holder);
        initViews();
        setBasicInfo(mode_selected);
        searchForWallet();
    }

    /**
     * Passes the wallet fields plus selectedCouponIdList from the base class; the result comes
     * back to this activity under request code 100.
     */
    private void sendWalletPaymentRequest(String _accessKey, String _paymentOption, String _bankName, String _userAgent, String _device, int _isMobile) {
        Intent intent = new Intent(this, PWEProcessPaymentActivity.class);
        intent.putExtra("access_key", _accessKey);
        intent.putExtra("paymentoption", _paymentOption);
        intent.putExtra("bankname", _bankName);
        intent.putExtra("userAgent", _userAgent);
        intent.putExtra("device", _device);
        intent.putExtra("ismobile", _isMobile);
        // No card on this screen: the card and saved-card extras go as empty strings.
        intent.putExtra("card_num", "");
        intent.putExtra("name_on_card", "");
        intent.putExtra("cardType", "");
        intent.putExtra("exp_date", "");
        intent.putExtra("cvv", "");
        intent.putExtra("otherbankname", "");
        intent.putExtra("flag_save_card", "");
        intent.putExtra("saved_card_cvv", "");
        intent.putExtra("card_id", "");
        intent.putExtra("bankCode", "");
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        startActivityForResult(intent, 100);
    }

    private void initViews() {
        listviewWallets = (ListView) findViewById(R.id.list_wallets);

        // The adapter keeps a copy of the list for its search, so the list is filled first.
        prepareWalletList();
        setWalletAdapter();

        edittext_search_wallet = (EditText) findViewById(R.id.edit_searchview_wallet);
        // The search field takes no focus when the screen opens; the first touch makes it
        // focusable.
        edittext_search_wallet.setFocusable(false);
        edittext_search_wallet.clearFocus();
        // Returning false leaves the touch unconsumed, so the field still handles the same touch
        // after it becomes focusable.
        edittext_search_wallet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edittext_search_wallet.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    /**
     * Keeps the entries whose category is exactly "Cash Card": the id is the bank_id, the image
     * name the last path segment of image. A malformed entry stops the parse; those before it stay.
     */
    private void prepareWalletList() {
        PWEBankCodeHandler bch = new PWEBankCodeHandler(this);
        // The stored string is read as a JSON array of objects with category, bank_name, image and
        // bank_id; a string that does not parse leaves walletList empty.
        String bank_code_string = bch.getBankCodeString();
        try {
            JSONArray mJsonArray = new JSONArray(bank_code_string);
            for (int i = 0; i < mJsonArray.length(); i++) {
                JSONObject mJsonObject = mJsonArray.getJSONObject(i);
                String category = mJsonObject.getString("category");
                if (category.equals("Cash Card")) {
                    String bank_name = mJsonObject.getString("bank_name");
                    String image_path = mJsonObject.getString("image");
                    String image_arr[] = image_path.split("/");
                    // Example: image "a/b/w.png" splits into three parts and yields "w.png"; a
                    // value with no slash is kept whole.
                    String image_name = image_arr[image_arr.length - 1];
                    // bank_id comes as a string, e.g. "7", and is parsed to the int 7.
                    int bank_id = Integer.parseInt(mJsonObject.getString("bank_id"));
                    walletList.add(new CashCardWalletDataModel(bank_id, bank_name, image_name, image_path));
                }
            }
        } catch (Exception e) {
            // The exception is only printed; the screen still opens, with the entries collected so
            // far.
            e.printStackTrace();
        }
    }

    private void setWalletAdapter() {
        walletListAdapter = new WalletListAdapter(PWEWalletActivity.this, walletList);
        listviewWallets.setAdapter(walletListAdapter);
        // This callback is the only place that sets selectedWallet.
        walletListAdapter.setPWEWalletListener(new PWEWalletListener() {
            @Override
            public void selectWallet(CashCardWalletDataModel wallet, int position) {
                // The latest tap replaces the choice; it stays chosen when a search hides it.
                selectedWallet = wallet;
            }
        });
    }

    private void searchForWallet() {
        edittext_search_wallet.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field's text is read again and lower-cased with the device locale, so "Cash"
                // reaches filter as "cash"; clearing the field passes an empty string.
                String text = edittext_search_wallet.getText().toString().toLowerCase(Locale.getDefault());
                walletListAdapter.filter(text);
            }
        });
    }

    @Override
    protected void proceedToPay() {
        // Without a choice only a toast is shown, and open_payment_option is left untouched.
        if (selectedWallet == null) {
            generalHelper.showPweToast("Please select wallet");
        } else {
            // The wallet's bank_id, not its name, is sent as "bankname".
            access_key = payinfoHandler.getMerchantAccessKey();
            paymentoption = "cashcard";
            // Example: a cash_card_id of 7 is sent as the string "7".
            bankname = Integer.toString(selectedWallet.cash_card_id);
            userAgent = "android";
            device = "mobile";
            ismobile = 1;
            // One tap starts one payment screen; onResume allows the next.
            if (open_payment_option) {
                open_payment_option = false;
                sendWalletPaymentRequest(access_key, paymentoption, bankname, userAgent, device, ismobile);
            }
        }
    }
}
