/*
 * Exposes one boolean check, answered by JniLib.cZ with the number 221.
 */
package com.misarel.everisk.util;

import com.fkp.andjni.JniLib;

public final class EnvironmentCheck {

    public static boolean isSafeEnvironment() {
        return JniLib.cZ(221);
    }

}
