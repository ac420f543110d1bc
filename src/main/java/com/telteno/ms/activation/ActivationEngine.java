/*
 * Runs activation as a chain of steps that share one ActivationContext and report back through
 * this engine. The normal order is key lookup, update check, promotion download, then
 * initialization. Steps hand over by index through startStep, or report a code through
 * onStepResult, where the engine chooses between fetching the key again, initialization, or
 * finishing.
 */
package com.telteno.ms.activation;

import android.util.SparseArray;

import app.core.LicenseManager;

import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.File;

class ActivationEngine implements ActivationStep.IStepObserver {
    public final static Integer STEP_KEY = 0;
    public final static Integer STEP_CHECK_UPDATE = 1;
    public final static Integer STEP_DOWNLOAD_PROMOTION = 3;
    private static Integer     STEP_INITIALIZATION = 4;

    interface IObserver {
        void onActivationFinished();
    }

    final IObserver observer;

    final SparseArray<ActivationStep> steps = new SparseArray<ActivationStep>();
    private final ActivationContext   context = new ActivationContext();

    public ActivationEngine(IObserver observer) {
        steps.put(STEP_KEY, new GetActivationKey(context, this));
        steps.put(STEP_CHECK_UPDATE, new CheckUpdateInfo(context, this));
        steps.put(STEP_DOWNLOAD_PROMOTION, new DownloadPromotion(context, this));
        steps.put(STEP_INITIALIZATION, new InitializationStep(context, this));
        this.observer = observer;
    }

    @Override
    public final void startStep(int step) {
        // SparseArray.get returns null for an index with no step, such as 2, so this call would
        // throw NullPointerException.
        steps.get(step).execute();
    }

    @Override
    public final void onStepResult(int result) {
        TrackingHelper.getInstance().trackEvent(22);
        switch (result) {
        // -1 comes from DownloadPromotion, which maps its download result 1 to -1; CheckUpdateInfo
        // forwards any result other than 1 unchanged.
        case -1:
            LicenseManager licenseManager = LicenseManager.getInstance();
            // Expired licence from a licence file: delete the file and fetch the key again without it
            if (licenseManager.getEffectiveState() == ServiceState.Expired && context.licenceFilePath != null) {
                new File(context.licenceFilePath).delete();
                // Clearing the flag makes GetActivationKey skip the licence-file type on the
                // rerun, so the key comes from the remaining activation types.
                context.licenceCheckPending = false;
                steps.get(STEP_KEY).execute();
            } else {
                steps.get(STEP_INITIALIZATION).execute();
            }
            break;

        default:
            observer.onActivationFinished();
            break;
        }
    }

    @Override
    public final void onAllStepsDone() {
        observer.onActivationFinished();
    }
}
