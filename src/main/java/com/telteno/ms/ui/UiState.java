/*
 * A lazily created singleton that holds no fields; getInstance is synchronized, so concurrent
 * first calls still create only one instance. returnToIdle hands all the work to
 * ProtectionManager's ScanStateHandler.
 */
package com.telteno.ms.ui;

import android.app.Activity;

import app.core.ProtectionManager;

/**
 * State of the anti-virus result screens: leaving a finished scan's result returns the page to
 * idle, so the next visit offers a new scan.
 */
public final class UiState {
    private static UiState instance;

    private UiState() {
    }

    public static synchronized UiState getInstance() {
        if (instance == null) {
            instance = new UiState();
        }
        return instance;
    }

    /**
     * Clears the finished scan's counters and stop flag, then lets the activity swap the page for
     * the idle fragment. A null activity (screen already gone) leaves the state untouched.
     */
    public final void returnToIdle(Activity activity) {
        if (activity == null) {
            return;
        }
        // The activity argument is only checked for null; the handler tells the activity to
        // update, and resetting first means the activity sees the idle state when it does.
        ScanStateHandler handler = ProtectionManager.getInstance().getScanStateHandler();
        handler.resetState();
        handler.notifyActivity();
    }
}
