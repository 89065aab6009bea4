/*
 * Drives the net banking screen end to end under Robolectric. Each test creates a transaction at
 * the gateway, opens the net banking way, picks a bank from the popular grid or the searchable
 * spinner, proceeds, and lets the payment page post its form. The checks then read three places:
 * the fields the page posted, the results passed back towards the merchant, and the transaction
 * state the gateway holds.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetBankingPaymentTest extends KitTestSupport {

    @Test
    public void paysWithAPopularBank() throws Exception {
        String key = createTransaction("1000.00", "9876543210");
        PWENetBankingActivity netBanking = openWay(key, "net_bank", PWENetBankingActivity.class);
        GridView banks = netBanking.findViewById(R.id.popular_banks_grid);
        // performItemClick with a null view goes straight to the grid's item-click listener;
        // position 0 is expected to post bankname 101.
        banks.performItemClick(null, 0, 0);
        netBanking.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class).get();
        // playPaymentPage hands back the form the page posted, so this checks the bank actually
        // sent to the gateway rather than what the screen shows.
        assertEquals("101", playPaymentPage(page).get("bankname"));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        JSONObject response = merchantGets(Activity.RESULT_OK, "payment_successfull", netBanking, page);
        // 1010.0 is the charged amount: the gateway adds a 10.00 netbanking convenience fee to the
        // 1000.00 before it builds the final response.
        assertEquals("1010.0", response.getString("amount"));
        // The gateway decides the transaction as soon as the form arrives, so the status is
        // already final here.
        assertEquals("success", gateway.transaction(key).getString("status"));
    }

    @Test
    public void aBankTappedOfflineIsTheOnePaidOnceOnlineAgain() throws Exception {
        PWENetBankingActivity netBanking = openWay(createTransaction("1000.00", "9876543210"), "net_bank", PWENetBankingActivity.class);
        GridView banks = netBanking.findViewById(R.id.popular_banks_grid);
        banks.performItemClick(null, 0, 0);
        ConnectivityManager connectivity = (ConnectivityManager) netBanking.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the second tap happens offline; the test requires that it still
        // replaces the first tap's bank.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banks.performItemClick(null, 1, 1);
        // Restoring the saved NetworkInfo brings back the same connected state before proceeding.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        netBanking.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class).get();
        // DNBK belongs to grid position 1, so both the intent extra and the posted bankname (102)
        // must name it, not position 0's 101.
        assertEquals("DNBK", page.getIntent().getStringExtra("bankCode"));
        assertEquals("102", playPaymentPage(page).get("bankname"));
    }

    @Test
    public void paysWithAnotherBankFromTheSearchableList() throws Exception {
        String key = createTransaction("1000.00", "9876543210");
        PWENetBankingActivity netBanking = openWay(key, "net_bank", PWENetBankingActivity.class);
        Spinner others = netBanking.findViewById(R.id.search_spinner);
        // Spinner position 2 is expected to post bankname as the literal otherbank and
        // otherbankname as 107.
        others.setSelection(2);
        // Idling runs any selection callback queued on the main looper, so the choice has been
        // taken before the proceed tap.
        shadowOf(Looper.getMainLooper()).idle();
        netBanking.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class).get();
        Map<String, String> form = playPaymentPage(page);
        assertEquals("otherbank", form.get("bankname"));
        assertEquals("107", form.get("otherbankname"));
        // The mode in the final response is the paymentoption the page posted, which shows which
        // form the kit sent.
        assertEquals("netbankingview", merchantGets(Activity.RESULT_OK, "payment_successfull", netBanking, page).getString("mode"));
    }
}
