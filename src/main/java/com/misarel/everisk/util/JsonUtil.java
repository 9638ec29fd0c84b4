package com.misarel.everisk.util;

import com.fkp.andjni.JniLib;

import org.json.JSONObject;

/**
 * Json解析的工具类
 */
public final class JsonUtil {
    /**
     * Returns Object, so callers cast to the type of def themselves.
     */
    public static <T> Object getJsonValue(JSONObject jsonObject, String str, T def) {
        return JniLib.cL(jsonObject, str, def, 225);
    }
}
