/*
 * Package lookups. An instance keeps the PackageManager of the Context it was built from, and its
 * checks pass this instance and a package name to JniLib. getInstallTime is static and passes the
 * Context instead.
 */
package com.misarel.everisk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fkp.andjni.JniLib;

public final class PackageInfoHelper {
    private PackageManager packageManager = null;

    public PackageInfoHelper(Context context) {
        // The context must be non-null, because getPackageManager is called immediately.
        this.packageManager = context.getPackageManager();
    }

    public static long getInstallTime(Context context, String packageName) {
        return JniLib.cJ(context, packageName, 219);
    }

    private boolean checkPackage(String packageName) {
        return JniLib.cZ(this, packageName, 220);
    }

    public final boolean hasPackage(String packageName) {
        return JniLib.cZ(this, packageName, 218);
    }
}
