/*
 * Covers paying with a saved card and deleting one, for a single customer whose email keys the
 * gateway's saved-card list. A shared helper picks the second card, types a CVV, proceeds and pins
 * the posted card id. The tests then check three things: what reaches the merchant; that a refused
 * CVV leaves the screen open and the transaction pending; and that a deletion shows up on screen,
 * in the kit's local store and in the gateway configuration.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedCardPaymentTest extends KitTestSupport {
    private static final String CUSTOMER = "asha.verma@example.com";

    /** Opens the saved cards, picks the second (id 12) with that CVV, pays, and returns the page. */
    private PWEProcessPaymentActivity payWithSecondCard(SavedCardActivity saved, String cvv) throws Exception {
        // row(..., 1) is the second adapter row; the assertion below requires that it is
        // saved_card_id 12.
        row(saved.findViewById(R.id.rvCards), 1).performClick();
        ((EditText) saved.findViewById(R.id.selected_edit_cvv_number)).setText(cvv);
        saved.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity page = next(saved, PWEProcessPaymentActivity.class).get();
        assertEquals("12", playPaymentPage(page).get("saved_card_id"));
        return page;
    }

    @Test
    public void paysWithASavedCardAndItsCvv() throws Exception {
        SavedCardActivity saved = openWay(createTransaction("1000.00", "9876543210", CUSTOMER), "saved_card", SavedCardActivity.class);
        PWEProcessPaymentActivity page = payWithSecondCard(saved, "123");
        JSONObject response = merchantGets(Activity.RESULT_OK, "payment_successfull", saved, page);
        assertEquals("savedcardview", response.getString("mode"));
        // 1015.0 is the 1000.00 plus 15.00 of fee: the gateway's savedcard fee, or its creditcard
        // fee when no savedcard fee is set.
        assertEquals("1015.0", response.getString("amount"));
    }

    @Test
    public void aCvvTheGatewayRefusesKeepsTheScreen() throws Exception {
        String key = createTransaction("1000.00", "9876543210", CUSTOMER);
        SavedCardActivity saved = openWay(key, "saved_card", SavedCardActivity.class);
        // A two-digit CVV fails the gateway's 3-to-4-digit rule, so the page hands back
        // invalid_input_data instead of a payment result.
        PWEProcessPaymentActivity page = payWithSecondCard(saved, "12");
        assertEquals("invalid_input_data", shadowOf(page).getResultIntent().getStringExtra("result"));
        // After the page's result is delivered, the saved-card screen must stay open, and the
        // gateway must not have decided the transaction.
        returnResult(page, saved);
        assertFalse(saved.isFinishing());
        assertEquals("pending", gateway.transaction(key).getString("status"));
    }

    @Test
    public void deletingACardRemovesItFromTheListAndTheStoredCards() throws Exception {
        SavedCardActivity saved = openWay(createTransaction("1000.00", "9876543210", CUSTOMER), "saved_card", SavedCardActivity.class);
        RecyclerView cards = saved.findViewById(R.id.rvCards);
        row(cards, 0).findViewById(R.id.img_delete_saved_card).performClick();
        // The deletion waits on a gateway call, so the test polls until only one row is left.
        waitFor(() -> cards.getAdapter().getItemCount() == 1);
        assertEquals("5555 XXXX XXXX 4444", ((TextView) row(cards, 0).findViewById(R.id.text_saved_card_number)).getText().toString());
        JSONArray stored = new JSONArray(new MerchentPaymentInfoHandler(saved).getSavedCards());
        assertEquals(1, stored.length());
        // The card that remains is id 12, which shows that row 0, the deleted one, was the other
        // card.
        assertEquals(12, stored.getJSONObject(0).getInt("saved_card_id"));
        assertEquals(1, gateway.config().getJSONObject("saved_cards").getJSONArray(CUSTOMER).length());
    }
}
