/*
 * Wraps the pro_tpvpn preferences file. Each getter reads with a default, and each setter writes
 * with apply, so values are visible in memory at once and reach disk later.
 */
package com.meldero.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldero.NewDashboard.ConnectActivity;

/**
 * The app's preferences: connection state and server, and the account's subscription and
 * password status, which the login writes.
 */
public class PrefManager {

    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_CONNECTION_WITH_SERVER = "connection_with_server";
    /**
     * End of the subscription, in milliseconds since the epoch.
     */
    private static final String KEY_VALIDITY_END = "validity_end";
    private static final String KEY_PASSWORD_INVALID = "password_invalid";

    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        // The tests write the validity and password keys straight into this same file, so the file
        // name and key strings must stay in step with them.
        prefs = context.getSharedPreferences("pro_tpvpn", Context.MODE_PRIVATE);
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        // An absent state reads as NOT_CONNECTED; a stored string that names no constant makes
        // valueOf throw IllegalArgumentException.
        return ConnectActivity.VPN_CONNECTION_STATE.valueOf(prefs.getString(KEY_CONNECTION_STATE,
                ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE state) {
        prefs.edit().putString(KEY_CONNECTION_STATE, state.name()).apply();
    }

    public String getConnectionWithServer() {
        return prefs.getString(KEY_CONNECTION_WITH_SERVER, "");
    }

    public void setConnectionWithServer(String serverName) {
        prefs.edit().putString(KEY_CONNECTION_WITH_SERVER, serverName).apply();
    }

    /**
     * True unless a stored subscription end lies ahead; with none stored it is expired.
     */
    public boolean isValidityExpired() {
        // A missing end reads as 0, which lies in the past. An end of now plus 86,400,000 ms reads
        // false for one day, and an end equal to now already counts as expired.
        return prefs.getLong(KEY_VALIDITY_END, 0) <= System.currentTimeMillis();
    }

    public boolean isPasswordInvalid() {
        return prefs.getBoolean(KEY_PASSWORD_INVALID, false);
    }
}
