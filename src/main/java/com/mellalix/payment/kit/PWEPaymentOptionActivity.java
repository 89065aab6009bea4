/*
 * Shows the payment methods the merchant has enabled, opens the matching payment screen when one
 * is tapped, and passes that screen's result back to the caller. It also handles the user
 * cancelling, failing in test mode, or running out of session time. Flags read from stored
 * merchant info decide which methods appear and which extras each sub-screen gets. Every
 * sub-screen starts with request code 100, and onActivityResult either keeps this screen open
 * after a back press or hands the result straight up. Cancelling may first require picking a
 * reason; it then posts the access key, a status code and the reason to the web service, offering
 * a retry through dialogs when the network fails. A timer broadcast updates a countdown in the
 * menu and ends the screen with a timeout result once the session expires.
 */
package com.mellalix.payment.kit;

import PWESharedPreferences.MerchentPaymentInfoHandler;
import PWESharedPreferences.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PaymentOptionAdapter;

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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.PWEStaticDataModel;
import datamodels.PayMethodCommonListModel;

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
 * The activity is its own click listener, so the cancel, fail, continue, abort and apply-discount
 * views all go through the single onClick, which dispatches on view id.
 */
public class PWEPaymentOptionActivity extends AppCompatActivity implements View.OnClickListener{
    private ArrayList<PayMethodCommonListModel> payment_option_method_list=new ArrayList<PayMethodCommonListModel>();
    private GridView listviewPaymentOption;
    /**
     * Stops two payment screens from opening on quick repeated taps. A launch sets it to false;
     * onResume, or a tap made while offline, sets it back to true.
     */
    private boolean open_payment_option=true;
    boolean cancelTransaction =false;
    private TextView tv_initial_amount_to_pay;
    private TextView tv_total_amount_payable;
    private LinearLayout linearLayoutRoot;
    public Button buttonUserCancell;
    /**
     * Set to 1 once the options menu exists. updateRemainingTime checks it before calling
     * findItem, because a timer broadcast can arrive before the menu is built, while
     * pwe_pay_opt_menu is still null.
     */
    private int create_options_menu_flag=0;
    private Menu pwe_pay_opt_menu;
    private LinearLayout linear_test_env_notif_holder;
    public Button buttonUserFail;
    public Button buttonProccedPay;
    MerchentPaymentInfoHandler paymentInfoHandler;
    PWEtxnTimoutPreference txnTimeOutHandler;
    PaymentOptionAdapter payoptAdapter;
    private ProgressDialog progressDialog;
    /**
     * Static, so the value is not tied to this instance. onCreate resets it to 0, and
     * onActivityResult stores the continue_same_txn extra that a sub-screen sends back on a back
     * press.
     */
    public static int do_continue_same_trxn=0;
    /**
     * The method flags (1 means enabled) are copied from stored merchant info in initViews.
     * preparePaymentOptionList reads them to choose which tiles appear.
     */
    public static int is_debit=0;
    public static int is_credit=0;
    public static int is_net_bank=0;
    public static int is_cash_card=0;
    public static int is_debit_atm_pin=0;
    public static int is_upi=0;
    public static int is_emi=0;
    public static int is_saved_card=0;
    public static int is_saved_card_main=0;
    /**
     * Status code sent with the cancel request: 1 when the user confirms a cancel, 3 when the
     * test-mode fail button is confirmed. A retry resends whatever value was last set.
     */
    private static int status_cancel=0;
    private String access_key="";
    public static int is_ola_money=0;
    public String saved_cards ="";
    private PWEGeneralHelper generalHelper;
    public TextView tv_internet_label;
    public TextView convinienceFeesTxt;
    public LinearLayout linearDiscountCodeHolder,linearAppliedDiscountCodeHolder,linearApplyDiscountCodeHolder;
    public TextView tvAppliedDiscountCode;
    public View viewDiscountDivider;
    public ImageButton buttonResetAppliedDiscount;

    public PayAmountHelper pamtHelper;
    /**
     * Mirrors the stored reason-enabled setting as 1 or 0. When it is 1, the cancel button, back
     * and the toolbar home arrow open the reason panel instead of the confirm dialog.
     */
    private int cancel_rsn_en_flag=0;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * Static and reset in onCreate. It holds the chosen list reason, or the typed text once
     * validateCancellation reads the other-reason box. When reasons are disabled it stays empty
     * and is sent that way.
     */
    private static String cancellation_reason="";
    private LinearLayoutManager layoutManager_c_rasons;
    private List<CancellationReasonModel> crList=new ArrayList<CancellationReasonModel>();
    LinearLayout linearCancellationReason;
    LinearLayout linearMainViewHolder;
    private Button buttonContinue,buttonAbort;
    private EditText editOtherCancelReason;
    LinearLayout linearOtherReasonHolder;
    /**
     * True while the last, free-text reason is selected. It tells validateCancellation to read the
     * edit box instead of the list choice.
     */
    private boolean is_other_reason_flag=false;
    public String discount_code="";
    public  String txn_id="";
    public String bin_number="";
    public  String bank_wallet_name="";
    public boolean is_discount_enabled=false;
    public int is_google_pay=0;
    public TextView rsSymbolText;
    /**
     * Counts failed cancel requests. It is static, reset in onCreate, and reset again when it
     * reaches 2.
     */
    public static int retry_cancel_count=0;
    public ArrayList<String> selectedCouponIdList;
    private BroadcastReceiver timerBroadCastReciever;
    /**
     * Base URL for the cancel request, chosen in onCreate from the payment mode. It ends in a
     * slash, which Retrofit requires of a base URL.
     */
    String EndPointUrl="";
    public String paymentoption="";
    public String userAgent="";
    public String device="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwepayment_option);
        open_payment_option=true;
        // These helpers must exist before initViews runs, because initViews reads the payment mode
        // and the enabled-method flags through paymentInfoHandler.
        paymentInfoHandler=new MerchentPaymentInfoHandler(this);
        pamtHelper=new PayAmountHelper(this);
        generalHelper=new PWEGeneralHelper(this);
        txnTimeOutHandler=new PWEtxnTimoutPreference(this);
        // Clears the stored expiry and minimize flags, so the expiry check in onResume cannot end
        // this new session on a stale true value.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(),true);
        is_discount_enabled=false;
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        is_google_pay=paymentInfoHandler.getIsEnableGpay();

        String payment_url_mode=paymentInfoHandler.getPaymentMode();
        // Only the exact string "test" selects the test server; any other mode uses the live base
        // URL.
        if(payment_url_mode.equals("test"))
        {
            EndPointUrl=PWEStaticDataModel.REST_BASE_URL_TEST+"/webservice/";
        }
        else
        {
            EndPointUrl=PWEStaticDataModel.REST_BASE_URL+"/webservice/";
        }
        generalHelper.setPWEActionBarTitle();
        // These static counters, and the static reason below, would otherwise keep values from an
        // earlier instance of this screen.
        retry_cancel_count=0;
        do_continue_same_trxn=0;
        create_options_menu_flag=0;
        PWEStaticDataModel.IS_APP_MINIMIZE=0;
        cancellation_reason="";
        // Order matters: initViews creates the reasons RecyclerView that
        // configureCancellationReason attaches its adapter to, and builds the payment grid before
        // setBasicInfo fills in the amounts.
        initViews();
        configureCancellationReason();
        setBasicInfo();
        // Receives updates sent with the pwe_timer_broad_cast action. A missing is_session_expired
        // extra counts as false, which is treated as an ordinary countdown tick.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        // This receiver is unregistered in onDestroy.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"));
    }



    private void configureCancellationReason()
    {
        // Reads the stored setting once, here. The reason list comes from the general helper, and
        // the selection listener below treats its last entry as the free-text option.
        if(paymentInfoHandler.getIsCReasonEabled()==1)
        {
            cancel_rsn_en_flag=1;
            crList=new ArrayList<CancellationReasonModel>();
            crList=generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        }
        else
        {
            cancel_rsn_en_flag=0;
        }
    }

    private void initCancelReasonAdapter()
    {
        cancellation_reason_adapter=new CancellationReasonAdapter(crList,getApplicationContext(),PWEPaymentOptionActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        // Makes the list single-select: every entry except the tapped index is cleared before the
        // adapter redraws.
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cr_model, boolean is_other, int index) {
                for(int i=0;i<crList.size();i++)
                {
                    if(i==index)
                        crList.get(i).setSelected_flag(true);
                    else
                    crList.get(i).setSelected_flag(false);
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last entry is the free-text "other" reason
                if(index==crList.size()-1)
                {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag=true;
                    // Cleared so that validateCancellation takes the reason from the edit box
                    // rather than from an earlier list choice.
                    cancellation_reason = "";
                }
                else
                {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag=false;
                    cancellation_reason=cr_model.getReason();
                }
            }
        });
    }
    /**
     * Returns true when a cancel may be sent. With reasons disabled it always passes. With them
     * enabled it needs a non-empty list reason, or for the other option non-empty typed text,
     * which it copies into cancellation_reason. On failure it shows an inline error or a toast,
     * and the calling dialog sends nothing.
     */
    public boolean validateCancellation()
    {

        if(paymentInfoHandler.getIsCReasonEabled()==1)
        {
            if (is_other_reason_flag) {
                 cancellation_reason=editOtherCancelReason.getText().toString();
                if(cancellation_reason==null || cancellation_reason.equals("") || cancellation_reason.isEmpty())
                {
                    editOtherCancelReason.setError("Please enter reason");
                    return false;
                }
            } else {
                if(cancellation_reason==null ||cancellation_reason.equals("") || cancellation_reason.isEmpty())
                {
                    generalHelper.showPweToast("Please select cancellation reason.");
                    return false;
                }
            }
            return true;
        }
        else
        {
            return true;
        }

    }


    /**
     * Switches between the payment panel (true) and the reason panel (false); only one of the two
     * is visible at a time.
     */
    private void doContinueTransaction(boolean is_continue)
    {
        if(is_continue)
        {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }
        else
        {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }
    private void initViews()
    {
        tv_internet_label=(TextView) findViewById(R.id.no_internet_text);
        listviewPaymentOption=(GridView) findViewById(R.id.list_payment_option);
        tv_initial_amount_to_pay=(TextView) findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable=(TextView) findViewById(R.id.text_total_payment_amount) ;
        convinienceFeesTxt=(TextView) findViewById(R.id.txt_conv_fee);
        convinienceFeesTxt.setVisibility(View.GONE);
        linearLayoutRoot=(LinearLayout) findViewById(R.id.root_linear_pwe_payment_option);
        buttonUserFail=(Button) findViewById(R.id.button_fail_txn);
        buttonUserFail.setOnClickListener(this);
        linear_test_env_notif_holder=(LinearLayout) findViewById(R.id.linear_test_notification_holder);
        // The test banner and the fail button, which sends status 3, appear only in test mode.
        if(paymentInfoHandler.getPaymentMode().equals("test"))
        {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
            buttonUserFail.setVisibility(View.VISIBLE);
        }
        else
        {
            linear_test_env_notif_holder.setVisibility(View.GONE);
            buttonUserFail.setVisibility(View.GONE);
        }

        buttonUserCancell=(Button) findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        buttonProccedPay=(Button) findViewById(R.id.button_proceed_for_payment);
        buttonProccedPay.setVisibility(View.GONE);
        // Not cancelable, so the user cannot dismiss it while the cancel request is in flight;
        // both request callbacks dismiss it.
        progressDialog = new ProgressDialog(this, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        linearDiscountCodeHolder=(LinearLayout)findViewById(R.id.linear_discount_code_holder);
        linearAppliedDiscountCodeHolder=(LinearLayout)findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder=(LinearLayout) findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider= findViewById(R.id.view_divider_discount_code);
        linearDiscountCodeHolder.setVisibility(View.GONE);
        linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
        linearApplyDiscountCodeHolder.setVisibility(View.GONE);
        viewDiscountDivider.setVisibility(View.GONE);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = (RecyclerView) findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonContinue=(Button)findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort=(Button)findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason=(LinearLayout)findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder=(LinearLayout)findViewById(R.id.linear_payopt_view_holder);
        editOtherCancelReason=(EditText)findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder=(LinearLayout)findViewById(R.id.linear_other_reason_text_holder);
        // Shown only when the last reason in the list is picked.
        linearOtherReasonHolder.setVisibility(View.GONE);
        Intent intent=getIntent();
        // The coupon id list is forwarded unchanged to every payment sub-screen. It is null if the
        // launching intent carried no such extra.
        selectedCouponIdList= intent.getStringArrayListExtra("selectedCouponIdList");

        is_debit=paymentInfoHandler.getIsEnableDebit();
        is_credit=paymentInfoHandler.getIsCreditEnable();
        is_net_bank=paymentInfoHandler.getIsEnableNetBanking();
        is_cash_card=paymentInfoHandler.getIsEnableCashcard();
        is_debit_atm_pin=paymentInfoHandler.getIsAtmPinEnable();
        is_upi=paymentInfoHandler.getIsUPIEnable();
        is_emi=paymentInfoHandler.getIsEMIEnable();
        is_saved_card=paymentInfoHandler.getIsSavedCard();
        // Comes from the launching intent rather than stored merchant info, and defaults to 0. It
        // is passed on as saved_card_flag to the four screens that take that extra.
        is_saved_card_main =intent.getIntExtra("saved_card_flag_main",0);
        is_ola_money=paymentInfoHandler.getIsOlaMoneyEnabled();
        // The saved cards string is read only when the stored saved-card flag is 1. Otherwise it
        // stays empty, and the screens that take it receive an empty string.
        if(is_saved_card==1)
        {
            saved_cards =intent.getStringExtra("saved_cards");
        }
        else
        {
            saved_cards ="";
        }
        // The list must be filled before the adapter is built over it.
        preparePaymentOptionList();
        setPaymentOptionAdapter();
    }

    /**
     * Test-mode fail path. It runs the same reason validation as a cancel but sends status 3.
     * Because setCancelable(false) is set, only a button closes the dialog.
     */
    private void showUserFailedDialog(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder1.setCancelable(false);
        builder1.setMessage("Are you sure ?");
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(validateCancellation()) {
                            status_cancel = 3;
                            sendUserCancelRequest();
                        }
                        dialog.dismiss();
                    }
                }
        );
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Title changes go through runOnUiThread. On expiry the timer item reads Session Expired and
     * showSessionTimeOut may end the screen. Otherwise the shared remaining minutes and seconds
     * are zero-padded; for example, 4 and 7 give " 04:07 ".
     */
    private void updateRemainingTime(final boolean is_expire)
    {
        MenuItem mi = null;
        // With no menu built yet, the item lookup and title updates are skipped, but the expiry
        // handling below still runs.
        if(create_options_menu_flag==1)
            mi = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);
        if(is_expire)
        {
            if(create_options_menu_flag==1) {
                final MenuItem finalMi = mi;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        }
        else
        {
            final String finalMin=String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec=String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if(create_options_menu_flag==1) {
                final MenuItem finalMi1 = mi;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi1.setTitle(" "+finalMin + ":" + finalSec+" ");
                    }
                });
            }
        }
    }
    /**
     * Both menu callbacks store the menu and set the flag, so countdown updates start showing as
     * soon as either one has run.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pwe_pay_opt_menu = menu;
        create_options_menu_flag=1;
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_pay_opt_menu = menu;
        create_options_menu_flag=1;
        return true;
    }


    /**
     * Walks PWEStaticDataModel.payOptions in order, so tiles follow that array's order, and reads
     * imageId at the same index, so imageId must be at least as long. Each matched label whose
     * flag is 1 gets a unique code that the grid's click handler dispatches on. For example, with
     * only the debit and UPI flags at 1, the list holds two entries: debit_card and upi.
     */
    private void preparePaymentOptionList()
    {
        for(int i=0;i<PWEStaticDataModel.payOptions.length;i++)
        {
            if(PWEStaticDataModel.payOptions[i].equals("Debit Card") && is_debit==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"debit_card");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("Credit Card") && is_credit==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"credit_card");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("Net Banking") && is_net_bank==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"net_bank");
                payment_option_method_list.add(obj);
            }
            // The wallet entry is controlled by the is_cash_card flag.
            if(PWEStaticDataModel.payOptions[i].equals("Paytm & Wallets") && is_cash_card==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"wallet_card");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("Debit+ATM pin") && is_debit_atm_pin==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"debit_atm");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("Saved Cards") && is_saved_card==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"saved_card");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("UPI") && is_upi==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"upi");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("EMI") && is_emi==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"emi");
                payment_option_method_list.add(obj);
            }
            if(PWEStaticDataModel.payOptions[i].equals("Ola-Money") && is_ola_money==1)
            {
                PayMethodCommonListModel obj=new PayMethodCommonListModel(PWEStaticDataModel.payOptions[i],PWEStaticDataModel.imageId[i],"ola_money");
                payment_option_method_list.add(obj);
            }
        }
    }

    private void setPaymentOptionAdapter()
    {
        final ConnectionDetector check_internet=new ConnectionDetector(this);
        PaymentOptionAdapter adapter = new PaymentOptionAdapter(this,payment_option_method_list);
        payoptAdapter=adapter;
        listviewPaymentOption.setAdapter(adapter);
        listviewPaymentOption.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Connectivity is checked on each tap, not once at setup.
                if(check_internet.isConnectingToInternet())
                {
                    // Every option starts its screen with request code 100 and the coupon list;
                    // the launches differ only in the target class and the saved-card extras
                    // added. Because each entry carries a single code, at most one of these ifs
                    // matches.
                    if(payment_option_method_list.get(position).unique_code.equals("debit_card"))
                    {
                        // The guard is cleared before the launch, so further taps are ignored
                        // until onResume sets it back.
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWEDebitCardActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            intent.putExtra("saved_card_flag", is_saved_card_main);
                            startActivityForResult(intent, 100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("credit_card"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWECreditCardActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            intent.putExtra("saved_card_flag",is_saved_card_main);
                            startActivityForResult(intent, 100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("net_bank"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWENetBankingActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            startActivityForResult(intent, 100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("wallet_card"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWEWalletActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            startActivityForResult(intent, 100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("debit_atm"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWEDebitAtmPin.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            startActivityForResult(intent, 100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("upi"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWEUpiActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            startActivityForResult(intent,100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("saved_card"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, SavedCardActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            intent.putExtra("saved_cards", saved_cards);
                            startActivityForResult(intent,100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("emi"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWEEmiActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            intent.putExtra("saved_cards", saved_cards);
                            intent.putExtra("saved_card_flag", is_saved_card_main);
                            startActivityForResult(intent,100);
                        }
                    }
                    if(payment_option_method_list.get(position).unique_code.equals("ola_money"))
                    {
                        if(open_payment_option) {
                            open_payment_option=false;
                            Intent intent = new Intent(PWEPaymentOptionActivity.this, PWEOlaActivity.class);
                            intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
                            intent.putExtra("saved_cards", saved_cards);
                            intent.putExtra("saved_card_flag", is_saved_card_main);
                            startActivityForResult(intent,100);
                        }
                    }
                }
                else
                {
                    // Nothing launches while offline; the guard is set to true and a snackbar
                    // appears on the root layout.
                    open_payment_option=true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        });
    }


    /**
     * Cancel opens the reason panel when reasons are enabled, otherwise the confirm dialog.
     * Continue returns to the payment panel. Abort always shows the confirm dialog. Fail is
     * visible only in test mode.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.button_cancel_trxn)
        {
            if(cancel_rsn_en_flag==1)
            {
                doContinueTransaction(false);
            }
            else {
                showUserCancelDialog();
            }
        }

        // Does nothing when reasons are disabled.
        if(v.getId()==R.id.btn_continue_txn)
        {
            if(cancel_rsn_en_flag==1)
            {
                doContinueTransaction(true);
            }
        }
        if(v.getId()==R.id.btn_abort_txn)
        {
            showUserCancelDialog();
        }

        if(v.getId()==R.id.button_fail_txn)
        {
            showUserFailedDialog();
        }
    }
    private void showUserCancelDialog()
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder1.setCancelable(false);
        builder1.setMessage("Do you really want to cancel the transaction ?");
        builder1.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When validation fails nothing is sent: the error shows on the reason
                        // panel and the dialog closes.
                        if(validateCancellation()) {
                            cancelTransaction = true;
                            status_cancel=1;
                            sendUserCancelRequest();
                        }
                        dialog.dismiss();
                    }
                }
        );
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Posts the merchant access key, status_cancel and cancellation_reason through RetroAPI,
     * reading the body as a plain string. A new Retrofit instance is built on every call, retries
     * included.
     */
    private void sendUserCancelRequest()
    {

        access_key=paymentInfoHandler.getMerchantAccessKey();
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI cr = retrofit.create(RetroAPI.class);
        Call<String> call_user_cancel = cr.userCancelRequest(access_key, status_cancel,cancellation_reason);
        call_user_cancel.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(progressDialog!=null)
                {
                    progressDialog.dismiss();
                }
                try {
                    // For a non-2xx response Retrofit's body() returns null, so toString throws
                    // here. The user then gets a retry toast and the screen stays open.
                    String responseTxt = response.body().toString();
                    handleUserCancelResponse(responseTxt);
                }
                catch (Exception e)
                {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(progressDialog!=null)
                {
                    progressDialog.dismiss();
                }
                // Each failure counts toward the limit: the first shows a retry prompt, the second
                // shows the final failure dialog and leaves the count at 0.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }


    /**
     * Ends the screen with user_cancelled whatever the server sent. If the body is not JSON or
     * lacks final_response, the exception is printed and payment_response is null.
     */
    private void handleUserCancelResponse(String response)
    {
        String final_response=null;
        try {
            JSONObject obj = new JSONObject(response);
            final_response = obj.getString("final_response");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "user_cancelled");
        intent.putExtra("payment_response", final_response);
        // The caller gets a cancelled result code and must read "result" and "payment_response" to
        // tell why.
        setResult(RESULT_CANCELED, intent);
        finish();
    }
    /**
     * At count 1 the user may resend; the request is re-validated and reuses the same status code.
     * Tapping Cancel on this prompt leaves the count at 1, so the next failed request goes
     * straight to the final dialog.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setCancelable(false);
            builder1.setMessage("Please retry ");
            builder1.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(validateCancellation()) {
                                sendUserCancelRequest();
                            }
                            dialog.dismiss();
                        }
                    }
            );
            builder1.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        // Reaching 2 gives up: the count is reset to 0 before the dialog, whose only button
        // finishes the screen with result "user_cancelled" and a locally built error JSON,
        // because the server never gave a response.
        if (retry_cancel_count == 2) {
            retry_cancel_count=0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Failed");
            builder.setMessage("Please check your internet connection");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("result", "user_cancelled");
                    intent.putExtra("payment_response", response.toString());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Back never leaves the screen directly. It opens the reason panel or the confirm dialog, the
     * same choice the cancel button and the toolbar home arrow make.
     */
    @Override
    public void onBackPressed() {
        if(cancel_rsn_en_flag==1)
        {
            doContinueTransaction(false);
        }
        else {
            showUserCancelDialog();
        }

    }

    /**
     * Only request code 100 is handled. A back_pressed result keeps this screen open and records
     * continue_same_txn, which is 0 if absent. Any other result is passed up unchanged with its
     * result code, and this screen finishes. A null data intent or a missing result extra throws
     * inside the try and is ignored, so the screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==100)
        {
            try {
                if (data.getStringExtra("result").equals("back_pressed")) {
                    do_continue_same_trxn = data.getIntExtra("continue_same_txn", 0);
                }
                else
                {
                    setResult(resultCode,data);
                    finish();
                }
            }
            catch(Exception e)
            {

            }
        }
    }

    /**
     * Finishes with RESULT_CANCELED, the result txn_session_timeout, and a JSON body that holds a
     * single error key.
     */
    public void setTimoutResult()
    {
        JSONObject response = new JSONObject();
        try {
            response.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("result", "txn_session_timeout");
        intent.putExtra("payment_response", response.toString());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Re-enables the grid and clears the minimize flag. If the stored session-expired flag is true
     * when the screen comes back, it finishes at once with the timeout result.
     */
    @Override
    protected void onResume() {
        open_payment_option=true;
        txnTimeOutHandler.setIsMinimize(false);
        if(txnTimeOutHandler.IsTxnSessionExpire())
        {
            setTimoutResult();
        }
        super.onResume();
    }



    /**
     * The initial and total payable fields both show the same stored amount string, each formatted
     * as a space, the rupee string resource, another space, then the amount. For an amount of
     * 250.00, both read " <rupee> 250.00".
     */
    private void setBasicInfo()
    {
        String initial_amt = paymentInfoHandler.getPayAmountStr();
        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+initial_amt);
        tv_total_amount_payable.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+initial_amt);

    }


    /**
     * The home arrow follows the back-press rules. The superclass handler then runs for every
     * item, the home arrow included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if(cancel_rsn_en_flag==1)
            {
                doContinueTransaction(false);
            }
            else {
                showUserCancelDialog();
            }

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Marks the screen as minimized, which makes showSessionTimeOut skip finishing while the
     * screen is in the background; onResume clears the mark.
     */
    @Override
    protected void onPause() {
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Finishes with the timeout result only when the stored minimize flag is false; while the
     * screen is paused the call does nothing.
     */
    public void showSessionTimeOut() {
        if(!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    /**
     * The unregister call is wrapped so that no exception or Error escapes onDestroy, for example
     * when the receiver is no longer registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{unregisterReceiver(timerBroadCastReciever);}catch (Exception e){}
        catch (Error er){}
    }

}
