/*
 * Sends a debug message to the Android log under the caller's tag.
 */
package com.meldero.utilities;

import android.util.Log;

/**
 * Debug logging.
 */
public class Studio {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
