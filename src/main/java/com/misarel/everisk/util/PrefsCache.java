/*
 * A string cache backed by the "everisk_cache" SharedPreferences, which the static initializer
 * opens through Agent.getContext(). Agent must have a context before this class is first used, or
 * class initialization fails. String reads and writes go through DeviceInfo.decodeValue and
 * encodeValue, and fall back to the raw text when those return null. The long and JSON variants
 * and removal delegate to JniLib.
 */
package com.misarel.everisk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.misarel.everisk.Agent;
import com.fkp.andjni.JniLib;

import org.json.JSONObject;

/**
 *
 * 缓存工具类
 */
public class PrefsCache {

    private static SharedPreferences prefs = null;

    static {
        prefs = Agent.getContext().getSharedPreferences("everisk_cache", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is missing or stored as empty. A non-empty value goes through
     * decodeValue, and a non-null result replaces it.
     */
    public static String getCachedString(String key) {
        String result = null;
        try {
            // Reads and encoding are synchronized on the class object, which serializes them with
            // putCachedString.
            synchronized (PrefsCache.class) {
                if (prefs != null) {
                    String strValue = prefs.getString(key, "");

                    if (strValue.length() != 0) {

                        String decoded = DeviceInfo.decodeValue(strValue);

                        if (decoded != null) {
                            strValue = decoded;
                        }

                        result = strValue;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during a read calls removeCached for the key, and the method returns
            // null.
            PrefsCache.removeCached(key);
        }
        return result;
    }

    public static boolean putCachedString(String key, String value) {
        boolean stored = false;
        try {
            synchronized (PrefsCache.class) {
                if (prefs == null) {
                    // Returns false without writing when no preferences object exists.
                    return stored;
                }
                String encoded = DeviceInfo.encodeValue(value);
                // When the encoder returns null, the unencoded value is stored.
                if (encoded != null)
                    value = encoded;
            }
            // apply() writes asynchronously, so true means the edit was queued, not that it was
            // written to disk.
            prefs.edit().putString(key, value).apply();
            stored = true;
        } catch (Exception e) {
        }

        return stored;
    }

    public static JSONObject getCachedJson(String key) { return (JSONObject) JniLib.cL(key, 253);
    }

    public static boolean setCachedLong(String key, long value) {
        return JniLib.cZ(key, value, 254);
    }

    public static boolean setCachedJson(String key, JSONObject value) {
        return JniLib.cZ(key, value, 255);
    }

    public static long getCachedLong(String key, long defaultValue) {
        return JniLib.cJ(key, defaultValue, 256);
    }

    public static void removeCached(String key) { JniLib.cV(key, 257);
    }


}
