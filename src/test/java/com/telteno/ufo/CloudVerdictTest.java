/*
 * UltralightService's scans are run against Doorman, file-reputation, scan and telemetry servers.
 * The service is bound as AntiVirusController binds it and pointed at the Doorman address. The
 * servers record what the scan sends: the reputation server records the SHA-1 of each file it is
 * asked about, and the scan server records the hashes of files uploaded to it. The tests use those
 * records to follow each file's path, and to check the caching of verdicts and tokens, refused
 * credentials, the uninstall request for an infected installed app and the telemetry report. The
 * servers are shared by every test and keep their state, so tests compare counts against values
 * taken before their own scan.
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
import android.os.IBinder;

import app.core.SettingsService;
import app.core.StopThread;
import app.core.UltralightSettings;

import com.telteno.ms.cyberior.R;
import com.telteno.standin.DoormanStandIn;
import com.telteno.standin.FileReputationStandIn;
import com.telteno.standin.ScanServerStandIn;
import com.telteno.standin.TelemetryStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The cloud half of the scan: files that the engine doesn't settle on the device go to the stand-in
 * reputation and scan servers, with tokens from the Doorman stand-in; the app finds them only
 * through the Doorman address it is given (ULSETT_z37) and the service_urls that the tokens carry.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudVerdictTest {
    /**
     * The standard anti-virus test file, which the engine detects on the device, as the offline
     * test in UltralightServiceTest shows.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    // One set of servers for the class: the scanner keeps its tokens for the whole process.
    private static DoormanStandIn doorman;
    /**
     * Keyed by SHA-1: know sets the verdict for a hash, asked records each hash queried, and ttl
     * sets how long an answer may be kept.
     */
    private static FileReputationStandIn reputation;
    /**
     * Flags an uploaded file that contains a registered signature, and records each upload's SHA-1
     * in uploads.
     */
    private static ScanServerStandIn scanServer;
    /**
     * Collects every report the service sends in received.
     */
    private static TelemetryStandIn telemetry;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<UltralightService> controller;
    private SettingsService service;
    /**
     * Kept so that a test can give the Doorman a different password while the service keeps the
     * correct one.
     */
    private String[] cmod;

    @BeforeClass
    public static void startServers() throws Exception {
        doorman = new DoormanStandIn(null);
        reputation = new FileReputationStandIn(doorman);
        scanServer = new ScanServerStandIn(doorman);
        telemetry = new TelemetryStandIn(doorman);
        // Each service_url is nested under a service name and a sub-service name; the token test
        // later reads lorsp.fr.service_url back from ULSETT_z18.
        doorman.services.put("lorsp", "{\"fr\": {\"service_url\": \"" + reputation.serviceUrl() + "\"}}");
        doorman.services.put("scan", "{\"fso_rest\": {\"service_url\": \"" + scanServer.serviceUrl() + "\"}}");
        doorman.services.put("obus", "{\"telemetry_ultralight_android\": {\"service_url\": \""
                + telemetry.serviceUrl("telemetry_ultralight_android") + "\"}}");
    }

    @AfterClass
    public static void stopServers() {
        // Stopped in reverse order, with the Doorman last because the other servers were built on
        // it.
        telemetry.stop();
        scanServer.stop();
        reputation.stop();
        doorman.stop();
    }

    @Before
    public void bindAsAntiVirusControllerDoes() throws Exception {
        // A destroyed service stops its scanner on a StopThread, which cancels and drops the
        // process-wide Doorman session; let those of earlier tests end before this one scans.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StopThread) {
                // The join is bounded at ten seconds, so a thread that does not end cannot hang
                // the suite.
                thread.join(10000);
            }
        }
        Intent intent = new Intent(context, UltralightService.class).putExtra("extra_junit_test", true);
        // The same intent, with its extra, is used for create and for onBind.
        controller = Robolectric.buildService(UltralightService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        service = SettingsService.Stub.asInterface(binder);
        cmod = context.getResources().getStringArray(R.array.cmod);
        // The Doorman has to expect the same credentials the service is about to be given; the
        // refused test later changes only the password.
        doorman.setScannerCredentials(cmod[0], cmod[1]);
        // Passes the scanner credentials to the service, which must accept them.
        assertTrue(service.matchesPattern(cmod[0], cmod[1]));
        // AntiVirusController hands the Doorman address to the service the same way.
        assertTrue(service.isFileScanned(doorman.tokensUrl()));
    }

    @After
    public void stop() {
        // Destroying the service starts the StopThread that the next test's setup waits for.
        controller.destroy();
    }

    /** A file that the engine takes for an APK: a zip with a manifest and a dex holding the text. */
    private File writeApk(String name, String dexText) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The zip gets a manifest, an AndroidManifest.xml entry and classes.dex, which is enough
        // for the engine to treat the file as an APK and not settle it locally.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // The dex entry starts with the dex header magic. The folder's path is appended so
            // that files from different tests never share a hash, since the shared servers and the
            // service may still hold verdicts from earlier tests.
            zip.write(("dex\n035\0" + dexText + folder.getRoot()).getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    /**
     * The lowercase hex SHA-1 of the whole file, in the form the servers record and look up
     * hashes.
     */
    private static String sha1(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            // %02x keeps a leading zero, so byte 0x0a becomes "0a" and the 20 digest bytes always
            // give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Starts a folder scan and waits up to 30 seconds for the job end that onCountUpdate reports;
     * the returned Events hold that scan's results in scan order.
     */
    private UltralightServiceTest.Events scan(File folder) throws Exception {
        UltralightServiceTest.Events events = new UltralightServiceTest.Events(1);
        // Registered before the scan starts, so that no result or job end can be missed.
        service.registerCallback(events);
        assertTrue(service.getScanTimeWithFlag(folder.getAbsolutePath(), true) > 0);
        assertTrue(events.completed.await(30, TimeUnit.SECONDS));
        // setCallback unregisters the callback
        service.setCallback(events);
        return events;
    }

    private List<String> infectionNames(UltralightServiceTest.Events events) {
        List<String> names = new ArrayList<>();
        for (Infection infection : events.infections) {
            // description holds the detection name, which the tests compare with the name the
            // server gave.
            names.add(infection.description);
        }
        return names;
    }

    @Test
    public void reputationVerdictIsReportedAndCached() throws Exception {
        // The a_ and b_ prefixes set the order in which the scan visits the files, so the results
        // read bad then good.
        File bad = writeApk("a_bad.apk", "known bad");
        File good = writeApk("b_good.apk", "known good");
        reputation.know(sha1(bad), FileReputationStandIn.MALWARE, "Trojan:Android/StandIn.A");
        reputation.know(sha1(good), FileReputationStandIn.CLEAN, null);

        UltralightServiceTest.Events first = scan(folder.getRoot());

        assertEquals(Collections.singletonList("Trojan:Android/StandIn.A"), infectionNames(first));
        // 2 for the infected file and 1 for the clean one, in file-name order.
        assertEquals(Arrays.asList(2, 1), first.results);
        assertTrue(reputation.asked.containsAll(Arrays.asList(sha1(bad), sha1(good))));
        // The server's count before the second scan, to show that this scan adds no query.
        int asked = reputation.asked.size();

        UltralightServiceTest.Events second = scan(folder.getRoot());

        assertEquals(Collections.singletonList("Trojan:Android/StandIn.A"), infectionNames(second));
        assertEquals(Arrays.asList(2, 1), second.results);
        // The count is unchanged, so both verdicts came from the service's cache.
        assertEquals(asked, reputation.asked.size());
        // A malware verdict from the reputation server settles the file, so the file is never
        // uploaded.
        assertFalse(scanServer.uploads.contains(sha1(bad)));
    }

    @Test
    public void unknownFileIsUploadedAndGetsTheScanServersVerdict() throws Exception {
        // Any upload containing this text gets this detection name from the scan server.
        scanServer.addSignature("STANDIN-DROPPER-PAYLOAD", "Android/StandIn.Dropper");
        File bad = writeApk("a_new.apk", "STANDIN-DROPPER-PAYLOAD");
        File good = writeApk("b_new.apk", "harmless");

        UltralightServiceTest.Events events = scan(folder.getRoot());

        assertEquals(Collections.singletonList("Android/StandIn.Dropper"), infectionNames(events));
        assertEquals(Arrays.asList(2, 1), events.results);
        // Neither file was known to the reputation server, so both were uploaded; the harmless one
        // comes back clean (1).
        assertTrue(scanServer.uploads.containsAll(Arrays.asList(sha1(bad), sha1(good))));
        // The reputation server is asked first, even for a file it cannot answer.
        assertTrue(reputation.asked.contains(sha1(bad)));
        int uploads = scanServer.uploads.size();

        // The scan server's verdicts are kept for their TTL: nothing is uploaded again.
        UltralightServiceTest.Events again = scan(folder.getRoot());

        assertEquals(Collections.singletonList("Android/StandIn.Dropper"), infectionNames(again));
        assertEquals(Arrays.asList(2, 1), again.results);
        assertEquals(uploads, scanServer.uploads.size());
    }

    @Test
    public void reputationIsAskedAgainOnceTheCachedVerdictExpires() throws Exception {
        File file = writeApk("a_short.apk", "short-lived");
        // Answers given while ttl is 1 expire after a second. The value is reset in finally, so
        // later tests see 3600 even if this scan fails.
        reputation.ttl = 1;
        reputation.know(sha1(file), FileReputationStandIn.CLEAN, null);
        try {
            assertEquals(Collections.singletonList(1), scan(folder.getRoot()).results);
        } finally {
            reputation.ttl = 3600;
        }
        // 1.1 seconds passes the one-second TTL, so the cached clean verdict has expired.
        Thread.sleep(1100);
        // The server's verdict changes; only a new query can pick it up.
        reputation.know(sha1(file), FileReputationStandIn.MALWARE, "Trojan:Android/StandIn.Late");

        UltralightServiceTest.Events later = scan(folder.getRoot());

        assertEquals(Collections.singletonList("Trojan:Android/StandIn.Late"), infectionNames(later));
        // Two queries for this file, one per scan: the expired entry sent the second scan back to
        // the server.
        assertEquals(2, Collections.frequency(reputation.asked, sha1(file)));
    }

    @Test
    public void doormanTokenIsStoredAndReusedUntilHalfItsTtl() throws Exception {
        File first = writeApk("a_first.apk", "first");
        reputation.know(sha1(first), FileReputationStandIn.CLEAN, null);
        // The tokens given so far lapse on the server; the next ones live 6 s.
        doorman.revokeTokens();
        doorman.tokenTtl = 6;
        // The shared counter is read now, and later checks compare against this value.
        int before = doorman.tokenRequests.get();

        assertEquals(Collections.singletonList(1), scan(folder.getRoot()).results);

        // One token request serves the whole first scan.
        assertEquals(before + 1, doorman.tokenRequests.get());
        // ULSETT_z18 holds the services JSON delivered with the token, including the reputation
        // server's address.
        JSONObject stored = new JSONObject(UltralightSettings.getInstance(context).getString("ULSETT_z18"));
        assertEquals(reputation.serviceUrl(), stored.getJSONObject("lorsp").getJSONObject("fr").getString("service_url"));

        File second = writeApk("b_second.apk", "second");
        reputation.know(sha1(second), FileReputationStandIn.CLEAN, null);
        assertEquals(Arrays.asList(1, 1), scan(folder.getRoot()).results);
        // No new request: the stored token is still younger than half of its six-second life.
        assertEquals(before + 1, doorman.tokenRequests.get());

        // 3.1 seconds after the token was issued, half of its 6-second TTL (3 s) has passed, so
        // the next scan must fetch a new token. The longer TTL is restored for the tokens that
        // follow.
        Thread.sleep(3100);
        doorman.tokenTtl = 3600;
        File third = writeApk("c_third.apk", "third");
        reputation.know(sha1(third), FileReputationStandIn.CLEAN, null);
        assertEquals(Arrays.asList(1, 1, 1), scan(folder.getRoot()).results);
        // Exactly one more token request, for the third scan.
        assertEquals(before + 2, doorman.tokenRequests.get());
    }

    @Test
    public void refusedCredentialsEndTheScanExpiredWithoutAVerdict() throws Exception {
        File file = writeApk("a_refused.apk", "refused");
        reputation.know(sha1(file), FileReputationStandIn.MALWARE, "Trojan:Android/StandIn.B");
        // Revoked tokens force a new token request, and the changed password then makes that
        // request fail.
        doorman.revokeTokens();
        // The Doorman now accepts only this password, which differs from cmod[1], which the
        // service still sends.
        doorman.setScannerCredentials(cmod[0], "0000000000000000000000000000000000000000");
        int asked = reputation.asked.size();

        UltralightServiceTest.Events events = scan(folder.getRoot());

        // 102 is ScannerService.ScanResult.EXPIRED ("Subscription expired")
        assertEquals(Collections.singletonList(102), events.errors);
        // No verdict is reported at all: no infection and no per-file result.
        assertTrue(events.infections.isEmpty());
        assertTrue(events.results.isEmpty());
        // The reputation server was never asked and nothing was uploaded, so the scan stopped at
        // the token step.
        assertEquals(asked, reputation.asked.size());
        assertFalse(scanServer.uploads.contains(sha1(file)));
    }

    @Test
    public void infectedAppLeadsToTheUninstallRequest() throws Exception {
        File apk = writeApk("dropper.apk", "installed bad");
        reputation.know(sha1(apk), FileReputationStandIn.MALWARE, "Trojan:Android/StandIn.D");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.dropper";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The installed package points at the APK in the folder, so the scan of installed apps
        // reads this file.
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // The system's package parser reads the package name from the archive.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        UltralightServiceTest.Events events = new UltralightServiceTest.Events(1);
        service.registerCallback(events);
        // getScanCount starts the scan of installed apps and returns a positive value once it is
        // started.
        assertTrue(service.getScanCount() > 0);
        assertTrue(events.completed.await(30, TimeUnit.SECONDS));
        assertTrue(infectionNames(events).contains("Trojan:Android/StandIn.D"));
        // 2: the uninstall was requested; the system dialog decides
        assertEquals(Collections.singletonList(2), UltralightServiceTest.remove(service, apk));
        // The uninstall is requested by starting the system's delete activity, which Robolectric
        // records instead of showing.
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The package comes from the archive information set above, in the package: scheme form.
        assertEquals("package:com.example.dropper", uninstall.getDataString());
    }

    @Test
    public void telemetryOfAFinishedScanReachesTheTelemetryService() throws Exception {
        // Three files cover every counter the report is checked for: EICAR is detected on the
        // device, the bad APK by reputation, and the unknown APK at the scan server.
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "a_eicar.com"))) {
            out.write(EICAR.getBytes(StandardCharsets.US_ASCII));
        }
        File bad = writeApk("b_bad.apk", "telemetry bad");
        reputation.know(sha1(bad), FileReputationStandIn.MALWARE, "Trojan:Android/StandIn.C");
        writeApk("c_unknown.apk", "telemetry upload");
        // Two infections, EICAR and the reputation verdict; the unknown APK comes back clean from
        // the scan server.
        assertEquals(2, scan(folder.getRoot()).infections.size());

        // With background scanning on, the service sends its statistics while the device idles
        // (screen off) on the charger with the network up, four minutes after that state begins.
        assertTrue(service.checkFile("ULSETT_a1", true));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Delivers both broadcasts; any service start they cause is only recorded by Robolectric.
        ShadowLooper.idleMainLooper();
        Intent start;
        // Replays every recorded service start on the bound controller, so the receivers' requests
        // reach the same service instance.
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(start).startCommand(0, 1);
        }
        // Advancing the main looper by four minutes reaches the point at which the service sends
        // its statistics.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        // The report is sent on another thread, so the test polls for up to 20 seconds (200 × 100
        // ms).
        for (int i = 0; i < 200 && telemetry.received.isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals(1, telemetry.received.size());
        JSONObject sent = telemetry.received.get(0);
        assertEquals("telemetry_ultralight_android", sent.getString("api"));
        JSONObject report = sent.getJSONObject("report");
        assertEquals("ul-telemetry-v4", report.getString("type"));
        // At-least checks, because the counters cover this test's three files and may also include
        // work from earlier in the process.
        assertTrue(report.toString(), report.getInt("scanned_files_on_apicall") >= 2);
        assertTrue(report.toString(), report.getJSONObject("infections").getInt("malware") >= 2);
        assertTrue(report.toString(), report.getJSONObject("scan_verdicts").getInt("orsp_detection") >= 1);
        // one SHA-1 of 40 characters and its line end went to the reputation service
        assertTrue(report.toString(), report.getJSONObject("lorsp_frs").getInt("queries") >= 1);
        assertTrue(report.toString(), report.getJSONObject("lorsp_frs").getInt("tx_bytes") >= 41);
        assertTrue(report.toString(), report.getJSONObject("doorman").getInt("queries") >= 1);
        // the unknown file went to the scan server: metadata first, then the sample
        assertTrue(report.toString(), report.getJSONObject("mind").getInt("queries") >= 1);
        assertTrue(report.toString(), report.getJSONObject("scan_verdicts").getInt("scanbox_no_detection") >= 1);
    }
}
