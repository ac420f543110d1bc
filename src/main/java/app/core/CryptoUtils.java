/*
 * Derives PBKDF2-HMAC-SHA1 keys and checks passwords against stored strings. verify splits the
 * stored value at the colon, turns both halves back into bytes with decode, re-derives the key
 * from the seed and compares. encode is the hex form used for both halves. Every failure inside
 * verify yields false rather than an exception.
 */
package app.core;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing for the master password: PBKDF2 (HMAC-SHA1) over a random seed, stored as
 * "seed hex:key hex".
 */
public final class CryptoUtils
{
    /**
     * Must equal the count used when the stored value was made, or verify never matches.
     */
    private static final int ITERATIONS = 1000;
    /**
     * Length in bits: 160 bits give a 20-byte key, so the key half of a stored value is 40 hex
     * characters.
     */
    private static final int KEY_LENGTH = 160;

    private CryptoUtils()
    {
    }

    /**
     * @param seed salt of the key
     * @param password the password
     * @return the PBKDF2 key of the password
     */
    public static byte[] deriveKey(byte[] seed, String password) throws GeneralSecurityException
    {
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), seed, ITERATIONS, KEY_LENGTH);
        return factory.generateSecret(spec).getEncoded();
    }

    /**
     * @return lower case hex text of the bytes
     */
    public static String encode(byte[] bytes)
    {
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Example: byte 0xAB (-85) gives (b >> 4) & 0xf = 10, written a, and b & 0xf = 11,
            // written b, so "ab". The mask removes the sign bits that the shift copies in.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    /**
     * Checks a password against a stored "seed hex:key hex" value. The password is trimmed as it
     * is when the value is made.
     *
     * @return true if the password gives the stored key; false for a missing or malformed value
     */
    public static boolean verify(String stored, String password)
    {
        if (stored == null || password == null)
            return false;
        final int colon = stored.indexOf(':');
        // Both an index of 0 (empty seed) and -1 (no colon) are rejected. An empty key half after
        // the colon still reaches the comparison and fails there.
        if (colon <= 0)
            return false;
        try
        {
            final byte[] seed = decode(stored.substring(0, colon));
            final byte[] expected = decode(stored.substring(colon + 1));
            // MessageDigest.isEqual also returns false when the two lengths differ.
            return MessageDigest.isEqual(expected, deriveKey(seed, password.trim()));
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
        catch (IllegalArgumentException e)
        {
            // Odd-length or non-hex text from decode ends here as false.
            return false;
        }
    }

    private static byte[] decode(String hex)
    {
        // An odd length cannot be split into byte pairs; for example, "abc" is refused.
        if ((hex.length() & 1) != 0)
            throw new IllegalArgumentException("odd hex length");
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            final int high = Character.digit(hex.charAt(2 * i), 16);
            final int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("not hex");
            // Example: "a" then "b" give 10 << 4 | 11 = 0xAB.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
