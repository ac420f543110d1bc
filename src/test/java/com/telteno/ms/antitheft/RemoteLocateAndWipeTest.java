/*
 * For each of LOCA# and WIPE#, pushes a signed command through RemoteLockTest's helpers and takes
 * the service start it causes. It then runs RemoteATService on that intent by hand and polls until
 * RemoteATDatabase holds no request. After both commands, the device policy and location shadows
 * must show no wipe and no location listener.
 */
package com.telteno.ms.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Remote locate and wipe, as far as they run without a licence: signed LOCA# and WIPE# push messages become
 * LOCATE and WIPE requests that the anti-theft service stores and hands to the Finder commands;
 * unlicensed, those refuse: nothing is located or wiped and the stored requests are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLocateAndWipeTest {

    @Test
    public void locateAndWipeReachTheServiceAndStopAtTheFinderLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteLockTest.acceptSignedPushCommands(app);

        // Each pair holds a command prefix and the service action that command must produce.
        for (String[] command : new String[][] {{"LOCA#", "com.telteno.ms.remote.at.LOCATE"}, {"WIPE#", "com.telteno.ms.remote.at.WIPE"}}) {
            // admin42 fills the admin id field; sign appends the Base642 HMAC of the whole text.
            RemoteLockTest.push(app, RemoteLockTest.sign(command[0] + "admin42#"));
            Intent request = shadowOf(app).getNextStartedService();
            assertEquals(command[1], request.getAction());

            Robolectric.buildService(RemoteATService.class, request).create().startCommand(0, 1);
            // Up to 100 rounds of 50 ms real time, idling the looper each round, which gives about
            // five seconds for the service to drop the stored request.
            for (int i = 0; i < 100 && RemoteATDatabase.getInstance().getRequestCount() > 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, RemoteATDatabase.getInstance().getRequestCount());
        }
        // A wipe count of zero means that wipeData was never called on the policy manager.
        assertEquals(0L, shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getWipeCalledTimes());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }
}
