/*
 * Requests update information with the found activation key. Result 1 moves on to the promotion
 * download, and any other result goes to onStepResult.
 */
package com.telteno.ms.activation;

import com.telteno.ms.updater.UpdaterManagerClient;

class CheckUpdateInfo extends UpdateClientActivationStep {

	public CheckUpdateInfo(ActivationContext context, IStepObserver observer) {
		super(context, observer);
	}
	

	@Override
	public final void onExecute() {
		UpdaterManagerClient.getInstance();
		
		String data;
		boolean withUserDeviceCode;

		if (context.activationKey != null && context.activationKey.length() != 0) {
			data = context.activationKey;
			// A key of exactly 28 characters is sent as a user device code; an empty built-in key
			// is sent as null.
			withUserDeviceCode = context.activationKey != null && context.activationKey.length() == 28;
		} else {
			data = null;
			withUserDeviceCode = false;
		}
		UpdaterManagerClient.requestUpdate(data, withUserDeviceCode);
	}


	@Override
	public final void onUpdateCheckDone(int result) {
		switch (result) {
		case 1: 
			observer.startStep(ActivationEngine.STEP_DOWNLOAD_PROMOTION);
			break;

		default:
			observer.onStepResult(result);
			break;
		}
	}
}
