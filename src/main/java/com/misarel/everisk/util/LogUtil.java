/*
 * logValue hands its message to JniLib.cV. printLong writes a message to the Android log at INFO
 * level in slices of 1000 characters.
 */
package com.misarel.everisk.util;

import android.util.Log;

import com.fkp.andjni.JniLib;

public final class LogUtil {

    private static int printLong(String msg) {
        int limit;
        int res = 0;
        // Example: a 2500-character message is printed as slices 0–1000, 1000–2000 and 2000–2500.
        // The result of the last println is returned, or 0 for an empty message.
        for (int i = 0; i < msg.length(); i += 1000) {
            if (i + 1000 < msg.length()) {
                limit = i + 1000;
            } else {
                limit = msg.length();
            }
            res = Log.println(Log.INFO, "Controller ", msg.substring(i, limit));
        }
        return res;
    }

    public static void logValue(Object msg) {
        JniLib.cV(msg, 222);
    }

}
