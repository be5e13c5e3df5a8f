/*
 * Supplies request nonces drawn from a SecureRandom and computes request signatures over a sorted
 * parameter map plus a key read from the app's string resources through VTApp.
 */
package com.solvevex.huiben.utils;

import com.cp.huiben.R;
import com.solvevex.huiben.VTApp;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.SortedMap;

/**
 * Request signing shared with the server: every parameter except "sign" whose value is non-null and
 * non-empty, in key order, joined as "k=v&k=v", then "&key=" + the sign key, MD5, upper-case hex.
 */
public class SignatureUtil {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A 32-character random nonce (nonce_str). */
    public static String getRandomStr() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            // Each of the 32 characters is picked uniformly from the 62 letters and digits.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String createSign(SortedMap<?, ?> parameters) {
        return createSign("UTF-8", parameters);
    }

    public static String createSign(String charset, SortedMap<?, ?> parameters) {
        StringBuilder sb = new StringBuilder();
        // The order comes from the SortedMap itself, through natural ordering or its comparator,
        // so callers must build the map so that its keys sort the way the server expects.
        for (Map.Entry<?, ?> entry : parameters.entrySet()) {
            String k = String.valueOf(entry.getKey());
            Object v = entry.getValue();
            // For example, {a=1, b="", c=3, sign=X} gives "a=1&c=3&key=…". Every kept pair ends
            // with '&', so the key follows directly.
            if (v == null || "sign".equals(k) || v.toString().isEmpty()) {
                continue;
            }
            sb.append(k).append('=').append(v).append('&');
        }
        sb.append("key=").append(VTApp.getContext().getString(R.string.sign_key));
        // The charset decides which bytes are hashed, so non-ASCII values produce a different sign
        // under another charset.
        return md5(sb.toString(), charset);
    }

    private static String md5(String text, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so -1 prints as "FF", and %02X pads
                // each byte to two digits, giving 32 hex characters in all.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // The checked exceptions are wrapped unchecked, so an unknown charset name also ends
            // up here.
            throw new IllegalStateException("MD5 failed", e);
        }
    }
}
