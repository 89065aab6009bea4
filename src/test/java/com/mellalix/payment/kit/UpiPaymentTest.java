/*
 * Exercises the UPI screen's three paths: a collect request to the customer's address, a QR
 * request, and a Google Pay request handed to the app under request code 123. Only status polling
 * decides collect and QR requests, and the tests steer its timing through the gateway config's
 * upi_success_after_checks. For that reason most tests wait for the screen to finish rather than
 * for a particular call. The key field lets each test read its transaction's state at the gateway.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import datamodels.PWEStaticDataModel;
import datamodels.PWEUPIOptionsDataModel;

import gateway.GatewayStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** UPI collect and QR with status polling, and Google Pay, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpiPaymentTest extends KitTestSupport {
    /**
     * Set by open; a test that opens twice can only see the second transaction.
     */
    private String key;

    /** Opens the UPI screen for a new transaction, taps the option and lays the screen out again. */
    private PWEUpiActivity open(String option) throws Exception {
        key = createTransaction("1000.00", "9876543210");
        PWEUpiActivity upi = openWay(key, "upi", PWEUpiActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = upi.findViewById(R.id.grid_upi_options);
        // getChildCount counts only laid-out children, and child i is matched with item i, so this
        // assumes the grid's first visible position is 0.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((PWEUPIOptionsDataModel) grid.getItemAtPosition(i)).getKey().equals(option)) {
                grid.getChildAt(i).findViewById(R.id.linear_upi_option_root).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        layOut(upi);
        return upi;
    }

    /** Enters the user part of the address and proceeds. */
    private static PWEUpiActivity proceed(PWEUpiActivity upi, String user) {
        ((EditText) upi.findViewById(R.id.edit_upi_username)).setText(user);
        upi.findViewById(R.id.button_proceed_for_payment).performClick();
        return upi;
    }

    private PWEUpiActivity pay(String option, String user) throws Exception {
        return proceed(open(option), user);
    }

    /** Waits for the screen's result, checks what reaches the merchant, returns its payment_response. */
    private JSONObject result(PWEUpiActivity upi, int code, String result) throws Exception {
        // Waits for the screen to finish; merchantGets then reads the result it left.
        waitFor(upi::isFinishing);
        return merchantGets(code, result, upi);
    }

    /** The Google Pay app's request (request 123), as the kit started it. */
    private ShadowActivity.IntentForResult googlePayRequest(PWEUpiActivity upi) {
        // The app is launched only after the gateway answers submitInitiateGPay, so the test polls
        // rather than reading at once.
        waitFor(() -> shadowOf(upi).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(upi).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        return request;
    }

    @Test
    public void collectPaysAfterPolling() throws Exception {
        PWEUpiActivity upi = pay("demoupi", "asha");
        JSONObject response = result(upi, Activity.RESULT_OK, "payment_successfull");
        assertEquals("success", response.getString("status"));
        assertEquals("upiview", response.getString("mode"));
        assertEquals("asha@demobank", gateway.transaction(key).getString("upi_va"));
    }

    @Test
    public void collectDeclinedByThePayerFails() throws Exception {
        // A user part starting with fail makes the gateway, at the deciding check, fail the
        // request with Declined by the payer.
        JSONObject response = result(pay("demoupi", "failasha"), Activity.RESULT_CANCELED, "payment_failed");
        assertEquals("Declined by the payer", response.getString("error_Message"));
    }

    @Test
    public void collectCancelledFromTheSheet() throws Exception {
        // 99 checks keep the request pending for the whole test, so only the cancel can end it.
        gateway.config().put("upi_success_after_checks", 99);
        PWEUpiActivity upi = pay("demoupi", "asha");
        waitFor(() -> upi.allowCancel);
        upi.mBottomSheetDialog.findViewById(R.id.button_cancel_upi_request).performClick();
        JSONObject response = result(upi, Activity.RESULT_CANCELED, "payment_failed");
        assertEquals("Cancelled by user", response.getString("error_Message"));
    }

    @Test
    public void statusCheckThatCannotReachTheGatewayEndsWithServerError() throws Exception {
        // The screen built its initiate URL when it opened; the status checks go to a stopped stand-in.
        GatewayStandIn stopped = new GatewayStandIn();
        PWEUpiActivity upi = pay("demoupi", "asha");
        // Starting and then stopping the second server leaves a loopback port with nothing
        // listening, so every later status check fails to connect.
        PWEStaticDataModel.REST_BASE_URL_TEST = stopped.start();
        stopped.stop();
        assertEquals("Server error", result(upi, Activity.RESULT_CANCELED, "error_server_error").getString("error"));
    }

    @Test
    public void closingTheScreenStopsTheStatusChecks() throws Exception {
        gateway.config().put("upi_success_after_checks", 99);
        PWEUpiActivity upi = pay("demoupi", "asha");
        waitFor(() -> upi.is_check_status_timer_started);
        opened.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The half-second sleep lets a check that is already in flight reach the gateway before
        // the baseline count is taken.
        Thread.sleep(500);
        int checks = gateway.transaction(key).getInt("checks");
        // 35 rounds of 100 ms give any timer that survived about 3.5 seconds to fire; the count
        // must not change.
        for (int i = 0; i < 35; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(checks, gateway.transaction(key).getInt("checks"));
    }

    @Test
    public void qrShowsTheLinkAndPaysAfterPolling() throws Exception {
        PWEUpiActivity upi = pay("upi_qr", "");
        waitFor(() -> upi.allowCancel);
        WebView qr = upi.mBottomSheetDialog.findViewById(R.id.image_pwe_upi_qr_to_scan);
        // The QR page URL carries the upi link URL-encoded in chl, with pa set to the config's
        // merchant_vpa.
        assertTrue(shadowOf(qr).getLastLoadedUrl().contains("chl=upi%3A%2F%2Fpay%3Fpa%3Ddemostore%40samplebank"));
        assertEquals("success", result(upi, Activity.RESULT_OK, "payment_successfull").getString("status"));
    }

    @Test
    public void qrWithoutALinkEndsWithTheQrErrorAndChecksNoMore() throws Exception {
        // Without merchant_vpa, the gateway answers with an empty qr_link, and the screen must end
        // with the QR error instead of polling.
        gateway.config().remove("merchant_vpa");
        gateway.config().put("upi_success_after_checks", 1);
        PWEUpiActivity upi = pay("upi_qr", "");
        waitFor(upi::isFinishing);
        // A status check sent after the result would decide the payment and replace the result.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject response = result(upi, Activity.RESULT_CANCELED, "error_server_error");
        assertEquals(PWEStaticDataModel.UPIQR_ERROR_STR, response.getString("error"));
        // checks stays 0 because the screen never sent a status check for this transaction.
        assertEquals(0, gateway.transaction(key).getInt("checks"));
    }

    @Test
    public void googlePayCancelledInTheAppIsCancelledAtTheGateway() throws Exception {
        PWEUpiActivity upi = pay("gpay", "");
        ShadowActivity.IntentForResult request = googlePayRequest(upi);
        JSONObject details = new JSONObject(request.intent.getStringExtra("paymentDataRequest"));
        // The app request's transactionId must be the gpay_id that the gateway created in
        // submitInitiateGPay; postApp matches on it later.
        assertEquals(gateway.transaction(key).getString("gpay_id"), details.getJSONArray("allowedPaymentMethods")
                .getJSONObject(0).getJSONObject("parameters").getString("transactionId"));
        // RESULT_CANCELED from the app makes the kit call the gateway's cancel, which fails the
        // pending app request with Cancelled by user.
        shadowOf(upi).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        JSONObject response = result(upi, Activity.RESULT_CANCELED, "payment_failed");
        assertEquals("Cancelled by user", response.getString("error_Message"));
    }

    @Test
    public void googlePayPaysWithThePaymentData() throws Exception {
        PWEUpiActivity upi = pay("gpay", "");
        ShadowActivity.IntentForResult request = googlePayRequest(upi);
        String data = "{\"apiVersion\":2,\"apiVersionMinor\":0,\"paymentMethodData\":{\"type\":\"UPI\",\"tokenizationData\":"
                + "{\"type\":\"DIRECT\",\"token\":\"" + gateway.transaction(key).getString("gpay_id") + "\"}}}";
        shadowOf(upi).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("paymentData", data));
        JSONObject response = result(upi, Activity.RESULT_OK, "payment_successfull");
        assertEquals("gpayview", response.getString("mode"));
    }

    @Test
    public void googlePayErrorCodeFailsThePaymentThroughPolling() throws Exception {
        PWEUpiActivity upi = pay("gpay", "");
        ShadowActivity.IntentForResult request = googlePayRequest(upi);
        // Result code 1 is the app's error path. The kit reports error 409 to submitPostGPay,
        // which fails the request, and polling then delivers the failure as BUYER_ACCOUNT_ERROR.
        shadowOf(upi).receiveResult(request.intent, 1, new Intent().putExtra("errorCode", 409));
        JSONObject response = result(upi, Activity.RESULT_CANCELED, "payment_failed");
        assertEquals("BUYER_ACCOUNT_ERROR", response.getString("error_Message"));
    }

    @Test
    public void googlePayRefusedByTheGatewayShowsItsReason() throws Exception {
        PWEUpiActivity upi = open("gpay");
        // Turning is_gpay off after the screen has opened means only submitInitiateGPay refuses,
        // so the gateway's error reaches the toast and the screen stays open.
        gateway.config().put("is_gpay", 0);
        proceed(upi, "");
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("This payment mode is not enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(upi.isFinishing());
    }
}
