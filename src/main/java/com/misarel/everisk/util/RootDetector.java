/*
 * Counts how many of the given paths isRootPath accepts. isRootPath itself hands the path to
 * JniLib.cZ with the number 223.
 */
package com.misarel.everisk.util;

import com.fkp.andjni.JniLib;

/**
 * 检测设备是否具有Root权限
 */
public final class RootDetector{

    public static int countRootedPaths(String[] paths) {
        int res = 0;
        // Any Throwable stops the count and returns the number counted so far; a null array
        // returns 0.
        try {
            for (String filePath : paths) {
                if (RootDetector.isRootPath(filePath)) {
                    res = res + 1;
                }
            }
        } catch (Throwable e) {
        }
        return res;

    }
    public static boolean isRootPath(String path) { return JniLib.cZ(path, 223); }
}
