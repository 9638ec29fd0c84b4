/*
 * Disposes of an object only when it is Closeable, through CompressUtil.closeQuietly; any other
 * object is left as it is.
 */
package com.misarel.everisk.util;

import java.io.Closeable;

/**
 * Releases an object that the agent no longer runs: a checker handed here is closed and stops.
 */
public final class ObjectHandler {

    public static void handle(Object object) {
        if (object instanceof Closeable) {
            CompressUtil.closeQuietly((Closeable) object);
        }
    }
}
