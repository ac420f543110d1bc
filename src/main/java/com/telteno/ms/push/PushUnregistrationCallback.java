/*
 * Receives the result of an asynchronous push unregistration. On success it initialises the engine
 * through PushService, clears the stored push client id, and unregisters the background push
 * receiver from ProtectionManager. On failure it does nothing, so the client id and the receiver
 * stay as they were.
 */
package com.telteno.ms.push;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.ProtectionManager;
import app.core.ReceiverSlot;
import app.core.AsyncResultCallback;

class PushUnregistrationCallback implements AsyncResultCallback {
	private PushService service;

	PushUnregistrationCallback(PushService service) {
		this.service = service;
	}

	@Override
	public final void onSuccess(Object installationId) {
		PushService.initEngine();
		// Clearing the client id forces full registration next time.
		ApplicationSettings.loadCache().putString(ApplicationSettings.Key.PUSH_CLIENT_ID, (String) null);
		Context context = MobileSecurityApplication.getAppContext();
		ProtectionManager.getInstance().unregisterFeatureReceiver(context, ReceiverSlot.PUSH_BACKROUND);
	}

	@Override
	public final void onFailure(Throwable t) {
		// A failed unregistration is ignored.
	}
}
