/*
 * Static device and environment accessors. Each one hands its arguments and its own number to
 * JniLib.cL, cV, cZ or cJ and casts the result; no other Java logic is involved. A result of an
 * unexpected type fails at the cast with ClassCastException. The cZ and cJ methods return
 * primitives directly.
 */
package com.misarel.everisk.util;

import android.content.Context;

import com.misarel.everisk.checkers.CheckerMsg;
import com.fkp.andjni.JniLib;

import java.util.List;
import java.util.Map;

/**
 * DeviceInfo 设备信息类
 */
public final class DeviceInfo {

    private static Object cache = null;

    public static String getBuildInfo() {
        return (String) JniLib.cL(226);
    }

    public static String getSystemProperty(int index) { return (String) JniLib.cL(index, 227);
    }

    public static String getAppInfo(Context context) {
        return (String) JniLib.cL(context,228);
    }

    public static void putValue(Object object, Object value, String key) { JniLib.cV(object, value, key, 229);
    }

    public static void removeValue(String key) { JniLib.cV(key, 230);
    }

    public static boolean verifyPayload(String name, byte[] content, CheckerMsg msg) {
        return JniLib.cZ(name, content , msg, 231);
    }

    public static boolean checkFlag(boolean set, int flag) {
        return JniLib.cZ(set, flag, 232);
    }

    public static String getOsVersion() {
        return (String) JniLib.cL(233);
    }

    /**
     * PrefsCache.putCachedString stores this method's result when it is non-null and the raw value
     * when it is null.
     */
    public static String encodeValue(String value) { return (String) JniLib.cL(value, 234); }

    /**
     * PrefsCache.getCachedString uses this to turn stored text back into a value, and keeps the
     * stored text when this returns null.
     */
    public static String decodeValue(String value) { return (String) JniLib.cL(value, 235);
    }

    public static List<String> getFileList() { return (List) JniLib.cL(236);
    }

    public static String getKernelVersion() { return (String) JniLib.cL(237);
    }

    public static boolean isPathExists(String path) {
        return JniLib.cZ(path, 238);
    }
    public static String getCpuInfo() { return (String) JniLib.cL(239);
    }

    public static String getMountInfo() { return (String) JniLib.cL(240);
    }

    public static String getBootId() { return (String) JniLib.cL(241);
    }

    public static String getNetworkType() { return (String) JniLib.cL(242);
    }
    public static Object getBuildFields() {
        return JniLib.cL(243);
    }
    public static Object getSensorInfo() {
        return JniLib.cL(244);
    }
    public static Object getRuntimeInfo() { return JniLib.cL(245);
    }
    public static Object getThreadInfo() { return JniLib.cL(246);
    }
    @SuppressWarnings("unchecked")
    public static Map<?, ?> getSettings() { return (Map<?, ?>) JniLib.cL(247);
    }
    public static Class getClassInfo() {
        return (Class) JniLib.cL(248);
    }
    public static String getProcessName() {
        return (String)JniLib.cL(249);
    }
    public static boolean isDebuggerAttached() { return JniLib.cZ(250);
    }
    public static long getUptime() {
        return JniLib.cJ(251);
    }
    public static String getLocale() { return (String) JniLib.cL(252);
    }
}
