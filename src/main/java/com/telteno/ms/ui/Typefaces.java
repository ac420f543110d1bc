/*
 * Keeps a process-wide Typeface cache keyed by string in a synchronized Hashtable, which
 * clearCache empties.
 */
package com.telteno.ms.ui;

import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static void clearCache() {
        cache.clear();
    }
}
