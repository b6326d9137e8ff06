/*
 * Offers one shared instance whose methods write to the Android log at info or debug level.
 */
package opt.log;

import android.util.Log;

/**
 * The app's logger, onto android.util.Log.
 */
public class OmLogger {

    public static final OmLogger logger = new OmLogger();

    private static final String TAG = "OmLogger";

    public void info(String msg) {
        // The one-argument form logs under the fixed OmLogger tag.
        Log.i(TAG, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
