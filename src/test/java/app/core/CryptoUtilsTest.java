/*
 * Builds a stored value by hand from a fixed 16-byte seed and the key derived for 1234, then
 * checks verify against it. Only the same password passes; a one-digit change, a null stored value
 * and text without the seed:key shape all return false and do not throw.
 */
package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The master password is kept as "seed hex:key hex" (FSMSPasswordUtility) and checked against it. */
public class CryptoUtilsTest {

    @Test
    public void onlyTheRightPasswordMatchesTheStoredHash() throws Exception {
        byte[] seed = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
        String stored = CryptoUtils.encode(seed) + ":" + CryptoUtils.encode(CryptoUtils.deriveKey(seed, "1234"));

        assertTrue(CryptoUtils.verify(stored, "1234"));
        assertFalse(CryptoUtils.verify(stored, "1235"));
        assertFalse(CryptoUtils.verify(null, "1234"));
        assertFalse(CryptoUtils.verify("not a hash", "1234"));
    }
}
