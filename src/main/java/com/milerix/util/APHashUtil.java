/*
 * Hashes bytes, or text as UTF-8, with MD5 and writes each of the 16 digest bytes as two hex
 * digits, giving 32 characters.
 */
package com.milerix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class APHashUtil {

    public static String encryptToMd5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a", and a negative byte prints
                // as its unsigned value, -1 giving "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptToMd5(String text) {
        return encryptToMd5(text.getBytes(StandardCharsets.UTF_8));
    }
}
