/*
 * Adapts the updater's listener callbacks to step results. execute registers this step with
 * UpdaterManagerClient before the subclass sends its request. The first status, file result,
 * progress or error callback unregisters it. File results go to onUpdateCheckDone and progress
 * values to onDownloadDone; status and error only unregister, so no result reaches the engine
 * then.
 */
package com.telteno.ms.activation;

import app.core.DialogRequest;
import app.core.ProgressListener;
import app.core.UpdateInfo;

import com.telteno.ms.updater.UpdaterManagerClient;

abstract class UpdateClientActivationStep extends ActivationStep implements ProgressListener {

	public UpdateClientActivationStep(ActivationContext context, IStepObserver observer) {
		super(context, observer);
	}

	protected abstract void onExecute();
	public void onUpdateCheckDone(int result){}
	public void onDownloadDone(int result){}

	@Override
	public final void onDetection(DialogRequest req) {
	}

	@Override
	public final void onStatus(int msg) {
		UpdaterManagerClient.getInstance().removeListener(this);
	}

	@Override
	public final void onFileResult(int fileresCode, UpdateInfo.FileInfo fr) {
		UpdaterManagerClient.getInstance().removeListener(this);
		onUpdateCheckDone(fileresCode);
	}

	@Override
	public final void onProgress(int progress) {
		UpdaterManagerClient.getInstance().removeListener(this);
		onDownloadDone(progress);
	}

	@Override
	public final void onError(int error) {
		UpdaterManagerClient.getInstance().removeListener(this);
	}

	@Override
	public final void execute() {
		UpdaterManagerClient.getInstance().addListener(this);
		onExecute();
	}
}
