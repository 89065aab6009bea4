/*
 * Pays through the debit ATM PIN screen after filtering its bank list, then checks the merchant's
 * response and the form that the payment page posted. payWithDemoNationalBank runs the whole flow
 * from a fresh 1000.00 transaction. Each test only sets payMode beforehand and reads one posted
 * field.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebitAtmPinPaymentTest extends KitTestSupport {

    /** Searches the banks, taps the one row left, and returns the form that the page posted. */
    private Map<String, String> payWithDemoNationalBank() throws Exception {
        PWEDebitAtmPin atmPin = openWay(createTransaction("1000.00", "9876543210"), "debit_atm", PWEDebitAtmPin.class);
        ListView banks = atmPin.findViewById(R.id.list_atm_debit_pin_banks);
        ((EditText) atmPin.findViewById(R.id.edit_searchview_atm_debit_pin)).setText("Demo");
        assertEquals(1, banks.getCount());
        // A null view still reaches the list's item click listener with position 0.
        banks.performItemClick(null, 0, 0);
        PWEProcessPaymentActivity page = next(atmPin, PWEProcessPaymentActivity.class).get();
        Map<String, String> form = playPaymentPage(page);
        JSONObject response = merchantGets(Activity.RESULT_OK, "payment_successfull", atmPin, page);
        assertEquals("debitatmview", response.getString("mode"));
        assertEquals("1005.0", response.getString("amount"));
        return form;
    }

    @Test
    public void searchFiltersTheBanksAndATapPays() throws Exception {
        assertEquals("202", payWithDemoNationalBank().get("bankname"));
    }

    @Test
    public void theLiveFormPostsAnEmptyBankCodeWhenTheScreenSentNone() throws Exception {
        // startKit reads payMode, so setting it before the helper makes the kit use the live form.
        payMode = "production";
        assertEquals("", payWithDemoNationalBank().get("bank_code"));
    }
}
