/*
 * Pays through the debit card, credit card and wallet screens, and checks that bad input keeps
 * each screen from going on. Each test reaches its screen with openWay from a fresh 1000.00
 * transaction. payByCard fills the shared card form and taps Pay. pay then opens the payment page
 * that the screen started, plays it against the gateway, copies the posted form into the caller's
 * map and hands results down to the merchant, and assertPaid reads that result. Each way adds its
 * own amount on top: the total label shows it before paying and the response carries it after.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardAndWalletPaymentTest extends KitTestSupport {

    /**
     * Reads a label as shown, such as the total " ₹ 1005.0" with its leading space.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types a card (expiry month and year as spinner positions; 1 is this year) and taps Pay. */
    private static void payByCard(PWEDebitCardActivity card, String number, int month, int year, String cvv) {
        ((EditText) card.findViewById(R.id.edit_card_number)).setText(number);
        ((EditText) card.findViewById(R.id.edit_name_on_card)).setText("Asha Rao");
        ((Spinner) card.findViewById(R.id.spin_deb_exp_month)).setSelection(month);
        ((Spinner) card.findViewById(R.id.spin_deb_exp_yr)).setSelection(year);
        ((EditText) card.findViewById(R.id.edit_cvv_number)).setText(cvv);
        // Only taps Pay. The screen then either starts the payment page or shows an error and
        // starts nothing, which the refusal test checks.
        card.findViewById(R.id.button_proceed_for_payment).performClick();
    }

    /** Plays the page for the screen's payment and returns the merchant's result. */
    private Intent pay(Activity screen, Map<String, String> form) throws Exception {
        // Needs the screen to have started the payment page; next fails on any other screen.
        PWEProcessPaymentActivity page = next(screen, PWEProcessPaymentActivity.class).get();
        // The caller passes its own map, so it can still check the posted fields after the result
        // has been handed down.
        form.putAll(playPaymentPage(page));
        // The chain handed down is start, options, the screen, then the page.
        return resultToMerchant(screen, page);
    }

    private static void assertPaid(Intent result, String mode, String amount) throws Exception {
        assertEquals("payment_successfull", result.getStringExtra("result"));
        JSONObject response = new JSONObject(result.getStringExtra("payment_response"));
        assertEquals(mode, response.getString("mode"));
        assertEquals(amount, response.getString("amount"));
    }

    @Test
    public void paysByDebitCardAndSavesIt() throws Exception {
        PWEDebitCardActivity card = openWay(createTransaction("1000.00", "9876543210"), "debit_card", PWEDebitCardActivity.class);
        // The 1000.00 transaction shows 1005.0 on the debit screen, so 5.0 is added for this way;
        // the response amount must match it.
        assertEquals(" \u20b9 1005.0", text(card, R.id.text_total_payment_amount));
        ((CheckBox) card.findViewById(R.id.check_save_card)).setChecked(true);
        // Month position 12 with year position 2, next year by the helper's rule that 1 is this
        // year, so the expiry is in the future whatever today is.
        payByCard(card, "4111111111111111", 12, 2, "123");
        Map<String, String> form = new HashMap<>();
        assertPaid(pay(card, form), "debitcard", "1005.0");
        assertEquals("lumen", form.get("cardType"));
        assertEquals("off", form.get("checkboxdebit"));
        // The saved card is read back from the gateway's saved_cards, keyed by the email that
        // createTransaction used, with the middle digits masked.
        assertEquals("4111 XXXX XXXX 1111", gateway.config().getJSONObject("saved_cards")
                .getJSONArray("asha@example.com").getJSONObject(0).getString("saved_card_number"));
    }

    @Test
    public void paysByCreditCardWithTheCvvCutToItsTypesLength() throws Exception {
        // The credit screen is held in a PWEDebitCardActivity variable, so it is that type or a
        // subclass, and payByCard serves both screens.
        PWEDebitCardActivity card = openWay(createTransaction("1000.00", "9876543210"), "credit_card", PWECreditCardActivity.class);
        assertEquals(" \u20b9 1015.0", text(card, R.id.text_total_payment_amount));
        // A four-digit CVV is typed for this card; the payment must still go through at 1015.0.
        payByCard(card, "5555555555554444", 1, 3, "1234");
        Map<String, String> form = new HashMap<>();
        assertPaid(pay(card, form), "creditcard", "1015.0");
        assertEquals("orbit", form.get("cardType"));
        assertEquals("", form.get("checkboxcarddetail"));
    }

    @Test
    public void paysByAWalletFoundBySearch() throws Exception {
        PWEWalletActivity wallet = openWay(createTransaction("1000.00", "9876543210"), "wallet_card", PWEWalletActivity.class);
        assertEquals(" \u20b9 1012.0", text(wallet, R.id.text_total_payment_amount));
        ListView wallets = wallet.findViewById(R.id.list_wallets);
        ((EditText) wallet.findViewById(R.id.edit_searchview_wallet)).setText("example");
        // Typing the search text leaves one wallet in the list, and the count is checked right
        // away.
        assertEquals(1, wallets.getCount());
        // Builds row 0 through the adapter and clicks its root, which fires the click listener
        // that the adapter set on it.
        wallets.getAdapter().getView(0, null, wallets).findViewById(R.id.linear_wallet_item_root).performClick();
        wallet.findViewById(R.id.button_proceed_for_payment).performClick();
        Map<String, String> form = new HashMap<>();
        // cashcard is the mode that the wallet payment reports.
        assertPaid(pay(wallet, form), "cashcard", "1012.0");
        assertEquals("302", form.get("bankname"));
    }

    @Test
    public void payIsRefusedForABadNumberAPastExpiryAndNoWallet() throws Exception {
        PWEDebitCardActivity debit = openWay(createTransaction("1000.00", "9876543210"), "debit_card", PWEDebitCardActivity.class);
        // The number is one digit off the valid one used above. The check sets the error label and
        // no screen is started.
        payByCard(debit, "4111111111111112", 12, 2, "123");
        assertEquals("Invalid card number", text(debit, R.id.text_card_no_error));
        assertNull(shadowOf(debit).getNextStartedActivityForResult());

        PWEDebitCardActivity credit = openWay(createTransaction("1000.00", "9876543210"), "credit_card", PWECreditCardActivity.class);
        // currentMonth is set after the screen opened and before Pay, so validation compares
        // against 12. Month position 11 with this year's position 1 is then in the past.
        credit.currentMonth = 12; // as in December: November of this year has passed
        payByCard(credit, "5555555555554444", 11, 1, "123");
        assertEquals("Select valid month", text(credit, R.id.text_exp_month_error));
        assertNull(shadowOf(credit).getNextStartedActivityForResult());

        PWEWalletActivity wallet = openWay(createTransaction("1000.00", "9876543210"), "wallet_card", PWEWalletActivity.class);
        // Pay with no wallet picked only shows a toast.
        wallet.findViewById(R.id.button_proceed_for_payment).performClick();
        assertEquals("Please select wallet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wallet).getNextStartedActivityForResult());
    }

    @Test
    public void cancelWithAReasonReturnsUserCancelled() throws Exception {
        String key = createTransaction("1000.00", "9876543210");
        PWEWalletActivity wallet = openWay(key, "wallet_card", PWEWalletActivity.class);
        wallet.findViewById(R.id.button_cancel_trxn).performClick();
        // Idles so the cancellation reasons list is shown and bound before a row is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView reasons = wallet.findViewById(R.id.rvCancellationReasons);
        // Reads the holder directly instead of through row(), after the idle above; row 1 gives
        // the reason text checked below.
        reasons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linear_root_c_reason).performClick();
        wallet.findViewById(R.id.btn_abort_txn).performClick();
        // Taps Ok at once, without waiting for the message as the ok helper in
        // CancelTransactionTest does.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(wallet::isFinishing);
        // Passing the wallet makes the chain start, options, wallet, so the wallet's cancel result
        // goes down through the options screen.
        assertEquals("Want to pay another way", merchantGets(Activity.RESULT_CANCELED, "user_cancelled", wallet).getString("error_Message"));
        assertEquals("userCancelled", gateway.transaction(key).getString("status"));
    }
}
