/*
 * Locks the device at once by setting the device-admin maximum lock time to 1 and the
 * "inactivity_time" system setting to "0", then writing the earlier values back once the lock is
 * done. startLocking saves the previous values and posts lockRunnable on the main looper.
 * lockRunnable reposts itself every 20 ms until the settings read back as applied, then calls
 * DeviceAdminHelper.lockScreen, sends a local completion broadcast and restores the saved values.
 * lockCompleted stops further attempts until reset, and scheduleRelock calls startLocking again
 * after 4 seconds. The saved fields are guarded by the instance lock that the runnable and the
 * public methods share.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class InactivityLockController
{
    private static InactivityLockController instance = new InactivityLockController();
    /**
     * Settings.System key that is read, overwritten while locking, and restored afterwards.
     */
    private final String     inactivityKey;
    /**
     * Value written to the key while locking; a saved value equal to it counts as nothing to
     * restore.
     */
    private final String     disabledValue;
    private final int        retryDelayMs;
    private final int        lockTimeoutValue;
    /**
     * Set from lockScreen's result, read by isLockCompleted and cleared by reset.
     */
    private volatile boolean lockCompleted;
    /**
     * Earlier maximum lock time to restore after locking; null when there is nothing to restore.
     */
    private Long             savedMaxTimeToLock;
    /**
     * Earlier inactivity setting to restore after locking; null when there is nothing to restore.
     */
    private String           savedInactivityValue;
    private final Runnable   lockRunnable;
    private final Runnable   relockRunnable;
    private final Context    context;
    private final Handler    handler;

    private InactivityLockController()
    {
        inactivityKey = "inactivity_time"; //$NON-NLS-1$
        disabledValue = "0"; //$NON-NLS-1$
        retryDelayMs = 20;
        lockTimeoutValue = 1;
        lockRunnable = new java.lang.Runnable()
        {
            @Override
            public final void run()
            {
                final AntiTheftController instance;
                final DeviceAdminHelper deviceAdminHelper;

                synchronized (InactivityLockController.this)
                {
                    instance = AntiTheftController.getInstance();
                    deviceAdminHelper = DeviceAdminHelper.getInstance();

                    try
                    {
                        // A SecurityException from these reads skips the wait and goes straight to
                        // locking.
                        final String readString = Settings.System.getString(instance.contentResolver, inactivityKey);

                        final long maximumTimeToLock = deviceAdminHelper.devicePolicyManager.getMaximumTimeToLock(deviceAdminHelper.adminComponent);
                        // Wait until the lock timeout and the inactivity setting have taken effect
                        if (((maximumTimeToLock != lockTimeoutValue) || savedInactivityValue != null && readString != null && !readString.equals(disabledValue)) &&
                            deviceAdminHelper.devicePolicyManager.getMaximumTimeToLock(deviceAdminHelper.adminComponent) != 0L)
                        {
                            // The early return skips both locking and restoring on this pass; the
                            // next pass 20 ms later checks again.
                            handler.postDelayed(lockRunnable, retryDelayMs);
                            return;
                        }
                    }
                    catch (SecurityException e)
                    {

                    }
                    try
                    {
                        // lockScreen returns false when the password is insufficient, and the
                        // completion broadcast is still sent unless a SecurityException interrupts
                        // it.
                        lockCompleted = deviceAdminHelper.lockScreen();
                        final boolean locked = lockCompleted;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_locking_complete"));
                    }
                    catch (SecurityException e)
                    {

                    }
                    // Restoring happens whether or not the lock succeeded; write failures are
                    // ignored, and the field is cleared so the same value is never restored twice.
                    if (savedInactivityValue != null && savedInactivityValue.length() > 0)
                    {
                        try
                        {
                            final String value = savedInactivityValue;
                            Settings.System.putString(instance.contentResolver, inactivityKey, value);
                        }
                        catch (Exception e)
                        {

                        }
                        savedInactivityValue = null;
                    }
                    if (savedMaxTimeToLock != null)
                    {
                        try
                        {
                            final long value2 = savedMaxTimeToLock;
                            deviceAdminHelper.devicePolicyManager.setMaximumTimeToLock(deviceAdminHelper.adminComponent, value2);
                        }
                        catch (SecurityException e)
                        {

                        }
                        savedMaxTimeToLock = null;
                    }
                }
            }
        };
        relockRunnable = new java.lang.Runnable()
        {
            @Override
            public final void run()
            {
                startLocking();
            }
        };
        context = MobileSecurityApplication.getAppContext();
        handler = new Handler(Looper.getMainLooper());
    }

    public static InactivityLockController getInstance()
    {
        return instance;
    }

    public final synchronized boolean isLockCompleted()
    {
        return lockCompleted;
    }

    /**
     * Clearing the flag lets the next startLocking lock again; the user-present receiver is
     * unregistered at the same time.
     */
    public final synchronized void reset()
    {
        lockCompleted = false;
        UserPresentReceiver.unregister(MobileSecurityApplication.getAppContext());
    }

    /**
     * Values saved by an earlier unfinished run are taken as pending and cleared. If this run
     * saves nothing new (max time already 1 or 0, or setting already "0"), the pending values are
     * kept so the originals still get restored. Nothing happens when the lock is already completed
     * or the admin is inactive.
     */
    public final synchronized void startLocking()
    {
        final Long pendingMaxTimeToLock = savedMaxTimeToLock;
        final String pendingInactivityValue = savedInactivityValue;
        savedMaxTimeToLock = null;
        savedInactivityValue = null;
        if (!lockCompleted)
        {
            final DeviceAdminHelper deviceAdminHelper = DeviceAdminHelper.getInstance();
            if (deviceAdminHelper.isAdminEnabled())
            {
                try
                {
                    final long maximumTimeToLock = deviceAdminHelper.devicePolicyManager.getMaximumTimeToLock(deviceAdminHelper.adminComponent);
                    // Example: a max time of 30000 is saved and replaced by 1; a value of 1 or 0
                    // is left untouched.
                    if (maximumTimeToLock != 1L && maximumTimeToLock != 0L)
                    {
                        savedMaxTimeToLock = maximumTimeToLock;
                        deviceAdminHelper.devicePolicyManager.setMaximumTimeToLock(deviceAdminHelper.adminComponent, 1L);
                    }
                }
                catch (SecurityException e)
                {

                }
                if (savedMaxTimeToLock == null)
                {
                    savedMaxTimeToLock = pendingMaxTimeToLock;
                }
                final AntiTheftController instance = AntiTheftController.getInstance();
                savedInactivityValue = null;
                try
                {
                    savedInactivityValue = Settings.System.getString(instance.contentResolver, inactivityKey);
                    if (savedInactivityValue != null && savedInactivityValue.equals(disabledValue))
                    {
                        savedInactivityValue = null;
                    }
                    if (savedInactivityValue != null)
                    {
                        Settings.System.putString(instance.contentResolver, inactivityKey, disabledValue);
                    }
                }
                catch (Exception e2)
                {
                    savedInactivityValue = null;
                }
                if (savedInactivityValue == null)
                {
                    savedInactivityValue = pendingInactivityValue;
                }
                // Removing the callback first keeps at most one lockRunnable queued.
                handler.removeCallbacks(lockRunnable);
                handler.post(lockRunnable);
                final Context appContext = MobileSecurityApplication.getAppContext();
                final AntiTheftController instance2 = AntiTheftController.getInstance();
                // The user-present receiver is registered only when the user enabled the LOCK
                // command and the controller allows it.
                if (instance2.getSettings().getEnabledCommands().contains(FeatureSettings.CommandType.COMMAND_LOCK) && instance2.isCommandAllowed(FeatureSettings.CommandType.COMMAND_LOCK))
                {
                    UserPresentReceiver.register(appContext);
                }
            }
        }
    }

    public final synchronized void scheduleRelock()
    {
        // Each call queues another relockRunnable, which runs startLocking after 4000 ms.
        handler.postDelayed(relockRunnable, 4000L);
    }
}
