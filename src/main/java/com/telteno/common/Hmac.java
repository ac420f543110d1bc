/*
 * Computes an HMAC through a native routine and returns null for a null or empty message or key;
 * the method and its inner block both lock Hmac.class, so native calls never overlap.
 */
package com.telteno.common;

public class Hmac {

    private static native byte[] nativeHmacDigest(byte[] data, byte[] key);

    private Hmac() {
    }

    public static synchronized byte[] computeHmac(byte[] message, byte[] key) {
        byte[] nativeHmacDigest;
        synchronized (Hmac.class) {
            nativeHmacDigest = (message == null || key == null || message.length == 0 || key.length == 0) ? null : nativeHmacDigest(message, key);
        }
        return nativeHmacDigest;
    }
}
