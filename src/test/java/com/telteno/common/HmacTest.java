/*
 * Checks Hmac.computeHmac against the JDK's HmacSHA256 Mac on a LOCK#1234 message under a fixed
 * key. It also checks that empty data yields null.
 */
package com.telteno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app loads its native library "b" at start; it signs anti-theft commands: HMAC-SHA256 of the
 * data under the key.
 */
@RunWith(RobolectricTestRunner.class)
public class HmacTest {

    @Test
    public void nativeDigestIsHmacOfDataUnderKey() throws Exception {
        byte[] data = "LOCK#1234".getBytes("UTF-8");
        byte[] key = "secret".getBytes("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));

        assertArrayEquals(mac.doFinal(data), Hmac.computeHmac(data, key));
        // Empty input gives null, although a standard HMAC of zero bytes exists, so a caller of
        // computeHmac must be ready for null.
        assertNull(Hmac.computeHmac(new byte[0], key));
    }
}
