package com.telteno.upstream;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide bitmap store behind a synchronized map, keyed by appendix followed by name. A null
 * appendix counts as empty. Storing a null bitmap removes the entry. takeBitmap is a one-shot
 * read: it returns the bitmap and removes it. For example, name "icon" with appendix "big" uses
 * the key "bigicon".
 */
public final class PurchaseData {
    private Map bitmapCache = Collections.synchronizedMap(new HashMap());
    public static PurchaseData instance;

    public final void putBitmap(String name, String appendix, Bitmap bitmap) {
        if (appendix == null) appendix = "";

        String key = appendix + name;
        if (bitmap == null) {
            bitmapCache.remove(key);
        } else {
            bitmapCache.put(key, bitmap);
        }
    }

    public final Bitmap takeBitmap(String name, String appendix) {
        if (appendix == null) appendix = "";
        Bitmap bitmap = null;
        Object obj = bitmapCache.get(appendix + name);
        if (obj instanceof Bitmap) {
            bitmap = (Bitmap) obj;
        }

        // The entry is removed even when the stored value is absent or not a Bitmap, so a second
        // take returns null.
        bitmapCache.remove(appendix + name);
        return bitmap;
    }

    public static class PurchaseException extends Exception {}
}
