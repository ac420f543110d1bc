/*
 * Queries and writes the app's info content provider the way a companion app would. The sign
 * helper gives a package the test certificate and maps a uid to it, which is what the provider's
 * caller checks see. The first test signs the app itself, waits for initialisation, fixes
 * ANDROID_ID and reads the licence columns of an unlicensed install. The second installs and signs
 * another package under uid 12345 and makes that uid the caller. It then expects an uninstall
 * request to be refused, with no activity started and no password-verification broadcast sent.
 */
package com.telteno.ms.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.LicenceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The info provider for companion apps: the app itself reads the licence fields; an app signed by
 * someone else can't ask for the uninstall.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoProviderTest {
    /** A self-signed test certificate (DER, base64) for the packages below. */
    private static final String CERT = "MIIBNjCB3aADAgECAggOjaaG45t/dDAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwR0ZXN0MCAXDTI2MTIxNDE2NDYxM1oYDzIxMjYxMTIwMTY0NjEzWjAPMQ0wCwYDVQQDEwR0ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBTpWmlMxnN5J18M15bqukL+5o/xpDCgA8NBf3sVWmCgFCibRAGdBNKKFAW/sdAw3iK8wJYTZcx0iIxuRYA/TJKMhMB8wHQYDVR0OBBYEFFivqF96JkflyA7p5PJlwWZ8F1yAMAoGCCqGSM49BAMCA0gAMEUCIATJkPgouWcNMvvr+oGrqdXtyT9olBTdAU2FT7zowEIIAiEAnomHh/jjpCTJSYjAow9JrYx4t8DnaWuLyphq2Q5k2RA=";
    /**
     * The provider's authority and info path; both tests go through this one URI.
     */
    private static final Uri INFO = Uri.parse("content://com.telteno.ms.cyberior.ms.settings.applicationinfoprovider/info");

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Edits the package record that the PackageManager shadow hands out, so signature lookups for
     * this package return the test certificate; setPackagesForUid then makes the uid resolve to
     * this package.
     */
    private void sign(String packageName, int uid) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        info.signatures = new Signature[] {new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    @Test
    public void infoQueryGivesTheLicenceFields() throws Exception {
        sign(app.getPackageName(), Process.myUid());
        MobileSecurityApplication application = (MobileSecurityApplication) app;
        // Polls every 20 ms for at most 10 seconds; if initialisation has not finished by then,
        // the loop ends and the query runs anyway.
        long end = System.currentTimeMillis() + 10000;
        while (!application.isInitialized() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // The device's own id (the emulated device has none set).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2d9f3b7e41");

        // The test relies on the provider answering with at least one row; a null cursor would
        // fail on the next line.
        Cursor cursor = app.getContentResolver().query(INFO, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The provider returns ten columns, of which five are checked by name below.
        assertEquals(10, cursor.getColumnCount());
        assertEquals("5a1e0c2d9f3b7e41", cursor.getString(cursor.getColumnIndex("UNIQUE_ID")));
        assertEquals("1.0", cursor.getString(cursor.getColumnIndex("APP_VERSION")));
        // Unlicensed: not activated (order state NotActivated) and every protection off.
        assertEquals("AV:false AP:false BP:false SC:false PC:false",
                cursor.getString(cursor.getColumnIndex("APP_STATUS")));
        assertEquals("false", cursor.getString(cursor.getColumnIndex("ACTIVATED")));
        // ORDER_STATE carries the enum's ordinal, so reordering LicenceInfo.State changes the
        // number a companion reads.
        assertEquals(LicenceInfo.State.NotActivated.ordinal(), cursor.getInt(cursor.getColumnIndex("ORDER_STATE")));
        cursor.close();
    }

    @Test
    public void uninstallFromAnUntrustedCallerIsRefused() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.companion";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        sign(other.packageName, 12345);
        // From here on, Binder.getCallingUid() reports 12345, the uid mapped to the other package,
        // inside the provider call.
        ShadowBinder.setCallingUid(12345);

        ContentValues request = new ContentValues();
        request.put("fsms.action.uninstall.request", true);
        try {
            // Either outcome counts as a refusal: a null result here, or the SecurityException
            // caught below.
            assertNull(app.getContentResolver().insert(INFO, request));
        } catch (SecurityException refused) {
            // The caller check of SecureContentProvider refuses it before the provider's own check.
        } finally {
            // Restores the calling uid so that later code runs as the app again.
            ShadowBinder.reset();
        }
        // No started activity means the request opened no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // None of the recorded broadcasts may carry the password-verification-success action.
        for (android.content.Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(!"telteno.CustomBroadcastIntent.password_verification_success".equals(sent.getAction()));
        }
    }
}
