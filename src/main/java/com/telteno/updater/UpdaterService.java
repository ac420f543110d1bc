/*
 * Runs one automatic update pass as an Android service, driven by a step state machine.
 * onStartCommand guards against overlapping runs and checks preconditions. It takes ownership of
 * UpdaterManagerClient and registers itself as its listener, then advances the machine with
 * runNextStep. Each client request is asynchronous: its result comes back through the
 * ProgressListener callbacks into handleEvent. There, status 1 or -11 advances the machine, and
 * other codes end the run. Every exit goes through shutdown, which releases the client, stops the
 * service and clears startId so a later start can run.
 */
package com.telteno.updater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telteno.common.PackageUtility;
import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.updater.UpdaterManagerClient;

import java.util.Date;

import app.core.AppEnvironment;
import app.core.ConnectivityMonitor;
import app.core.DialogRequest;
import app.core.LicenseManager;
import app.core.NetworkStatus;
import app.core.NotificationHelper;
import app.core.ProgressListener;
import app.core.ProtectionManager;
import app.core.UpdateInfo;
import app.core.UpdateManager;
import app.core.UpdateAlarmScheduler;

@SuppressWarnings("boxing")
public class UpdaterService extends Service implements ProgressListener {
	/**
	 * Set in onCreate; runNextStep and the download and notification checks branch on it.
	 */
	private boolean created = false;
	private NotificationHelper eventSink = null;
    /**
     * Taken from the intent extra; 0 means no valid request.
     */
    private int serviceType = 0;
    /**
     * Current state-machine step; TRIGGER_MANUAL means idle and is restored whenever a run ends.
     */
    private int step = TRIGGER_MANUAL;
    /**
     * Non-zero while a run is active; shutdown resets it to 0.
     */
    private Integer startId = 0;
	
	private static final int TRIGGER_MANUAL = 100;
	private static final int TRIGGER_AUTOMATIC = 101;
    private static final int REQUEST_UPDATE = 102;
    private static final int STOP_UPDATE = 103;
    private static final int CHECK_FILE_READY = 105;
    private static final int REQUEST_INSTALL = 106;
    private static final int UPDATE_DONE = 107;

    // Details of the update for informational purposes
    private String updateVersion;
    /**
     * Filled from onFileResult; notifyUpdateInfo divides it by 1024 for its notification.
     */
    private int downloadSize;
    /**
     * Set from the file info's forced flag; it decides whether checkDownloadReady requests the
     * download.
     */
    private boolean resumable;
    private boolean paused;

    // Argument and extras
    private static final String SERVICE_TYPE = "com.telteno.updater.UpdaterService.SERVICE_TYPE";

    // Automatic
    private static final int AUTOMATIC = 1;

    /**
     * Starts this service with the given type in the SERVICE_TYPE extra. Passing 0 makes
     * onStartCommand stop at once without updating.
     */
    public static synchronized void requestUpdate(int serviceType) {
    	Context context = MobileSecurityApplication.getAppContext();
		Intent intent = new Intent(context, UpdaterService.class);
		intent.putExtra(SERVICE_TYPE, serviceType);
		context.startService(intent);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Make sure the singleton is created
		AppEnvironment.getInstance();
		created = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        boolean success = true;

        super.onStartCommand(intent, flags, startId);

        // Make sure the singleton is created
        ProtectionManager.getInstance();

        // A start that arrives while a run is active only schedules the next alarm and returns, so
        // two passes never overlap.
        synchronized (this.startId) {
            if (this.startId != 0) {
                this.startId = startId;
                UpdateAlarmScheduler.getInstance().scheduleNext();
                return Service.START_NOT_STICKY;
            } else {
                this.startId = startId;
            }
        }

        // If necessary, defer by half hour (queue service for delayed start)
        if (SoftwareUpdatePackageUtility.isInstallInProgress()) {
            // Defers by 30 * 60 * 1000 = 1,800,000 ms, half an hour.
            UpdateAlarmScheduler.getInstance().scheduleAfter(30 * 60 * 1000);
            shutdown();
            success = false;
        } else {
            // Initialize external parameters
            serviceType = AUTOMATIC;
            // With a null intent, which can happen on redelivery, the type stays AUTOMATIC (1).
            // With an intent that lacks the extra, it becomes 0 and the run stops.
            if (intent != null) {
                serviceType = intent.getIntExtra(SERVICE_TYPE, 0);
            }

            // if argument ilegal, exit.
            if (serviceType == 0) {
                success = false;
                shutdown();
            } else {
                ApplicationSettings settings = ApplicationSettings.loadCache();
                settings.setPendingUpdate(0);

                // Acquire the service lock
                if (!UpdaterManagerClient.getInstance().acquireOwner(this)) {
                    success = false;
                } else {
                    UpdaterManagerClient.getInstance().addListener(this);
                }

                // if failed, try again later
                if (!success) {
                    UpdateAlarmScheduler.getInstance().scheduleAfter(30 * 60 * 1000);
                    shutdown();
                } else {
                    // Step the machine
                    step = TRIGGER_AUTOMATIC;

                    // Initialize update information
                    updateVersion = null;
                    downloadSize = 0;
                    resumable = false;
                    paused = false;

                    eventSink = new NotificationHelper(MobileSecurityApplication.getAppContext());

                    ApplicationSettings.loadCache().setPendingUpdate(0);

                    // Both checks must pass: allowed state 1 for 105 and a license state other
                    // than Undefined. Otherwise the type is saved as a pending update,
                    // UpdateManager is registered for connectivity changes, and a retry is
                    // scheduled in 60,000 ms.
                    if (NetworkStatus.getAllowedState(this, 105) != 1 || LicenseManager.getInstance().getEffectiveState() == ServiceState.Undefined) {
                        success = false;
                    } else {
                        runNextStep();
                    }
                    // check whether all is good for this update service
                    if (!success) {
                        settings.setPendingUpdate(serviceType);
                        ConnectivityMonitor.getInstance().addListener(UpdateManager.getInstance());
                        UpdateAlarmScheduler.getInstance().scheduleAfter(60 * 1000);
                        shutdown();
                    } else {
                        // Keeps the intent for redelivery while the asynchronous steps are in
                        // progress.
                        return Service.START_REDELIVER_INTENT;
                    }
                }
            }
        }

        return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Ends the run and returns to idle without rescheduling; compare resetAndFinish.
	 */
	private boolean finishUpdate() {
		step = TRIGGER_MANUAL;
		shutdown();
		return true;
	}
	
	/**
	 * Clears the scheduled update time and schedules the next alarm before stopping, so automatic
	 * checks continue.
	 */
	private boolean resetAndFinish() {
		step = TRIGGER_MANUAL;
		ApplicationSettings.loadCache().setScheduledUpdateTime((Date) null);
		UpdateAlarmScheduler.getInstance().scheduleNext();
		shutdown();
		return true;
	}
	
	@SuppressWarnings({ "fallthrough", "null" })
	private boolean runNextStep() {
        boolean result = true;

        switch(step) {
            case TRIGGER_AUTOMATIC: {
                step = REQUEST_UPDATE;
                if(created) {
                    UpdaterManagerClient updaterManagerClient = UpdaterManagerClient.getInstance();
                    updaterManagerClient.requestUpdateCheck();
                } else {
                    // Without onCreate, no check is requested and the machine moves straight on to
                    // REQUEST_UPDATE.
                    result = runNextStep();
                }
                break;
            }
            case REQUEST_UPDATE: {
                step = STOP_UPDATE;
                final UpdaterManagerClient updaterManagerClient = UpdaterManagerClient.getInstance();
                final boolean noProgressNotifications = false;
                updaterManagerClient.requestUpdate(null, noProgressNotifications);
                break;
            }
            case STOP_UPDATE: {
                // Only with allowed state 1 for 104 is a download requested; otherwise it skips to
                // the final step.
                if ((NetworkStatus.getAllowedState(this, 104) == 1)) {
                    step = CHECK_FILE_READY;

                    final UpdaterManagerClient updaterManagerClient = UpdaterManagerClient.getInstance();
                    updaterManagerClient.requestPromotionDownload();
                } else {
                    step = UPDATE_DONE;
                    notifyUpdateInfo();
                    result = runNextStep();
                }
                break;
            }
            case CHECK_FILE_READY: {
                result = checkDownloadReady();
                break;
            }
            case REQUEST_INSTALL: {
                step = UPDATE_DONE;
                notifyUpdateInfo();
                result = runNextStep();
                break;
            }
            case UPDATE_DONE: {
                result = resetAndFinish();
                // Tracking happens after shutdown, so it records a completed pass.
                TrackingHelper.getInstance().track(6, "automatic", true);
                break;
            }
            default: {
                throw new IllegalArgumentException("unhandled step: " + step);
            }
        }

        // A failed step also reschedules and records an unsuccessful pass.
        if (!result) {
            resetAndFinish();
            TrackingHelper.getInstance().track(6, "automatic", false);
        }

        return result;
    }

    /**
     * Always moves to REQUEST_INSTALL first. The download is requested only when valid file info
     * exists, created is false and resumable is set; every other case recurses straight to the
     * install step.
     */
    private boolean checkDownloadReady() {
        step = REQUEST_INSTALL;
        boolean result = true;

        if (downloadSize > 0 && updateVersion != null && updateVersion.length() > 0 && !created) {
            if (resumable) {
                final UpdaterManagerClient updaterManagerClient = UpdaterManagerClient.getInstance();
                updaterManagerClient.requestUpdateDownload();
            } else {
                result = runNextStep();
            }
        } else {
            result = runNextStep();
        }

        return result;
    }

    /**
     * Maps each status or error code from the client to how the run ends. 1 and -11 advance the
     * machine. -2 and -4 go idle and retry in 15 * 60 * 1000 = 900,000 ms. The listed error codes
     * reset and reschedule, and some also reset ProtectionManager. -29 and -22 finish without
     * rescheduling. Any other code also finishes without rescheduling.
     */
    private void handleEvent(int eventType) {
        switch (eventType) {
            case -28:
            case -27:
            case -26:
            case -25:
            case -24:
            case -21:
            case -18:
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -10:
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -1: {
                resetAndFinish();
                break;
            }
            case -23:
            case -20:
            case -3: {
                ProtectionManager.getInstance().reset(MobileSecurityApplication.getAppContext());
                resetAndFinish();
                break;
            }
            case -11: {
                runNextStep();
                break;
            }
            case -4:
            case -2: {

                step = TRIGGER_MANUAL;

                UpdateAlarmScheduler.getInstance().scheduleAfter(15 * 60 * 1000);
                shutdown();
                break;
            }
            case 1: {
                runNextStep();
                break;
            }
            case -29: {
                Context context = getApplicationContext();

                FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
                // Clears the stored update info and promotion messages before the app uninstalls
                // its own package.
                info.clearInfoXml();
                info.clearPromotionMessaging();

                eventSink.showNotification(-22);
                PackageUtility.uninstallOwnPackage(context);

                finishUpdate();
                break;
            }

            case -22: {
                ProtectionManager.getInstance().reset(MobileSecurityApplication.getAppContext());

                // Show the notification after a delay
                new Thread(new Runnable() {
                    public final void run() {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        eventSink.showNotification(-43);
                    }
                }).start();
                finishUpdate();
                break;
            }
            default: {
                finishUpdate();
                break;
            }
        }
    }

    /**
     * Order matters here. The listener is removed before ownership is released, so no late
     * callback can drive a run that has ended.
     */
    private void shutdown() {
        final UpdaterManagerClient updaterMgrClient = UpdaterManagerClient.getInstance();

        updaterMgrClient.removeListener(this);

        updaterMgrClient.releaseOwner(this);

        synchronized (startId) {
            // Stops only if startId is still the latest start, then clears it so the next
            // onStartCommand is not treated as a duplicate.
            stopSelfResult(startId);
            startId = 0;
        }
    }

    private void notifyUpdateInfo() {
        FsmsUpdateInformation.getInstance(this).getSoftwareVersion();

        SoftwareUpdatePackageUtility.cleanupStaleUpdatePackage(this);

        // Notification -3 shows the version and size in KB. For example, 2,500,000 bytes / 1024 =
        // 2441 after integer division.
        if (downloadSize > 0 && updateVersion != null && updateVersion.length() > 0 && !created) {
            int downloadSizeInKb = downloadSize / 1024;
            eventSink.showNotification(-3, updateVersion, downloadSizeInKb);
        }
    }

	@Override
	public final void onStatus(int status) {
		handleEvent(status);
		
	}

	@Override
	public final void onFileResult(int status, UpdateInfo.FileInfo fileInfo) {
		// File details are stored only on status 1, before handleEvent advances to the step that
		// reads them.
		if(status == 1) {
			updateVersion = fileInfo.version;
			downloadSize = fileInfo.size;
			resumable = fileInfo.forced;
        }
		handleEvent(status);
		
	}

	@Override
	public final void onProgress(int progress) {
		handleEvent(progress);
		
	}

	@Override
	public final void onDetection(DialogRequest request) {
		// skip implementation
	}

	@Override
	public final void onError(int error) {
		handleEvent(error);	
	}
}
