/*
 * Follows the kit from the merchant's start intent through its first screen. The tests cover
 * coupon choice within the allowed worth, the step to the payment options, a full net banking
 * payment whose result must travel back to the first screen, the session countdown that ends the
 * kit, and an access key the gateway does not know. Every result check reads the first activity,
 * because that is the one the merchant's app gets its answer from.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import datamodels.PWEStaticDataModel;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start: the merchant's intent, the coupons, the session timer and the result it hands back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends KitTestSupport {

    private static void tapCoupon(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // must already be laid out when this is called.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardviewCoupons).performClick();
    }

    @Test
    public void couponsWithinTheAllowedWorthGoOnToTheOptionsAndThePaymentsResultReturns() throws Exception {
        String key = createTransaction("1000.00", "9876543210");
        startKit(key);
        RecyclerView coupons = start.findViewById(R.id.rv_coupons);
        tapCoupon(coupons, 0);
        tapCoupon(coupons, 1);
        // The first coupon brings the selected worth to 100, and the second would go past the
        // allowed worth, so the kit refuses it and the worth stays at 100.
        assertEquals("Sorry ! you can not select more coupons", ShadowToast.getTextOfLatestToast());
        assertEquals(100.0, PWEStaticDataModel.SELECTED_COUPON_WORTH, 0);
        start.findViewById(R.id.button_coupons_continue).performClick();
        options = next(start, PWEPaymentOptionActivity.class).get();
        assertEquals(" \u20b9 1000.0", ((TextView) options.findViewById(R.id.text_payble_amt_pay_options)).getText().toString());
        // Nine ways to pay are expected; position 2, tapped below, must open net banking.
        assertEquals(9, ((GridView) options.findViewById(R.id.list_payment_option)).getCount());

        ((GridView) options.findViewById(R.id.list_payment_option)).performItemClick(null, 2, 2);
        PWENetBankingActivity netBanking = next(options, PWENetBankingActivity.class).get();
        ((GridView) netBanking.findViewById(R.id.popular_banks_grid)).performItemClick(null, 1, 1);
        netBanking.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(netBanking, PWEProcessPaymentActivity.class).get();
        assertEquals("[C101]", playPaymentPage(page).get("selected_coupon"));
        Intent result = resultToMerchant(netBanking, page);
        assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
        // The first screen relays the page's payment_response unchanged, which shows that the
        // result passed through every screen in between.
        assertEquals(shadowOf(page).getResultIntent().getStringExtra("payment_response"), result.getStringExtra("payment_response"));
        assertEquals("payment_successfull", result.getStringExtra("result"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void theSessionRunsOutOnAnOpenScreen() throws Exception {
        ActivityController<PWECouponsActivity> kit = startKit(createTransaction("1000.00", "9876543210"));
        start.findViewById(R.id.button_coupons_continue).performClick();
        options = next(start, PWEPaymentOptionActivity.class).get();
        kit.pause();
        // idleFor moves Robolectric's main-looper clock forward without waiting; the expected
        // 09:55 is a 10:00 session less 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Toolbar toolbar = options.findViewById(R.id.toolbar);
        assertEquals(" 09:55 ", toolbar.getMenu().findItem(R.id.menu_txn_session_time).getTitle().toString());
        // 600 more seconds brings the clock to 605, past the 600-second session, so the timer
        // title turns to Session Expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertEquals("Session Expired", toolbar.getMenu().findItem(R.id.menu_txn_session_time).getTitle().toString());
        Intent result = resultToMerchant();
        assertEquals("txn_session_timeout", result.getStringExtra("result"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start).getResultCode());
    }

    @Test
    public void anUnknownAccessKeyEndsTheKitWithTheGatewaysMessage() throws Exception {
        // The gateway answers an unknown key with status false and Invalid access key. The kit
        // ends at once with error_server_error and passes the message on under error.
        startKit("no-such-key");
        Intent result = shadowOf(start).getResultIntent();
        assertEquals("error_server_error", result.getStringExtra("result"));
        assertEquals("Invalid access key", new JSONObject(result.getStringExtra("payment_response")).getString("error"));
    }
}
