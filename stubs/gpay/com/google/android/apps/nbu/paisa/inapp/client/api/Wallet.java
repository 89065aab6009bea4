/*
 * Stand-in for the Google Pay in-app client (not served by any registry), with the members that
 * PWEUpiActivity calls. It does not pay: see PaymentsClient.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

public class Wallet {
    public static PaymentsClient getPaymentsClient() {
        return new PaymentsClient();
    }
}
