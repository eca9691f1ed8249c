/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex, two digits per
 * byte.
 */
package com.tellanix.ghomelog.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要, 小写十六进制
 */
public class MD5 {

    /**
     * A null value gives "".
     */
    public static String digest(String value) {
        if (value == null) {
            return "";
        }
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" rather
                // than a sign-extended value.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers get the same result here as for null input.
            return "";
        }
    }
}
