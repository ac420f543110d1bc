/*
 * UltralightService's scanning is checked through the SettingsService binder, with no cloud
 * servers involved. The tests cover a folder scan that finds EICAR and stores its job and
 * infection rows in ScanContentProvider, the scan of installed apps, and jobs queued by package
 * and storage events. They also cover the removal of an infection and a scan without a network.
 * Each test binds the service as AntiVirusController does, registers an Events callback before
 * starting any work, and then waits on its latch. CloudVerdictTest reuses Events and remove.
 */
package com.telteno.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;

import app.core.IScanCallback;
import app.core.IScanObserver;
import app.core.SettingsService;

import com.telteno.ms.cyberior.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UltralightServiceTest {
    // The standard anti-virus test file; FileChecks knows it by its first 68 bytes.
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<UltralightService> controller;
    private SettingsService service;

    /**
     * Collects what the service reports through the scan callback: ScanStatusBroadcaster sends
     * the number of files found through onScanFinished, each file's result (1 clean, 2 infected)
     * through onPathResult and the end of the job through onCountUpdate.
     */
    /**
     * Removes the listed infection as the infection list asks it (scanPaths removes the listed
     * infections, removePaths all but the listed ones) and returns each file's outcome.
     */
    static List<Integer> remove(SettingsService service, File infected) throws Exception {
        // The observer is registered before scanPaths, so the end of the removal cannot be missed.
        final CountDownLatch removed = new CountDownLatch(1);
        final List<Integer> outcomes = new ArrayList<>();
        service.registerObserver(new IScanObserver.Stub() {
            @Override public void onRemovalFinished() { removed.countDown(); }
            // Collects one outcome per removed file, in the order the service reports them.
            @Override public void onFileRemoved(String path, int result) { outcomes.add(result); }
            @Override public void onRemovalCount(int count) { }
        });
        assertTrue(service.scanPaths(Collections.singletonList(infected.getAbsolutePath())));
        assertTrue(removed.await(20, TimeUnit.SECONDS));
        return outcomes;
    }

    /**
     * Events(jobs) releases its latch after that many job ends. The lists, filled from binder
     * calls, are guarded by synchronized methods; the single values are volatile.
     */
    static final class Events extends IScanCallback.Stub {
        final CountDownLatch completed;
        final List<Integer> results = new ArrayList<>();
        final List<Infection> infections = new ArrayList<>();
        final List<Integer> errors = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
        /**
         * Stays -1 until onScanFinished reports how many files the job found.
         */
        volatile int filesFound = -1;
        /**
         * Stays -1 until a job ends, and then holds the status of the most recent job end.
         */
        volatile int jobStatus = -1;

        Events(int jobs) {
            completed = new CountDownLatch(jobs);
        }

        @Override public void onScanStarted(int jobType, long jobId) { }
        @Override public void onScanFinished(int filesEnumerated, long jobId) { filesFound = filesEnumerated; }
        /**
         * Synchronized because binder callbacks may arrive on different threads while the test
         * reads the lists.
         */
        @Override public synchronized void onPathResult(String path, int result, long jobId) { results.add(result); paths.add(path); }
        @Override public void onPathStarted(String path, long jobId) { }
        @Override public synchronized void onInfectionFound(Infection infection, long jobId) { infections.add(infection); }
        @Override public synchronized void onPathError(String path, int errorCode, long jobId) { errors.add(errorCode); }
        /**
         * The status is written before countDown, so a thread returning from await sees the final
         * status.
         */
        @Override public void onCountUpdate(int jobType, int status, long jobId) { jobStatus = status; completed.countDown(); }
    }

    @Before
    public void bindAsAntiVirusControllerDoes() throws Exception {
        Intent intent = new Intent(context, UltralightService.class).putExtra("extra_junit_test", true);
        controller = Robolectric.buildService(UltralightService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        service = SettingsService.Stub.asInterface(binder);
        // The credentials from R.array.cmod; the service must accept them before it can scan.
        String[] cmod = context.getResources().getStringArray(R.array.cmod);
        assertTrue(service.matchesPattern(cmod[0], cmod[1]));
    }

    @After
    public void stop() {
        // Destroyed after each test, so that no scanner is left running into the next one.
        controller.destroy();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    @Test
    public void folderScanFindsEicarAndStoresTheJob() throws Exception {
        write("notes.txt", "shopping list: milk, bread");
        write("readme.md", "# nothing to see here");
        File eicar = write("eicar.com", EICAR);
        Events events = new Events(1);
        service.registerCallback(events);

        // Starts a folder scan and returns its job id, which is used below to look up the stored
        // job row.
        long jobId = service.getScanTimeWithFlag(folder.getRoot().getAbsolutePath(), true);

        assertTrue(jobId > 0);
        assertTrue(events.completed.await(20, TimeUnit.SECONDS));
        // All three written files were found: the notes, the readme and the EICAR file.
        assertEquals(3, events.filesFound);
        // FileBlob.scanResultCode: 2 is a job completed without error
        assertEquals(2, events.jobStatus);
        assertEquals(1, events.infections.size());
        assertEquals("EICAR-AV-Test", events.infections.get(0).description);
        // Two clean results (1) and one infected (2), whatever the order of the files.
        assertEquals(2, Collections.frequency(events.results, 1));
        assertEquals(1, Collections.frequency(events.results, 2));

        // The job is stored under jobs/<id>, so a row is there once the scan has ended.
        try (Cursor job = query("jobs/" + jobId)) {
            assertTrue(job.moveToFirst());
        }
        // Infection rows hold the file's path in c2 and the detection name in c4, as the
        // assertions below read them.
        try (Cursor infections = context.getContentResolver().query(Uri.parse("content://com.telteno.ms.ScanContentProvider/infections"),
                null, "c2 = ?", new String[] {eicar.getAbsolutePath()}, null)) {
            assertEquals(1, infections.getCount());
            infections.moveToFirst();
            assertEquals(eicar.getAbsolutePath(), infections.getString(infections.getColumnIndex("c2")));
            assertEquals("EICAR-AV-Test", infections.getString(infections.getColumnIndex("c4")));
        }
    }
    private Cursor query(String path) {
        // Reads rows of ScanContentProvider under the given path, such as "jobs" or "jobs/<id>".
        return context.getContentResolver().query(Uri.parse("content://com.telteno.ms.ScanContentProvider/" + path), null, null, null, null);
    }

    /** A file that the engine takes for an APK: a zip with a manifest and a dex. */
    private File writeApk(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // The dex holds the file's own name, so each APK written here has its own hash.
            zip.write(("dex\n035\0" + name).getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    private Events scanFolder() throws Exception {
        Events events = new Events(1);
        service.registerCallback(events);
        // Registers before starting, then waits up to 20 seconds for the single job to end.
        assertTrue(service.getScanTimeWithFlag(folder.getRoot().getAbsolutePath(), true) > 0);
        assertTrue(events.completed.await(20, TimeUnit.SECONDS));
        return events;
    }

    @Test
    public void installedAppsAreAllScannedAndReported() throws Exception {
        for (String name : new String[] {"com.example.notes", "com.example.weather"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Files that the engine settles on the device: without a network every unknown APK
            // would end the job with the no-network error.
            info.applicationInfo.publicSourceDir = write(name + ".apk", "plain text of " + name).getAbsolutePath();
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        // Robolectric's package manager may hold other packages besides the two added here, so the
        // expected count is taken from it. Only packages with an APK path are counted.
        int installed = 0;
        for (PackageInfo app : context.getPackageManager().getInstalledPackages(0)) {
            if (app.applicationInfo != null && app.applicationInfo.publicSourceDir != null) {
                installed++;
            }
        }
        Events events = new Events(1);
        service.registerCallback(events);

        // getScanCount starts the scan of installed apps and returns a positive value once it is
        // started.
        assertTrue(service.getScanCount() > 0);

        assertTrue(events.completed.await(20, TimeUnit.SECONDS));
        assertEquals(installed, events.filesFound);
        // Every app file is clean: a list of 1s exactly as long as the installed count.
        assertEquals(Collections.nCopies(installed, 1), events.results);
        assertTrue(events.paths.containsAll(java.util.Arrays.asList(
                new File(folder.getRoot(), "com.example.notes.apk").getAbsolutePath(),
                new File(folder.getRoot(), "com.example.weather.apk").getAbsolutePath())));
    }

    @Test
    public void newPackageAndMountedStorageAreQueued() throws Exception {
        // Both settings have to be accepted before the events are sent.
        assertTrue(service.checkFile("ULSETT_a1", true));
        assertTrue(service.checkFile("ULSETT_a2", true));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.fresh";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.publicSourceDir = write("fresh.apk", "not really an apk").getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // A storage scan waits until the device has been up for a minute.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));

        // The service registers SystemEventListener for package events itself; the manifest's
        // file-scheme filter is not matched by Robolectric, so the mount reaches the receiver
        // directly, as the system would deliver it.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.fresh")));
        new SystemEventListener().onReceive(context, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(folder.getRoot())));
        // Runs the broadcast and any work the listener posted; services they start are only
        // recorded.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Two job ends are expected, one from the package job and one from the storage job.
        Events events = new Events(2);
        service.registerCallback(events);
        Intent start;
        // Replays each recorded service start on the bound controller until none is left.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(start).startCommand(0, 1);
        }

        assertTrue(events.completed.await(20, TimeUnit.SECONDS));
        try (Cursor jobs = query("jobs")) {
            List<String> queued = new ArrayList<>();
            while (jobs.moveToNext()) {
                // Each row becomes c1 and c3 joined by a space; the expected rows are 1 with the
                // APK path and 2 with the mounted folder.
                queued.add(jobs.getInt(jobs.getColumnIndex("c1")) + " " + jobs.getString(jobs.getColumnIndex("c3")));
            }
            // The package job's path becomes the package's APK once it runs
            assertTrue(queued.toString(), queued.contains("1 " + info.applicationInfo.publicSourceDir));
            assertTrue(queued.toString(), queued.contains("2 " + folder.getRoot().getAbsolutePath()));
        }
    }

    @Test
    public void removedInfectionLeavesTheList() throws Exception {
        File eicar = write("eicar.com", EICAR);
        // The scan comes first, so the infection is already in the list that remove works from.
        scanFolder();
        // One outcome, 1, for the single listed infection.
        assertEquals(Collections.singletonList(1), remove(service, eicar));
        assertFalse(eicar.exists());
        try (Cursor infections = context.getContentResolver().query(Uri.parse("content://com.telteno.ms.ScanContentProvider/infections"),
                null, "c2 = ?", new String[] {eicar.getAbsolutePath()}, null)) {
            assertEquals(0, infections.getCount());
        }
    }

    @Test
    public void offlineUnknownFileEndsWithNetworkErrorWhileEicarIsFound() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no Wi-Fi or mobile network info, the service sees the device
        // as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        write("a_eicar.com", EICAR);
        // An APK that the engine does not settle on the device needs the cloud, which cannot be
        // reached offline.
        writeApk("b_unknown.apk");

        Events events = scanFolder();

        // EICAR is still found, because its detection needs no network.
        assertEquals(1, events.infections.size());
        assertEquals("EICAR-AV-Test", events.infections.get(0).description);
        // 104 is the code for ScannerService.ScanResult.ERROR_NO_NETWORK; the job ends with it
        assertEquals(Collections.singletonList(104), events.errors);
        // The job ends with status 3, where the error-free job in the first test ended with 2.
        assertEquals(3, events.jobStatus);
    }
}
