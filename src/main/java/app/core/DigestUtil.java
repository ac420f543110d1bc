/*
 * Hashes the UTF-8 bytes of a text with a JDK MessageDigest and returns the digest as lower-case
 * hex.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of UTF-8 text.
 */
public final class DigestUtil {
    private DigestUtil() {
    }

    public enum DigestAlgorithm {
        SHA256("SHA-256");

        final String name;

        DigestAlgorithm(String name) {
            this.name = name;
        }
    }

    /**
     * Lower-case hex digest of the text, or null when the algorithm is not available.
     */
    public static String digestHex(DigestAlgorithm algorithm, String text) {
        try {
            // A null text throws NullPointerException, which is not caught here.
            byte[] digest = MessageDigest.getInstance(algorithm.name).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a negative byte from being sign-extended: byte -1
                // becomes "ff", and the 32 bytes of SHA-256 give 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }
    }
}
