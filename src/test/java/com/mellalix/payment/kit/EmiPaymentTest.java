/*
 * Pays in instalments through the EMI screen for a 6000.00 transaction, whose total there is
 * 6120.0. openEmi waits until the gateway's answer fills the popular banks grid. A test then picks
 * a bank, through the grid or search_spinner, and payWithPlan picks a plan row, enters a card and
 * opens the payment page. The posted emi_dict field is a JSON string that names the plan and the
 * bank. The last test points the test base URL at a path that answers 404, to check the retry
 * toast.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import datamodels.PWEStaticDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmiPaymentTest extends KitTestSupport {
    private String key;
    private PWEEmiActivity emi;

    /** Opens EMI for 6000.00 (6120.0 with the fee) once the gateway's plans have arrived. */
    private void openEmi() throws Exception {
        key = createTransaction("6000.00", "9876543210");
        emi = openWay(key, "emi", PWEEmiActivity.class);
        GridView banks = emi.findViewById(R.id.popular_banks_grid);
        // The banks arrive over the network, so the grid stays empty until the looper delivers
        // them.
        waitFor(() -> banks.getCount() > 0);
    }

    /** Picks the plan at that row, enters the card and pays; returns the page that opens. */
    private PWEProcessPaymentActivity payWithPlan(int plan, String number) {
        // Plan rows exist only after a bank is picked; row() lays the list out so the holder can
        // be found.
        row(emi.findViewById(R.id.rv_emi_plans), plan).performClick();
        emi.findViewById(R.id.btn_next_emi).performClick();
        ((EditText) emi.findViewById(R.id.edit_card_number)).setText(number);
        ((EditText) emi.findViewById(R.id.edit_name_on_card)).setText("Asha Rao");
        ((Spinner) emi.findViewById(R.id.spin_deb_exp_month)).setSelection(12);
        ((Spinner) emi.findViewById(R.id.spin_deb_exp_yr)).setSelection(2);
        ((EditText) emi.findViewById(R.id.edit_cvv_number)).setText("123");
        emi.findViewById(R.id.button_proceed_for_payment).performClick();
        // Reads the page that the proceed click started; next fails if any other screen was
        // started.
        return next(emi, PWEProcessPaymentActivity.class).get();
    }

    @Test
    public void paysInInstalmentsWithAPlanOfTheChosenBank() throws Exception {
        openEmi();
        ((GridView) emi.findViewById(R.id.popular_banks_grid)).performItemClick(null, 0, 0);
        RecyclerView plans = emi.findViewById(R.id.rv_emi_plans);
        // Bank 0 offers three plans. The row at 1 shows an instalment of 1062.05 and is the one
        // paid; the page posts it as emi_id SMPB-6.
        assertEquals(3, plans.getAdapter().getItemCount());
        assertEquals("1062.05", ((TextView) row(plans, 1).findViewById(R.id.txt_emi_instalment)).getText().toString());
        PWEProcessPaymentActivity page = payWithPlan(1, "4111111111111111");
        JSONObject dict = new JSONObject(playPaymentPage(page).get("emi_dict"));
        assertEquals("SMPB-6", dict.getString("emi_id"));
        assertEquals("SMPB", dict.getString("bank_code"));
        JSONObject response = merchantGets(Activity.RESULT_OK, "payment_successfull", emi, page);
        assertEquals("emiview", response.getString("mode"));
        assertEquals("6120.0", response.getString("amount"));
    }

    @Test
    public void aCardTheBankRefusesFailsThePayment() throws Exception {
        openEmi();
        ((Spinner) emi.findViewById(R.id.search_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        PWEProcessPaymentActivity page = payWithPlan(0, "4000000000000002");
        assertEquals("DNBK", new JSONObject(playPaymentPage(page).get("emi_dict")).getString("bank_code"));
        // A declined card ends with RESULT_CANCELED and payment_failed, and the gateway records
        // failure.
        JSONObject response = merchantGets(Activity.RESULT_CANCELED, "payment_failed", emi, page);
        assertEquals("Card declined by the issuing bank", response.getString("error_Message"));
        assertEquals("failure", gateway.transaction(key).getString("status"));
    }

    @Test
    public void plansAnsweredWithAnErrorStatusAskToTryAgain() throws Exception {
        // Starts the kit first so its payment info is stored, then builds the EMI screen directly,
        // without the options screen.
        startKit(createTransaction("6000.00", "9876543210"));
        // The gateway answers 404, with no body, under this path.
        PWEStaticDataModel.REST_BASE_URL_TEST = baseUrl + "/gone";
        // Built after the URL change, so its request goes to the failing path; startGateway sets
        // the URL again before the next test.
        Robolectric.buildActivity(PWEEmiActivity.class).setup();
        waitFor(() -> "Please try again".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
