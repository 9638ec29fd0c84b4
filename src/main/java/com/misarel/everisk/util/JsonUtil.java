/*
 * Passes a JSONObject, a key and a default to JniLib.cL with the number 225 and returns the result
 * untyped.
 */
package com.misarel.everisk.util;

import com.fkp.andjni.JniLib;

import org.json.JSONObject;

/**
 * Json解析的工具类
 */
public final class JsonUtil {
    public static <T> Object getJsonValue(JSONObject jsonObject, String key, T def) {
        return JniLib.cL(jsonObject, key, def, 225);
    }
}
