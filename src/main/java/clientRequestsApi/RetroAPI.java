/*
 * Declares the gateway calls for Retrofit; each POST sends its parameters as form fields and
 * returns the body as a String, so the Retrofit instance needs a string converter, which the start
 * supplies as ToStringConverterFactory. Every call except submitPostGPay carries the transaction's
 * access_key, which ties the request to the transaction the merchant created. A Call runs only
 * when it is executed or enqueued, and on Android Retrofit delivers enqueued callbacks on the main
 * thread, where the start dismisses its dialog.
 */
package clientRequestsApi;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The gateway's calls, form-encoded POSTs answered with JSON text. The paths are relative: the
 * screens build the base URL as REST_BASE_URL(_TEST) + "/webservice/", or + "/upi/" for the UPI
 * status and cancel calls.
 */
public interface RetroAPI {

    // The transaction's payment info, which the start stores for every screen.
    @FormUrlEncoded
    @POST("getPaymentInfo")
    Call<String> getPaymentInfo(@Field("access_key") String access_key);

    // status_cancel is 1 for a cancel by the user and 3 for a user-forced failure (test mode).
    @FormUrlEncoded
    @POST("userCancelRequest")
    Call<String> userCancelRequest(@Field("access_key") String access_key, @Field("status_cancel") int status_cancel,
                                   @Field("cancellation_reason") String cancellation_reason);

    /**
     * amount is text and is sent as given, with no number formatting applied here.
     */
    @FormUrlEncoded
    @POST("getEMIOptions")
    Call<String> getEMIOptions(@Field("access_key") String access_key, @Field("amount") String amount);

    @FormUrlEncoded
    @POST("checkOlaEligibilty")
    Call<String> checkOlaEligibilty(@Field("access_key") String access_key);

    /**
     * saved_card_id is the id taken from the saved_cards JSON, sent as text.
     */
    @FormUrlEncoded
    @POST("deleteSavedCard")
    Call<String> deleteSavedCard(@Field("access_key") String access_key, @Field("saved_card_id") String saved_card_id);

    /**
     * is_qr is a boolean field, which Retrofit sends as the text "true" or "false"; the other
     * fields are sent as the strings given.
     */
    @FormUrlEncoded
    @POST("submitInitiateUPI")
    Call<String> submitInitiateUPI(@Field("paymentoption") String paymentoption, @Field("upiVA") String upiVA,
                                   @Field("access_key") String access_key, @Field("selected_coupon") String selected_coupon,
                                   @Field("userAgent") String userAgent, @Field("device") String device,
                                   @Field("ismobile") String ismobile, @Field("discount_code") String discount_code,
                                   @Field("is_qr") boolean is_qr);

    /**
     * Takes the same identifying fields as submitInitiateUPI, minus ismobile, discount_code and
     * is_qr.
     */
    @FormUrlEncoded
    @POST("checkUpiTransactionStatus")
    Call<String> checkUpiTransactionStatus(@Field("paymentoption") String paymentoption, @Field("upiVA") String upiVA,
                                           @Field("access_key") String access_key, @Field("selected_coupon") String selected_coupon,
                                           @Field("userAgent") String userAgent, @Field("device") String device);

    /**
     * Takes only the access key, so the cancel names the transaction and no UPI address.
     */
    @FormUrlEncoded
    @POST("cancelUPIRequest")
    Call<String> cancelUPIRequest(@Field("access_key") String access_key);

    /**
     * Takes the same fields as submitInitiateUPI, minus upiVA and is_qr.
     */
    @FormUrlEncoded
    @POST("submitInitiateGPay")
    Call<String> submitInitiateGPay(@Field("paymentoption") String paymentoption, @Field("access_key") String access_key,
                                    @Field("selected_coupon") String selected_coupon, @Field("userAgent") String userAgent,
                                    @Field("device") String device, @Field("ismobile") String ismobile,
                                    @Field("discount_code") String discount_code);

    // upi_response is Google Pay's payment data, or the error that the kit built from its status code.
    @FormUrlEncoded
    @POST("submitPostGPay")
    Call<String> submitPostGPay(@Field("upi_response") String upi_response);

    // Checks a discount code for the mode and reckons its amounts (discount, discounted_amount,
    // convenience_fee); the screen's own fields (card BIN, bank, saved card, UPI address) go along.
    @FormUrlEncoded
    @POST("validateDiscountCode")
    Call<String> validateDiscountCode(@Field("access_key") String access_key, @Field("discount_code") String discount_code,
                                      @Field("mode_for_discount") String mode_for_discount, @Field("mode") String mode,
                                      @Field("bin_number") String bin_number, @Field("bank_wallet_name") String bank_wallet_name,
                                      @Field("card_id") String card_id, @Field("bank_code") String bank_code,
                                      @Field("upi_va") String upi_va);
}
