/*
 * Declares static native methods whose bodies are outside Java, plus two Java methods. init
 * forwards the context and app id to Agent.init, and s hands its two arguments to JniLib.cV with
 * the number 212. Calling a native method before its library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.misarel.everisk.util;

import android.content.Context;

import com.misarel.everisk.Agent;
import com.fkp.andjni.JniLib;

public class FR {

    public static native String uj(String input);

    public static native boolean iz(boolean active, int uType, String info, String error, String errLOG);

    public static native int sc(int flags);

    public static void init(Context context, String appId) {
        Agent.init(context, appId);
    }

    public static native boolean se(String entry);

    public static native int sw(int fd, byte[] buf, int length);

    public static native int at();

    public static native int so(String value, int keyStart, int keyEnd);

    public static native boolean no(int uID);

    public static native byte[] et(byte[] data, long mode, int len);

    public static void s(Object msg, byte[] data) {
        JniLib.cV(msg, data, 212);
    }

    public static native long ix(String pkgName, String digest);

    public static native long in(String pkgName, String digest);

    public static native boolean dc();

    public static native int ug();

    public static native String io();

    public static native byte[] dt(byte[] dataInput, long mode, int len);

    public static native int sr(int fd, byte[] buf, int nBytes);

    public static native long iy(String pkgName, String digest);

    public static native long ia(String pkgName, String digest);
}
