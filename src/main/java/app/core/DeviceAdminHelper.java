/*
 * Wraps the device-policy service and this app's admin receiver component in one eagerly built
 * singleton, and other classes read adminComponent and devicePolicyManager directly. Activation
 * goes through the ADD_DEVICE_ADMIN intent built by createAdminIntent, which
 * requestAdminActivation launches only while isAdminEnabled reports false. isAdminEnabled
 * cross-checks the active-admin list and drops an activation the list does not confirm. lockScreen
 * and checkPasswordSufficient call policy methods that need this admin to be active.
 */
package app.core;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Iterator;
import java.util.List;

public final class DeviceAdminHelper
{
    /**
     * Built when the class loads, so the application context must already be available by then.
     */
    private static DeviceAdminHelper instance = new DeviceAdminHelper();
    public final ComponentName       adminComponent;
    public final DevicePolicyManager devicePolicyManager;

    private DeviceAdminHelper()
    {
        final Context appContext = MobileSecurityApplication.getAppContext();
        adminComponent = new ComponentName(appContext, OnDeviceAdminActionReceiver.class);
        devicePolicyManager = (DevicePolicyManager) appContext.getSystemService("device_policy"); //$NON-NLS-1$
    }

    public static DeviceAdminHelper getInstance()
    {
        return instance;
    }

    /**
     * A null addExplanation leaves out the explanation extra. NO_HISTORY and EXCLUDE_FROM_RECENTS
     * keep the system activation screen out of the back stack and the recents list.
     */
    public final Intent createAdminIntent(final String addExplanation, final boolean sendQuery, final Activity activity)
    {
        if (sendQuery)
        {
            // The query broadcast is sent before the intent is built and only when sendQuery is
            // true.
            activity.sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_admin_query"));
        }
        final Intent putExtra = new Intent("android.app.action.ADD_DEVICE_ADMIN").putExtra("android.app.extra.DEVICE_ADMIN", adminComponent); //$NON-NLS-1$
        if (addExplanation != null)
        {
            putExtra.putExtra("android.app.extra.ADD_EXPLANATION", addExplanation); //$NON-NLS-1$
        }
        putExtra.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return putExtra;
    }

    /**
     * messageNumber 2 selects fixed English text, and any other value selects the formatted
     * policy-agreement string resource. When the admin is already active nothing is started, so no
     * result arrives for requestCode.
     */
    public final void requestAdminActivation(final Activity activity, final int requestCode, final boolean sendQuery, final int messageNumber)
    {
        if (!isAdminEnabled())
        {
            final String string;
            switch (messageNumber)
            {
                case 2:
                    string = "Finder needs device administrator permissions to allow you to remotely wipe and lock the screen.";
                    break;
                default:
                    string = activity.getString(R.string.g_app_policy_agreement, new Object[] { "Sample Guard" });
                    break;
            }
            final Intent adminIntent = createAdminIntent(string, sendQuery, activity);
            activity.startActivityForResult(adminIntent, requestCode);
        }
    }

    /**
     * Returns true only when the policy manager reports the component active and the component
     * also appears in getActiveAdmins. If that list is null or lacks the component, it tries to
     * remove the activation, ignores a SecurityException and returns false.
     */
    public final boolean isAdminEnabled()
    {
        if (devicePolicyManager.isAdminActive(adminComponent))
        {
            final List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
            if (activeAdmins == null)
            {
                try
                {
                    devicePolicyManager.removeActiveAdmin(adminComponent);
                }
                catch (SecurityException ex)
                {

                }
                return false;
            }
            final Iterator<ComponentName> iterator = activeAdmins.iterator();
            while (iterator.hasNext())
            {
                if (iterator.next().equals(adminComponent))
                {
                    return true;
                }
            }
            try
            {
                devicePolicyManager.removeActiveAdmin(adminComponent);
            }
            catch (SecurityException ex2)
            {

            }
            return false;
        }
        return false;
    }

    /**
     * Locks only when the settings notifier reports a sufficient password; otherwise it returns
     * false without locking. After lockNow it waits 200 ms before returning true, and an interrupt
     * ends the wait early but still returns true.
     */
    final boolean lockScreen()
    {
        boolean locked = false;
        if (AntiTheftController.getInstance().getSettingsNotifier().isSufficientPassword())
        {
            devicePolicyManager.lockNow();
            try
            {
                Thread.sleep(200L);
            }
            catch (InterruptedException ex)
            {

            }
            locked = true;
        }
        return locked;
    }

    /**
     * Sets this admin's required password quality to 65536 just long enough for
     * isActivePasswordSufficient to be measured against it, then puts the earlier quality back. If
     * the quality already equals 65536, nothing is written. An IllegalStateException from the
     * check leaves the result as true.
     */
    public final boolean checkPasswordSufficient()
    {
        final int requiredQuality = 65536;
        final int passwordQuality = devicePolicyManager.getPasswordQuality(adminComponent);
        if (passwordQuality != requiredQuality)
        {
            devicePolicyManager.setPasswordQuality(adminComponent, requiredQuality);
        }
        boolean activePasswordSufficient = true;
        try
        {
            activePasswordSufficient = devicePolicyManager.isActivePasswordSufficient();
        }
        catch (IllegalStateException ex)
        {

        }
        // The restore has to come after the check, or the admin's password policy would stay
        // changed.
        if (passwordQuality != requiredQuality)
        {
            devicePolicyManager.setPasswordQuality(adminComponent, passwordQuality);
        }
        return activePasswordSufficient;
    }
}
