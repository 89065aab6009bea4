/*
 * Stand-in for the Google Pay in-app client (not served by any registry): reads the payment data
 * from the reply to PaymentsClient.loadPaymentData.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.content.Intent;

public class WalletUtils {
    public static String getPaymentDataFromIntent(Intent data) {
        return data == null ? null : data.getStringExtra("paymentData");
    }
}
