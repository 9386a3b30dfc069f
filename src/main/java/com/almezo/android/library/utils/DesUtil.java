/*
 * Hashes a string with the platform's MD5 MessageDigest.
 */
package com.almezo.android.library.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密
 */
public class DesUtil {

    /**
     * MD5 of the utf-8 bytes, as 32 lower-case hex digits.
     */
    public static String MD5(String s) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(s.getBytes(Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte becomes its high and low nibble, for example 0xA5 gives "a5"; the 0xf
            // masks undo sign extension of negative bytes.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
