/*
 * Tries the configured activation types in resource order, keeps the first key found in the shared
 * context, and then always starts the update check, with or without a key.
 */
package com.telteno.ms.activation;

import android.content.Context;

import app.core.AppEnvironment;
import app.core.UpstreamEvent;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

class GetActivationKey extends ActivationStep {

	public GetActivationKey(ActivationContext context, IStepObserver observer) {
		super(context, observer);
	}

	@Override
	public final void execute() {
		
		Context applicationContext = MobileSecurityApplication.getAppContext();
		String[] activationTypes = applicationContext.getResources().getStringArray(R.array.activation_types);

		for (String aType : activationTypes) {
			if (aType.equals("ACTIVATION_TYPE_LICENCE_XML")) {
				
				if (context.licenceCheckPending) {
					UpstreamEvent.LicenceResult result = UpstreamEvent.resolveLicence(MobileSecurityApplication.getAppContext(), null);
					// Statuses 2 and 3 carry a key; only status 3 also records the licence file
					// path, which the engine may later delete when that licence has expired.
					if (result.status == 2 || result.status == 3) {
						context.activationKey = result.key;
						context.licenceFilePath = result.status == 3 ? result.path : null;
					}
				}
				else continue;

			} 
			else if (aType.equals("ACTIVATION_TYPE_BUILT_IN_KEY")) {
				
				AppEnvironment.getInstance();
				context.activationKey = "";
				
			} else {
				String tmpact = ActivationKeyFetcher.findActivationKey(aType);
				if (tmpact != null)
					context.activationKey = tmpact;
				else 
					continue;
			}
			// The loop stops after the built-in type, after a fetched key is found, or after a
			// licence lookup even when its status gave no key.
			break;
		}
		observer.startStep(ActivationEngine.STEP_CHECK_UPDATE);
	}
}
