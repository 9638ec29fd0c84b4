/*
 * MD5 helpers that return hex strings in different formats. md5Stream goes through BigInteger, so
 * leading zero digits are lost and letters are lowercase. md5Hex zero-pads each byte and
 * upper-cases the result. md5Bytes builds a fixed 32-character lowercase string and returns null
 * on any failure. md5String delegates to JniLib.
 */
package com.misarel.everisk.util;

import com.fkp.andjni.JniLib;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class HashUtil {

    public static String md5Stream(InputStream inputStream) throws Exception {

        BufferedInputStream bufferedInputStream = null;

        String hex;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buf = new byte[1024];

            int length;

            // The loop stops at end of stream, when read returns -1.
            while ((length = bufferedInputStream.read(buf)) > 0) {
                messageDigest.update(buf, 0, length);
            }

            BigInteger bigInteger = new BigInteger(1, messageDigest.digest());
            // BigInteger drops leading zeros. For example, a digest whose first byte is 0x0A gives
            // a 31-character string starting with "a".
            hex = bigInteger.toString(16);
        } finally {
            // Closing the BufferedInputStream also closes the caller's inputStream.
            if (bufferedInputStream != null)
                bufferedInputStream.close();
        }
        return hex;
    }

    public static String md5Hex(String text) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        // getBytes() uses the platform default charset, so non-ASCII text can hash differently on
        // different platforms.
        byte[] textBytes = text.getBytes();
        messageDigest.update(textBytes, 0, textBytes.length);
        byte[] b = messageDigest.digest();
        StringBuilder hex = new StringBuilder(b.length * 2);
        for (int i = 0, len = b.length; i < len; i++) {
            int n = b[i] & 0xFF;

            // Pads single-digit bytes, so 0x0A becomes "0a" and then "0A" after upper-casing.
            if (n <= 15) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(n));
        }
        return hex.toString().toUpperCase(Locale.getDefault());
    }

    public static String md5Bytes(byte[] bytes) {
        String hex = null;
        try {
            char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(bytes);

            byte[] digest = messageDigest.digest();

            char[] chars = new char[32];

            int i = 0, j = 0;

            while (i < 16) {
                int b = digest[i];

                // The byte is sign-extended when stored in an int; masking with 15 still gives the
                // right nibble. For example, 0xF3 is stored as -13, and this step yields "f", then
                // "3".
                chars[j++] = hexDigits[(b >>> 4) & 15];

                chars[j++] = hexDigits[b & 15];

                i++;
            }

            hex = new String(chars);
        } catch (Exception e) {
        }
        return hex;
    }

    public static String md5String(String text) { return (String) JniLib.cL(text, 224); }
}
