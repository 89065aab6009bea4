/*
 * Works out every amount from the stored payment info on each call, with nothing kept here, so
 * whatever resetAppliedCouponFlag stores shows at the next getter call. Parsing gives way rather
 * than failing: an unparsable amount counts as 0, and unparsable surcharge or discount JSON counts
 * as no fee or no discount. Every public getter returns the rounded string from format.
 */
package helper;

import android.content.Context;

import PWESharedPreferences.MerchentPaymentInfoHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The amounts that a screen shows and pays, from the stored payment info: the transaction amount,
 * the convenience fee of the mode (the customer surcharge details, when the merchant charges it),
 * and the amounts of an applied discount code, as the gateway reckoned them for its mode.
 * A zero amount is the literal "0.0", which the screens compare against.
 */
public class PayAmountHelper {
    private final MerchentPaymentInfoHandler payinfoHandler;

    public PayAmountHelper(Context context) {
        payinfoHandler = new MerchentPaymentInfoHandler(context);
    }

    private static String format(double amount) {
        if (amount == 0) {
            return "0.0";
        }
        // The amount is rounded to two decimals with trailing zeros dropped: 1234.567 gives
        // "1234.57", 100.5 gives "100.5" and 100 gives "100.0".
        return String.valueOf(Math.round(amount * 100) / 100.0);
    }

    private double amount() {
        try {
            // An amount that does not parse as a number counts as 0, so the getters show "0.0".
            return Double.parseDouble(payinfoHandler.getPayAmountStr());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double convenienceFee(String mode) {
        // The fee applies only when the surcharge flag is exactly 1. The mode string is the key in
        // the details JSON, so with {"upi":12.5} and an amount of 500, getPaymentAmountStr("upi")
        // is "512.5" and any other mode gives "500.0".
        if (payinfoHandler.getIsCustomerSurcharge() != 1) {
            return 0;
        }
        try {
            return new JSONObject(payinfoHandler.getCustomerSurchargeDetails()).optDouble(mode, 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    /** The applied code's amounts when it was applied for this mode, else null. */
    private JSONObject discountDetails(String mode_for_discount) {
        if (!payinfoHandler.getIsDiscountCouponApplied()) {
            return null;
        }
        try {
            JSONObject details = new JSONObject(payinfoHandler.getAppliedDiscountDetails());
            // Amounts stored for another mode are ignored, so a code applied on one screen leaves
            // other modes at their plain amounts.
            return mode_for_discount.equals(details.optString("mode")) ? details : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores whether a discount code is applied, its code, its type, and the gateway's amounts for
     * it (a JSON object: mode, discount, discounted_amount, convenience_fee).
     */
    public void resetAppliedCouponFlag(boolean is_applied, String code, String type, String details) {
        payinfoHandler.setIsDiscountCouponApplied(is_applied);
        payinfoHandler.setAppliedDiscountCouponCode(code);
        payinfoHandler.setAppliedDiscountType(type);
        // "" is stored as "{}", which parses but has no mode, so discountDetails then returns
        // null.
        payinfoHandler.setAppliedDiscountDetails(details.isEmpty() ? "{}" : details);
    }

    public String getInitialPaymentAmountStr() {
        return format(amount());
    }

    public String getConvenienceFeeStr(String mode) {
        return format(convenienceFee(mode));
    }

    /** The amount with the mode's convenience fee. */
    public String getPaymentAmountStr(String mode) {
        return format(amount() + convenienceFee(mode));
    }

    public String getDiscountAmountStr(String mode_for_discount) {
        JSONObject details = discountDetails(mode_for_discount);
        return format(details == null ? 0 : details.optDouble("discount", 0));
    }

    /** The amount less the discount, before the fee. */
    public String getDiscountedAmountPayableStr(String mode_for_discount) {
        JSONObject details = discountDetails(mode_for_discount);
        // Falls back to the plain amount when no code is applied for this mode or the stored
        // details lack discounted_amount.
        return format(details == null ? amount() : details.optDouble("discounted_amount", amount()));
    }

    public String getDiscountedConvenienceFeeStr(String mode_for_discount) {
        JSONObject details = discountDetails(mode_for_discount);
        return format(details == null ? 0 : details.optDouble("convenience_fee", 0));
    }

    /** What is paid with the code: the discounted amount and its fee. */
    public String getDiscountedPaymentAmountStr(String mode_for_discount) {
        JSONObject details = discountDetails(mode_for_discount);
        if (details == null) {
            // With no code for this mode, the result is the plain amount with no convenience fee
            // added.
            return format(amount());
        }
        // Stored discounted_amount 450 and convenience_fee 9 give "459.0".
        return format(details.optDouble("discounted_amount", amount()) + details.optDouble("convenience_fee", 0));
    }
}
