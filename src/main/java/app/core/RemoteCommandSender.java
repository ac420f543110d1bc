/*
 * Tracks whether the device password meets the device-admin requirement and lets remote commands
 * set and check the lock passcode. refresh asks DeviceAdminHelper for the current state and, when
 * called with true and the state changed, notifies the registered listeners. checkPasscode either
 * installs the incoming code as the device password through setPassword or compares it with the
 * stored code, keeping at most 16 characters. Most of the state-changing methods synchronize on
 * the instance.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Iterator;

public final class RemoteCommandSender
{
    public final Context        context;
    private final int           maxPasswordLength;
    /**
     * Latest result from refresh or setPassword. It is volatile because setPassword writes it
     * without holding the lock.
     */
    private volatile boolean    sufficientPassword;
    private ArrayList<Listener> listeners;
    /**
     * Code last set successfully by setPassword, cut to 16 characters; null until then.
     */
    private String              passcode;
    private boolean             lockPending;

    public RemoteCommandSender()
    {
        maxPasswordLength = 16;
        sufficientPassword = false;
        listeners = new ArrayList<>();
        context = MobileSecurityApplication.getAppContext();
    }

    public final synchronized boolean isSufficientPassword()
    {
        refresh(false);
        return sufficientPassword;
    }

    /**
     * Example: if the flag was false and the admin is now active with a sufficient password, it
     * becomes true and listeners are told when valueChanged is true. An inactive admin always
     * gives false.
     */
    public final synchronized void refresh(final boolean valueChanged)
    {
        final DeviceAdminHelper instance = DeviceAdminHelper.getInstance();
        final boolean sufficientPassword = this.sufficientPassword;
        if (instance.isAdminEnabled())
        {
            this.sufficientPassword = instance.checkPasswordSufficient();
            final boolean b = this.sufficientPassword;
        }
        else
        {
            this.sufficientPassword = false;
        }
        if (sufficientPassword != this.sufficientPassword && valueChanged)
        {
            notifyListeners();
        }
    }

    public final synchronized void setEnabled(final boolean enabled)
    {
        // The next refresh(true) notifies the listeners if the password is sufficient again.
        sufficientPassword = enabled;
    }

    /**
     * Without an active device admin no device password can be set or checked, so a remote
     * command runs without locking the device first.
     */
    public final boolean isPasscodeEmpty()
    {
        return !DeviceAdminHelper.getInstance().isAdminEnabled();
    }

    /**
     * While the device has no sufficient password, the command's lock key becomes the device
     * password and the device is locked first. Afterwards only that same key passes.
     */
    public final synchronized boolean checkPasscode(final String code)
    {
        refresh(false);
        if (!sufficientPassword)
        {
            setPassword(code);
            return false;
        }
        // Compares only the first 16 characters with the stored passcode, so a longer code with
        // the same first 16 characters passes. A null code throws.
        return code.substring(0, Math.min(this.maxPasswordLength, code.length())).equals(passcode);
    }

    public final synchronized void setLockPending(final boolean pending)
    {
        lockPending = pending;
    }

    public final synchronized boolean isLockPending()
    {
        return lockPending;
    }

    /**
     * Null listeners and duplicates are ignored.
     */
    public final synchronized void addListener(final Listener e)
    {
        if (!listeners.contains(e) && e != null)
        {
            listeners.add(e);
        }
    }

    public final synchronized void removeListener(final Listener listener)
    {
        listeners.remove(listener);
    }

    private synchronized void notifyListeners()
    {
        final Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext())
        {
            iterator.next().onChanged(sufficientPassword);
        }
    }

    /**
     * Returns false only when the system refuses with a SecurityException; other failures reach
     * the caller.
     */
    public static boolean startPasswordSetup(final Context context)
    {
        boolean b = true;
        try
        {
            context.startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
        }
        catch (SecurityException ex)
        {
            b = false;
        }
        return b;
    }

    /**
     * Acts only when the admin is active and the password is not yet sufficient; otherwise it
     * returns false and changes nothing. It resets the minimum length and quality to 0, clears the
     * password to empty (ignoring failure), then sets the truncated code. On success it updates
     * sufficientPassword and passcode.
     */
    public final boolean setPassword(final String s)
    {
        boolean resetPassword = false;
        final DeviceAdminHelper instance = DeviceAdminHelper.getInstance();
        if (instance.isAdminEnabled() && !sufficientPassword)
        {
            try
            {
                instance.devicePolicyManager.setPasswordMinimumLength(instance.adminComponent, 0);
                instance.devicePolicyManager.setPasswordQuality(instance.adminComponent, 0);
                try
                {
                    instance.devicePolicyManager.resetPassword("", 1);
                }
                catch (SecurityException ex)
                {
                }
                // Only the first 16 characters (maxPasswordLength) are used, so a 20-character input
                // sets a 16-character password.
                resetPassword = instance.devicePolicyManager.resetPassword(s.substring(0, Math.min(this.maxPasswordLength, s.length())), 1);
                sufficientPassword = resetPassword;
                if (resetPassword)
                {
                    passcode = s.substring(0, Math.min(this.maxPasswordLength, s.length()));
                }
            }
            catch (SecurityException ex2)
            {
                resetPassword = false;
            }
        }
        return resetPassword;
    }

    public interface Listener
    {
        void onChanged(final boolean p0);
    }
}
