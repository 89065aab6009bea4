/*
 * Holds the gateway's bank list as one JSON text in its own preferences file; the start writes it
 * from the payment info's bank_list, and readers parse it themselves, getting "[]" when nothing
 * was stored.
 */
package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The merchant's banks and wallets, a JSON array of objects with category ("Net Banking", "Debit
 * Card" or "Cash Card"), eb_category ("major" for the popular banks), bank_name, bank_id, image
 * and bank_code.
 */
public class PWEBankCodeHandler {
    private final SharedPreferences prefs;

    public PWEBankCodeHandler(Context context) {
        prefs = context.getSharedPreferences("pwe_bank_codes", Context.MODE_PRIVATE);
    }

    public String getBankCodeString() { return prefs.getString("bank_codes", "[]"); }

    public void setBankCodeString(String value) { prefs.edit().putString("bank_codes", value).apply(); }
}
