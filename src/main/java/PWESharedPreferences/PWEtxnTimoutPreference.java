/*
 * Stores two session flags in a private preferences file so screens can read them without a
 * reference to the start. The start clears both on create and sets the expired flag when its
 * countdown reaches zero; a read before any write gives false.
 */
package PWESharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session state that every screen shares: whether the session has expired, and whether the
 * screen in front is minimized (then the time-out waits for onResume).
 */
public class PWEtxnTimoutPreference {
    private final SharedPreferences prefs;

    public PWEtxnTimoutPreference(Context context) {
        prefs = context.getSharedPreferences("pwe_txn_timeout", Context.MODE_PRIVATE);
    }

    public boolean IsTxnSessionExpire() { return prefs.getBoolean("is_session_expired", false); }

    public void setIsTxnSessionExpire(boolean value) { prefs.edit().putBoolean("is_session_expired", value).apply(); }

    public boolean IsMinimize() { return prefs.getBoolean("is_minimize", false); }

    public void setIsMinimize(boolean value) { prefs.edit().putBoolean("is_minimize", value).apply(); }
}
