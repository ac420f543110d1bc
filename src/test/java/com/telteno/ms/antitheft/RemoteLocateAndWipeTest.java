package com.telteno.ms.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;

import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;

import app.core.AntiTheftController;
import app.core.Base642;
import app.core.FinderFeatureReceiver;
import app.core.ProtectionManager;
import app.core.ReceiverSlot;

/**
 * Jobs 2 and 4, as far as they run without a licence: signed LOCA# and WIPE# push messages become
 * LOCATE and WIPE requests that the anti-theft service stores and hands to the Finder commands;
 * unlicensed, those refuse: nothing is located or wiped and the stored requests are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLocateAndWipeTest {

    private static final String KEY = Base642.encode("licence description".getBytes());

    @Test
    public void locateAndWipeReachTheServiceAndStopAtTheFinderLicence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_key", KEY);
        info.put("avupdate_services_anti-theft_response_label", "portal");
        FsmsUpdateInformation.getInstance(app).storeInfoXml(info);
        AntiTheftController.getInstance().enableProtection();
        FinderFeatureReceiver receiver = new FinderFeatureReceiver();
        if (!ProtectionManager.getInstance().registerFeatureReceiver(app, receiver, ReceiverSlot.ANTITHEFT_FINDER)) {
            app.registerReceiver(receiver, new IntentFilter("98dfjkhf a97"));
        }

        for (String[] command : new String[][] {{"LOCA#", "com.telteno.ms.remote.at.LOCATE"}, {"WIPE#", "com.telteno.ms.remote.at.WIPE"}}) {
            push(app, sign(command[0] + "admin42#"));
            Intent request = shadowOf(app).getNextStartedService();
            assertEquals(command[1], request.getAction());

            Robolectric.buildService(RemoteATService.class, request).create().startCommand(0, 1);
            for (int i = 0; i < 100 && RemoteATDatabase.getInstance().getRequestCount() > 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, RemoteATDatabase.getInstance().getRequestCount());
        }
        assertEquals(0L, shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getWipeCalledTimes());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    /** A push message as FcmService hands it on: an ordered broadcast to the feature receivers. */
    private static void push(Application app, String text) {
        Bundle data = new Bundle();
        data.putString("message", text);
        app.sendOrderedBroadcast(new Intent("98dfjkhf a97").setPackage(app.getPackageName()).putExtra("alhkd726  eq", data), null);
        ShadowLooper.idleMainLooper();
    }

    /** The HMAC as SmsCommandParser checks it: the decoded key is the data, the text the key. */
    private static String sign(String text) {
        return text + Base642.encode(Hmac.computeHmac(Base642.decode(KEY), text.getBytes()));
    }
}
