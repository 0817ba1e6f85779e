/*
 * Sends debug messages to Android's log under the tag WBManager.
 */
package com.tools.wb;

import android.util.Log;

public class WBEmptyUtils {

    private static final String TAG = "WBManager";

    public static void MobiLinkLog(String msg) {
        Log.d(TAG, msg);
    }
}
