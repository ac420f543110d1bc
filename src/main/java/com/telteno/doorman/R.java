package com.telteno.doorman;

/**
 * Android resource identifiers.
 */
public final class R {

    private R() {
        // Do not allow instantiation of the class.
    }
}
