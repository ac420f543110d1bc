/*
 * Collects scan telemetry into one in-memory ScanTelemetry and stores it as indented JSON under
 * the DAT_KEY setting after each update. recordScan, recordSignatureAge and recordUpdateInterval
 * add to the current stats while holding the instance lock. rotateStats hands the accumulated
 * stats to the caller and starts a fresh object; endSession must follow it. Until endSession runs,
 * writes are suppressed, so the stored JSON still holds what was written before rotation.
 * endSession then either stores the fresh stats or folds that stored copy back in. The setting
 * listener flips enabled and either drops or reloads the stats.
 */
package app.core;

import android.content.Context;


import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/** Singleton; thread-safe: all mutation gated by {@code this}. Setting ULSETT_a5 toggles live
 * (drops the stats and clears the stored copy on disable). recordScan/SignatureAge/UpdateInterval
 * no-op when disabled; persist + rotate/endSession skip when disabled too, leaving ULSETT_z28 untouched. */
public final class TelemetryManager implements UltralightSettings.SettingListener {

    /**
     * Boolean setting that is read once at construction and then tracked through onSettingChanged.
     */
    private static final String SETTING_KEY = "ULSETT_a5";
    /**
     * String setting that holds the stats as JSON; it is rewritten after each update and blanked
     * on disable.
     */
    private static final String DAT_KEY     = "ULSETT_z28";
    /**
     * File name removed from app-private storage on each construction; Context.deleteFile just
     * returns false when the file is absent.
     */
    private static final String LEGACY_DAT  = "ultralight_telemetry.dat";

    /**
     * Created lazily by getInstance; only the Context from the first call is kept.
     */
    private static TelemetryManager instance;

    private final Context  context;
    /**
     * Gates every record method and rotateStats; set last in applySetting, after stats has been
     * replaced.
     */
    private boolean        enabled;
    /**
     * Null while telemetry is disabled, both from the constructor and after applySetting(false),
     * so every method checks enabled before dereferencing it.
     */
    private ScanTelemetry  stats;
    // Set while a rotated snapshot awaits endSession; suppresses persisting meanwhile.
    private boolean snapshotActive = false;

    /**
     * Locks on the class, so concurrent first calls still build one instance; later Context
     * arguments are ignored.
     */
    public static synchronized TelemetryManager getInstance(Context context) {
        if (instance == null) {
            instance = new TelemetryManager(context);
        }
        return instance;
    }

    /**
     * Registers as listener for SETTING_KEY, then reads its current value, so later toggles reach
     * applySetting.
     */
    private TelemetryManager(Context context) {
        UltralightSettings settings = UltralightSettings.getInstance();
        settings.addListener(SETTING_KEY, this);
        enabled  = settings.getBoolean(SETTING_KEY);
        this.context = context;

        // Runs on every construction, not only the first run; a missing file is not an error.
        context.deleteFile(LEGACY_DAT);

        // When disabled, stats stays null until the setting is switched on and applySetting loads
        // it.
        if (enabled) {
            stats = ScanTelemetry.load();
        }
    }

    /**
     * Each non-null section of the result adds into its matching sub-stats; trigger, verdict and
     * source are switched on without null checks, so the caller must set them.
     */
    public synchronized void recordScan(ScanResult result) {
        if (!enabled) {
            return;
        }

        ScanTelemetry t = stats;

        // Triggers not listed here fall to default and add to no counter.
        switch (result.trigger) {
            case ON_INSTALL:         t.scannedFilesOnInstall++;        break;
            case IDLE:               t.scannedFilesOnIdle++;           break;
            case MEMCARD_INSERTED:   t.scannedFilesOnMemcardInsert++;  break;
            case API_CALL:           t.scannedFilesOnApicall++;        break;
            case BOOT_SCAN:          t.scannedFilesOnReboot++;         break;
            default:                                                   break;
        }

        // Only MALWARE and PUA are counted; every other verdict leaves both counters unchanged.
        switch (result.verdict) {
            case MALWARE: t.malware++; break;
            case PUA:     t.pua++;     break;
            default:                   break;
        }

        // Adds the per-reply totals to lorsp and appends its successful latencies to that RTT
        // histogram.
        if (result.reply != null) {
            Request r = result.reply;
            t.lorsp.queries      += r.requestCount;
            t.lorsp.rxBytes      += r.totalSize;
            t.lorsp.txBytes      += r.totalDuration;
            t.lorsp.errors       += r.errorCount;
            t.lorsp.timeouts     += r.timeoutCount;
            t.lorsp.rttHistogram.addSamples(r.successLatencies);
        }

        // The details are tallied three ways: running totals, error summaries via recordReply, and
        // per-HTTP-code counters.
        if (result.details != null) {
            Reply ls = result.details;
            ScanboxStats sb  = t.scanbox;

            sb.totals.totalQueries    += ls.requestCount;
            sb.totals.txBytes         += ls.totalDuration;
            sb.totals.rxBytes         += ls.totalSize;
            sb.totals.totalErrors     += ls.errorCount;
            sb.totals.timeouts        += ls.timeoutCount;
            sb.totals.skeletonQueries += ls.successful;
            sb.totals.errorSummaryStats.recordReply(ls);

            sb.rttHistogram.addSamples(ls.successLatencies);
            sb.errors.recordReply(ls);

            ReturnCodeStats rc = sb.returnCodes;
            // -1 marks a missing code and is skipped. A code with its own case is counted only
            // there, so 503 lands in code503, not code5xx. Other codes from 500 to 599, such as
            // 502, go to code5xx; anything else, such as 404, goes to codeUnknown.
            for (int code : ls.httpCodes) {
                switch (code) {
                    case -1:  break;
                    case 100: rc.code100++; break;
                    case 200: rc.code200++; break;
                    case 202: rc.code202++; break;
                    case 204: rc.code204++; break;
                    case 399: rc.code399++; break;
                    case 400: rc.code400++; break;
                    case 401: rc.code401++; break;
                    case 408: rc.code408++; break;
                    case 413: rc.code413++; break;
                    case 429: rc.code429++; break;
                    case 503: rc.code503++; break;
                    default:  if (code >= 500 && code <= 599) rc.code5xx++; else rc.codeUnknown++; break;
                }
            }
        }

        // The report section feeds mind: request totals, latencies, outcome and verdict counts, an
        // HTTP error count and a per-code map.
        if (result.reportData != null) {
            AggregatedReply m = result.reportData;
            Counters2 cs      = t.mind.counters2;
            Stats  s = t.mind.scanStats;

            cs.requestCount   += m.requestCount;
            cs.txBytes        += m.totalDuration;
            cs.rxBytes        += m.totalSize;
            cs.timeoutCount   += m.timeoutCount;
            cs.errorCount     += m.errorCount;
            cs.successCount   += m.successCount;

            t.mind.rttHistogram.addSamples(m.successLatencies);

            // Outcomes without a case fall to default and are not counted.
            for (ScanResponse.Outcome c : m.outcomes) {
                switch (c) {
                    case CANCELLED:          s.cancelled++;         break;
                    case CANT_CONNECT:       s.cantConnect++;       break;
                    case SERVER_NOT_TRUSTED: s.serverNotTrusted++;  break;
                    case NO_CONTENT:         s.noContent++;         break;
                    case EXPIRED:            s.expired++;           break;
                    case UNEXPECTED_CLOSE:   s.unexpectedClose++;   break;
                    case MALFORMED_REPLY:    s.malformedReplies++;  break;
                    case READ_TIMEOUT:       s.readTimeouts++;      break;
                    default: break;
                }
            }

            // Counts failure codes of 400 or above, except 401, 413 and 429. For codes {200, 404,
            // 429, 500}, httpErrors grows by 2.
            for (int code : m.codes) {
                if (code >= 400 && code != 401 && code != 413 && code != 429) {
                    s.httpErrors++;
                }
            }

            // Error codes without a case fall to default and are not counted.
            Counters cnt = s.counters;
            for (ScanResponse.ErrorCode v : m.verdicts) {
                switch (v) {
                    case PREVIEW_RESPONSE_EMPTY:        cnt.previewResponseEmpty++;        break;
                    case PREVIEW_NO_ACTION_OR_RESULT:   cnt.previewNoActionOrResult++;        break;
                    case PREVIEW_RESPONSE_NOT_JSON:    cnt.previewResponseNotJson++;         break;
                    case FINAL_NO_RESULT:              cnt.finalNoResult++;       break;
                    case FINAL_HAS_ACTION_NO_RESULT:   cnt.finalHasActionNoResult++;        break;
                    case FINAL_HAS_ACTION_WITH_RESULT: cnt.finalHasActionWithResult++;      break;
                    case FINAL_RESPONSE_EMPTY:         cnt.finalResponseEmpty++;       break;
                    case FINAL_RESPONSE_NOT_JSON:      cnt.finalResponseNotJson++;         break;
                    default: break;
                }
            }

            // Keeps an open-ended tally keyed by status code; for codes {200, 200, -1, 404} it
            // adds 2 to 200 and 1 to 404.
            CodeCounter cc2 = t.mind.codeCounter;
            for (int code : m.codes) {
                if (code == -1) continue;
                // containsKey guards the unboxing of get, which returns null for a code seen for
                // the first time.
                long prev = cc2.counts.containsKey(code) ? cc2.counts.get(code) : 0;
                cc2.counts.put(code, prev + 1);
            }
        }

        // Adds the counts to doorman one field at a time, then buckets each status code.
        if (result.scanInfo != null) {
            ClientResponse h = result.scanInfo;
            DoormanStats d = t.doorman;

            d.queries    += h.requestCount;
            d.timeouts    += h.abortedCount;
            d.errors    += h.errorCount;
            d.socketTimeoutExceptions    += h.timeoutCount;
            d.socketExceptions    += h.socketExceptions;
            d.endOfFileExceptions    += h.endOfFileExceptions;
            d.keyManagementExceptions    += h.keyManagementExceptions;
            d.noSuchAlgorithmExceptions    += h.noSuchAlgorithmExceptions;
            d.certificateExceptions   += h.certificateExceptions;
            d.nullPointerExceptions    += h.nullPointerExceptions;
            d.otherExceptions   += h.otherExceptions;

            // -1 is skipped; 200, 400, 401, 403 and 429 have their own counters. Other codes from
            // 500 to 599, such as 502, go to code5xx; the rest, such as 404, go to codeOther.
            for (int code : h.codes) {
                switch (code) {
                    case -1:  break;
                    case 200: d.code200++; break;
                    case 400: d.code400++; break;
                    case 401: d.code401++; break;
                    case 403: d.code403++; break;
                    case 429: d.code429++; break;
                    default:
                        if ((code >= 500) & (code <= 599)) d.code5xx++; else d.codeOther++;
                        break;
                }
            }
        }

        // Sources not listed fall to default and are not counted.
        ScanStats v = t.scanVerdicts;
        switch (result.source) {
            case CACHE_CLEAN:                v.cacheClean++;            break;
            case CACHE_101:                  v.cache101++;              break;
            case CACHE_NODETECTION:          v.cacheNoDetection++;      break;
            case CACHE_DETECTION:            v.cacheDetection++;        break;
            case ORSP_CLEAN:                 v.orspClean++;             break;
            case ORSP_101:                   v.orsp101++;               break;
            case ORSP_DETECTION:             v.orspDetection++;         break;
            case SCANBOX_DETECTION:          v.scanboxDetection++;      break;
            case SCANBOX_CLEAN:              v.scanboxNoDetection++;    break;
            case SCANBOX_TOO_LARGE:          v.scanboxTooLarge++;       break;
            case SCANBOX_IDLE_SIZE_EXCEEDED: v.scanboxIdleSizeExceeded++; break;
            default: break;
        }

        // Upper-casing makes "apk" and "Apk" both count as apk. MEDIA_FTYP adds to both mediaFtyp
        // and other, and any unmatched string adds to other. A null extraInfo skips the block.
        if (result.extraInfo != null) {
            switch (result.extraInfo.toUpperCase()) {
                case "APK":        t.apk++;          break;
                case "EICAR":      t.eicar++;        break;
                case "PE":         t.pe++;           break;
                case "ELF":        t.elf++;          break;
                case "JAR":        t.jar++;          break;
                case "JPEG":       t.jpeg++;         break;
                case "PNG":        t.png++;          break;
                case "GIF":        t.gif++;          break;
                case "PDF":        t.pdf++;          break;
                case "JAVA":       t.java++;         break;
                case "FLASH":      t.flash++;        break;
                case "MEDIA_FTYP": t.mediaFtyp++; t.other++; break;
                default:           t.other++;        break;
            }
        }

        // Skipped while a rotated snapshot is outstanding, so the stored JSON keeps its
        // pre-rotation content. A JSONException is printed and swallowed: memory keeps the new
        // counts, while the stored copy stays at its previous write.
        if (!snapshotActive) {
            UltralightSettings settings = UltralightSettings.getInstance();
            try {
                settings.setString(DAT_KEY, stats.toJson().toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Buckets the age by hours; each bound is hours times 3,600,000 ms, so 100,800,000 is 28 h. A
     * 30 h age of 108,000,000 ms lands in under52h. Upper bounds are exclusive, so exactly 28 h
     * also goes to under52h, and a negative age goes to under28h.
     */
    public synchronized void recordSignatureAge(long ageMs) {
        if (!enabled) {
            return;
        }
        AgeHistogram h = stats.idleIntervalHist;
        if      (ageMs <  100_800_000L) h.under28h++;
        else if (ageMs <  187_200_000L) h.under52h++;
        else if (ageMs <  273_600_000L) h.under76h++;
        else if (ageMs <  446_400_000L) h.under124h++;
        else if (ageMs <  619_200_000L) h.under172h++;
        else                            h.over172h++;

        // Same persistence rule as recordScan: no write while a snapshot is outstanding.
        if (!snapshotActive) {
            ScanTelemetry snapshot = stats;
            UltralightSettings settings = UltralightSettings.getInstance();
            try {
                settings.setString(DAT_KEY, snapshot.toJson().toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Buckets the interval at 1, 2, 4, 8 and 16 hours with exclusive upper bounds. A 5 h interval
     * of 18,000,000 ms lands in under8h, and exactly 16 h lands in over16h.
     */
    public synchronized void recordUpdateInterval(long intervalMs) {
        if (!enabled) {
            return;
        }
        IntervalHistogram h = stats.idleWaitHist;
        if      (intervalMs <  3_600_000L) h.under1h++;
        else if (intervalMs <  7_200_000L) h.under2h++;
        else if (intervalMs < 14_400_000L) h.under4h++;
        else if (intervalMs < 28_800_000L) h.under8h++;
        else if (intervalMs < 57_600_000L) h.under16h++;
        else                               h.over16h++;

        // Same persistence rule as recordScan: no write while a snapshot is outstanding.
        if (!snapshotActive) {
            ScanTelemetry snapshot = stats;
            UltralightSettings settings = UltralightSettings.getInstance();
            try {
                settings.setString(DAT_KEY, snapshot.toJson().toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when disabled or when an earlier snapshot has not yet been closed by
     * endSession, so at most one snapshot is outstanding. The returned object is the live stats
     * object itself, which the manager stops touching once it is replaced.
     */
    public synchronized ScanTelemetry rotateStats() {
        if (snapshotActive || !enabled) {
            return null;
        }
        snapshotActive = true;
        ScanTelemetry snapshot = stats;
        snapshot.endTime = new Date();
        // The replacement is built from the snapshot's uuid and end time, and it is not stored
        // here; because snapshotActive now blocks writes, DAT_KEY keeps the last pre-rotation
        // JSON.
        stats = new ScanTelemetry(snapshot.uuid, snapshot.endTime);
        return snapshot;
    }

    /**
     * A no-op unless rotateStats handed out a snapshot. The flag is cleared before the enabled
     * check, so disabling telemetry between the two calls does not leave writes blocked for good.
     */
    public synchronized void endSession(boolean commitSuccess) {
        if (!snapshotActive) {
            return;
        }
        snapshotActive = false;

        // Disabling meanwhile already blanked DAT_KEY and nulled stats, so there is nothing to
        // write or merge.
        if (!enabled) {
            return;
        }

        // On success the stored JSON is replaced by the counts gathered since rotation, so the
        // delivered counts are not reported twice.
        if (commitSuccess) {
            ScanTelemetry current = stats;
            UltralightSettings settings = UltralightSettings.getInstance();
            try {
                settings.setString(DAT_KEY, current.toJson().toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The snapshot was not delivered: fold the persisted counts back into the current stats.
            ScanTelemetry pending = ScanTelemetry.load();
            ScanTelemetry current = stats;

            // The merged record takes its start from the stored copy, so it spans from before the
            // rotation.
            current.startTime = pending.startTime;

            current.scannedFilesOnInstall     += pending.scannedFilesOnInstall;
            current.scannedFilesOnIdle        += pending.scannedFilesOnIdle;
            current.scannedFilesOnMemcardInsert += pending.scannedFilesOnMemcardInsert;
            current.scannedFilesOnApicall     += pending.scannedFilesOnApicall;
            current.scannedFilesOnReboot      += pending.scannedFilesOnReboot;
            current.malware                   += pending.malware;
            current.pua                       += pending.pua;

            current.apk       += pending.apk;
            current.eicar     += pending.eicar;
            current.pe        += pending.pe;
            current.elf       += pending.elf;
            current.jar       += pending.jar;
            current.jpeg      += pending.jpeg;
            current.png       += pending.png;
            current.gif       += pending.gif;
            current.pdf       += pending.pdf;
            current.java      += pending.java;
            current.flash     += pending.flash;
            current.mediaFtyp += pending.mediaFtyp;
            current.other     += pending.other;

            QueryStats mQ=pending.lorsp, cQ=current.lorsp;
            cQ.queries  += mQ.queries;
            cQ.errors   += mQ.errors;
            cQ.txBytes  += mQ.txBytes;
            cQ.rxBytes  += mQ.rxBytes;
            cQ.timeouts += mQ.timeouts;
            // Histograms are combined through merge rather than field by field.
            cQ.rttHistogram.merge(mQ.rttHistogram);

            ScanboxStats mS=pending.scanbox, cS=current.scanbox;

            QueryTotals mL=mS.totals, cL=cS.totals;
            cL.totalQueries    += mL.totalQueries;
            cL.txBytes         += mL.txBytes;
            cL.rxBytes         += mL.rxBytes;
            cL.totalErrors     += mL.totalErrors;
            cL.timeouts        += mL.timeouts;
            cL.skeletonQueries += mL.skeletonQueries;
            // Error summaries are combined through their own merge.
            cL.errorSummaryStats.merge(mL.errorSummaryStats);

            cS.rttHistogram.merge(mS.rttHistogram);
            cS.errors.merge(mS.errors);

            ReturnCodeStats mR=mS.returnCodes, cR=cS.returnCodes;
            cR.code100    += mR.code100;
            cR.code200    += mR.code200;
            cR.code202    += mR.code202;
            cR.code204    += mR.code204;
            cR.code399    += mR.code399;
            cR.code400    += mR.code400;
            cR.code401    += mR.code401;
            cR.code408    += mR.code408;
            cR.code413    += mR.code413;
            cR.code429    += mR.code429;
            cR.code503    += mR.code503;
            cR.code5xx    += mR.code5xx;
            cR.codeUnknown += mR.codeUnknown;

            MindStats mM=pending.mind, cM=current.mind;

            Counters2 mC=mM.counters2, cC=cM.counters2;
            cC.requestCount  += mC.requestCount;
            cC.txBytes       += mC.txBytes;
            cC.rxBytes       += mC.rxBytes;
            cC.timeoutCount  += mC.timeoutCount;
            cC.errorCount    += mC.errorCount;
            cC.successCount  += mC.successCount;

            cM.rttHistogram.merge(mM.rttHistogram);

            Stats s=mM.scanStats;
            cM.scanStats.cancelled            += s.cancelled;
            cM.scanStats.cantConnect          += s.cantConnect;
            cM.scanStats.serverNotTrusted     += s.serverNotTrusted;
            cM.scanStats.noContent            += s.noContent;
            cM.scanStats.expired              += s.expired;
            cM.scanStats.unexpectedClose      += s.unexpectedClose;
            cM.scanStats.malformedReplies     += s.malformedReplies;
            cM.scanStats.readTimeouts         += s.readTimeouts;
            cM.scanStats.httpErrors           += s.httpErrors;

            Counters mc=s.counters, cc=cM.scanStats.counters;
            cc.previewResponseEmpty     += mc.previewResponseEmpty;
            cc.previewNoActionOrResult     += mc.previewNoActionOrResult;
            cc.previewResponseNotJson       += mc.previewResponseNotJson;
            cc.finalResponseEmpty   += mc.finalResponseEmpty;
            cc.finalNoResult   += mc.finalNoResult;
            cc.finalHasActionNoResult    += mc.finalHasActionNoResult;
            cc.finalHasActionWithResult  += mc.finalHasActionWithResult;
            cc.finalResponseNotJson      += mc.finalResponseNotJson;

            CodeCounter mcc= mM.codeCounter, ccc=cM.codeCounter;
            // Takes the union of both maps: codes present in both are summed, and codes only in
            // the stored copy are added. Current {200:3} with stored {200:2, 500:1} gives {200:5,
            // 500:1}.
            for (Map.Entry<Integer,Long> en : mcc.counts.entrySet()) {
                int code = en.getKey();
                long add = en.getValue();
                long base = ccc.counts.containsKey(code) ? ccc.counts.get(code) : 0;
                ccc.counts.put(code, base + add);
            }

            DoormanStats md=pending.doorman, cd=current.doorman;
            cd.queries    += md.queries;
            cd.timeouts    += md.timeouts;
            cd.errors    += md.errors;
            cd.socketTimeoutExceptions    += md.socketTimeoutExceptions;
            cd.socketExceptions    += md.socketExceptions;
            cd.endOfFileExceptions    += md.endOfFileExceptions;
            cd.keyManagementExceptions    += md.keyManagementExceptions;
            cd.noSuchAlgorithmExceptions    += md.noSuchAlgorithmExceptions;
            cd.certificateExceptions   += md.certificateExceptions;
            cd.nullPointerExceptions    += md.nullPointerExceptions;
            cd.otherExceptions   += md.otherExceptions;
            cd.code200   += md.code200;
            cd.code400   += md.code400;
            cd.code401   += md.code401;
            cd.code403    += md.code403;
            cd.code429   += md.code429;
            cd.code5xx   += md.code5xx;
            cd.codeOther   += md.codeOther;

            ScanStats mv=pending.scanVerdicts, cv=current.scanVerdicts;
            cv.cacheClean          += mv.cacheClean;
            cv.cache101            += mv.cache101;
            cv.cacheNoDetection    += mv.cacheNoDetection;
            cv.cacheDetection      += mv.cacheDetection;
            cv.orspClean           += mv.orspClean;
            cv.orsp101             += mv.orsp101;
            cv.orspDetection       += mv.orspDetection;
            cv.scanboxDetection    += mv.scanboxDetection;
            cv.scanboxNoDetection  += mv.scanboxNoDetection;
            cv.scanboxTooLarge     += mv.scanboxTooLarge;
            cv.scanboxIdleSizeExceeded += mv.scanboxIdleSizeExceeded;

            AgeHistogram ma=pending.idleIntervalHist, ca=current.idleIntervalHist;
            ca.under28h  += ma.under28h;
            ca.under52h  += ma.under52h;
            ca.under76h  += ma.under76h;
            ca.under124h += ma.under124h;
            ca.under172h += ma.under172h;
            ca.over172h  += ma.over172h;

            IntervalHistogram mb=pending.idleWaitHist, cb=current.idleWaitHist;
            cb.under1h  += mb.under1h;
            cb.under2h  += mb.under2h;
            cb.under4h  += mb.under4h;
            cb.under8h  += mb.under8h;
            cb.under16h += mb.under16h;
            cb.over16h  += mb.over16h;

            // Stores the merged totals, so a later rotation hands out both the undelivered and the
            // new counts.
            UltralightSettings settings = UltralightSettings.getInstance();
            try {
                settings.setString(DAT_KEY, current.toJson().toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disabling drops the in-memory stats and replaces the stored JSON with an empty string;
     * enabling loads the stats afresh. snapshotActive is left as it is, so an outstanding snapshot
     * is still closed by endSession.
     */
    private synchronized void applySetting(boolean enable) {
        if (!enable) {
            stats = null;

            UltralightSettings settings = UltralightSettings.getInstance();
            settings.setString(DAT_KEY, "");
        } else {
            stats = ScanTelemetry.load();
        }
        enabled = enable;
    }

    /**
     * Takes no lock itself and relies on applySetting being synchronized. Other keys are ignored;
     * the value is cast and unboxed, so it must be a non-null Boolean.
     */
    @Override
    public void onSettingChanged(String key, Object value) {
        if (SETTING_KEY.equals(key)) {
            applySetting((Boolean) value);
        }
    }
}
