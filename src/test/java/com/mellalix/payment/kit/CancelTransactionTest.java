/*
 * Drives the cancel and fail buttons of the payment options screen against the local gateway, and
 * checks what reaches the merchant and what the gateway records. Each test first calls
 * openOptions, which creates a 1000.00 transaction, starts the kit, continues past the coupons and
 * keeps the options screen. The ok helper confirms each alert by its exact message. The cancelled
 * helper waits for the options screen to finish, then hands results down to the start. Tests that
 * turn reasons off change the gateway config before openOptions, so the kit gets that config when
 * it starts.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Cancelling the transaction from the payment options (reasons are on in the merchant's config). */
@RunWith(RobolectricTestRunner.class)
public class CancelTransactionTest extends KitTestSupport {
    /**
     * Access key of the transaction that openOptions created; tests look it up at the gateway to
     * check the status it recorded.
     */
    private String key;

    private void openOptions() throws Exception {
        key = createTransaction("1000.00", "9876543210");
        start = startKit(key).get();
        // Taps continue without checking couponList, unlike openWay in KitTestSupport.
        start.findViewById(R.id.button_coupons_continue).performClick();
        options = next(start, PWEPaymentOptionActivity.class).get();
    }

    /** Waits for the dialog with that message and taps its Ok. */
    private static void ok(String message) {
        // The message must match exactly, trailing spaces included, as in "Please retry ". Without
        // this wait, the tap could reach an older dialog or find none.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the Ok handler runs before the caller goes on, since it may send a request or
        // show the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the options to end as user_cancelled; returns that key of the merchant's payment_response. */
    private String cancelled(String field) throws Exception {
        // The options screen finishes once it has set its result; reading earlier would hand down
        // no result.
        waitFor(() -> options.isFinishing());
        // No screens are passed, so the chain handed down is just start and options.
        return merchantGets(Activity.RESULT_CANCELED, "user_cancelled").getString(field);
    }

    @Test
    public void cancelsWithTheReasonPicked() throws Exception {
        openOptions();
        options.findViewById(R.id.button_cancel_trxn).performClick();
        // Row 1 is the reason whose text the merchant later sees as error_Message.
        row(options.findViewById(R.id.rvCancellationReasons), 1).performClick();
        options.findViewById(R.id.btn_abort_txn).performClick();
        ok("Do you really want to cancel the transaction ?");
        assertEquals("Want to pay another way", cancelled("error_Message"));
        assertEquals("userCancelled", gateway.transaction(key).getString("status"));
    }

    @Test
    public void aReasonIsNeededAndOtherSendsTheTypedOne() throws Exception {
        openOptions();
        options.findViewById(R.id.button_cancel_trxn).performClick();
        // Abort is tapped with no row picked: the confirm still shows, and the toast comes only
        // after Ok.
        options.findViewById(R.id.btn_abort_txn).performClick();
        ok("Do you really want to cancel the transaction ?");
        assertEquals("Please select cancellation reason.", ShadowToast.getTextOfLatestToast());
        RecyclerView reasons = options.findViewById(R.id.rvCancellationReasons);
        // The last row asks for a typed reason; picking it makes edit_other_reason required.
        row(reasons, reasons.getAdapter().getItemCount() - 1).performClick();
        EditText other = options.findViewById(R.id.edit_other_reason);
        options.findViewById(R.id.btn_abort_txn).performClick();
        ok("Do you really want to cancel the transaction ?");
        // An empty typed reason sets an error on the field and keeps the screen open.
        assertEquals("Please enter reason", String.valueOf(other.getError()));
        assertFalse(options.isFinishing());
        other.setText("Found it cheaper");
        options.findViewById(R.id.btn_abort_txn).performClick();
        ok("Do you really want to cancel the transaction ?");
        assertEquals("Found it cheaper", cancelled("error_Message"));
    }

    @Test
    public void cancelsWithoutReasonsInProduction() throws Exception {
        // With reasons off, the cancel button goes straight to the confirm dialog. Production mode
        // also hides the fail button, which test mode shows.
        gateway.config().put("is_cancel_reason", 0);
        payMode = "production";
        openOptions();
        assertEquals(View.GONE, options.findViewById(R.id.button_fail_txn).getVisibility());
        options.findViewById(R.id.button_cancel_trxn).performClick();
        ok("Do you really want to cancel the transaction ?");
        assertEquals("Cancelled by user", cancelled("error_Message"));
    }

    @Test
    public void theTestModeFailureFailsTheTransaction() throws Exception {
        gateway.config().put("is_cancel_reason", 0);
        openOptions();
        options.findViewById(R.id.button_fail_txn).performClick();
        ok("Are you sure ?");
        // The fail button also ends as user_cancelled, but the payment_response status is failure.
        assertEquals("failure", cancelled("status"));
        assertEquals("Transaction failed by user", gateway.transaction(key).getJSONObject("final_response").getString("error_Message"));
    }

    @Test
    public void aCancelLostTwiceOnTheNetworkDropsTheTransaction() throws Exception {
        gateway.config().put("is_cancel_reason", 0);
        openOptions();
        // With the server stopped every call fails. The fail request shows a retry prompt, then a
        // connection prompt, and the kit then drops the transaction.
        gateway.stop();
        options.findViewById(R.id.button_fail_txn).performClick();
        ok("Are you sure ?");
        ok("Please retry ");
        ok("Please check your internet connection");
        assertEquals("This transaction is dropped because weak internet connection", cancelled("error"));
    }
}
