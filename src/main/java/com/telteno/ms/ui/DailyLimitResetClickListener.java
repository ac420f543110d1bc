/*
 * Resets the seek bar of ParentalControlSetDailyLimitActivity to zero through the bar's own
 * setProgress, so the bar's change listener handles what follows.
 */
package com.telteno.ms.ui;

import android.view.View;

/**
 * Reset button handler for the seek bar.
 */
class DailyLimitResetClickListener implements View.OnClickListener {
    private final ParentalControlSetDailyLimitActivity activity;

    DailyLimitResetClickListener(ParentalControlSetDailyLimitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Move away from zero first so that resetting to zero always reports a change.
        if (activity.limitSeekBar.getProgress() == 0) {
            activity.limitSeekBar.setProgress(1);
        }
        // The listener therefore always ends on progress 0: from any other value it sees one
        // change, and from 0 it sees 1 and then 0.
        activity.limitSeekBar.setProgress(0);
    }
}
