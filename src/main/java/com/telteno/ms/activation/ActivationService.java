/*
 * Hosts the activation engine as an unbound, sticky service. A start command while a run is active
 * does nothing. Otherwise the initial EULA is marked accepted, and the service either finishes at
 * once, when the licence service state is already known, or starts the key step.
 * onActivationFinished stops the service.
 */
package com.telteno.ms.activation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.LicenseManager;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;

public class ActivationService extends Service implements ActivationEngine.IObserver {
	private static boolean running = false;

	private ActivationEngine engine;

	@Override
	public void onCreate() {
		super.onCreate();
		engine = new ActivationEngine(this);
		running = false;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onActivationFinished() {
		stopSelf();		
	}

	public static boolean isRunning() {
		return running;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The static flag blocks a second run; onCreate and onDestroy clear it.
		if (running) return START_STICKY;
		running = true;

		ActivationEngine engine = this.engine;
		
		ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
		
		final ServiceState state = LicenseManager.getInstance().updateInfo.getServiceState();
		if (state != ServiceState.Undefined) {
			engine.observer.onActivationFinished();
		} else {
			engine.steps.get(ActivationEngine.STEP_KEY).execute();
		}
		return START_STICKY;
	}
}
