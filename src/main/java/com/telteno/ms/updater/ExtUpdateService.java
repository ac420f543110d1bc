/*
 * Bound service whose binder lets a client register an IExtUpdateCallback. Registering subscribes
 * this service to UpdaterManagerClient and starts UpdaterService. Later status or file-result
 * codes other than 1, and any progress report, are passed to the callback's onError, and the
 * subscription then ends.
 */
package com.telteno.ms.updater;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.updater.UpdaterService;

import app.core.DialogRequest;
import app.core.ProgressListener;
import app.core.UpdateInfo;

public class ExtUpdateService extends Service implements ProgressListener {
	IExtUpdateCallback callback = null;
	/**
	 * Sent unchanged as the service-type extra each time a callback registers.
	 */
	private int mode = 1;

	private IExtUpdateManager.Stub binder = new IExtUpdateManager.Stub() {
		@Override
		public final void registerCallback(IExtUpdateCallback aCallback) {
			// A later registration replaces the earlier callback, and adding this service again as
			// a listener is harmless because the client keeps a set.
			ExtUpdateService.this.callback = aCallback;

			UpdaterManagerClient.getInstance().addListener(ExtUpdateService.this);

			Intent uService = new Intent(ExtUpdateService.this, UpdaterService.class);
			uService.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", mode);
			startService(uService);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * A RemoteException is ignored so cleanup still runs. Removing the listener and clearing
	 * callback stop further reports until a new registration.
	 */
	private void finishUpdate(int progressCode) {
		if(callback != null) {
			try {
				callback.onError(progressCode);
			} catch (RemoteException e) {}
		}

		UpdaterManagerClient.getInstance().removeListener(this);
		callback = null;
	}

	@Override
	public final void onDetection(DialogRequest req) {

	}

	@Override
	public final void onStatus(int progress) {
		if (progress != 1) {
			finishUpdate(progress);
		}
	}

	@Override
	public final void onFileResult(int responseCode, UpdateInfo.FileInfo update) {
		if (responseCode != 1) {
			finishUpdate(responseCode);
		}
	}

	@Override
	public final void onProgress(int percent) {
		finishUpdate(percent);
	}

	@Override
	public final void onError(int errorCode) {

	}
}
