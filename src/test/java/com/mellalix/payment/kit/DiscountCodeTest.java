/*
 * Applies discount codes through the sheet that image_apply_discount_forward opens, then checks
 * the totals, the posted discount_code and the amount paid. applyCode only types the code and taps
 * Apply, and the answer comes over the network. Tests then wait either for the sheet to close,
 * when the code is accepted, or for its error label to fill, when it is refused. Codes come from
 * the gateway's discount_codes config, which a test may change before opening the screen.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Discount codes: the sheet applies a code of the screen's mode, the payment carries it, a reset removes it. */
@RunWith(RobolectricTestRunner.class)
public class DiscountCodeTest extends KitTestSupport {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the sheet from the screen, types the code and applies it; returns the sheet. */
    private static Dialog applyCode(Activity screen, String code) {
        screen.findViewById(R.id.image_apply_discount_forward).performClick();
        // Takes the latest dialog shown, so the sheet has to be the one just opened by the click
        // above.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edit_discount_code)).setText(code);
        // Returns right after the tap; the caller decides what to wait for.
        sheet.findViewById(R.id.button_apply_discount_code).performClick();
        return sheet;
    }

    @Test
    public void netBankingPaysTheDiscountedAmount() throws Exception {
        String key = createTransaction("1000.00", "9876543210");
        PWENetBankingActivity netBanking = openWay(key, "net_bank", PWENetBankingActivity.class);
        ((GridView) netBanking.findViewById(R.id.popular_banks_grid)).performItemClick(null, 1, 1);
        Dialog sheet = applyCode(netBanking, "NETBANK10");
        waitFor(() -> !sheet.isShowing());
        assertEquals("NETBANK10 Applied", text(netBanking, R.id.text_applied_discount_code_n));
        // Without a code the total is 1010.0 (see aCodeOfAnotherModeIsRefused). With the 100.0
        // discount it is 909.0, not 910.0, and the paid amount below must equal it.
        assertEquals("- \u20b9 100.0", text(netBanking, R.id.text_discount_amount));
        assertEquals(" \u20b9 909.0", text(netBanking, R.id.text_total_payment_amount));

        netBanking.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class).get();
        // The code reaches the gateway as the discount_code field of the posted form.
        assertEquals("NETBANK10", playPaymentPage(page).get("discount_code"));
        assertEquals("909.0", merchantGets(Activity.RESULT_OK, "payment_successfull", netBanking, page).getString("amount"));
    }

    @Test
    public void aCodeWithAnApostropheReachesTheGateway() throws Exception {
        // Renames the first configured code before the kit starts. The apostrophe must then
        // survive the screen, the page's form and formFields, which decodes &#39; back.
        gateway.config().getJSONArray("discount_codes").getJSONObject(0).put("discount_code", "ASHA'S10");
        PWENetBankingActivity netBanking = openWay(createTransaction("1000.00", "9876543210"), "net_bank", PWENetBankingActivity.class);
        ((GridView) netBanking.findViewById(R.id.popular_banks_grid)).performItemClick(null, 1, 1);
        Dialog sheet = applyCode(netBanking, "ASHA'S10");
        waitFor(() -> !sheet.isShowing());
        netBanking.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class).get();
        assertEquals("ASHA'S10", playPaymentPage(page).get("discount_code"));
        assertEquals("909.0", merchantGets(Activity.RESULT_OK, "payment_successfull", netBanking, page).getString("amount"));
    }

    @Test
    public void aCodeOfAnotherModeIsRefused() throws Exception {
        PWENetBankingActivity netBanking = openWay(createTransaction("1000.00", "9876543210"), "net_bank", PWENetBankingActivity.class);
        ((GridView) netBanking.findViewById(R.id.popular_banks_grid)).performItemClick(null, 1, 1);
        Dialog sheet = applyCode(netBanking, "UPI50");
        TextView error = sheet.findViewById(R.id.text_discount_code_error);
        // A refused code keeps the sheet open and fills its error label, so the wait is on the
        // label.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("This code is not valid for this payment mode", error.getText().toString());
        assertEquals(" \u20b9 1010.0", text(netBanking, R.id.text_total_payment_amount));
        // Besides the unchanged total, the screen's own flag shows that no coupon was applied.
        assertEquals(false, netBanking.payinfoHandler.getIsDiscountCouponApplied());
    }

    @Test
    public void aResetOnUpiBringsTheFullAmountBack() throws Exception {
        PWEUpiActivity upi = openWay(createTransaction("1000.00", "9876543210"), "upi", PWEUpiActivity.class);
        GridView upiOptions = upi.findViewById(R.id.grid_upi_options);
        // Taps the UPI option at child 2, then idles so the screen reacts before the username is
        // typed.
        upiOptions.getChildAt(2).findViewById(R.id.linear_upi_option_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) upi.findViewById(R.id.edit_upi_username)).setText("asha");
        Dialog sheet = applyCode(upi, "UPI50");
        waitFor(() -> !sheet.isShowing());
        // Measures and lays out the window again after the sheet closes, before the total is read.
        layOut(upi);
        // The UPI total without a code is 1000.0, and UPI50 takes 50.0 off. The reset brings
        // 1000.0 back at once, with no network wait.
        assertEquals(" \u20b9 950.0", text(upi, R.id.text_total_payment_amount));
        upi.findViewById(R.id.btn_reset_applied_discount_code_n).performClick();
        assertEquals(" \u20b9 1000.0", text(upi, R.id.text_total_payment_amount));
    }
}
