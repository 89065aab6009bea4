/*
 * Runs the parts shared by the card and wallet pay screens, which each call setUpPayScreen from
 * onCreate and implement proceedToPay. Taps come into onClick: Pay goes to proceedToPay when
 * connected, and cancel moves through the optional reason panel and a confirm dialog to
 * sendUserCancelRequest. The answer to that request ends the screen in handleUserCancelResponse,
 * and its failures go to retryCancelRequest. A broadcast receiver feeds updateRemainingTime, which
 * updates the menu countdown and on expiry calls showSessionTimeOut; onPause and onResume keep the
 * minimise flag in PWEtxnTimoutPreference so that an expiry while away is acted on at return. The
 * static cancel fields are shared by every screen built on this class.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.PWEStaticDataModel;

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
 * What the card screens (PWEDebitCardActivity, PWECreditCardActivity) and the wallet screen
 * share: the action bar with the session countdown, the amount with the mode's convenience fee,
 * the cancellation-reason panel and the cancel request with its retry, the back result and the
 * pass-through of the payment screen's result. Each screen keeps its own views, its checks on Pay
 * and the extras it sends to PWEProcessPaymentActivity. Every exit sets RESULT_CANCELED with a
 * "result" extra, except when the payment screen's own result is passed through.
 */
public abstract class PWEPayScreenActivity extends AppCompatActivity implements View.OnClickListener {
    public Button buttonAbort,
            buttonUserCancell,
            buttonContinue;
    private Button buttonProceedPay;
    private TextView tv_conv_fee_header,
            tv_initial_amount_to_pay, tv_total_amount_payable;
    private LinearLayout linearCancellationReason,
            linearOtherReasonHolder,
            linear_test_env_notif_holder,
            linearLayoutRoot, linearMainViewHolder;
    private EditText editOtherCancelReason;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * Registered at the end of setUpPayScreen and unregistered in onDestroy.
     */
    private BroadcastReceiver timerBroadCastReciever;
    PWEGeneralHelper generalHelper;
    /**
     * create_options_menu_flag becomes 1 once the menu exists and guards every use of
     * pwe_screen_menu; cancel_rsn_en_flag records whether cancellation reasons are on.
     */
    private int create_options_menu_flag = 0, cancel_rsn_en_flag;
    /**
     * True while the last, free-text reason is the one selected.
     */
    private boolean is_other_reason_flag;
    private Menu pwe_screen_menu;
    /**
     * Created in initPayScreenViews and shown only while the cancel request runs; the card screen
     * dismisses it in its own onDestroy.
     */
    ProgressDialog progressDialog;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * Read from the launching intent and passed on to PWEProcessPaymentActivity.
     */
    ArrayList<String> selectedCouponIdList;

    public MerchentPaymentInfoHandler payinfoHandler;
    PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * These static fields outlive an instance (and are shared by the card and wallet screens).
     * setUpPayScreen resets cancellation_reason, retry_cancel_count and do_continue_same_trxn, and
     * status_cancel is set before each cancel request.
     */
    private static String cancellation_reason = "";
    private static int status_cancel;
    public static int retry_cancel_count, do_continue_same_trxn;
    public PayAmountHelper pamtHelper;

    /**
     * Cleared when a payment screen is started and set again on resume, on a failed check and when
     * there is no connection, so each Pay tap starts at most one payment screen.
     */
    public boolean open_payment_option = true;

    /**
     * Base URL for the cancel request, chosen in setUpPayScreen from the payment mode.
     */
    String EndPointUrl = "";

    /**
     * Pay was tapped with a connection: the screen checks its input and, when it passes, starts
     * PWEProcessPaymentActivity with request code 100 (see onActivityResult).
     */
    protected abstract void proceedToPay();

    /**
     * The start of each screen's onCreate, right after super.onCreate: shows the layout and sets up
     * what the screens share. root_id is the layout's root (for the no-internet snack), and
     * main_holder_id the view that the cancellation-reason panel takes the place of.
     */
    void setUpPayScreen(int layout_id, int root_id, int main_holder_id) {
        // The layout must be set before any findViewById below.
        setContentView(layout_id);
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
        // No discount code on these screens: a code applied on another screen is dropped.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");

        // Test mode sends the cancel request to the test server; the same mode shows the test
        // banner in initPayScreenViews.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;

        // Views come first, because configureCancellationReason needs the reason list view to
        // attach its adapter.
        initPayScreenViews(root_id, main_holder_id);
        configureCancellationReason();
        // Passed on unchanged, null when the caller omitted it.
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");

        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as not expired.
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        // Only broadcasts with this action reach the countdown, so the sender must use the same
        // string.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
    }

    private void initPayScreenViews(int root_id, int main_holder_id) {
        linearLayoutRoot = findViewById(root_id);
        linearMainViewHolder = findViewById(main_holder_id);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);

        buttonProceedPay = findViewById(R.id.button_proceed_for_payment);
        buttonProceedPay.setOnClickListener(this);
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
        // The free-text box stays hidden until the last reason is picked.
        linearOtherReasonHolder.setVisibility(View.GONE);

        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the user cannot close it while the cancel request runs.
        progressDialog.setCancelable(false);
    }

    private void configureCancellationReason() {
        // 1 turns the reason panel on; any other value sends cancel straight to the confirm
        // dialog.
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
                    // Example: tapping position 2 of five reasons leaves only index 2 selected.
                    crList.get(i).setSelected_flag(i == reason_position);
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last reason is the free-text one: its text is read when the cancel is
                // confirmed.
                if (reason_position == (crList.size() - 1)) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    // The typed text replaces this empty value in validateCancellation.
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
                // The typed text is read only now, at confirmation, so edits made after picking
                // the reason count.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason.isEmpty()) {
                    editOtherCancelReason.setError("Please enter reason.");
                    return false;
                }
                return true;
            }
            // Any other reason counts once one has been tapped; the value the listener stored is
            // used unchanged.
            if (cancellation_reason != null && !cancellation_reason.isEmpty()) {
                return true;
            }
            generalHelper.showPweToast("Please select cancellation reason.");
            return false;
        }
        return true;
    }

    /**
     * true shows the main view and hides the reason panel; false does the reverse.
     */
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
        // Either menu callback may run first; both keep the menu and set the flag that
        // updateRemainingTime checks.
        pwe_screen_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_screen_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow gives the same back_pressed result as the Back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The amount with this mode's convenience fee; the fee line shows only when there is one.
     */
    void setBasicInfo(String mode_selected) {
        // Both strings come from pamtHelper for the given mode, so the credit and debit screens
        // can show different fees.
        String payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
        String conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payment_amount_str);
        // The fee line hides only when the helper returns exactly "0.0".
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
        // The result is set before finish so the caller receives it.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set here, before the default back handling runs.
        setCancelResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The ids are distinct, so at most one branch below runs per tap.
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
            // Without a connection, proceedToPay is not called; the flag is reset and a snack bar
            // on the root view reports it.
            ConnectionDetector connectionDetector = new ConnectionDetector(this);
            if (connectionDetector.isConnectingToInternet()) {
                proceedToPay();
            } else {
                open_payment_option = true;
                generalHelper.showNotInternetSnack(linearLayoutRoot);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data or a missing result extra throws; the catch ignores it and the screen stays
        // open.
        if (requestCode == 100) {
            try {
                // "invalid_input_data" keeps this screen open and records continue_same_txn = 1
                // for a later back result. Any other result is passed back unchanged.
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {
                    // The payment screen's result code and data go back to the caller unchanged.
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }

    private void showUserCancelDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alert.setCancelable(false);
        alert.setMessage("Do you really want to cancel the transaction ?");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request goes out only with a valid reason; the dialog closes either way.
                if (validateCancellation()) {
                    // status_cancel is sent as the status field, and the retry path reuses this
                    // value.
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
        String access_key = payinfoHandler.getMerchantAccessKey();
        progressDialog.show();
        // A new Retrofit client is built for each request; ToStringConverterFactory lets the call
        // return the body as a String.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory()).build();
        RetroAPI ApiInterface = retrofit.create(RetroAPI.class);
        // The reason sent is the one validateCancellation has just accepted.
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
        // payment_response carries the final_response text as received.
        intent.putExtra("payment_response", final_response);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void retryCancelRequest() {
        // Cancel here leaves the count at 1, so the next failed request, by either path, goes
        // straight to the final dialog.
        if (retry_cancel_count == 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setMessage("Please retry ");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK checks the reason again, so an emptied free-text box stops the resend.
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
            // There is no negative button and the dialog is not cancelable, so OK is the only way
            // out.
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
            // Without the menu the item stays null, and only the expiry handling below runs.
            menu_remaining_time = pwe_screen_menu.findItem(R.id.menu_txn_session_time);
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
            // Expiry ends the screen even when the menu is not ready yet.
            showSessionTimeOut();
        } else {
            // Example: 5 minutes and 7 seconds show as " 05:07 ".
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

    /**
     * Ends the screen with result txn_session_timeout and an error JSON; showSessionTimeOut and
     * onResume call it.
     */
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
        // Lets Pay work again after returning from the payment screen, for example after
        // invalid_input_data.
        open_payment_option = true;
        // Cleared before the check so that later expiry broadcasts are acted on at once.
        txnTimeOutHandler.setIsMinimize(false);
        // An expiry that arrived while paused ends the screen as soon as it returns.
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While this is set, showSessionTimeOut leaves the expiry to onResume.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Both exceptions and errors here are ignored, so super.onDestroy runs even when the
            // receiver was never registered.
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception e) {

        } catch (Error e) {

        }
        super.onDestroy();
    }
}
