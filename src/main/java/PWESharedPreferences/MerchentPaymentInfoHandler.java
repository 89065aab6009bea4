/*
 * Keeps the current transaction's payment info in one private SharedPreferences file, one typed
 * key per field, so any screen can build its own handler from a Context and read what the start
 * stored. PWECouponsActivity writes the access key and mode first, then every other field once the
 * gateway answers, and the screens read them later. Each setter writes through apply(), so a read
 * in the same process right after sees the new value while the disk write may still be pending.
 * Getters fall back to fixed defaults when a key was never written: empty text, "0.0", 0, false,
 * "[]" or "{}".
 */
package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The payment info of the current transaction, as the start (PWECouponsActivity) loads it from the
 * gateway, and the applied discount code. Every screen reads it from here.
 */
public class MerchentPaymentInfoHandler {
    /**
     * Every handler built on any Context of the app shares this one store, since
     * getSharedPreferences returns the same store for the same name.
     */
    private final SharedPreferences prefs;

    public MerchentPaymentInfoHandler(Context context) {
        prefs = context.getSharedPreferences("pwe_merchant_payment_info", Context.MODE_PRIVATE);
    }

    /**
     * Each put opens and applies its own editor, so setting several fields is several separate
     * writes, with no batch that commits them together.
     */
    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Empty until the start stores the access key; the start also stores "" when the merchant's
     * intent had no access_key extra.
     */
    public String getMerchantAccessKey() { return prefs.getString("access_key", ""); }
    public void setMerchantAccessKey(String value) { put("access_key", value); }

    public String getMerchantTxnId() { return prefs.getString("txnid", ""); }
    public void setMerchantTxnId(String value) { put("txnid", value); }

    // "test" for the test gateway; any other value means production.
    public String getPaymentMode() { return prefs.getString("pay_mode", ""); }
    public void setPaymentMode(String value) { put("pay_mode", value); }

    /**
     * Kept as the text the gateway sent, with no parsing here; the "0.0" default stands until the
     * payment info is stored.
     */
    public String getPayAmountStr() { return prefs.getString("amount", "0.0"); }
    public void setPayAmountStr(String value) { put("amount", value); }

    /**
     * The is_ flags are ints that read 0 when never stored; the start stores the gateway's value
     * through optInt, which also gives 0 when the answer leaves the key out.
     */
    public int getIsEnableDebit() { return prefs.getInt("is_debit", 0); }
    public void setIsEnableDebit(int value) { put("is_debit", value); }

    public int getIsCreditEnable() { return prefs.getInt("is_credit", 0); }
    public void setIsCreditEnable(int value) { put("is_credit", value); }

    public int getIsEnableNetBanking() { return prefs.getInt("is_netbanking", 0); }
    public void setIsEnableNetBanking(int value) { put("is_netbanking", value); }

    public int getIsEnableCashcard() { return prefs.getInt("is_cashcard", 0); }
    public void setIsEnableCashcard(int value) { put("is_cashcard", value); }

    public int getIsAtmPinEnable() { return prefs.getInt("is_atm_pin", 0); }
    public void setIsAtmPinEnable(int value) { put("is_atm_pin", value); }

    public int getIsUPIEnable() { return prefs.getInt("is_upi", 0); }
    public void setIsUPIEnable(int value) { put("is_upi", value); }

    public int getIsEMIEnable() { return prefs.getInt("is_emi", 0); }
    public void setIsEMIEnable(int value) { put("is_emi", value); }

    public int getIsSavedCard() { return prefs.getInt("is_saved_card", 0); }
    public void setIsSavedCard(int value) { put("is_saved_card", value); }

    public int getIsOlaMoneyEnabled() { return prefs.getInt("is_ola_money", 0); }
    public void setIsOlaMoneyEnabled(int value) { put("is_ola_money", value); }

    public int getIsEnableGpay() { return prefs.getInt("is_gpay", 0); }
    public void setIsEnableGpay(int value) { put("is_gpay", value); }

    public int getIsCReasonEabled() { return prefs.getInt("is_cancel_reason", 0); }
    public void setIsCReasonEabled(int value) { put("is_cancel_reason", value); }

    // JSON array of the cancellation reasons, without the free-text "other".
    public String getCancellationReasons() { return prefs.getString("cancel_reasons", "[]"); }
    public void setCancellationReasons(String value) { put("cancel_reasons", value); }

    // JSON array of the card types: card_type, card_reg_exp, card_type_image.
    public String getCardTypes() { return prefs.getString("card_types", "[]"); }
    public void setCardTypes(String value) { put("card_types", value); }

    // JSON array of the saved cards: saved_card_id, saved_card_number, card_type.
    public String getSavedCards() { return prefs.getString("saved_cards", "[]"); }
    public void setSavedCards(String value) { put("saved_cards", value); }

    public int getIsCustomerSurcharge() { return prefs.getInt("is_customer_surcharge", 0); }
    public void setIsCustomerSurcharge(int value) { put("is_customer_surcharge", value); }

    // JSON object of the convenience fee of each mode for this amount, e.g. {"netbanking":10.0}.
    public String getCustomerSurchargeDetails() { return prefs.getString("customer_surcharge_details", "{}"); }
    public void setCustomerSurchargeDetails(String value) { put("customer_surcharge_details", value); }

    /**
     * A boolean, unlike the int mode flags, and false until the payment info is stored.
     */
    public boolean getIsDiscountCouponEnabled() { return prefs.getBoolean("is_discount_enabled", false); }
    public void setIsDiscountCouponEnabled(boolean value) { put("is_discount_enabled", value); }

    // JSON array of the discount codes that the merchant offers.
    public String getDiscountCodes() { return prefs.getString("discount_codes", "[]"); }
    public void setDiscountCodes(String value) { put("discount_codes", value); }

    /**
     * storePaymentInfo never writes the applied-code fields, so they hold whatever was last
     * written to this file until they are set again.
     */
    public boolean getIsDiscountCouponApplied() { return prefs.getBoolean("is_discount_applied", false); }
    public void setIsDiscountCouponApplied(boolean value) { put("is_discount_applied", value); }

    public String getAppliedDiscountCouponCode() { return prefs.getString("applied_discount_code", ""); }
    public void setAppliedDiscountCouponCode(String value) { put("applied_discount_code", value); }

    public String getAppliedDiscountType() { return prefs.getString("applied_discount_type", ""); }
    public void setAppliedDiscountType(String value) { put("applied_discount_type", value); }

    // The gateway's amounts for the applied code, a JSON object.
    public String getAppliedDiscountDetails() { return prefs.getString("applied_discount_details", "{}"); }
    public void setAppliedDiscountDetails(String value) { put("applied_discount_details", value); }
}
