/*
 * Runs the Antivirus page of MainActivity against a real UltralightService bound through
 * Robolectric. Each test first stores a Valid licence dated 100 days ahead, accepts the terms and
 * grants the start-up permissions. It then starts protection, which binds the scanner, and opens
 * the page with pagetype 2. One test points the external files directory at a folder holding two
 * empty files, and follows a scan from its progress texts to the finished count. The other turns
 * antivirus off through ProtectionManager and back on with the settings screen's switch.
 */
package com.telteno.ms.ui;

import static com.telteno.ms.ui.AntiVirusScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.activation.ActivationTest;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ufo.UltralightService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import app.core.ProtectionFeature;
import app.core.ProtectionManager;

/**
 * A scan from the Antivirus page, begun behind the licence. A class of its own,
 * as protection stays started for the rest of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusScanTest {
    // Robolectric's external storage lies on the machine's root file system, whose mount root the
    // scanner would walk whole; a device has a volume of its own, here a folder on tmpfs.
    @Rule
    public TemporaryFolder volume = new TemporaryFolder(new File("/dev/shm"));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in openAntivirusPage and destroyed at the end of each test.
     */
    private ServiceController<UltralightService> scanner;

    /**
     * Begins behind the licence: the update server's answer stored as UpdateManager stores it, the
     * terms accepted and the start-up permissions granted as activation leaves them.
     */
    private static void licensedAsActivationLeavesIt(Application app) throws Exception {
        // Waits for the app's start so the licence is stored after the start-up work rather than
        // racing it.
        ActivationTest.waitFor(((MobileSecurityApplication) app)::isInitialized);
        Hashtable<String, String> info = new Hashtable<>();
        // The state is stored as the ordinal of ServiceState.Valid written as text.
        info.put("avupdate_product_license_information_state", Integer.toString(ServiceState.Valid.ordinal()));
        info.put("avupdate_product_license_information_expirationdate",
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 100 * 86400000L)));
        FsmsUpdateInformation.getInstance(app).storeInfoXml(info);
        ApplicationSettings.loadCache().putBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED, true);
        // Grants only the start-up permissions still missing, as activation would leave them.
        shadowOf(app).grantPermissions(RuntimePermissionCategory.STARTUP.getMissingPermissions(app));
    }

    /**
     * The Antivirus page as the deep link pagetype:2 opens it, with the scan service handed to the
     * app's bindService as the system would and protection started as activation's
     * InitializationStep starts it: it binds the scanner.
     */
    private ActivityController<MainActivity> openAntivirusPage() throws Exception {
        // The same intent creates the service and registers the binding, so the app's bind to
        // UltralightService receives this instance's binder.
        Intent bind = new Intent(app, UltralightService.class);
        scanner = Robolectric.buildService(UltralightService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, UltralightService.class), scanner.get().onBind(bind));
        // The binding is registered before protection starts, so protection's bind finds it.
        licensedAsActivationLeavesIt(app);
        ProtectionManager.getInstance().start(false, false);
        // Protection starts on other threads; the page is opened only after antiVirusController
        // has been set.
        ActivationTest.waitFor(() -> ProtectionManager.getInstance().antiVirusController != null);
        Intent intent = new Intent(app, MainActivity.class).putExtra("pagetype", 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work posted during setup so the page's views are in place before any lookup.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * The page as the deep link pagetype:2 opens it. Scan now shows the scanning page with its
     * progress texts, then the finished page with the count scanned: the two files of the storage
     * volume and the app itself.
     */
    @Test
    public void scanNowShowsTheProgressThenTheCountScanned() throws Exception {
        File files = app.getExternalFilesDir(null);
        // The external files directory is replaced by a symbolic link to the temporary volume, so
        // the scan walks only the two files created next.
        files.delete();
        Files.createSymbolicLink(files.toPath(), volume.getRoot().toPath());
        // Two empty files; together with the app itself they give the count of 3 checked below.
        new FileOutputStream(volume.newFile("notes.txt")).close();
        new FileOutputStream(volume.newFile("photo.jpg")).close();
        ActivityController<MainActivity> main = openAntivirusPage();
        MainActivity activity = main.get();
        View page = activity.getWindow().getDecorView();
        assertEquals("Antivirus is on", text(page, R.id.a_v_status_text));

        activity.findViewById(R.id.a_v_settings_button).performClick();
        // Runs main-looper tasks one at a time until the count view appears, to catch the progress
        // page before it is replaced.
        while (activity.findViewById(R.id.scan_file_count) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The count may still be changing, so only its form is checked.
        assertTrue(text(page, R.id.scan_file_count).matches("\\d+ items scanned"));
        assertEquals("0 infections", text(page, R.id.infection_count));

        // Waits up to 20 seconds for the finished page, idling the main looper every 50 ms so
        // results posted by the scan are applied.
        long end = System.currentTimeMillis() + 20000;
        while (activity.findViewById(R.id.featureview_risks_text) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Scanning complete", text(page, R.id.featureview_status_text));
        // The two files on the volume plus the app's package make 3.
        assertEquals("3 items scanned", text(page, R.id.featureview_items_scanned_text));
        main.pause().stop().destroy();
        scanner.destroy();
    }

    /**
     * The settings screen as the Antivirus page's settings button opens it, with antivirus turned
     * off as the screen's disabling warning turns it off: tapping the antivirus switch turns it on.
     */
    @Test
    public void antivirusSwitchTurnsAntivirusBackOn() throws Exception {
        ActivityController<MainActivity> main = openAntivirusPage();
        // The page's ids are crossed over: the scan-id button opens the settings.
        main.get().findViewById(R.id.a_v_scan_button).performClick();
        // Keeps the intent the click started, to open the settings screen with it below.
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Turns antivirus off directly and waits until the feature reports disabled, so the screen
        // opens with the switch off.
        ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.ANTI_VIRUS.ordinal(), false);
        ActivationTest.waitFor(() -> !ProtectionFeature.ANTI_VIRUS.isEnabled(app));

        ActivityController<AntiVirusSettingsActivity> screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class, opened).setup();
        FsmsSettingItem toggle = screen.get().findViewById(R.id.anti_virus_item);
        // The switch must start unchecked, reflecting the feature turned off above.
        assertFalse(toggle.isChecked());
        // The click changes the feature asynchronously, hence the wait before the assertion.
        toggle.performClick();
        ActivationTest.waitFor(() -> ProtectionFeature.ANTI_VIRUS.isEnabled(app));
        assertTrue(ProtectionFeature.ANTI_VIRUS.isEnabled(app));
        // Both activities are closed before the scanner they were bound against is destroyed.
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
        scanner.destroy();
    }
}
