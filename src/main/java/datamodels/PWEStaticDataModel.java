/*
 * Holds static state shared by the screens of the kit: gateway base hosts, failure texts, the
 * encryption key, session timer counters, coupon worth totals, and the parallel label and image
 * arrays of the options list. Every field is public static, so the process holds one copy and a
 * change made from any screen is seen by all the others.
 */
package datamodels;

import com.mellalix.payment.kit.PWECouponsActivity;
import com.mellalix.payment.kit.R;

/**
 * Values shared by every screen of the kit. The gateway hosts are public and not final, so that a
 * host app (or a test) can point the kit at another gateway before it starts.
 */
public class PWEStaticDataModel {
    public static String REST_BASE_URL = "https://pay.mellalix.in";
    public static String REST_BASE_URL_TEST = "https://testpay.mellalix.in";
    // Base of the QR image service; the UPI screen appends "chart?cht=qr...".
    public static String UPI_QR_BASE = "https://chart.googleapis.com/";

    /**
     * Failure message texts shared by all screens; like the hosts, they are not final and can be
     * replaced.
     */
    public static String SERVER_ERROR_STR = "Server error";
    public static String ERROR_DESC_STR = "Something went wrong, please try again.";
    public static String BANK_BACK_PRESSED_STR = "Transaction stopped by the user.";
    public static String UPIQR_ERROR_STR = "Unable to generate UPI QR code";
    public static String UPIQR_DESC_STR = "Please try other payment option.";

    // The RSA public key (X.509, Base64) that card fields are encrypted with.
    public static String public_key_for_rsa = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnJEqlymrJowplOBAmZrQmgSiCB4EpZ+4SfCP6Ag6K2YmmeenDV0VS9JIY+1JtlpP3xT+qGdnduoSyLaOtzp4fp/zzEnCnBaDizo9TNymP56JWY8e+U51R9g6v1mho4cNERpF92L8tWe4UfZmJ4/Ta8LQxozLF2XQHcP7hnfkaf9y+P/zjrgeHHX2zfTA/0C0D5X+izz4UobVxP1cXf1dBo46CWb3TLSo7j4df1GLqZ6tb0IvCGgxKXTdTqYuYU5RKwBImxR/jcEgjuvBKSawqsO683aRpMIEAhqvREeB512E5OKLOv0wcNto0cJCXCUIxEKYtemnlwMnTU3GsN4tYQIDAQAB";

    /**
     * Empty until set; nothing in this class fills it.
     */
    public static String CUSTOMER_PHONE = "";

    public static int IS_APP_MINIMIZE = 0;
    // Written each second by the session timer of PWECouponsActivity.
    public static int TXN_SESSION_UPDATED_MINUTES = 0;
    /**
     * Seconds part of the same timer reading as the minutes field; both start at 0 and are only as
     * current as the last tick.
     */
    public static int TXN_SESSION_UPDATED_SECONDS = 0;

    // The coupon screen; it runs the session timer.
    public static PWECouponsActivity topActivityCoup;
    /**
     * Both start at 0 and are shared by every screen through this class.
     */
    public static double ALLOWED_COUPON_WORTH = 0;
    public static double SELECTED_COUPON_WORTH = 0;

    // The options list shows these labels in this order, with the image at the same index.
    public static String[] payOptions = {"Debit Card", "Credit Card", "Net Banking", "Paytm & Wallets",
            "Debit+ATM pin", "Saved Cards", "UPI", "EMI", "Ola-Money"};
    /**
     * Must keep the same length and order as payOptions: a label at index 3 pairs with the image
     * at index 3, so an option is added or removed in both arrays at the same place.
     */
    public static int[] imageId = {R.drawable.pwe_option_debit_card, R.drawable.pwe_option_credit_card,
            R.drawable.pwe_option_net_banking, R.drawable.pwe_option_wallet, R.drawable.pwe_option_debit_atm_pin,
            R.drawable.pwe_option_saved_card, R.drawable.pwe_option_upi, R.drawable.pwe_option_emi,
            R.drawable.pwe_option_ola_money};

    /**
     * Drawable ids used as default icons; changing one here changes it for every screen that reads
     * it.
     */
    public static int PWEDefaultPlaceholder = R.drawable.pwe_default_placeholder;
    public static int PWEDefaultSelectedIcon = R.drawable.pwe_default_selected_icon;
    public static int PWEDefaultBankPaymentIcon = R.drawable.pwe_default_bank_payment_icon;
    public static int PWEDefaultCloseIcon = R.drawable.pwe_default_close_icon;
    public static int PWEDefaultForwardIcon = R.drawable.pwe_default_forward_icon;
    public static int PWEDefaultDiscountIcon = R.drawable.pwe_default_discount_icon;
    public static int PWEDefaultCardTypeIcon = R.drawable.pwe_default_card_type_icon;
}
