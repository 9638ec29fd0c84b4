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
        // Agent.getContext() must be non-null when this class is first used. Otherwise class
        // initialisation fails with ExceptionInInitializerError.
        prefs = Agent.getContext().getSharedPreferences("everisk_cache", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is missing or stored as empty. A non-empty value goes through
     * getHashedValue, and a non-null result replaces it.
     */
    public static String getCachedString(String key) {
        String msg = null;
        try {
            synchronized (PrefsCache.class) {
                if (prefs != null) {
                    String strValue = prefs.getString(key, "");

                    if (strValue.length() != 0) {

                        String hashHex = DeviceInfo.getHashedValue(strValue);

                        if (hashHex != null) {
                            strValue = hashHex;
                        }

                        msg = strValue;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure deletes the key, so a value that fails once is gone on the next read.
            PrefsCache.removeCached(key);
        }
        return msg;
    }

    /**
     * The lock covers only the value transform. apply() runs outside it and writes asynchronously,
     * so true means the write was queued, not persisted.
     */
    public static boolean putCachedString(String key, String value) {
        boolean msg = false;
        try {
            synchronized (PrefsCache.class) {
                if (prefs == null) {
                    return msg;
                }
                String env = DeviceInfo.getEnvValue(value);
                if (env != null)
                    value = env;
            }
            prefs.edit().putString(key, value).apply();
            msg = true;
        } catch (Exception e) {
        }

        return msg;
    }

    public static JSONObject getCachedJson(String map) { return (JSONObject) JniLib.cL(map, 253);
    }

    public static boolean setCachedLong(String str, long b) {
        return JniLib.cZ(str, b, 254);
    }

    public static boolean setCachedJson(String str, JSONObject b) {
        return JniLib.cZ(str, b, 255);
    }

    public static long getCachedLong(String key, long defaultValue) {
        return JniLib.cJ(key, defaultValue, 256);
    }

    public static void removeCached(String str) { JniLib.cV(str, 257);
    }


}
