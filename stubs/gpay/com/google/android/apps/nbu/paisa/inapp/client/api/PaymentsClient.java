/*
 * Stand-in for the Google Pay in-app client (not served by any registry). loadPaymentData starts
 * an activity for result with the payment request, as the client opens the Google Pay app. Nothing
 * here answers it, so it never reports a payment by itself: only a reply that a test gives to that
 * request does, with the payment data in the extra "paymentData".
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.app.Activity;
import android.content.Intent;

public class PaymentsClient {
    public static final String ACTION_LOAD_PAYMENT_DATA = "com.google.android.apps.nbu.paisa.inapp.client.api.LOAD_PAYMENT_DATA";

    public void loadPaymentData(Activity activity, String paymentDataRequestJson, int requestCode) {
        Intent intent = new Intent(ACTION_LOAD_PAYMENT_DATA);
        intent.putExtra("paymentDataRequest", paymentDataRequestJson);
        activity.startActivityForResult(intent, requestCode);
    }
}
