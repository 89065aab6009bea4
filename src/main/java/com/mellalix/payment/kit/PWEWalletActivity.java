package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEBankCodeHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.WalletListAdapter;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CashCardWalletDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.PWEWalletListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Pays by wallet: the "Cash Card" entries of the stored bank list, searchable, one of them chosen,
 * then PWEProcessPaymentActivity with the wallet's bank_id as "bankname".
 */
public class PWEWalletActivity extends AppCompatActivity implements View.OnClickListener {
    private ListView listviewWallets;
    private WalletListAdapter walletListAdapter;
    private ArrayList<CashCardWalletDataModel> walletList = new ArrayList<CashCardWalletDataModel>();
    private CashCardWalletDataModel selectedWallet = null;
    private EditText edittext_search_wallet;

    public MerchentPaymentInfoHandler payinfoHandler;
    LinearLayout linearLayoutRoot;
    private PWEGeneralHelper generalHelper;
    private BroadcastReceiver timerBroadCastReciever;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private Menu pwe_wallet_menu;
    private TextView tv_conv_fee_header, tv_initial_amount_to_pay, tv_total_amount_payable;
    public String access_key = null, paymentoption = null, bankname = null, userAgent = null, device = null;

    public int ismobile = 1;
    private int create_options_menu_flag = 0;
    private ProgressDialog progressDialog;
    String EndPointUrl = "";
    public Button buttonUserCancell;
    private Button buttonContinue, buttonAbort, buttonProccedPay;
    private int cancel_rsn_en_flag;
    public static int retry_cancel_count;
    public static int do_continue_same_trxn;
    LinearLayout linearCancellationReason, linearMainViewHolder, linearOtherReasonHolder;
    private EditText editOtherCancelReason;
    private boolean is_other_reason_flag;
    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;

    private List<CancellationReasonModel> crList = new ArrayList<CancellationReasonModel>();

    private static int status_cancel = 0;
    private static String cancellation_reason = "";

    public PayAmountHelper pamtHelper;

    private LinearLayout linear_test_env_notif_holder;
    public String mode_selected = "cashcard";
    private ArrayList<String> selectedCouponIdList;

    public boolean open_payment_option = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_wallet);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);

        // Starts each visit with a fresh, non-expired, foreground session state.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        open_payment_option = true;
        // No discount code on this screen: a code applied on another screen is dropped.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        generalHelper.setPWEActionBarTitle();
        // These statics survive between instances of this screen, so they are cleared for each new
        // visit.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        cancellation_reason = "";
        initViews();
        configureCancellationReason();
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        setBasicInfo();
        searchForWallet();
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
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
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), PWEWalletActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel, boolean is_user_cancel, int postion) {
                // Keeps a single selection: only the tapped row is flagged.
                for (int i = 0; i < crList.size(); i++) {
                    crList.get(i).setSelected_flag(i == postion);
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last reason is the free-text option: its text is read when the cancel is
                // confirmed.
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
        pwe_wallet_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_wallet_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports a back press. continue_same_txn is 1 only after the payment activity returned
     * invalid_input_data.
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

    private void updateRemainingTime(boolean is_session_expired) {
        MenuItem mi = null;
        if (create_options_menu_flag == 1) {
            mi = pwe_wallet_menu.findItem(R.id.menu_txn_session_time);
        }
        final MenuItem finalMi = mi;
        if (is_session_expired) {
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
            final String finalMin = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle(" " + finalMin + ":" + finalSec + " ");
                    }
                });
            }
        }
    }

    /**
     * The amount with the wallet mode's convenience fee; the fee line shows only when there is one.
     */
    private void setBasicInfo() {
        String payable_amt_string = pamtHelper.getPaymentAmountStr(mode_selected);
        String conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payable_amt_string);
        if ("0.0".equals(conv_fee_str)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + conv_fee_str + " ( Convenience fee )");
        }
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payable_amt_string);
    }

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
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        linearLayoutRoot = (LinearLayout) findViewById(R.id.root_linear_pwe_wallet);
        listviewWallets = (ListView) findViewById(R.id.list_wallets);
        tv_initial_amount_to_pay = (TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = (TextView) findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = (TextView) findViewById(R.id.text_total_payment_amount);
        linear_test_env_notif_holder = (LinearLayout) findViewById(R.id.linear_test_notification_holder);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        buttonUserCancell = (Button) findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = (Button) findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = (Button) findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        buttonProccedPay = (Button) findViewById(R.id.button_proceed_for_payment);
        buttonProccedPay.setOnClickListener(this);

        linearCancellationReason = (LinearLayout) findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = (LinearLayout) findViewById(R.id.linear_wallet_holder);
        editOtherCancelReason = (EditText) findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = (LinearLayout) findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        // The adapter keeps a copy of the list for its search, so the list is filled first.
        prepareWalletList();
        setWalletAdapter();

        edittext_search_wallet = (EditText) findViewById(R.id.edit_searchview_wallet);
        // The search field takes no focus when the screen opens; the first touch makes it
        // focusable.
        edittext_search_wallet.setFocusable(false);
        edittext_search_wallet.clearFocus();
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
                    String image_name = image_arr[image_arr.length - 1];
                    int bank_id = Integer.parseInt(mJsonObject.getString("bank_id"));
                    walletList.add(new CashCardWalletDataModel(bank_id, bank_name, image_name, image_path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setWalletAdapter() {
        walletListAdapter = new WalletListAdapter(PWEWalletActivity.this, walletList);
        listviewWallets.setAdapter(walletListAdapter);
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
                String text = edittext_search_wallet.getText().toString().toLowerCase(Locale.getDefault());
                walletListAdapter.filter(text);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_cancel_trxn) {
            // With cancellation reasons enabled, Cancel first swaps to the reasons panel; without
            // them, confirmation is asked at once.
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
            ConnectionDetector cd = new ConnectionDetector(this);
            if (cd.isConnectingToInternet()) {
                if (selectedWallet == null) {
                    generalHelper.showPweToast("Please select wallet");
                } else {
                    // The wallet's bank_id, not its name, is sent as "bankname".
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "cashcard";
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
            } else {
                open_payment_option = true;
                generalHelper.showNotInternetSnack(linearLayoutRoot);
            }
        }
    }

    private void showUserCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PWEWalletActivity.this, 5);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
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
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call_cancel = api.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call_cancel.enqueue(new Callback<String>() {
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
    private void handleUserCancelResponse(String response) {
        String final_response = null;
        try {
            final_response = new JSONObject(response).getString("final_response");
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
            AlertDialog.Builder builder = new AlertDialog.Builder(PWEWalletActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Please retry ");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) {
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
        // On the second failure the counter resets, and OK ends this screen as user_cancelled
        // with an error JSON instead of a server response.
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(PWEWalletActivity.this);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                // "invalid_input_data" keeps the user here to pick again; any other result is
                // passed on unchanged and this screen closes.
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
        open_payment_option = true;
        txnTimeOutHandler.setIsMinimize(false);
        // Covers an expiry that happened while the app was minimised.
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

    public void showSessionTimeOut() {
        // While minimised, the timeout result is left for onResume.
        if (!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception ex) {

        } catch (Error e) {

        }
        super.onDestroy();
    }
}
