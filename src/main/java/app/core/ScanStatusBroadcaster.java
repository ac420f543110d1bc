/*
 * Turns scan-job events into store updates and calls to the registered IScanCallback listeners.
 * Every status event goes through broadcastFileStatus. That method saves the job first, then for
 * file-level events records a per-file status through reportStatus, and finally calls the listener
 * method matching the event. onFileResult and onScanError set counters and result codes on the
 * ScanJob before broadcasting, so the saved job already reflects them. onInfectionFound stores
 * each infection, delivers it to listeners unless it is filtered, and sends a
 * permission-restricted broadcast intent when no listener accepted it.
 */
package app.core;

import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.telteno.ufo.Infection;

/**
 * Broadcasts/stores a single event notification as a result of some file scanning related activity.
 */
final class ScanStatusBroadcaster {
    /**
     * Each constant selects one listener call in broadcastFileStatus. FILE_SCAN_STARTED,
     * FILE_SCANNED and SCAN_ERROR also update the per-file status in reportStatus.
     */
    enum StatusChange {
        STATUS_CHANGE_JOB_STARTED,
        STATUS_CHANGE_JOB_COMPLETED,
        STATUS_CHANGE_FILE_SCAN_STARTED,
        STATUS_CHANGE_FILE_SCANNED,
        STATUS_CHANGE_SCAN_ERROR,
        STATUS_CHANGE_FILES_ENUMERATED
    }
    /**
     * Store for persisting scan events.
     */
    final ScanStore scanController;
    /**
     * This is the list of registered callback interfaces.
     */
    private final RemoteCallbackList<IScanCallback> callbacks;

    /**
     * Passes result code 0, which is read only for FILE_SCANNED.
     */
    private void broadcastStatus(StatusChange eventType, ScanJob event) {
        broadcastFileStatus(eventType, event, 0);
    }

    /**
     * The job is saved and the per-file status written before any listener is called, so the store
     * already holds the new state when listeners hear of it.
     */
    final void broadcastFileStatus(StatusChange eventType, ScanJob event, int resultCode) {
        scanController.updateJob(event);
        reportStatus(eventType, event);
        // Locking the list keeps broadcasts from overlapping, since RemoteCallbackList allows only
        // one active broadcast.
        synchronized (callbacks) {
            for (int remCbCount = callbacks.beginBroadcast(); remCbCount > 0;) {
                remCbCount--;
                IScanCallback cba = callbacks.getBroadcastItem(remCbCount);
                try {
                    switch (eventType) {
                        case STATUS_CHANGE_JOB_STARTED:
                            cba.onScanStarted(event.execute(), event.id);
                            break;
                        case STATUS_CHANGE_FILES_ENUMERATED:
                            // The long enumeration count is cast to int, so counts above
                            // Integer.MAX_VALUE wrap.
                            cba.onScanFinished((int) event.filesEnumerated, event.id);
                            break;
                        case STATUS_CHANGE_FILE_SCAN_STARTED:
                            cba.onPathStarted(event.filePath, event.id);
                            break;
                        case STATUS_CHANGE_JOB_COMPLETED:
                            // Passes the job's own execute code and the code
                            // FileBlob.scanResultCode derives from the job.
                            cba.onCountUpdate(event.execute(), FileBlob.scanResultCode(event), event.id);
                            break;
                        case STATUS_CHANGE_FILE_SCANNED:
                            cba.onPathResult(event.filePath, resultCode, event.id);
                            break;
                        case STATUS_CHANGE_SCAN_ERROR:
                            // Uses the code that onScanError stored in resultCode, not the
                            // resultCode parameter.
                            cba.onPathError(event.filePath, event.resultCode, event.id);
                            break;
                    }
                } catch (RemoteException e) {
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Creates a callback interface for keeping track of the scanning activities and statuses of the client.
     *
     * @param listCallbacks Where the client callbacks are kept
     * @param scanStore Entity which is responsible for storing scan results etc.
     */
    protected ScanStatusBroadcaster(RemoteCallbackList<IScanCallback> listCallbacks, ScanStore scanStore) {
        // A null listener list is rejected at construction; the store is not checked.
        if (listCallbacks == null) {
            throw new IllegalArgumentException();
        }
        this.callbacks = listCallbacks;
        this.scanController = scanStore;
    }

    /**
     * Reports the result of a scanned file to scanner service clients.
     */
    protected final void onFileResult(app.core.ScannerService.ScanResult result, ScanJob event) {
        // Maps the scanner result to a listener code: CLEAN 1, INFECTED 2, INFECTED_PUA 3,
        // CANCELLED 4, ERROR, AUTHENTICATION_ERROR or EXPIRED 5, UNKNOWN_SKIPPED 6, anything else
        // 0. For example INFECTED sends 2 to onPathResult. A null job is ignored and nothing is
        // counted.
        int eventId = 0;
        if (event != null) {
            // need to count
            event.scannedCount++;

            // scan status
            if (result == app.core.ScannerService.ScanResult.CLEAN) {
                eventId = 1;
            } else if (result == app.core.ScannerService.ScanResult.INFECTED) {
                eventId = 2;
            } else if (result == app.core.ScannerService.ScanResult.INFECTED_PUA) {
                eventId = 3;
            } else if (result == app.core.ScannerService.ScanResult.UNKNOWN_SKIPPED) {
                eventId = 6;
            } else if (result == app.core.ScannerService.ScanResult.CANCELLED) {
                eventId = 4;
            } else if ((result == app.core.ScannerService.ScanResult.ERROR) ||
                (result == app.core.ScannerService.ScanResult.AUTHENTICATION_ERROR) ||
                (result == app.core.ScannerService.ScanResult.EXPIRED)) {
                eventId = 5;
            }

            broadcastFileStatus(StatusChange.STATUS_CHANGE_FILE_SCANNED, event, eventId);
            // Code 1 is logged at error level; every other code is logged at info level.
            if (eventId == 1) {
                String message = "File scan done: "
                        + FileBlob.describeResult(eventId)
                        + " - Job ID: "
                        + event.id;
                if (message != null) {
                    UltralightLog.error("Ultralight", message);
                }
            } else {
                String message = "File scan done: "
                        + FileBlob.describeResult(eventId)
                        + " - Job ID: "
                        + event.id;
                if (message != null) {
                    UltralightLog.info("Ultralight", message);
                }
            }
        }
    }

    /**
     * Works in order: count the infection, update local stats, save the job, store the infection,
     * keep the value addInfection returns in lastSeen, and use it to check filtering. A filtered
     * infection is still stored and logged but never reaches listeners or the broadcast.
     */
    final void onInfectionFound(Infection infection, ScanJob event) {
        if (event != null) {
            event.infectionCount++;
            ProtectionManager.getLocalStatsManager().addInfection();
            scanController.updateJob(event);
            infection.lastSeen = scanController.addInfection(infection, event.id);
            long jobId = event.id;

            // Try to find a client that is currently open and have it handle the infection.
            if (!scanController.isInfectionFiltered(infection.lastSeen)) {
                synchronized (callbacks) {
                    boolean consumed = false;
                    // consumed becomes true as soon as any single listener call returns without a
                    // RemoteException.
                    for (int beginBroadcast = callbacks.beginBroadcast(); beginBroadcast > 0;) {
                        IScanCallback cba = callbacks.getBroadcastItem(--beginBroadcast);
                        try {
                            cba.onInfectionFound(infection, jobId);
                            consumed = true;
                        } catch (RemoteException rex) {
                        }
                    }
                    callbacks.finishBroadcast();

                    // If no client consumed the event, issue a permission protected broadcast instead
                    if (!consumed) {
                        final Intent intent = new Intent("com.telteno.action.infection");
                        intent.putExtra("com.telteno.extra_infection", infection);
                        final String perm = app.core.ScannerService.getContext().getPackageName() + ".permission.infectionbroadcast";
                        app.core.ScannerService.getContext().sendBroadcast(intent, perm);
                    }
                }
            }
            // Plain logging only, no cleanup
            String malwareName = infection.description;
            // A placeholder stands in for a missing description, so the log line never shows
            // "null".
            if (malwareName == null) {
                malwareName = "(no name available)";
            }
            // Severity 1 is logged as malware, 2 as potentially unwanted, and any other value as
            // unknown type.
            if (infection.severity == 1) {
                String message = "Infection found - Malware: "
                        + malwareName
                        + " - Job ID: "
                        + event.id;
                if (message != null) {
                    UltralightLog.info("Ultralight", message);
                }
            } else if (infection.severity == 2) {
                String message = "Infection found - Potentially Unwanted: "
                        + malwareName
                        + " - Job ID: "
                        + event.id;
                if (message != null) {
                    UltralightLog.info("Ultralight", message);
                }
            } else {
                String message = "Infection found - unknown type: "
                        + malwareName
                        + " - Job ID: "
                        + event.id;
                if (message != null) {
                    UltralightLog.info("Ultralight", message);
                }
            }
        }
    }

    /**
     * Logs a text for the error code; codes outside the listed cases show "(unknown)". The code is
     * stored in event.resultCode before the broadcast, because the SCAN_ERROR case reads it from
     * there. A null job is ignored.
     */
    final void onScanError(ScanJob event, int errorCode) {
        if (event != null) {
            String errorMessage = "Scan error: ";
            switch (errorCode) {
                case 0:
                    errorMessage += "(no error)";
                    break;
                case 100:
                    errorMessage += "Generic error";
                    break;
                case 101:
                    errorMessage += "File not found";
                    break;
                case 102:
                    errorMessage += "Subscription expired";
                    break;
                case 104:
                    errorMessage += "Network error";
                    break;
                case 103:
                    errorMessage += "Cancelled";
                    break;
                default:
                    errorMessage += "(unknown)";
            }
            errorMessage += " - Job ID: " + event.id;
            if (errorMessage != null) {
                UltralightLog.debug("Ultralight", errorMessage);
            }

            event.resultCode = errorCode;
            broadcastStatus(StatusChange.STATUS_CHANGE_SCAN_ERROR, event);
        }
    }

    /**
     * Writes a per-file status only when the job's execute code is 1, 3, 5, 6, 7 or 8 and the
     * event is file-level. For example, code 3 with FILE_SCANNED calls updateStatus(path, 2),
     * while code 2 writes nothing.
     */
    private void reportStatus(StatusChange eventType, ScanJob event) {
        int eventStatus = event.execute();
        if ((eventStatus == 1 ||
            eventStatus == 3 ||
            eventStatus == 6 ||
            eventStatus == 5 ||
            eventStatus == 7 ||
            eventStatus == 8) &&
            (eventType == StatusChange.STATUS_CHANGE_FILE_SCAN_STARTED ||
                eventType == StatusChange.STATUS_CHANGE_FILE_SCANNED ||
                eventType == StatusChange.STATUS_CHANGE_SCAN_ERROR)) {
            scanController.updateStatus(event.filePath, toStatusCode(eventType));
        }
    }

    /**
     * Started maps to 1, scanned to 2 and error to 3. Any other event gives 0, which
     * reportStatus's filter never lets through.
     */
    private static int toStatusCode(StatusChange eventType) {
        switch (eventType) {
            case STATUS_CHANGE_SCAN_ERROR:
                return 3;
            case STATUS_CHANGE_FILE_SCAN_STARTED:
                return 1;
            case STATUS_CHANGE_FILE_SCANNED:
                return 2;
        }
        return 0;
    }
}
