/*
 * PWEDiscountCodeHelper calls applySelectedDiscountCode before it applies a tapped code, and calls
 * setBasicPaymentInfo only after the gateway accepts a code and its amounts are stored.
 */
package listeners;

import datamodels.DiscountCodeDataModel;

import org.json.JSONObject;

/**
 * The screen that offers discount codes. validateApplyDiscount checks the screen's own fields
 * before a code goes to the gateway, and answers status, error_message, bin_number,
 * bank_wallet_name and card_id; setBasicPaymentInfo redraws the amounts.
 */
public interface DiscountCodeListener {
    JSONObject validateApplyDiscount(String discount_code);

    void applySelectedDiscountCode(DiscountCodeDataModel model, int position);

    void setBasicPaymentInfo();
}
