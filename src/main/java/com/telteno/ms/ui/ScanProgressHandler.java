/*
 * Draws scan progress into views held by weak references, reading counts from the owning
 * ScanStateHandler and from the infection monitor. bindViews stores the current views and calls
 * refresh. refresh then hides the bars, shows zeroed counters, or runs a full redraw through
 * updateDisplay. ScanStateHandler calls updateDisplay on its main-thread handler with the stalled
 * flag it computes, and the flag is kept so a later refresh redraws the same file-name state.
 * Every view is null-checked on each use, so missing or collected views are skipped.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.lang.ref.WeakReference;

import app.core.CachedIdProvider;
import app.core.InfectionMonitor;
import app.core.ProtectionManager;

public class ScanProgressHandler {
    private ScanStateHandler stateHandler;
    /**
     * Views are weakly held so this handler, owned by ScanStateHandler, does not keep a closed
     * screen alive; any get() may return null.
     */
    private WeakReference<TextView> statusText;
    /**
     * bindViews never replaces this reference, so it keeps whatever it was last given; it starts
     * empty.
     */
    WeakReference<ProgressBar> secondaryProgressBar;
    private WeakReference<ProgressBar> progressBar;
    private WeakReference<TextView> processedCountView;
    private WeakReference<TextView> infectedCountView;
    private WeakReference<TextView> threatsCountView;
    private WeakReference<TextView> fileNameView;
    /**
     * Last flag passed to updateDisplay; refresh replays it, and clears it when no scan is active
     * or nothing has been processed.
     */
    private boolean stalled;

    /**
     * Empty references make every get() return null until bindViews runs, so all drawing before
     * then is a no-op.
     */
    ScanProgressHandler(ScanStateHandler scanStateHandler) {
        stateHandler = scanStateHandler;
        statusText = new WeakReference<>(null);
        secondaryProgressBar = new WeakReference<>(null);
        progressBar = new WeakReference<>(null);
        processedCountView = new WeakReference<>(null);
        infectedCountView = new WeakReference<>(null);
        threatsCountView = new WeakReference<>(null);
        fileNameView = new WeakReference<>(null);
    }

    final void bindViews(TextView statusView, ProgressBar primaryProgressBar, TextView processedView, TextView infectedView, TextView threatsView, TextView fileView) {
        statusText = new WeakReference<>(statusView);
        progressBar = new WeakReference<>(primaryProgressBar);
        processedCountView = new WeakReference<>(processedView);
        infectedCountView = new WeakReference<>(infectedView);
        threatsCountView = new WeakReference<>(threatsView);
        fileNameView = new WeakReference<>(fileView);
        // Redraws at once only when a primary bar is supplied; binding with a null bar just stores
        // the references.
        if (primaryProgressBar != null) {
            refresh();
        }
    }

    final void refresh() {
        // hasActiveScan may restore a stored job and post a resume message, so a refresh can pick
        // up a scan begun earlier.
        if (stateHandler.hasActiveScan()) {
            setProgressVisible(true);
            // With nothing processed yet the counters are zeroed directly, since progressMax may
            // still be -1 from resetState.
            if (stateHandler.processedCount == 0) {
                stalled = false;
                resetCounts();
                return;
            }
            setProgressMax(stateHandler.progressMax);
            updateDisplay(stalled);
            return;
        }
        stalled = false;
        setProgressVisible(false);
    }

    /**
     * Turns both bars visible and determinate before setting the maximum, so an indeterminate bar
     * becomes a measured one.
     */
    private void setProgressMax(int max) {
        if (secondaryProgressBar.get() != null) {
            secondaryProgressBar.get().setVisibility(View.VISIBLE);
            secondaryProgressBar.get().setIndeterminate(false);
            secondaryProgressBar.get().setMax(max);
        }
        if (progressBar.get() != null) {
            progressBar.get().setVisibility(View.VISIBLE);
            progressBar.get().setIndeterminate(false);
            progressBar.get().setMax(max);
        }
    }

    public final void updateDisplay(boolean fileStalled) {
        String fileName;
        stalled = fileStalled;
        Context context = MobileSecurityApplication.getAppContext();
        InfectionMonitor infectionStatusHolder = ProtectionManager.getInstance().infectionMonitor;
        ScanStateHandler scanStateHandler = stateHandler;
        // The bar tracks processedCount until it reaches totalCount, then jumps to progressMax;
        // e.g. total 200, processed 200 and progressMax 202 fill the bar completely.
        int progress = scanStateHandler.processedCount < scanStateHandler.totalCount ? scanStateHandler.processedCount : scanStateHandler.progressMax;
        if (secondaryProgressBar.get() != null) {
            setProgressMax(stateHandler.progressMax);
            secondaryProgressBar.get().setProgress(progress);
        }
        if (progressBar.get() != null) {
            setProgressMax(stateHandler.progressMax);
            progressBar.get().setProgress(progress);
        }
        if (statusText.get() != null) {
            statusText.get().setText("Scanning\u2026");
        }
        if (fileNameView.get() != null) {
            // The current file name is shown only while the scan is stalled on one file; otherwise
            // the view is INVISIBLE so the layout keeps its space.
            if (fileStalled) {
                Uri currentFileUri = stateHandler.currentFileUri;
                if (currentFileUri != null) {
                    // Resolves the URI to a path and keeps only its last segment through
                    // File.getName.
                    fileName = new File(CachedIdProvider.getFileNameFromUri(context, currentFileUri)).getName();
                } else {
                    fileName = null;
                }
                fileNameView.get().setText(Html.fromHtml(context.getString(2131690086, CachedIdProvider.ellipsize(fileName))));
                fileNameView.get().setVisibility(View.VISIBLE);
            } else {
                fileNameView.get().setVisibility(View.INVISIBLE);
            }
        }
        if (processedCountView.get() != null) {
            processedCountView.get().setText(context.getString(2131689974, Integer.valueOf(stateHandler.processedCount)));
        }
        if (infectedCountView.get() != null) {
            infectedCountView.get().setText(context.getString(2131689975, Integer.valueOf(infectionStatusHolder.infectedCount + infectionStatusHolder.riskCount - infectionStatusHolder.riskCount)));
        }
        if (threatsCountView.get() != null) {
            threatsCountView.get().setText(context.getString(2131689976, Integer.valueOf(infectionStatusHolder.riskCount)));
        }
    }

    /**
     * Shows the bars and writes zero into all three counters, leaving the file-name text as it
     * was.
     */
    private void resetCounts() {
        setProgressVisible(true);
        Context context = MobileSecurityApplication.getAppContext();
        if (processedCountView.get() != null) {
            processedCountView.get().setText(context.getString(2131689974, Integer.valueOf(0)));
        }
        if (infectedCountView.get() != null) {
            infectedCountView.get().setText(context.getString(2131689975, Integer.valueOf(0)));
        }
        if (threatsCountView.get() != null) {
            threatsCountView.get().setText(context.getString(2131689976, Integer.valueOf(0)));
        }
    }

    /**
     * Hidden bars are INVISIBLE rather than GONE, so they keep their layout space. The
     * file-name view is made visible in both cases.
     */
    public final void setProgressVisible(boolean visible) {
        int hidden = View.INVISIBLE;
        if (secondaryProgressBar.get() != null) {
            ProgressBar progressBar = secondaryProgressBar.get();
            int i = hidden;
            if (visible) {
                i = View.VISIBLE;
            }
            progressBar.setVisibility(i);
        }
        if (this.progressBar.get() != null) {
            ProgressBar progressBar = this.progressBar.get();
            int i = hidden;
            if (visible) {
                i = View.VISIBLE;
            }
            progressBar.setVisibility(i);
        }
        if (fileNameView.get() != null) {
            fileNameView.get().setVisibility(View.VISIBLE);
        }
    }
}
