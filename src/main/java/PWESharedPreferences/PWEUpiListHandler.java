/*
 * Holds the UPI option list as raw JSON text in its own preferences file, written by the start
 * from upi_list; a reader gets "[]" before that and parses the text itself.
 */
package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The UPI options, a JSON array of objects with image, key ("gpay", "upi_qr" or another app),
 * label, showLabel and psp (an array of {"upiId": handle}).
 */
public class PWEUpiListHandler {
    private final SharedPreferences prefs;

    public PWEUpiListHandler(Context context) {
        prefs = context.getSharedPreferences("pwe_upi_list", Context.MODE_PRIVATE);
    }

    public String getUpiListString() { return prefs.getString("upi_list", "[]"); }

    public void setUpiListString(String value) { prefs.edit().putString("upi_list", value).apply(); }
}
