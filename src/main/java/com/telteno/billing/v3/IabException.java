/*
 * Carries the billing response code with the message, so callers can branch on the code rather
 * than on the text.
 */
package com.telteno.billing.v3;

/**
 * A billing step that failed, with its response code (negative codes are the app's own, the
 * others those of the billing service).
 */
public class IabException extends Exception {
    public final int responseCode;

    public IabException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }
}
