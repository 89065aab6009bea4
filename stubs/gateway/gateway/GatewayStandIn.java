/*
 * Stand-in for the payment gateway (mellalix), for the kit's tests and the start example: a small
 * HTTP server on 127.0.0.1 that answers the kit's calls (clientRequestsApi.RetroAPI), the payment
 * form that PWEProcessPaymentActivity posts, and the merchant-side call that creates a transaction.
 * Transactions are kept in memory; the merchant's configuration is the data file
 * stubs/gateway/merchant.json (read relative to the working directory, the project root). Card
 * fields arrive RSA-encrypted with the kit's public key (PWEStaticDataModel.public_key_for_rsa);
 * PRIVATE_KEY below is its private half.
 *
 * Every call is a form-encoded POST answered 200 with JSON; any other path or method is 404
 * (images too: the kit then shows its placeholder). An unknown access_key gets status false.
 * Every answer is computed from the request and the state by these rules:
 *
 * Transactions
 * - POST /payment/initiateLink (amount, txnid, firstname, email, phone): amount must be a number
 *   > 0 and txnid non-empty, else {"status":false,"error":...}. Creates a "pending" transaction
 *   under a new random access_key: {"status":true,"access_key":...}.
 * - A transaction's status is "pending", then exactly once "success", "failure" or
 *   "userCancelled"; its final response (payment_response / final_response) is then
 *   {status, txnid, amount (what was charged, e.g. "1010.0"), mode (the paymentoption),
 *   mellalix_id, firstname, email, phone, error_Message ("" on success)}.
 * - getPaymentInfo: the config's modes, lists and settings for this transaction (see payInfo);
 *   the surcharge details are the fee of each mode on the amount. The customer is known by
 *   email: saved_cards holds each customer's cards under the email.
 * - transaction(access_key) is the state: txnid, amount, customer, status, attempts, mode,
 *   charged, discount, request ("collect" | "qr" | "app"), upi_va, checks, gpay_id, reason,
 *   final_response.
 *
 * Amounts
 * - Each paymentoption has a mode flag, a fee mode and a discount mode (MODES below); a payment
 *   in a mode whose flag is not 1 is refused (not_allowed).
 * - fee(mode, x) = x * convenience_fee_percent[mode] / 100, rounded to 2 decimals; 0 when
 *   is_customer_surcharge is not 1. Saved cards pay the "savedcard" fee, or "creditcard" when the
 *   config has no "savedcard" fee (as SavedCardActivity reckons it).
 * - A discount code is valid when discounts are enabled, the code exists (case ignored), its mode
 *   is the request's discount mode and, when the code names a bank_code, the bank is that one.
 *   discount = percent of the amount capped at max_discount, or flat; never above the amount.
 * - Charged = amount - discount (when discount_code is valid for the mode, else nothing off)
 *   + fee of the mode on that. The bank of a payment is the chosen bank's bank_code (net
 *   banking, ATM PIN, wallets) or emi_dict's bank_code (EMI); other modes have none.
 *
 * Payment form (/webservice/submitInitiatePayment), answered as the page hands it to the kit:
 * - not pending -> not_allowed "Transaction already completed"; mode off -> not_allowed.
 * - debitcard, creditcard, emiview: card_num, name_on_card, exp_date, cvv are decrypted; the
 *   number must be 12-19 digits passing Luhn, the name non-blank; unless checkboxdebit is "on"
 *   (a card without CVV) the expiry "MM/YYYY" must not be before this month and the CVV must have
 *   the card type's cvv_length digits (3 when not set; the type is the first card_types regex the
 *   number matches). Else {"flag":"1","error_status":"cardvalidation","msg":...}.
 *   emiview: emi_dict's bank_code and emi_id must name a plan of emi_banks whose min_amount the
 *   charged amount reaches, else not_allowed. A number in refused_cards -> failure
 *   "Card declined by the issuing bank", else success; on success checkboxcarddetail "true" adds
 *   the masked card ("4111 XXXX XXXX 1111") to the customer's saved cards.
 * - savedcardview: saved_card_id must be one of the customer's cards, and unless checkboxdebit is
 *   "on", saved_card_cvv must decrypt to 3-4 digits, else cardvalidation. Then success.
 * - netbankingview: bankname (or otherbankname when bankname is "otherbank") must be the bank_id
 *   of a "Net Banking" entry of bank_list; debitatmview: of a "Debit Card" entry; cashcard: of a
 *   "Cash Card" entry; else not_allowed. Then success.
 * - olaview: the customer must be eligible (below), else not_allowed. Then success.
 * - Outcome: {"flag":"0"} + the final response; errors leave the transaction pending.
 *
 * UPI
 * - submitInitiateUPI: with is_qr "true", a QR request: qr_link =
 *   "upi://pay?pa=<merchant_vpa>&pn=<merchant_name>&am=<charged>&tr=<txnid>&cu=INR", or "" when
 *   the config has no merchant_vpa (no QR can be made). Otherwise a
 *   collect to upiVA, which must be user@handle with the handle one of the upiId of upi_list,
 *   else {"status":"false","error":"Invalid UPI address"}; qr_link is "". Refused with an
 *   "error" too when not pending or is_upi is not 1 (submitInitiateGPay: is_gpay).
 * - checkUpiTransactionStatus: each check of a pending collect or QR request counts; at the
 *   upi_success_after_checks-th check it is decided: failure "Declined by the payer" when the
 *   address's user part starts with "fail", else success. A pending transaction answers
 *   {"status":"false"}; a decided one {"status":"true","payment_response":<final response>}.
 * - cancelUPIRequest: a pending UPI or app (gpayview) request becomes a failure "Cancelled by
 *   user": {"status":"true","payment_response":...}; with nothing pending {"status":"false"}.
 * - submitInitiateGPay: the transaction becomes a pending app request with a new transactionId
 *   ("APP<n>"); the charged amount as for UPI (discount mode upiview, fee mode upi).
 * - submitPostGPay(upi_response), the app's answer, is one of:
 *   payment data {"apiVersion":2,"apiVersionMinor":0,"paymentMethodData":{"type":"UPI",
 *     "tokenizationData":{"type":"DIRECT","token":"<transactionId>"}}} -> that pending request
 *     succeeds: {"status":true,"payment_response":<final response>};
 *   the kit's error {"peb_transaction_id":<txnid>,"gpay_id":<transactionId>,"error_code":n,
 *     "error":"..."} -> that pending request fails with error_Message = error: {"status":false}
 *     (the kit then polls checkUpiTransactionStatus, which reports the failure).
 *   Anything else (unknown transactionId, nothing pending) -> {"status":false}.
 *
 * Others
 * - userCancelRequest: status_cancel 1 -> "userCancelled", 3 -> "failure", else refused; with
 *   is_cancel_reason 1 an empty reason is refused; only a pending transaction. error_Message is
 *   the reason, or "Cancelled by user" (1) / "Transaction failed by user" (3) without one.
 * - getEMIOptions(amount): for each bank of emi_banks, its plans with min_amount <= amount:
 *   emi_amount = P*r*(1+r)^n/((1+r)^n-1), r = rate/12/100, rounded to 2 decimals;
 *   total_interest = emi_amount*n - P. No plan -> "EMI is not available for this amount".
 * - checkOlaEligibilty: eligible unless the customer's phone is in ineligible_phones.
 * - deleteSavedCard: removes that id from the customer's saved cards; unknown id -> false.
 * - validateDiscountCode: the discount rule above for mode_for_discount and bank_code; answers the
 *   discount, the discounted amount and the fee of `mode` on it.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStandIn {
    // PKCS#8 (Base64 DER) private key of PWEStaticDataModel.public_key_for_rsa.
    static final String PRIVATE_KEY = "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQCckSqXKasmjCmU4ECZmtCaBKIIHgSln7hJ8I/oCDorZiaZ"
            + "56cNXRVL0khj7Um2Wk/fFP6oZ2d26hLIto63Onh+n/PMScKcFoOLOj1M3KY/nolZjx75TnVH2Dq/WaGjhw0RGkX3Yvy1Z7hR"
            + "9mYnj9NrwtDGjMsXZdAdw/uGd+Rp/3L4//OOuB4cdfbN9MD/QLQPlf6LPPhShtXE/Vxd/V0GjjoJZvdMtKjuPh1/UYupnq1v"
            + "Qi8IaDEpdN1Opi5hTlErAEibFH+NwSCO68EpJrCqw7rzdpGkwgQCGq9ER4HnXYTk4os6/TBw22jRwkJcJQjEQpi16aeXAydN"
            + "Tcaw3i1hAgMBAAECggEAE/ipeeRJDm75G+I6I03d95OJNqdbmOPljlr3BFZOUzxhxqaHxtrdjVEqxkJdsXrWLuLe9AzSpBbK"
            + "JBuzWziEZ8SQBPpQrnfpujAI4z3PIBThONEalpsVNz+kCMYOag1fU5PqIlsYWKx9FMltMPU19ww/9N+/RUIJuM5HzpiLBKEr"
            + "wmbs6Pe5qk6OVf35qa7WQY3MJ7SyflA4hdJdJz5z8vN2PQPzoAp3jVCif/S1dZYeILKAPWy6bt48qHoMfeatbXDJn/GbCC8N"
            + "ZILYEi9//+rOVCbTnmEHqlIUNkgnyYbnfELBFX0xNt5vWhQvOQyK3ed+Vgh5lbgV0DyW3tVvtQKBgQDQ4qfTiePw3FMJrnij"
            + "bzFy/4Othw8E7H9cTnh0l0xx58lhXNUGHXXZANCSzsOUK+JZptXNM8r6egJOMxelpYJyjquz8K+4C9bQnkgRBBnJ3qGDSqML"
            + "/5N7pVzyygN4cfrP834U5naJ0TbM27eAOc/vFM4m6r8iqENBTQgkrjeRNQKBgQC/4ZNFd2CcAz5eILU2/3VIsPSBnWP4npNV"
            + "mirvnL/u3eWhTQdFAePWGNSGUMJ47NsyP7Ia1WNo1733mBvzpbwqTpJ7o7vZRH+YwHB3/TFGomaLgZ/ItAGhZLf2e0+eMjdK"
            + "cGLSLRsW2tE2YHSgu4+5DHf3aIUm4EJ/HwNDFOZ8/QKBgQCe3gOuS41lPuyYzG1MP+FoCRVpAPNXV1d2KOhMJFYru5HZzvTl"
            + "dbqPlKMNRNxS8R1x+gVZ0C5sWicuuoUdoseXwRKuBDxgygBTIk7FQk0qz3wfksB2+6Z7v8T1ktcY3/dV+WbHFpDJOKlpHSJv"
            + "D4kp2LUBvEAqZ7bfD2tGGoqAkQKBgQCoCvLCLIkkOMb/AmAR2WmqjqajeOZbjuzzU//0Nu/0TsrTF7WdHsmc78P4GXQnGS/i"
            + "ctwVGfpkkESjOMiJ+gSvfH5W348c+RtR+H7G5qun84Qg+xWnXNXstVtS9q1Emy/G9mPlM3F884ezuoeJWJnG8v+BYjzyTgaO"
            + "c+eUcRJmNQKBgQCEtJ7uF4pckCb3Ztrvg9Wz2Vdk3Abqby7gRjICqxQyDK+RVsTyZzyI4KuVYGufxx3zjHsohcXAZ3hhSYKj"
            + "bXHSvG0YnIoBYLvf0krgynZAio7r7Cv6InkqwwOZ4W8Dm92VwuWO3vw1Hq+QJ2Iw54ZyumMomDOHSB/TOzJGjw67Aw==";

    // paymentoption, mode flag, fee mode, discount mode.
    static final String[][] MODES = {
            {"debitcard", "is_debit", "debitcard", "debitcardview"},
            {"creditcard", "is_credit", "creditcard", "creditcardview"},
            {"emiview", "is_emi", "emi", "emiview"},
            {"savedcardview", "is_saved_card", "savedcard", "savedcardview"},
            {"netbankingview", "is_netbanking", "netbanking", "netbankingview"},
            {"debitatmview", "is_atm_pin", "debitatm", "debitatmview"},
            {"cashcard", "is_cashcard", "cashcard", "cashcardview"},
            {"olaview", "is_ola_money", "ola", "olaview"},
            {"upiview", "is_upi", "upi", "upiview"},
            {"gpayview", "is_gpay", "upi", "upiview"}};

    private final JSONObject config;
    private final Map<String, JSONObject> transactions = new HashMap<>();
    private HttpServer server;
    private String base;
    private int counter = 0;

    public GatewayStandIn() {
        try {
            config = new JSONObject(Files.readString(Path.of("stubs/gateway/merchant.json")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read stubs/gateway/merchant.json", e);
        }
    }

    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject config() {
        return config;
    }

    public synchronized JSONObject transaction(String access_key) {
        return transactions.get(access_key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            JSONObject answer = exchange.getRequestMethod().equals("POST")
                    ? answer(exchange.getRequestURI().getPath(), form) : null;
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> f) throws JSONException {
        if (path.equals("/payment/initiateLink")) {
            return initiateLink(f);
        }
        if (path.equals("/webservice/submitPostGPay")) {
            return postApp(f.getOrDefault("upi_response", ""));
        }
        JSONObject t = transactions.get(f.getOrDefault("access_key", ""));
        switch (path) {
            case "/webservice/getPaymentInfo":
                return t == null ? new JSONObject().put("status", false).put("msg", "Invalid access key") : payInfo(t);
            case "/webservice/userCancelRequest":
                return userCancel(t, f);
            case "/webservice/getEMIOptions":
                return emiOptions(t, f.getOrDefault("amount", ""));
            case "/webservice/checkOlaEligibilty":
                return eligibility(t);
            case "/webservice/deleteSavedCard":
                return deleteSavedCard(t, f.getOrDefault("saved_card_id", ""));
            case "/webservice/submitInitiateUPI":
                return initiateUpi(t, f);
            case "/upi/checkUpiTransactionStatus":
                return checkUpiStatus(t);
            case "/upi/cancelUPIRequest":
                return cancelUpi(t);
            case "/webservice/submitInitiateGPay":
                return initiateApp(t, f);
            case "/webservice/submitInitiatePayment":
                return submitPayment(t, f);
            case "/webservice/validateDiscountCode":
                if (t == null) {
                    return new JSONObject().put("status", false).put("message", "Invalid access key");
                }
                return discount(t, f.getOrDefault("discount_code", ""), f.getOrDefault("mode_for_discount", ""),
                        f.getOrDefault("mode", ""), f.getOrDefault("bank_code", ""));
            default:
                return null;
        }
    }

    private JSONObject initiateLink(Map<String, String> f) throws JSONException {
        double amount;
        try {
            amount = Double.parseDouble(f.getOrDefault("amount", ""));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0)) {
            return new JSONObject().put("status", false).put("error", "Invalid amount");
        }
        if (f.getOrDefault("txnid", "").isBlank()) {
            return new JSONObject().put("status", false).put("error", "Missing txnid");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        JSONObject t = new JSONObject().put("access_key", key).put("txnid", f.get("txnid")).put("amount", round(amount))
                .put("firstname", f.getOrDefault("firstname", "")).put("email", f.getOrDefault("email", ""))
                .put("phone", f.getOrDefault("phone", "")).put("status", "pending").put("attempts", 0)
                .put("mellalix_id", "MLX" + (100001 + counter++));
        transactions.put(key, t);
        return new JSONObject().put("status", true).put("access_key", key);
    }

    private JSONObject payInfo(JSONObject t) throws JSONException {
        double amount = t.getDouble("amount");
        JSONObject info = new JSONObject().put("status", true).put("txnid", t.getString("txnid"))
                .put("amount", String.valueOf(amount)).put("customer_name", t.getString("firstname"))
                .put("customer_email", t.getString("email")).put("customer_phone", t.getString("phone"));
        for (String key : new String[]{"is_debit", "is_credit", "is_netbanking", "is_cashcard", "is_atm_pin", "is_upi",
                "is_emi", "is_saved_card", "is_ola_money", "is_gpay", "is_cancel_reason", "is_customer_surcharge",
                "session_seconds"}) {
            info.put(key, config.optInt(key));
        }
        for (String key : new String[]{"cancel_reasons", "card_types", "bank_list", "upi_list"}) {
            info.put(key, config.getJSONArray(key));
        }
        JSONObject surcharge = new JSONObject();
        JSONObject percents = config.getJSONObject("convenience_fee_percent");
        for (java.util.Iterator<String> it = percents.keys(); it.hasNext(); ) {
            String mode = it.next();
            surcharge.put(mode, round(amount * percents.getDouble(mode) / 100));
        }
        info.put("customer_surcharge_details", surcharge);
        info.put("is_discount_enabled", config.optBoolean("is_discount_enabled"));
        JSONArray codes = new JSONArray();
        JSONArray all = config.getJSONArray("discount_codes");
        for (int i = 0; i < all.length(); i++) {
            codes.put(new JSONObject(all.getJSONObject(i), new String[]{"discount_code", "discount_type", "description", "mode"}));
        }
        info.put("discount_codes", codes);
        info.put("saved_cards", savedCards(t));
        JSONArray coupons = new JSONArray();
        JSONArray offered = config.getJSONArray("coupons");
        for (int i = 0; i < offered.length(); i++) {
            JSONObject c = new JSONObject(offered.getJSONObject(i).toString());
            coupons.put(c.put("coupon_image_location", base + "/images/coupons/" + c.getString("coupon_image_name")));
        }
        info.put("coupons", coupons).put("allowed_coupon_worth", config.getDouble("allowed_coupon_worth"));
        return info;
    }

    private JSONObject userCancel(JSONObject t, Map<String, String> f) throws JSONException {
        JSONObject refused = new JSONObject().put("status", false);
        String code = f.getOrDefault("status_cancel", "");
        String reason = f.getOrDefault("cancellation_reason", "").trim();
        if (t == null) {
            return refused.put("msg", "Invalid access key");
        }
        if (!code.equals("1") && !code.equals("3")) {
            return refused.put("msg", "Invalid cancel status");
        }
        if (config.optInt("is_cancel_reason") == 1 && reason.isEmpty()) {
            return refused.put("msg", "Please give a cancellation reason");
        }
        if (!t.getString("status").equals("pending")) {
            return refused.put("msg", "Transaction already completed");
        }
        t.put("reason", reason);
        String message = !reason.isEmpty() ? reason : code.equals("1") ? "Cancelled by user" : "Transaction failed by user";
        decide(t, code.equals("1") ? "userCancelled" : "failure", message);
        return new JSONObject().put("status", true).put("final_response", t.getJSONObject("final_response"));
    }

    private JSONObject emiOptions(JSONObject t, String amount_str) throws JSONException {
        JSONObject none = new JSONObject().put("status", false);
        if (t == null) {
            return none.put("msg_desc", "Invalid access key");
        }
        double p;
        try {
            p = Double.parseDouble(amount_str);
        } catch (NumberFormatException e) {
            return none.put("msg_desc", "Invalid amount");
        }
        JSONArray data = new JSONArray();
        JSONArray banks = config.getJSONArray("emi_banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            JSONArray plans = bank.getJSONArray("plans");
            JSONArray emis = new JSONArray();
            for (int j = 0; j < plans.length(); j++) {
                JSONObject plan = plans.getJSONObject(j);
                if (p < plan.getDouble("min_amount")) {
                    continue;
                }
                int n = plan.getInt("tenure");
                double rate = plan.getDouble("rate");
                double r = rate / 12 / 100;
                double emi = round(r == 0 ? p / n : p * r * Math.pow(1 + r, n) / (Math.pow(1 + r, n) - 1));
                emis.put(new JSONObject().put("emi_id", plan.getString("emi_id"))
                        .put("description", n + " Months ").put("emi_amount", emi).put("emi_tenure", n)
                        .put("principal_amount", round(p)).put("rate_of_interest", rate).put("is_flat_rate", 0)
                        .put("discount", 0).put("total_interest", round(emi * n - p)));
            }
            if (emis.length() > 0) {
                data.put(new JSONObject().put("bank_code", bank.getString("bank_code")).put("bank_logo", bank.getString("bank_logo"))
                        .put("display_name", bank.getString("display_name")).put("emis", emis));
            }
        }
        if (data.length() == 0) {
            return none.put("msg_desc", "EMI is not available for this amount");
        }
        return new JSONObject().put("status", true).put("data", data);
    }

    private JSONObject eligibility(JSONObject t) throws JSONException {
        if (t == null) {
            return new JSONObject().put("status", false).put("message", "Invalid access key");
        }
        if (eligible(t)) {
            return new JSONObject().put("status", true).put("message", "Your mobile number is eligible.");
        }
        return new JSONObject().put("status", false).put("message", "This mobile number is not eligible for this payment mode.");
    }

    private boolean eligible(JSONObject t) throws JSONException {
        JSONArray phones = config.getJSONArray("ineligible_phones");
        for (int i = 0; i < phones.length(); i++) {
            if (phones.getString(i).equals(t.getString("phone"))) {
                return false;
            }
        }
        return true;
    }

    private JSONObject deleteSavedCard(JSONObject t, String id) throws JSONException {
        if (t != null) {
            JSONArray cards = savedCards(t);
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i).getString("saved_card_id").equals(id)) {
                    cards.remove(i);
                    return new JSONObject().put("status", true);
                }
            }
        }
        return new JSONObject().put("status", false);
    }

    private JSONObject initiateUpi(JSONObject t, Map<String, String> f) throws JSONException {
        JSONObject refused = new JSONObject().put("status", "false");
        if (t == null) {
            return refused.put("error", "Invalid access key");
        }
        if (!t.getString("status").equals("pending")) {
            return refused.put("error", "Transaction already completed");
        }
        if (config.optInt("is_upi") != 1) {
            return refused.put("error", "UPI is not enabled");
        }
        boolean qr = f.getOrDefault("is_qr", "").equals("true");
        String va = qr ? "" : f.getOrDefault("upiVA", "");
        if (!qr && !validVpa(va)) {
            return refused.put("error", "Invalid UPI address");
        }
        double charged = charge(t, "upiview", "upi", "", f.getOrDefault("discount_code", ""));
        t.put("mode", "upiview").put("request", qr ? "qr" : "collect").put("upi_va", va).put("checks", 0)
                .put("charged", charged).put("attempts", t.getInt("attempts") + 1)
                .put("selected_coupon", f.getOrDefault("selected_coupon", ""));
        String link = !qr || !config.has("merchant_vpa") ? "" : "upi://pay?pa=" + config.getString("merchant_vpa")
                + "&pn=" + URLEncoder.encode(config.getString("merchant_name"), StandardCharsets.UTF_8)
                + "&am=" + charged + "&tr=" + t.getString("txnid") + "&cu=INR";
        String message = qr ? "Scan the QR code with any UPI app to pay" : "A payment request has been sent to " + va;
        return new JSONObject().put("status", "true").put("message", message).put("qr_link", link);
    }

    private boolean validVpa(String va) throws JSONException {
        if (!va.matches("[A-Za-z0-9._-]+@[A-Za-z0-9]+")) {
            return false;
        }
        String handle = va.substring(va.indexOf('@') + 1);
        JSONArray options = config.getJSONArray("upi_list");
        for (int i = 0; i < options.length(); i++) {
            JSONArray psp = options.getJSONObject(i).getJSONArray("psp");
            for (int j = 0; j < psp.length(); j++) {
                if (psp.getJSONObject(j).getString("upiId").equalsIgnoreCase(handle)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject checkUpiStatus(JSONObject t) throws JSONException {
        if (t == null) {
            return new JSONObject().put("status", "false");
        }
        String request = t.optString("request");
        if (t.getString("status").equals("pending") && (request.equals("collect") || request.equals("qr"))) {
            t.put("checks", t.getInt("checks") + 1);
            if (t.getInt("checks") >= config.optInt("upi_success_after_checks", 2)) {
                if (t.getString("upi_va").startsWith("fail")) {
                    decide(t, "failure", "Declined by the payer");
                } else {
                    decide(t, "success", "");
                }
            }
        }
        if (t.getString("status").equals("pending")) {
            return new JSONObject().put("status", "false");
        }
        return new JSONObject().put("status", "true").put("payment_response", t.getJSONObject("final_response"));
    }

    private JSONObject cancelUpi(JSONObject t) throws JSONException {
        if (t == null || !t.getString("status").equals("pending") || !t.has("request")) {
            return new JSONObject().put("status", "false");
        }
        decide(t, "failure", "Cancelled by user");
        return new JSONObject().put("status", "true").put("payment_response", t.getJSONObject("final_response"));
    }

    private JSONObject initiateApp(JSONObject t, Map<String, String> f) throws JSONException {
        JSONObject refused = new JSONObject().put("status", false);
        if (t == null) {
            return refused.put("error", "Invalid access key");
        }
        if (!t.getString("status").equals("pending")) {
            return refused.put("error", "Transaction already completed");
        }
        if (config.optInt("is_gpay") != 1) {
            return refused.put("error", "This payment mode is not enabled");
        }
        double charged = charge(t, "upiview", "upi", "", f.getOrDefault("discount_code", ""));
        String id = "APP" + (100001 + counter++);
        t.put("mode", "gpayview").put("request", "app").put("gpay_id", id).put("charged", charged)
                .put("attempts", t.getInt("attempts") + 1).put("selected_coupon", f.getOrDefault("selected_coupon", ""));
        JSONObject parameters = new JSONObject().put("payeeVpa", config.getString("merchant_vpa"))
                .put("payeeName", config.getString("merchant_name")).put("mcc", config.getString("mcc"))
                .put("transactionId", id).put("transactionReferenceId", t.getString("txnid"));
        JSONObject method = new JSONObject().put("type", "UPI").put("parameters", parameters)
                .put("tokenizationSpecification", new JSONObject().put("type", "DIRECT"));
        JSONObject details = new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
                .put("allowedPaymentMethods", new JSONArray().put(method))
                .put("transactionInfo", new JSONObject().put("totalPriceStatus", "FINAL")
                        .put("totalPrice", String.format(java.util.Locale.ROOT, "%.2f", charged)).put("currencyCode", "INR"));
        return new JSONObject().put("status", true).put("gpay_details", details);
    }

    private JSONObject postApp(String upi_response) throws JSONException {
        JSONObject refused = new JSONObject().put("status", false);
        JSONObject r;
        try {
            r = new JSONObject(upi_response);
        } catch (JSONException e) {
            return refused;
        }
        String id = r.optString("gpay_id");
        if (!r.has("error")) {
            JSONObject data = r.optJSONObject("paymentMethodData");
            JSONObject token = data == null ? null : data.optJSONObject("tokenizationData");
            id = token == null ? "" : token.optString("token");
        }
        for (JSONObject t : transactions.values()) {
            if (t.getString("status").equals("pending") && id.equals(t.optString("gpay_id")) && t.optString("request").equals("app")) {
                if (r.has("error")) {
                    decide(t, "failure", r.optString("error"));
                    return refused;
                }
                decide(t, "success", "");
                return new JSONObject().put("status", true).put("payment_response", t.getJSONObject("final_response"));
            }
        }
        return refused;
    }

    private JSONObject submitPayment(JSONObject t, Map<String, String> f) throws JSONException {
        String option = f.getOrDefault("paymentoption", "");
        if (t == null) {
            return notAllowed("Invalid access key", "This transaction is not known.");
        }
        if (!t.getString("status").equals("pending")) {
            return notAllowed("Transaction already completed", "This transaction has already been completed.");
        }
        String[] mode = null;
        for (String[] m : MODES) {
            if (m[0].equals(option)) {
                mode = m;
            }
        }
        if (mode == null || config.optInt(mode[1]) != 1) {
            return notAllowed("Payment mode not allowed", "Please choose another payment option.");
        }
        String fee_mode = mode[2];
        if (fee_mode.equals("savedcard") && !config.getJSONObject("convenience_fee_percent").has("savedcard")) {
            fee_mode = "creditcard";
        }
        boolean no_cvv = f.getOrDefault("checkboxdebit", "").equals("on");
        String bank_code = "";
        String number = null;
        String error = null;
        JSONObject emi_plan = null;
        switch (option) {
            case "debitcard":
            case "creditcard":
            case "emiview":
                number = decrypt(f.get("card_num"));
                String name = decrypt(f.get("name_on_card"));
                String exp = decrypt(f.get("exp_date"));
                String cvv = decrypt(f.get("cvv"));
                if (number == null || !number.matches("[0-9]{12,19}") || !luhn(number)) {
                    error = "Invalid card number";
                } else if (name == null || name.isBlank()) {
                    error = "Invalid name on card";
                } else if (!no_cvv && (exp == null || !exp.matches("(0[1-9]|1[0-2])/[0-9]{4}")
                        || YearMonth.parse(exp, DateTimeFormatter.ofPattern("MM/yyyy")).isBefore(YearMonth.now()))) {
                    error = "Invalid expiry date";
                } else if (!no_cvv && (cvv == null || !cvv.matches("[0-9]{" + cardType(number).optInt("cvv_length", 3) + "}"))) {
                    error = "Invalid CVV";
                }
                if (option.equals("emiview")) {
                    JSONObject dict = parse(f.getOrDefault("emi_dict", ""));
                    bank_code = dict.optString("bank_code");
                    emi_plan = emiPlan(bank_code, dict.optString("emi_id"));
                }
                break;
            case "savedcardview":
                String saved_cvv = decrypt(f.get("saved_card_cvv"));
                if (savedCard(t, f.getOrDefault("saved_card_id", "")) == null) {
                    error = "Invalid saved card";
                } else if (!no_cvv && (saved_cvv == null || !saved_cvv.matches("[0-9]{3,4}"))) {
                    error = "Invalid CVV";
                }
                break;
            case "netbankingview":
            case "debitatmview":
            case "cashcard":
                String category = option.equals("netbankingview") ? "Net Banking" : option.equals("debitatmview") ? "Debit Card" : "Cash Card";
                String id = f.getOrDefault("bankname", "");
                if (option.equals("netbankingview") && id.equals("otherbank")) {
                    id = f.getOrDefault("otherbankname", "");
                }
                JSONObject bank = bank(category, id);
                if (bank == null) {
                    return notAllowed("Bank not available", "Please choose another bank.");
                }
                bank_code = bank.optString("bank_code");
                break;
            case "olaview":
                if (!eligible(t)) {
                    return notAllowed("Not eligible", "This mobile number is not eligible for this payment mode.");
                }
                break;
            default:
                return notAllowed("Payment mode not allowed", "Please choose another payment option.");
        }
        if (error != null) {
            return new JSONObject().put("flag", "1").put("error_status", "cardvalidation").put("msg", error);
        }
        double charged = charge(t, mode[3], fee_mode, bank_code, f.getOrDefault("discount_code", ""));
        if (option.equals("emiview") && (emi_plan == null || charged < emi_plan.getDouble("min_amount"))) {
            return notAllowed("EMI plan not available", "Please choose another EMI plan.");
        }
        t.put("mode", option).put("charged", charged).put("attempts", t.getInt("attempts") + 1)
                .put("selected_coupon", f.getOrDefault("selected_coupon", ""));
        if (emi_plan != null) {
            t.put("emi_id", emi_plan.getString("emi_id"));
        }
        if (number != null && refused(number)) {
            decide(t, "failure", "Card declined by the issuing bank");
        } else {
            decide(t, "success", "");
            if (number != null && f.getOrDefault("checkboxcarddetail", "").equals("true")) {
                saveCard(t, number);
            }
        }
        return new JSONObject(t.getJSONObject("final_response").toString()).put("flag", "0");
    }

    private static JSONObject notAllowed(String msg, String desc) throws JSONException {
        return new JSONObject().put("flag", "1").put("error_status", "not_allowed").put("msg", msg).put("msg_desc", desc);
    }

    // The discount rule; the answer of validateDiscountCode.
    private JSONObject discount(JSONObject t, String code, String mode_for_discount, String mode, String bank_code) throws JSONException {
        JSONObject answer = new JSONObject().put("status", false);
        JSONObject found = null;
        JSONArray codes = config.getJSONArray("discount_codes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.getJSONObject(i).getString("discount_code").equalsIgnoreCase(code.trim())) {
                found = codes.getJSONObject(i);
            }
        }
        if (found == null || !config.optBoolean("is_discount_enabled")) {
            return answer.put("message", "Invalid discount code");
        }
        if (!found.getString("mode").equals(mode_for_discount)) {
            return answer.put("message", "This code is not valid for this payment mode");
        }
        if (found.has("bank_code") && !found.getString("bank_code").equals(bank_code)) {
            return answer.put("message", "This code is not valid for this bank");
        }
        double amount = t.getDouble("amount");
        double d = found.has("percent") ? Math.min(amount * found.getDouble("percent") / 100, found.optDouble("max_discount", amount))
                : found.getDouble("flat");
        d = round(Math.min(d, amount));
        return answer.put("status", true).put("discount_code", found.getString("discount_code"))
                .put("discount_type", found.getString("discount_type")).put("mode", mode_for_discount).put("discount", d)
                .put("discounted_amount", round(amount - d)).put("convenience_fee", fee(mode, amount - d));
    }

    private double charge(JSONObject t, String mode_for_discount, String fee_mode, String bank_code, String code) throws JSONException {
        double amount = t.getDouble("amount");
        if (!code.isEmpty()) {
            JSONObject d = discount(t, code, mode_for_discount, fee_mode, bank_code);
            if (d.getBoolean("status")) {
                amount = d.getDouble("discounted_amount");
                t.put("discount_code", d.getString("discount_code")).put("discount", d.getDouble("discount"));
            }
        }
        return round(amount + fee(fee_mode, amount));
    }

    private double fee(String mode, double amount) throws JSONException {
        if (config.optInt("is_customer_surcharge") != 1) {
            return 0;
        }
        return round(amount * config.getJSONObject("convenience_fee_percent").optDouble(mode, 0) / 100);
    }

    // Sets the outcome and the final response of a pending transaction.
    private void decide(JSONObject t, String status, String error) throws JSONException {
        double amount = t.optDouble("charged", t.getDouble("amount"));
        t.put("status", status).put("final_response", new JSONObject().put("status", status)
                .put("txnid", t.getString("txnid")).put("amount", String.valueOf(amount)).put("mode", t.optString("mode"))
                .put("mellalix_id", t.getString("mellalix_id")).put("firstname", t.getString("firstname"))
                .put("email", t.getString("email")).put("phone", t.getString("phone")).put("error_Message", error));
    }

    private JSONArray savedCards(JSONObject t) throws JSONException {
        JSONObject by_customer = config.getJSONObject("saved_cards");
        if (!by_customer.has(t.getString("email"))) {
            by_customer.put(t.getString("email"), new JSONArray());
        }
        return by_customer.getJSONArray(t.getString("email"));
    }

    private JSONObject savedCard(JSONObject t, String id) throws JSONException {
        JSONArray cards = savedCards(t);
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getJSONObject(i).getString("saved_card_id").equals(id)) {
                return cards.getJSONObject(i);
            }
        }
        return null;
    }

    private void saveCard(JSONObject t, String number) throws JSONException {
        JSONArray cards = savedCards(t);
        int id = 1;
        for (int i = 0; i < cards.length(); i++) {
            id = Math.max(id, cards.getJSONObject(i).getInt("saved_card_id") + 1);
        }
        String masked = number.substring(0, 4) + " XXXX XXXX " + number.substring(number.length() - 4);
        cards.put(new JSONObject().put("saved_card_id", id).put("saved_card_number", masked)
                .put("card_type", cardType(number).optString("card_type")));
    }

    // The first card type whose regex the number matches, or an empty object.
    private JSONObject cardType(String number) throws JSONException {
        JSONArray types = config.getJSONArray("card_types");
        for (int i = 0; i < types.length(); i++) {
            if (number.matches(types.getJSONObject(i).getString("card_reg_exp"))) {
                return types.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private boolean refused(String number) throws JSONException {
        JSONArray cards = config.getJSONArray("refused_cards");
        for (int i = 0; i < cards.length(); i++) {
            if (cards.getString(i).equals(number)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject bank(String category, String id) throws JSONException {
        JSONArray banks = config.getJSONArray("bank_list");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            if (bank.getString("category").equals(category) && bank.getString("bank_id").equals(id)) {
                return bank;
            }
        }
        return null;
    }

    private JSONObject emiPlan(String bank_code, String emi_id) throws JSONException {
        JSONArray banks = config.getJSONArray("emi_banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONArray plans = banks.getJSONObject(i).getJSONArray("plans");
            for (int j = 0; j < plans.length(); j++) {
                if (banks.getJSONObject(i).getString("bank_code").equals(bank_code)
                        && plans.getJSONObject(j).getString("emi_id").equals(emi_id)) {
                    return plans.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    // A field encrypted by the kit (RSA/ECB/PKCS1Padding, Base64), or null when it does not decrypt.
    private static String decrypt(String field) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            return new String(cipher.doFinal(Base64.getDecoder().decode(field)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
