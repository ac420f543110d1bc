/*
 * Exercises the antivirus screens of an unlicensed app under Robolectric, following each one only
 * as far as the licence gate lets it go. Two static helpers are package-visible so other tests can
 * reuse them. scanTwoEicarFiles writes two test files, binds the scan service directly and waits
 * for its first count update. openedUnlicensed waits for the application to initialize, then
 * checks that MainActivity gives way to the splash screen. The settings tests read
 * ApplicationSettings.loadCache() before and after clicking switches, so each expected value comes
 * from whatever the starting value was rather than from fixed defaults.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.activation.ActivationTest;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ufo.Infection;
import com.telteno.ufo.SystemEventListener;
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
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.IScanCallback;
import app.core.ProtectionManager;
import app.core.SettingsService;

/**
 * The Antivirus page that MainActivity opens, the infection list and the antivirus
 * settings (the protection statistics are in ProtectionStatisticsTest). The app is unlicensed (the update server stand-in refuses keys),
 * so ProtectionFeature.ANTI_VIRUS is off and ProtectionManager never binds the scan service: each
 * job is followed up to that licence gate and asserts what the code shows there.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiVirusScreensTest {
    // The standard anti-virus test file (as in UltralightServiceTest).
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * JUnit creates this directory fresh before each test and deletes it afterwards, so the scan
     * helper's folder holds only the two files it writes there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric replaces the application for each test, so this field always refers to the
     * current test's instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates or overwrites the named file in the folder root and writes the text as US-ASCII
     * bytes, one byte per character; try-with-resources closes the stream even when the write
     * throws.
     */
    private static File write(TemporaryFolder folder, String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    /**
     * Two EICAR files scanned by the app's scan service, bound with the key pair that
     * AntiVirusController hands it; returns when the scan is done.
     */
    static ServiceController<UltralightService> scanTwoEicarFiles(Application app, TemporaryFolder folder) throws Exception {
        write(folder, "eicar1.com", EICAR);
        write(folder, "eicar2.com", EICAR);
        // The same intent is used both to build the service and for onBind, so the binder comes
        // from the service instance that was just created.
        Intent bind = new Intent(app, UltralightService.class);
        ServiceController<UltralightService> scanner = Robolectric.buildService(UltralightService.class, bind).create();
        // onBind is called directly rather than through a ServiceConnection, and Stub.asInterface
        // wraps the returned binder as the SettingsService interface the test calls.
        SettingsService service = SettingsService.Stub.asInterface(scanner.get().onBind(bind));
        // The key pair AntiVirusController hands the service when it binds it.
        String[] cmod = app.getResources().getStringArray(com.telteno.ms.cyberior.R.array.cmod);
        // The service must accept this pair; if it does not, the test fails here before any scan
        // is requested.
        assertTrue(service.matchesPattern(cmod[0], cmod[1]));
        // The count starts at one, so the first countDown releases await. Later calls find it
        // already at zero and have no effect.
        final CountDownLatch done = new CountDownLatch(1);
        service.registerCallback(new IScanCallback.Stub() {
            @Override public void onScanStarted(int jobType, long jobId) { }
            @Override public void onScanFinished(int filesEnumerated, long jobId) { }
            @Override public void onPathResult(String path, int result, long jobId) { }
            @Override public void onPathStarted(String path, long jobId) { }
            @Override public void onInfectionFound(Infection infection, long jobId) { }
            @Override public void onPathError(String path, int errorCode, long jobId) { }
            // Only onCountUpdate releases the latch. Arriving at "done" therefore means the first
            // count update came in, not that onScanFinished was called.
            @Override public void onCountUpdate(int jobType, int status, long jobId) { done.countDown(); }
        });
        // A positive return is required before waiting. The scan itself reports through the
        // callback, which is why the latch wait follows.
        assertTrue(service.getScanTimeWithFlag(folder.getRoot().getAbsolutePath(), true) > 0);
        // await returns false after 20 seconds without a count update, so a stalled scan fails the
        // assert instead of hanging the test.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The caller owns the running service and must destroy it, as the infection-list test does
        // at its end.
        return scanner;
    }

    /**
     * MainActivity asked for a page by the given extra once the app has started without licence data
     * (ServiceState Undefined): it finishes and routes to the splash screen.
     */
    static ActivityController<MainActivity> openedUnlicensed(String extra) throws Exception {
        // The cast succeeds only while the manifest's application class is
        // MobileSecurityApplication, which Robolectric instantiates as the test application.
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // ActivationTest.waitFor polls the condition; the assert that follows fails the test if
        // waiting gave up before initialization finished.
        ActivationTest.waitFor(app::isInitialized);
        assertTrue(app.isInitialized());
        // Precondition for the routing: no licence data has been stored yet.
        assertEquals(ServiceState.Undefined, FsmsUpdateInformation.getInstance(app).getServiceState());

        // The extra's name selects the page, for example "intent_scanning_ongoing" for the
        // antivirus page, and its value is always true.
        Intent intent = new Intent(app, MainActivity.class).putExtra(extra, true);
        // setup() drives the activity through create, start and resume, so any routing done in
        // those callbacks has already been triggered.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs work posted to the main looper, so routing that is posted rather than done inline
        // has happened before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().isFinishing());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // The activity is handed back still alive; the caller finishes the lifecycle with pause,
        // stop and destroy.
        return main;
    }

    /**
     * Looks up the view by id and returns its text. A missing id gives a NullPointerException, and
     * a view that is not a TextView gives a ClassCastException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * MainActivity asked for the Antivirus page routes an app without licence data
     * (ServiceState Undefined) to the splash screen before any page or scan exists.
     */
    @Test
    public void antivirusPageOfAnUnlicensedAppRoutesToTheSplashScreen() throws Exception {
        ActivityController<MainActivity> main = openedUnlicensed("intent_scanning_ongoing");
        // The settings button lives on the antivirus page, so its absence shows the page was never
        // inflated.
        assertNull(main.get().findViewById(R.id.a_v_settings_button));
        // The program never bound the scan service, so no scan can run.
        assertNull(ProtectionManager.getInstance().antiVirusController);
        assertFalse(ProtectionManager.getInstance().getScanStateHandler().isScanning());
        // Completes the lifecycle begun by setup so the activity does not carry into later tests.
        main.pause().stop().destroy();
    }

    /**
     * A scan by the app's scan service finds two EICAR files; the infection list reads both
     * from the ScanContentProvider, then closes on resume because antivirus is not licensed, so
     * no removal can be asked from it.
     */
    @Test
    public void infectionListReadsBothInfectionsThenClosesUnlicensed() throws Exception {
        // The scan's findings are what the infection list reads back through the content provider.
        ServiceController<UltralightService> scanner = scanTwoEicarFiles(app, folder);

        ActivityController<AntiVirusInfectionListActivity> list =
                Robolectric.buildActivity(AntiVirusInfectionListActivity.class).create().start();
        ListView rows = list.get().findViewById(R.id.listview1);
        // Polls for up to 10 seconds. Each round sleeps 50 ms, then runs pending main-looper work
        // so loaded rows reach the adapter, stopping at two rows or at the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (rows.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // After a timeout the loop simply ends, and this assert reports the actual count.
        assertEquals(2, rows.getAdapter().getCount());

        // The licence check happens on resume; for an unlicensed app it finishes the list.
        list.resume();
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
        // Destroys the scan service started by scanTwoEicarFiles.
        scanner.destroy();
    }

    /**
     * The switches store the settings they stand for; the antivirus switch shows the
     * feature off, and as the scanner was never told to scan installs, a new package queues no scan.
     */
    @Test
    public void settingsSwitchesStoreTheirValuesAndNoInstallScanIsQueued() {
        ActivityController<AntiVirusSettingsActivity> screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup();
        AntiVirusSettingsActivity settings = screen.get();
        // Read before any click, so the object's later values show what the clicks stored.
        ApplicationSettings stored = ApplicationSettings.loadCache();
        // Even unlicensed, the screen opens, and the antivirus switch reads off.
        assertFalse(((FsmsSettingItem) settings.findViewById(R.id.anti_virus_item)).isChecked());
        // The starting values are recorded so the expectations hold whatever the defaults are.
        boolean boot = stored.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED);
        boolean scheduled = stored.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN);

        // Each click toggles the switch and stores the flipped value.
        settings.findViewById(R.id.boot_scan_item).performClick();
        settings.findViewById(R.id.scheduled_scan_item).performClick();

        assertEquals(!boot, stored.getBoolean(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));
        assertEquals(!scheduled, stored.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN));
        // The scan-time row follows the new scheduled value. If scheduled was false, the click
        // made it true and the row is VISIBLE; if it was true, the row is GONE.
        assertEquals(scheduled ? View.GONE : View.VISIBLE, settings.findViewById(R.id.scan_time_item).getVisibility());

        // Clears earlier service starts, so the null check below sees only what the receiver
        // starts.
        shadowOf(app).clearStartedServices();
        // Handed to the manifest's receiver as the system delivers it.
        new SystemEventListener().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        // Null means the package-added broadcast started no service.
        assertNull(shadowOf(app).getNextStartedService());
        screen.pause().stop().destroy();
    }

    /** The frequency choice stores its 1-based value; weekly shows the week-day row. */
    @Test
    public void weeklyFrequencyIsStoredAndShowsTheDayRow() {
        ActivityController<AntiVirusSettingsActivity> screen = Robolectric.buildActivity(AntiVirusSettingsActivity.class).setup();
        AntiVirusSettingsActivity settings = screen.get();
        FsmsSettingItem scheduled = settings.findViewById(R.id.scheduled_scan_item);
        // Clicks only when the switch is off, so scheduled scanning is on whatever its starting
        // state was.
        if (!scheduled.isChecked()) {
            scheduled.performClick();
        }
        // Opens the frequency choice; the answer is then fed in through onDialogKey under the
        // dialog's key.
        settings.findViewById(R.id.scan_frequency_item).performClick();

        // The choice dialog's second entry.
        settings.onDialogKey(1, "anti.virus.scheduled.frequency");

        assertEquals(2, ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.SCAN_FREQUENCY));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.scan_day_item).getVisibility());
        assertFalse(settings.isFinishing());
        screen.pause().stop().destroy();
    }

}
