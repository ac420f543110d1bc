/*
 * Carries out a remote or master wipe command. start may bind UltralightService before handing off
 * to verifyRequest, and a one-count latch lets the wipe path wait for the binder callback. execute
 * replies through the request, and processResult suspends scans, calls wipeDevice and then
 * unbinds. The latch and ultralightService are shared between the connection callback and the wipe
 * path. The latch must exist before bindService is called.
 */
package com.telteno.ms.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ufo.UltralightService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.AntiTheftController;
import app.core.AntiTheftPolicy;
import app.core.DeviceActions;
import app.core.DeviceInfo;
import app.core.ProtectionFeature;
import app.core.SettingsService;
import app.core.SecureStore;

public class WipeCommand extends ATCommand {
    private final String logTag = "WipeCommand";
    Context context;

    public WipeCommand(Context context, ATCommandRequest atRequest) {
        super(atRequest);
        this.context = context;
    }

    /**
     * Created only when the subscription enables ANTI_VIRUS; when it stays null,
     * applyUltralightSettings skips the service entirely.
     */
    private CountDownLatch connectedLatch;
    private SettingsService ultralightService = null;

    /**
     * Runs on the main thread: a connection stores the stub and releases the latch, so a waiting
     * applyUltralightSettings can go on.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (this) {
                ultralightService = SettingsService.Stub.asInterface(service);
                connectedLatch.countDown();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // A disconnect clears the reference, so later remote calls are skipped and
            // processResult does not unbind.
            ultralightService = null;
        }
    };

    @Override
    protected void start() {
        if (ProtectionFeature.SubscriptionLevel.getCurrent().isEnabledFor(context, ProtectionFeature.ANTI_VIRUS)) {
            // The latch is created before bindService so that onServiceConnected never counts down
            // a null latch.
            this.connectedLatch = new CountDownLatch(1);
            context.bindService(new Intent(context, UltralightService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // continue with command
        verifyRequest();
    }

    @Override
    protected final void execute() {
        // A non-empty security code selects the master path; null or "" selects the remote path.
        boolean masterWipe = request.securityCode != null && request.securityCode.length() > 0;

        if (masterWipe) {
            // MASTER wipe
            long receivedAt = Calendar.getInstance().getTimeInMillis();
            // The master path replies with no message text, only the receipt time.
            request.sendResponse(null, receivedAt, this);
        } else {
            // REMOTE wipe
            Context appContext = MobileSecurityApplication.getAppContext();
            Date now = new Date();
            // Locale.US keeps the digits and layout of the timestamp fixed whatever the device
            // locale, giving text of the form "Device (device ID <id>): wipe started at yyyy-MM-dd
            // HH:mm".
            DateFormat dateFormatTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.US);
            String message = String.format("Device (device ID %1$s): wipe started at %2$s",
                    DeviceInfo.getDeviceId(appContext), dateFormatTimestamp.format(now));

            long receivedAt = Calendar.getInstance().getTimeInMillis();
            request.sendResponse(message, receivedAt, this);
        }
    }

    @Override
    protected boolean processResult(boolean masterWipe) {
        // The masterWipe argument is not read, so both paths run the same suspend, wipe and unbind
        // steps.
        suspendVirusScans();

        // Unbinds only while a stub is held; after a disconnect the reference is already null and
        // this step is skipped.
        if (ultralightService != null) {
            context.unbindService(serviceConnection);
            ultralightService = null;
        }

        return true;
    }

    /**
     * Suspends virus scans and wipes the device.
     */
    final void suspendVirusScans() {
        AntiTheftPolicy afPolicy = AntiTheftController.getInstance().getDeviceController();

        // When the policy is already enabled the whole method returns, so a second call does not
        // wipe again.
        if (afPolicy.getEnabled()) {
            // Already suspended
            return;
        }

        // The policy stays enabled across the settings changes and the wipe, and is switched off
        // only after wipeDevice returns.
        afPolicy.setEnabled(true);

        // Ensure that virus scans don't execute during the wiping process.
        SecureStore settings = ApplicationSettings.loadCache();
        settings.putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, false);
        settings.putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, false);

        applyUltralightSettings();

        DeviceActions deviceActions = new DeviceActions(context);
        deviceActions.wipeDevice();

        afPolicy.setEnabled(false);
    }

    private void applyUltralightSettings() {
        if (connectedLatch != null) {
            try {
                // Waits at most 5 seconds for the connection. On timeout or interrupt it carries
                // on, and the null check below decides whether the remote calls run.
                connectedLatch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {}

            // If the service is still connected, update the scanning state
            try {
                if (ultralightService != null) {
                    ultralightService.checkFile("ULSETT_a1", false);
                    ultralightService.checkFile("ULSETT_a2", false);
                    // Long.MAX_VALUE is the largest interval the call can be given.
                    ultralightService.setScanInterval(Long.MAX_VALUE);
                }
            } catch (RemoteException ignored) {}
        }
    }
}
