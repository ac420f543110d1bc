/*
 * Requests the promotion download and reports the outcome, turning result 1 into -1, which the
 * engine handles as a go-ahead.
 */
package com.telteno.ms.activation;

import com.telteno.ms.updater.UpdaterManagerClient;

class DownloadPromotion extends UpdateClientActivationStep {

	public DownloadPromotion(ActivationContext context, IStepObserver observer) {
		super(context, observer);
	}

	@Override
	public final void onExecute() {
		UpdaterManagerClient.getInstance();
		UpdaterManagerClient.requestPromotionDownload();
	}

	@Override
	public final void onDownloadDone(int result) {
		observer.onStepResult(result == 1 ? -1 : result);
	}
}
