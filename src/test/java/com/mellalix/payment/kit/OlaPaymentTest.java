/*
 * Checks the Ola Money screen's eligibility step. Opening the screen makes the kit ask the gateway
 * whether the transaction's phone is eligible, and the screen shows the gateway's message. An
 * eligible phone reveals the proceed button and then pays through the payment page. An ineligible
 * phone shows the refresh icon, and the button stays gone.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OlaPaymentTest extends KitTestSupport {

    private static String message(Activity ola) {
        return ((TextView) ola.findViewById(R.id.text_ola_message)).getText().toString();
    }

    @Test
    public void anEligibleCustomerPays() throws Exception {
        PWEOlaActivity ola = openWay(createTransaction("1000.00", "9876543210"), "ola_money", PWEOlaActivity.class);
        View pay = ola.findViewById(R.id.button_proceed_for_payment);
        // The eligibility answer arrives asynchronously, so the test waits for the button before
        // it reads the message.
        waitFor(() -> pay.getVisibility() == View.VISIBLE);
        assertEquals("Your mobile number is eligible.", message(ola));
        pay.performClick();
        PWEProcessPaymentActivity page = next(ola, PWEProcessPaymentActivity.class).get();
        playPaymentPage(page);
        JSONObject response = merchantGets(Activity.RESULT_OK, "payment_successfull", ola, page);
        assertEquals("olaview", response.getString("mode"));
        assertEquals("1010.0", response.getString("amount"));
    }

    @Test
    public void anIneligibleCustomerGetsTheMessageAndNoPay() throws Exception {
        // This phone differs from the one used in the other tests and is expected to be on the
        // gateway's ineligible_phones list.
        PWEOlaActivity ola = openWay(createTransaction("1000.00", "9000000001"), "ola_money", PWEOlaActivity.class);
        waitFor(() -> ola.findViewById(R.id.img_refresh).getVisibility() == View.VISIBLE);
        assertEquals("This mobile number is not eligible for this payment mode.", message(ola));
        assertEquals(View.GONE, ola.findViewById(R.id.button_proceed_for_payment).getVisibility());
    }
}
