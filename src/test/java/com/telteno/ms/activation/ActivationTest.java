/*
 * Each test points the app at one shared UpdateServerStandIn by storing an info XML with its
 * address, and records how many requests the server has had so far. It then drives one piece of
 * the activation path: ActivationService, UpdaterService, SettingsActivity or
 * UpdateHelperActivity. Finally it checks the new requests, the result codes, the dialogs or the
 * licence state. Services and activities are built with Robolectric and awaited with waitFor,
 * which polls a condition while advancing the main looper. The server is made in the first @Before
 * and stopped once after all tests, so request counts are compared against requestsBefore.
 */
package com.telteno.ms.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.core.LicenseManager;

import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.SettingsActivity;
import com.telteno.ms.ui.UpdateHelperActivity;
import com.telteno.standin.UpdateServerStandIn;
import com.telteno.updater.UpdaterService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Activation and a new subscription code reach the update server stand-in
 * (which refuses every key) through the address of the stored info XML; the app stays unlicensed.
 * A code typed in lower case in Settings reaches it in upper case; the SIM
 * card error (-3) that comes back names the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * One stand-in for the class: the updater keeps its TLS connection factory, made with the trust
     * store of the first request, for the life of the process.
     */
    private static UpdateServerStandIn server;
    /**
     * The server's request count when the current test began; newRequests() subtracts it, so
     * counts stay per test although the server is shared.
     */
    private int requestsBefore;

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // Created during the first test's setup and reused by every later test of the class.
        if (server == null) {
            server = new UpdateServerStandIn();
        }
        requestsBefore = server.requests().size();
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_acceptance", server.address());
        // Stored before every test, so each test starts from an info XML that holds only the
        // acceptance address, even after a test stored a fuller one.
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).storeInfoXml(info);
    }

    @Test
    public void firstRunActivationIsRefusedAndLeavesTheAppUnlicensed() throws Exception {
        ServiceController<ActivationService> service = Robolectric.buildService(ActivationService.class).create();
        service.startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        assertEquals(1, newRequests());
        assertTrue(server.requests().get(0).path.startsWith("/avs-web/AVS"));
        // Undefined is the effective state left after a refused activation.
        assertEquals(ServiceState.Undefined, LicenseManager.getInstance().getEffectiveState());
    }

    @Test
    public void updateCheckEndsAtTheLicenceStateWhileUnlicensed() throws Exception {
        // requestUpdate only records a start of UpdaterService; the started intent is taken from
        // the application's shadow and run by hand.
        UpdaterService.requestUpdate(1);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class, start).create();
        service.startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        // the run is kept as pending until the licence state is known; nothing is asked or shown
        assertEquals(1, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.PENDING_UPDATE));
        // The assert above finds PENDING_UPDATE at 1, the value passed to requestUpdate, and no
        // request reached the server.
        assertEquals(0, newRequests());
        // size() counts posted notifications; zero means nothing was shown for the run.
        assertEquals(0, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void lowerCaseCodeTypedInSettingsReachesTheServerInUpperCase() throws Exception {
        // Typed with dashes and in lower case; the request field asserted below has neither.
        SettingsActivity settings = typeCodeInSettings("zx98-cv76-bn54");
        // Pressing OK started UpdateHelperActivity; that intent is built into a real activity
        // here.
        Intent start = shadowOf(settings).getNextStartedActivity();
        Activity helper = Robolectric.buildActivity(UpdateHelperActivity.class, start).setup().get();
        // The helper finishes itself after the server answers, so its finishing flag ends the
        // wait.
        waitFor(helper::isFinishing);

        assertEquals(1, newRequests());
        // Index requestsBefore is this test's first request: zx98-cv76-bn54 arrives as
        // ZX98CV76BN54, with the dashes removed and the letters in upper case.
        assertEquals("ZX98CV76BN54", server.requests().get(requestsBefore).fields.get("AVS_ID_CODE"));
        assertEquals(-20, shadowOf(helper).getResultCode());
        assertEquals(ServiceState.Undefined, LicenseManager.getInstance().getEffectiveState());
    }

    @Test
    public void simCardErrorDialogNamesTheApp() {
        SettingsActivity settings = typeCodeInSettings("ZX98-CV76-BN54");
        // The helper is not run; -3 is fed back through receiveResult as if the helper had
        // finished with it, and SettingsActivity handles it.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), -3, null);
        // Idling lets the dialog shown in response be created before it is read.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text is read from the framework's android.R.id.message view of the AlertDialog.
        assertEquals("This version of Security does not support the SIM card inserted in your device."
                        + " The operation will be cancelled.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void malformedCodeIsRefusedBeforeAnyRequest() throws Exception {
        // AB! is refused by the helper itself, so the test ends without any new server request.
        Activity activity = startUpdateHelper("AB!");
        waitFor(activity::isFinishing);

        assertEquals(-19, shadowOf(activity).getResultCode());
        assertEquals(0, newRequests());
    }

    @Test
    public void downloadedUpdatePackageIsKeptWhenTheUpdateHelperOpens() throws Exception {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_acceptance", server.address());
        // A software version and a size of 4 make the stored info announce an update package.
        info.put("avupdate_product_software_version", "99.0.0");
        info.put("avupdate_product_software_size", "4");
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).storeInfoXml(info);
        // a finished download of that size, where and as the updater stores it
        File apk = RuntimeEnvironment.getApplication().getFileStreamPath("update.apk");
        Files.write(apk.toPath(), new byte[4]);
        // The path is recorded in the settings, where SoftwareUpdatePackageUtility reads it back
        // in the final assert.
        ApplicationSettings.loadCache().setSoftwareUpdatePackagePath(apk.getPath());

        // The malformed code makes the helper finish without a server exchange; the test only
        // checks that opening it keeps the 4-byte file and its recorded path.
        Activity activity = startUpdateHelper("AB!");
        waitFor(activity::isFinishing);

        assertTrue(apk.isFile());
        assertEquals(apk.getPath(), SoftwareUpdatePackageUtility.getSoftwareUpdatePackagePath());
    }

    private int newRequests() {
        return server.requests().size() - requestsBefore;
    }

    /** The intent SettingsActivity sends for a code typed in its licence key editor. */
    private static Activity startUpdateHelper(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateHelperActivity.class)
                .putExtra("updatehelper.starting_dialog_code", 1)
                .putExtra("updatehelper.subscription_key", code)
                .putExtra("updatehelper.activation_type", 12)
                .putExtra("updatehelper.subscription_force_fullscreen", false);
        // setup() runs the helper up to visible, so it has begun its work before the caller starts
        // waiting.
        return Robolectric.buildActivity(UpdateHelperActivity.class, intent).setup().get();
    }

    /** Types the code in the licence key editor of Settings and presses OK, as a user does. */
    private static SettingsActivity typeCodeInSettings(String code) {
        // Clicking the whole account section opens the key editor dialog once the looper idles.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_account_enter_new_code_section).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) editor.findViewById(android.R.id.custom)).getChildAt(0)).setText(code);
        // The positive button sends the intent that the caller then takes with
        // getNextStartedActivity.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * Polls the condition up to 100 times, each round sleeping 100 ms of real time and then
     * advancing the main looper one second. Background threads thus get about ten real seconds and
     * the looper up to 100 clock seconds. It returns without failing when the limit is hit, so the
     * caller's asserts report the failure.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
