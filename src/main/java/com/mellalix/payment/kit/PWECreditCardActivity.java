/*
 * The constructor overwrites the debit defaults before onCreate, which reads them for the label,
 * the fee and the payment extras.
 */
package com.mellalix.payment.kit;

/**
 * Pays by credit card: the debit card screen, paying as "creditcard" with that mode's
 * convenience fee.
 */
public class PWECreditCardActivity extends PWEDebitCardActivity {
    public PWECreditCardActivity() {
        paymentoption = "creditcard";
        mode_selected = "creditcard";
        card_details_label = " Credit Card Details";
    }
}
