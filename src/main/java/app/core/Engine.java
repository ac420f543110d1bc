/*
 * identify sorts a file into EICAR test file, APK or rule match; collectModules turns an APK into
 * module digests, whole file first; once their states are known, evaluate picks the result from
 * them and report writes any detection into the Infection. evaluate relies on index 0 being the
 * whole file, as collectModules builds it.
 */
package app.core;

import com.telteno.ufo.Infection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The client side of the scanner: tells what a file is, collects the modules of an APK that the
 * reputation service knows by hash, and turns the module verdicts into a result.
 */
public final class Engine {

    /**
     * Module states at or above this value (and below UNKNOWN_STATE) are malware.
     */
    private static final int MALWARE_STATE = 99;
    /**
     * States from 50 up to 98 are potentially unwanted.
     */
    private static final int PUA_STATE = 50;
    private static final int CLEAN_STATE = 0;
    /**
     * Lies inside the malware band, so evaluate excludes it there by hand.
     */
    private static final int TRUSTED_STATE = 101;
    /**
     * States at or above this count as neither malware nor PUA.
     */
    private static final int UNKNOWN_STATE = 150;

    private Engine() {
    }

    /**
     * The verdict of one evaluation and how it was reached.
     */
    public static final class ReportState {
        public final ScannerService.ScanResult verdict;
        public final Brand brand;

        public ReportState(ScannerService.ScanResult verdict, Brand brand) {
            this.verdict = verdict;
            this.brand = brand;
        }

        public enum Brand {
            NORMAL("normal"),
            _101("101"),
            MIND("mind");

            public final String label;

            Brand(String label) {
                this.label = label;
            }
        }
    }

    /**
     * Returns what the file is to the scanner: the EICAR test file, an APK, a file that matches
     * one of the rules in items, or null for a file that needs no scan (a missing or unreadable
     * file too).
     */
    public static ScanTarget identify(File file, boolean checkSignatures, List<ScanItem> items) {
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        // The EICAR test comes first, so a test file is never treated as an APK or rule match.
        if (FileChecks.isValidSignatureFile(file)) {
            return new EicarFile(file);
        }
        // Only a file with a zip header is checked for being an APK.
        if (FileChecks.hasZipHeader(file) && FileChecks.isApkArchive(file)) {
            return new ApkFile(file, checkSignatures);
        }
        return FileChecks.findMatchingSignature(file, items);
    }

    /**
     * The modules of an APK: the whole file first, then the entries that its manifest lists by
     * digest.
     */
    public static List<ModuleInfo> collectModules(ApkFile apk) {
        List<ModuleInfo> modules = new ArrayList<>();
        String sha1 = apk.getSha1();
        // A file that can't be hashed has no modules, and the resolver leaves it UNKNOWN.
        if (sha1 == null) {
            return modules;
        }
        modules.add(new ModuleInfo(sha1));
        Set<String> digests = apk.readManifestDigests();
        if (digests != null) {
            for (String digest : digests) {
                // Skips null digests and the whole-file hash, so that module is listed once.
                if (digest != null && !digest.equals(sha1)) {
                    modules.add(new ModuleInfo(digest));
                }
            }
        }
        return modules;
    }

    /**
     * Applies the client-side rules to the module states known so far: a malware or PUA module
     * makes the sample infected, a trusted or clean whole file makes it clean, anything else
     * stays UNKNOWN.
     */
    public static ReportState evaluate(ScanTarget sample, List<ModuleInfo> modules, Infection infection) {
        if (modules == null || modules.isEmpty()) {
            return new ReportState(ScannerService.ScanResult.UNKNOWN, ReportState.Brand.NORMAL);
        }
        ModuleInfo pua = null;
        for (ModuleInfo module : modules) {
            // Any module in 99 to 149 other than 101 decides at once, e.g. states [60, 120] give
            // INFECTED for 120 even though the PUA came first.
            if (module.state >= MALWARE_STATE && module.state < UNKNOWN_STATE && module.state != TRUSTED_STATE) {
                report(infection, module.key, module.name, true);
                return new ReportState(ScannerService.ScanResult.INFECTED, ReportState.Brand.NORMAL);
            }
            // Only the first PUA is kept, and it is reported only when no malware module follows.
            if (pua == null && module.state >= PUA_STATE && module.state < MALWARE_STATE) {
                pua = module;
            }
        }
        if (pua != null) {
            report(infection, pua.key, pua.name, false);
            return new ReportState(ScannerService.ScanResult.INFECTED_PUA, ReportState.Brand.NORMAL);
        }
        // Trust and clean are read from the whole file alone, so a clean entry cannot clear an
        // unknown APK.
        ModuleInfo whole = modules.get(0);
        if (whole.state == TRUSTED_STATE) {
            return new ReportState(ScannerService.ScanResult.CLEAN, ReportState.Brand._101);
        }
        if (whole.state == CLEAN_STATE) {
            return new ReportState(ScannerService.ScanResult.CLEAN, ReportState.Brand.NORMAL);
        }
        // E.g. a whole-file state of 10 or 150 ends here.
        return new ReportState(ScannerService.ScanResult.UNKNOWN, ReportState.Brand.NORMAL);
    }

    /**
     * Writes a detection into the infection: the malware name, and severity 1 for malware or 2
     * for a potentially unwanted application.
     */
    public static void report(Infection infection, String sha1, String name, boolean malware) {
        // Without an Infection nothing is written or logged.
        if (infection == null) {
            return;
        }
        infection.description = name;
        infection.severity = malware ? 1 : 2;
        UltralightLog.info("Ultralight", "detection: " + name + " (" + sha1 + ")");
    }
}
