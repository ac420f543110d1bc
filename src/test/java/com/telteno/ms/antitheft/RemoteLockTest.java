package com.telteno.ms.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;

import app.core.AntiTheftController;
import app.core.Base642;
import app.core.DeviceAdminHelper;
import app.core.FinderFeatureReceiver;
import app.core.InactivityLockController;
import app.core.ProtectionManager;
import app.core.ReceiverSlot;
import app.core.RemoteCommandSender;

/**
 * Remote lock, as far as it runs without a licence: a push message with a correctly signed LOCK# becomes
 * a LOCK request of the anti-theft service; a wrong HMAC does nothing. (Running the lock itself
 * needs the Finder feature, which the licence gates.)
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLockTest {

    static final String KEY = Base642.encode("licence description".getBytes());
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        acceptSignedPushCommands(app);
    }

    /** The HMAC key from the licence data, anti-theft on and the push receiver registered. */
    static void acceptSignedPushCommands(Application app) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_key", KEY);
        info.put("avupdate_services_anti-theft_response_label", "portal");
        FsmsUpdateInformation.getInstance(app).storeInfoXml(info);
        AntiTheftController.getInstance().enableProtection();
        // as FcmRegistrationIntentService does once the device has its push token
        FinderFeatureReceiver receiver = new FinderFeatureReceiver();
        if (!ProtectionManager.getInstance().registerFeatureReceiver(app, receiver, ReceiverSlot.ANTITHEFT_FINDER)) {
            // the slot keeps the receiver of an earlier test in this process, which Robolectric dropped
            app.registerReceiver(receiver, new IntentFilter("98dfjkhf a97"));
        }
    }

    /** One test: the push receiver stays registered with the first application of the process. */
    @Test
    public void signedLockBecomesALockRequestAndAWrongHmacDoesNothing() {
        push(app, "LOCK#admin42#" + Base642.encode(new byte[32]));
        assertNull(shadowOf(app).getNextStartedService());

        push(app, sign("LOCK#admin42#"));
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals("com.telteno.ms.remote.at.LOCK", command.getAction());
        assertEquals("admin42", command.getStringExtra("extra.at.admin.id"));
        assertEquals("portal", command.getStringExtra("extra.at.reply.addr"));
    }

    /** The lock key of a signed LOCK (its HMAC) is longer than the sixteen characters a device password takes. */
    @Test
    public void theLongLockKeyThatSetTheDevicePasswordPassesTheNextLock() {
        DevicePolicyManager dpm = DeviceAdminHelper.getInstance().devicePolicyManager;
        shadowOf(dpm).setActiveAdmin(DeviceAdminHelper.getInstance().adminComponent);
        push(app, sign("LOCK#admin42#"));
        String key = shadowOf(app).getNextStartedService().getStringExtra("extra.at.lock.key");
        assertTrue(key.length() > 16);

        // as ATCommand checks each LOCK request: no device password yet, so the key becomes it
        RemoteCommandSender passcode = AntiTheftController.getInstance().getSettingsNotifier();
        assertFalse(passcode.checkPasscode(key));
        assertEquals(key.substring(0, 16), shadowOf(dpm).getLastSetPassword());
        shadowOf(dpm).setActivePasswordSufficient(true); // as the system reports once it is set

        assertTrue("the same key is accepted by the next LOCK", passcode.checkPasscode(key));
    }

    /** Locking forces the admin's time to lock to 1 ms for a moment; a second lock run before the first has run keeps it restorable. */
    @Test
    public void aSecondLockRunWhileTheFirstIsPendingStillRestoresTheTimeToLock() {
        DevicePolicyManager dpm = DeviceAdminHelper.getInstance().devicePolicyManager;
        ComponentName admin = DeviceAdminHelper.getInstance().adminComponent;
        shadowOf(dpm).setActiveAdmin(admin);
        dpm.setMaximumTimeToLock(admin, 30000L);

        // as two lock requests in a row (ATCommand) or scheduleRelock start it
        InactivityLockController.getInstance().startLocking();
        assertEquals(1L, dpm.getMaximumTimeToLock(admin));
        InactivityLockController.getInstance().startLocking();
        ShadowLooper.idleMainLooper();

        assertEquals(30000L, dpm.getMaximumTimeToLock(admin));
    }

    /** The user unlocks the device while a LOCK request is stored: the request is dropped and the service stops. */
    @Test
    public void userPresentDropsTheStoredLockAndStopsTheService() {
        RemoteATDatabase.getInstance().insertRequest(1, "admin42", "portal", null);
        // as UserPresentReceiver starts the service on ACTION_USER_PRESENT
        Intent present = new Intent(app, RemoteATService.class).setAction("com.telteno.ms.remote.at.USER_PRESENT");
        RemoteATService service = Robolectric.buildService(RemoteATService.class, present).create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();

        assertEquals(0, RemoteATDatabase.getInstance().getRequestCount());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A push message as FcmService hands it on: an ordered broadcast to the feature receivers. */
    static void push(Application app, String text) {
        Bundle data = new Bundle();
        data.putString("message", text);
        Intent intent = new Intent("98dfjkhf a97").setPackage(app.getPackageName()).putExtra("alhkd726  eq", data);
        app.sendOrderedBroadcast(intent, null);
        ShadowLooper.idleMainLooper();
    }

    /** The HMAC as SmsCommandParser checks it: the decoded key is the data, the text the key. */
    static String sign(String text) {
        return text + Base642.encode(Hmac.computeHmac(Base642.decode(KEY), text.getBytes()));
    }
}
