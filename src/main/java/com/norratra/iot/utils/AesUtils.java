/*
 * Turns a password into Base64 text of its AES encryption under a fixed key; the account login
 * calls it before sending. The result has no line breaks, and any failure to set up the cipher is
 * rethrown as an unchecked exception.
 */
package com.norratra.iot.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords before they are sent. The server keeps and compares the result as it is, so
 * the same text must always give the same result (no random IV).
 */
public class AesUtils {

    /** 16 bytes = AES-128. The server side must use the same key. */
    private static final String KEY = "YOUR_AES_KEY_16B";

    public static String encryptToBase64(String plain) {
        try {
            // With PKCS5 padding the output fills 16-byte blocks and adds a whole block when the
            // input is an exact multiple: a 10-byte password gives 16 bytes (24 Base64
            // characters), a 16-byte one gives 32 bytes (44 characters).
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked so callers need no try block; the login path does not catch it.
            throw new IllegalStateException(e);
        }
    }
}
