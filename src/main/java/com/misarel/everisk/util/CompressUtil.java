/*
 * Holds public static tuning values, such as buffer sizes, compression levels, a retry count, an
 * enabled flag and a whitelist, along with string and byte helpers. Every helper except inflate
 * delegates to JniLib. inflate decompresses zlib data with java.util.zip.Inflater in 1024-byte
 * chunks.
 */
package com.misarel.everisk.util;

import com.fkp.andjni.JniLib;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class CompressUtil {

    public static int largeBufferSize = 10240;
    public static int maxCompressLevel = 9;
    public static int mediumCompressLevel = 5;
    public static int minCompressLevel = 1;
    public static int retryCount = 1;

    public static int smallBufferSize = 1024;
    public static boolean enabled = true;
    public static Set<String> whitelist = new HashSet<>();

    @SuppressWarnings("unused")
    private static byte[] inflate(byte[] bytesIn) {
        Inflater inflater = new Inflater();
        // The input length is only a starting capacity; the stream grows as inflated data exceeds
        // it.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytesIn.length);
        byte[] bytes = bytesIn;

        try {
            byte[] data = new byte[1024];
            inflater.setInput(bytes);

            while (!inflater.finished()) {
                int count = inflater.inflate(data);
                outputStream.write(data, 0, count);
            }

            // bytes is reassigned only after inflation succeeds, so a DataFormatException makes
            // the method return the original input.
            bytes = outputStream.toByteArray();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
                // end() frees the Inflater's native memory. It sits in finally so it runs on both
                // the success and the failure path.
                inflater.end();
            } catch (Exception e) {
            }
        }
        return bytes;
    }

    public static String unwrapString(String str) { return (String) JniLib.cL(str, 258);
    }

    public static void releaseResources() { JniLib.cV(259);
    }

    public static void closeQuietly(Closeable obj) { JniLib.cV(obj, 260);
    }

    private static byte[] unwrapBytes(byte[] data){ return (byte[]) JniLib.cL(data, 261);
    }

    public static String wrapString(String str) { return (String)JniLib.cL(str, 262);
    }
}
