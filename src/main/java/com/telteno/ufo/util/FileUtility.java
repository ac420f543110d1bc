/*
 * Holds two public maps, SKU details and purchases by id, which callers fill. It computes a CRC32
 * checksum over a whole stream and lists purchase titles whose SKU matches a key.
 */
package com.telteno.ufo.util;

import com.telteno.billing.v3.SkuDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import app.core.Purchase;

public final class FileUtility {
    public Map<String, SkuDetails> skuDetails = new HashMap<>();
    public Map<String, Purchase> itemsById = new HashMap<>();

    /**
     * Takes ownership of the stream: it is always closed, even when a read throws. A failure
     * during close is swallowed, so only read errors reach the caller.
     */
    public static long computeCrc32(InputStream inputStream) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int length = inputStream.read(buffer);
                // End of stream (-1) stops the loop, and so does a zero-length read.
                if (length <= 0) break;
                crc32.update(buffer, 0, length);
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
        return crc32.getValue();
    }

    /**
     * Returns titles in the HashMap's iteration order, which is unspecified. The list is empty,
     * never null, when nothing matches.
     */
    public final List<String> findNamesByKey(String key) {
        List<String> names = new ArrayList<>();
        for (Purchase purchase : itemsById.values()) {
            if (purchase.sku .equals(key)) {
                names.add(purchase.title);
            }
        }
        return names;
    }

    public static class SourceNotReadableException extends RuntimeException {
    }

    public static class TargetNotWriteableException extends RuntimeException {
    }
}
