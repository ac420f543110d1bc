/*
 * Runs scan jobs taken from the task queue. enqueue stores a job row, builds a task for its type,
 * and may start a thread that records installed-app data. executeTask pulls each entry from the
 * job and passes it to scanFile, which identifies the file and asks the reputation lookup. When
 * the answer is unknown or failed, scanFile uploads the file through the REST scanner if REST
 * authentication succeeds, and through the cloud client otherwise. prepareTask and finishTask set
 * the job's state and timestamps around the run. onStop cancels all three network clients.
 */
package app.core;

import android.os.RemoteCallbackList;

import com.telteno.ufo.Infection;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.File;
import java.util.List;

public final class FileScanner extends TaskWorker {
    /**
     * Number of consecutive uploads after which the REST scanner's lastError was SERVER_ERROR. At
     * 5, uploads stop for the rest of the job. Any other outcome resets it to zero, and so does
     * executeTask.
     */
    private int serverErrorStreak;
    private final Credentials restAuth;
    private final UltralightScanner restScanner;
    /**
     * Bytes uploaded so far in a type 6 job. executeTask sets it to 0 for type 6 and -1 for other
     * types, and it is passed to both upload clients.
     */
    private long idleQuota;
    /**
     * Set once an upload returns IDLE_SCAN_SIZE_LIMIT_EXCEEDED. It blocks further uploads until
     * executeTask clears it for the next job.
     */
    private boolean sizeLimitReached = false;
    /**
     * Skeleton recipe. executeTask fills it when a file answers USE_SKELETON, and scanFile
     * substitutes a built-in default when it is null. executeTask does not clear it between jobs.
     */
    private String scanConfig = null;
    private final SampleMetaReporter logger;
    private final ScanStatusBroadcaster notifier;
    private final ScanClient cloudScanner;
    private final ScanResolver onlineScanner;

    private FileScanner(ScanStatusBroadcaster notifier, Scheduler scheduler, ScanClient cloudScanner, ScanResolver onlineScanner, ScanStore resultSink, SampleMetaReporter logger, UltralightScanner restScanner, Credentials restAuth) {
        super(scheduler, "Scanner", resultSink);
        this.notifier = notifier;
        this.cloudScanner = cloudScanner;
        this.onlineScanner = onlineScanner;
        this.logger = logger;
        this.restScanner = restScanner;
        this.restAuth = restAuth;
    }

    public FileScanner(RemoteCallbackList<IScanCallback> remoteCallbackList, Scheduler scheduler, ScanStore resultSink) {
        // Each network client and the REST authenticator are built from CredentialsProvider.get().
        // The broadcaster and the worker share resultSink.
        this(new ScanStatusBroadcaster(remoteCallbackList, resultSink), scheduler, new ScanClient(CredentialsProvider.get()), new ScanResolver(new ReputationLookup(CredentialsProvider.get())), resultSink, new SampleMetaReporter(ScannerService.getContext()), new UltralightScanner(CredentialsProvider.get()), CredentialsProvider.get());
    }

    /**
     * Scans one entry, broadcasts its errors and result, and returns the result for executeTask to
     * act on. With useSkeleton true, this is the second pass for a file that answered
     * USE_SKELETON. The start broadcast is skipped, and the target is replaced by a skeleton built
     * from scanConfig.
     */
    private ScannerService.ScanResult scanFile(ScanJob.ScanResult entry, ScanJob job, boolean useSkeleton) {
        ScanResult.ScanTrigger scanTrigger;
        // A null path fails at once with error 101 and ERROR, before any start broadcast.
        if (entry.filePath == null) {
            this.notifier.onScanError(job, 101);
            return ScannerService.ScanResult.ERROR;
        }
        ScannerService.ScanResult result = ScannerService.ScanResult.UNKNOWN;
        if (!useSkeleton) {
            ScanStatusBroadcaster scanStatusBroadcaster = this.notifier;
            if (job != null) {
                job.filePath = entry.filePath;
                scanStatusBroadcaster.broadcastFileStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_FILE_SCAN_STARTED, job, 0);
            }
        }
        ScanTarget target = Engine.identify(new File(entry.filePath), !entry.isPackage, job.entries);
        // A null target is reported CLEAN without lookup, upload or telemetry.
        if (target == null) {
            result = ScannerService.ScanResult.CLEAN;
            this.notifier.onFileResult(result, job);
        } else {
            // Non-recursive jobs always use API_CALL. Recursive ones map the task type: 6 to IDLE,
            // 2 to MEMCARD_INSERTED, 1 to ON_INSTALL, 7 to BOOT_SCAN, and any other type to
            // API_CALL.
            if (!job.recursive) {
                scanTrigger = ScanResult.ScanTrigger.API_CALL;
            } else {
                int task_type = job.execute();
                if (task_type == 6) {
                    scanTrigger = ScanResult.ScanTrigger.IDLE;
                } else if (task_type == 2) {
                    scanTrigger = ScanResult.ScanTrigger.MEMCARD_INSERTED;
                } else if (task_type == 1) {
                    scanTrigger = ScanResult.ScanTrigger.ON_INSTALL;
                } else if (task_type == 7) {
                    scanTrigger = ScanResult.ScanTrigger.BOOT_SCAN;
                } else {
                    scanTrigger = ScanResult.ScanTrigger.API_CALL;
                }
            }
            ScanResult report = new ScanResult(scanTrigger);
            ScanTarget.FileType fileType = target.getFileType();
            Infection infection;
            // An EICAR test file gets a fixed detection of severity 1, marked as a cache
            // detection. It skips the path check, lookup and upload.
            if (fileType == ScanTarget.FileType.EICAR) {
                infection = new Infection(entry.filePath, "EICAR", entry.isPackage);
                infection.description = "EICAR-AV-Test";
                infection.severity = 1;
                result = ScannerService.ScanResult.INFECTED;
                report.verdict = ScanResult.ScanVerdict.MALWARE;
                report.source = ScanResult.DetectionSource.CACHE_DETECTION;
            } else {
                String shaLabel;
                String sha1 = target.getSha1();
                if (sha1 == null) {
                    shaLabel = "sha unknown";
                } else {
                    shaLabel = sha1;
                }
                UltralightSettings settings = UltralightSettings.getInstance();
                if (useSkeleton) {
                    // Fallback skeleton recipe when none was provided
                    if (this.scanConfig == null) {
                        this.scanConfig = "{\"APK\": {\"include\": [{\"file\": \"classes.dex\"},{\"file\": \"AndroidManifest.xml\"}, {\"file\": \"resources.arsc\"}, {\"dir\": \"META-INF/\"}, {\"preview\": 150000, \"dir\": \"lib/\"}, {\"dir\": \"res/\", \"preview\": 512}, {\"dir\": \"assets/\", \"preview\": 512}],\"add\": [{\"file\": \"_FS_SKELETON_FILE_\"}]}}";
                    }
                    File skeletonFile = SkeletonBuilder.build(target, this.scanConfig);
                    // If no skeleton can be built, the file returns ERROR with no file-result
                    // broadcast and no telemetry.
                    if (skeletonFile == null) {
                        return ScannerService.ScanResult.ERROR;
                    }
                    // The wrapper keeps the original SHA-1, SHA-256 and size. Later steps
                    // therefore see the original file's hashes and size with the skeleton's
                    // content.
                    target = new ArchiveFile(skeletonFile, target.getSha1(), target.getSha256(), target.getSize());
                }
                UltralightLog.info("Ultralight", "Scanning file: " + entry.filePath + " (" + shaLabel + ") - Job ID: " + job.id);
                String packageName = null;
                // The package name comes only from APK targets, and the label only from
                // ONLINE_PRECOGNIZED targets. Both casts rely on the file type that identify
                // reported.
                if (fileType == ScanTarget.FileType.APK) {
                    packageName = ((ApkFile) target).getPackageName();
                } else if (fileType == ScanTarget.FileType.ONLINE_PRECOGNIZED) {
                    report.extraInfo = ((OnlineFile) target).label;
                }
                // Unless ULSETT_a12 is set, paths under /system/ or /data/app-private/ end as
                // UNKNOWN_SKIPPED. This happens after identification but before any network call.
                if (!UltralightSettings.getInstance().getBoolean("ULSETT_a12")) {
                    if (entry.filePath.startsWith("/system/") || entry.filePath.startsWith("/data/app-private/")) {
                        this.notifier.onFileResult(ScannerService.ScanResult.UNKNOWN_SKIPPED, job);
                        return ScannerService.ScanResult.UNKNOWN_SKIPPED;
                    }
                }
                infection = new Infection(entry.filePath, packageName, entry.isPackage);
                // Cancellation is checked under this worker's lock before the network calls.
                // Returning CANCELLED here broadcasts no file result.
                synchronized (this) {
                    if (isStopped() || job.state == QueuedTask.State.CANCELLED) {
                        return ScannerService.ScanResult.CANCELLED;
                    }
                }
                RetryBarrier uploadBuffer = job.sampleBuffer;
                boolean runLookup = true;
                // For ONLINE_PRECOGNIZED targets, prechecked decides whether the lookup runs. When
                // it is false, result stays UNKNOWN and is handled by the upload step.
                if (fileType == ScanTarget.FileType.ONLINE_PRECOGNIZED) {
                    runLookup = ((OnlineFile) target).prechecked.booleanValue();
                }
                if (runLookup) {
                    ScanResolver scanResolver = this.onlineScanner;
                    result = scanResolver.scan(target, infection, uploadBuffer, report);
                    ReputationLookup reputationLookup = scanResolver.lookupClient;
                    if (reputationLookup.config instanceof UltralightSettings2) {
                        ((UltralightSettings2) reputationLookup.config).flushStats(report);
                    }
                }
                // An EXPIRED lookup ends the file with error 102 and still records telemetry.
                // ERROR_NO_NETWORK ends it with error 104 and records none.
                if (result == ScannerService.ScanResult.EXPIRED) {
                    this.notifier.onScanError(job, 102);
                    TelemetryManager.getInstance(ScannerService.getContext()).recordScan(report);
                    return ScannerService.ScanResult.EXPIRED;
                } else if (result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                    this.notifier.onScanError(job, 104);
                    return result;
                } else {
                    boolean needsUpload = true;
                    // An ONLINE_PRECOGNIZED target whose online flag is false is never uploaded,
                    // and an UNKNOWN lookup result for it becomes CLEAN.
                    if (fileType == ScanTarget.FileType.ONLINE_PRECOGNIZED) {
                        needsUpload = ((OnlineFile) target).online;
                        if (!needsUpload && result == ScannerService.ScanResult.UNKNOWN) {
                            result = ScannerService.ScanResult.CLEAN;
                        }
                    }
                    // Only UNKNOWN, ERROR, UNKNOWN_PARTIAL and AUTHENTICATION_ERROR lead to an
                    // upload. Results such as INFECTED or CLEAN go straight to reporting.
                    if (needsUpload && (result == ScannerService.ScanResult.UNKNOWN || result == ScannerService.ScanResult.ERROR || result == ScannerService.ScanResult.UNKNOWN_PARTIAL || result == ScannerService.ScanResult.AUTHENTICATION_ERROR)) {
                        // An upload needs ULSETT_z1 set, no size limit hit in this job, and fewer
                        // than 5 consecutive server errors. For example, after the fifth
                        // SERVER_ERROR, each later file in the job takes the else branch and keeps
                        // its lookup result.
                        if (settings.getBoolean("ULSETT_z1") && !this.sizeLimitReached && this.serverErrorStreak < 5) {
                            synchronized (this) {
                                if (isStopped() || job.state == QueuedTask.State.CANCELLED) {
                                    return ScannerService.ScanResult.CANCELLED;
                                }
                            }
                            // Authentication is tried again for every uploaded file, so the client
                            // can change from one file to the next. For type 6 jobs, the bytes
                            // each client reports are added to idleQuota, and the next upload
                            // receives the running total.
                            if (isRestAvailable()) {
                                result = this.restScanner.scanFile(target, infection, uploadBuffer, settings.getBoolean("ULSETT_a4"), report, this.idleQuota);
                                if (job.execute() == 6) {
                                    this.idleQuota += this.restScanner.uploadedBytes;
                                }
                                UltralightScanner ultralightScanner = this.restScanner;
                                if (ultralightScanner.settings instanceof UltralightSettings2) {
                                    ((UltralightSettings2) ultralightScanner.settings).flushStats(report);
                                }
                            } else {
                                ScanClient scanClient = this.cloudScanner;
                                result = scanClient.scan(target, infection, uploadBuffer, settings.getBoolean("ULSETT_a4"), report, this.idleQuota);
                                if (job.execute() == 6) {
                                    this.idleQuota += scanClient.bytesSent;
                                }
                                if (scanClient.urlBuilder instanceof UltralightSettings2) {
                                    ((UltralightSettings2) scanClient.urlBuilder).flushStats(report);
                                }
                            }
                            // Upload errors are broadcast per file here. executeTask then ends the
                            // job on EXPIRED, AUTHENTICATION_ERROR or ERROR_NO_NETWORK, and on
                            // ERROR for persistent jobs. A size-limit result only disables later
                            // uploads.
                            if (result == ScannerService.ScanResult.EXPIRED) {
                                this.notifier.onScanError(job, 102);
                            } else if (result == ScannerService.ScanResult.ERROR) {
                                this.notifier.onScanError(job, 100);
                            } else if (result == ScannerService.ScanResult.AUTHENTICATION_ERROR || result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                                this.notifier.onScanError(job, 104);
                            } else if (result == ScannerService.ScanResult.IDLE_SCAN_SIZE_LIMIT_EXCEEDED) {
                                this.sizeLimitReached = true;
                            }
                            // lastError is read from the REST scanner even when the cloud client
                            // did the upload.
                            if (this.restScanner.lastError == UltralightScanner.ScanError.SERVER_ERROR) {
                                this.serverErrorStreak++;
                            } else {
                                this.serverErrorStreak = 0;
                            }
                        } else {
                            UltralightLog.info("Ultralight", "sb: false - Job ID: " + job.id);
                            // Without an upload, ERROR and ERROR_NO_NETWORK from the lookup are
                            // still broadcast, and the lookup result is returned as it is.
                            if (result == ScannerService.ScanResult.ERROR) {
                                this.notifier.onScanError(job, 100);
                            } else if (result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                                this.notifier.onScanError(job, 104);
                            }
                        }
                    }
                }
            }
            // Telemetry is recorded for every identified file that reaches this point, including
            // USE_SKELETON and upload errors.
            TelemetryManager.getInstance(ScannerService.getContext()).recordScan(report);
            if (result == ScannerService.ScanResult.INFECTED || result == ScannerService.ScanResult.INFECTED_PUA) {
                this.notifier.onInfectionFound(infection, job);
                if (this.logger != null) {
                    this.logger.addSampleMeta(job.id, infection, target, report);
                }
            }
            // USE_SKELETON gets no file result here. executeTask rescans the file, and the
            // skeleton pass broadcasts the result.
            if (result != ScannerService.ScanResult.USE_SKELETON) {
                this.notifier.onFileResult(result, job);
            }
            // A stop or cancel that arrives during the network calls turns the result into
            // CANCELLED after it has been broadcast. executeTask then ends the job with 103.
            if (isStopped() || job.state == QueuedTask.State.CANCELLED) {
                result = ScannerService.ScanResult.CANCELLED;
            }
        }
        return result;
    }

    @Override
    protected final void prepareTask(QueuedTask task) {
        ScanStatusBroadcaster scanStatusBroadcaster = this.notifier;
        ScanJob scanJob = (ScanJob) task;
        if (scanJob != null) {
            scanJob.state = QueuedTask.State.IN_PROGRESS;
            scanJob.createdAt = System.currentTimeMillis();
            scanStatusBroadcaster.broadcastFileStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_JOB_STARTED, scanJob, 0);
        }
    }

    @Override
    protected final void finishTask(QueuedTask task) {
        boolean z = false;
        ScanStatusBroadcaster scanStatusBroadcaster = this.notifier;
        ScanJob scanJob = (ScanJob) task;
        if (scanJob != null) {
            scanJob.state = QueuedTask.State.COMPLETED;
            scanJob.completedAt = System.currentTimeMillis();
            if (scanJob.resultCode == 0 || scanJob.resultCode == 101) {
                scanStatusBroadcaster.scanController.updateJob(scanJob);
            }
            scanStatusBroadcaster.broadcastFileStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_JOB_COMPLETED, scanJob, 0);
        }
        int task_type = task.execute();
        // For task types 6 and 8, the time of completion is stored under ULSETT_z17 unless the job
        // ended with 103.
        if (task_type == 6 || task_type == 8) {
            z = true;
        }
        if (z && task.resultCode != 103) {
            UltralightSettings.getInstance().setLong("ULSETT_z17", System.currentTimeMillis());
        }
    }

    @Override
    protected final void executeTask(QueuedTask task) {
        ScanJob scanJob = (ScanJob) task;
        this.idleQuota = scanJob.execute() == 6 ? 0L : -1L;
        this.sizeLimitReached = false;
        this.serverErrorStreak = 0;
        if (!scanJob.canRun()) {
            // A refused job reports its own resultCode, or 100 when that code is still 0.
            this.notifier.onScanError(scanJob, scanJob.resultCode == 0 ? 100 : scanJob.resultCode);
            return;
        }
        ScanStatusBroadcaster scanStatusBroadcaster = this.notifier;
        if (scanJob != null) {
            scanStatusBroadcaster.broadcastFileStatus(ScanStatusBroadcaster.StatusChange.STATUS_CHANGE_FILES_ENUMERATED, scanJob, 0);
        }
        // With no enumerated files, nothing is scanned and the logger entry is never opened.
        if (scanJob.filesEnumerated != 0) {
            if (this.logger != null) {
                this.logger.startEntry(scanJob.id);
            }
            ScannerService.ScanResult result;
            while (true) {
                ScanJob.ScanResult entry = scanJob.buildResult();
                if (entry == null) {
                    break;
                }
                result = scanFile(entry, scanJob, false);
                // CANCELLED sets 103, EXPIRED sets 102, and AUTHENTICATION_ERROR or
                // ERROR_NO_NETWORK set 104. ERROR stops only persistent jobs and leaves resultCode
                // unchanged. Any other result moves on to the next entry.
                if (result == ScannerService.ScanResult.CANCELLED) {
                    scanJob.resultCode = 103;
                    break;
                } else if (result == ScannerService.ScanResult.ERROR && scanJob.persistent) {
                    break;
                } else if (result == ScannerService.ScanResult.EXPIRED) {
                    scanJob.resultCode = 102;
                    break;
                } else if (result == ScannerService.ScanResult.AUTHENTICATION_ERROR || result == ScannerService.ScanResult.ERROR_NO_NETWORK) {
                    scanJob.resultCode = 104;
                    break;
                } else {
                    // The server wants a skeleton of the file: fetch the recipe and scan again
                    if (result == ScannerService.ScanResult.USE_SKELETON) {
                        // The recipe comes from the REST scanner when authentication succeeds and
                        // from the cloud client otherwise. The skeleton pass's result is not
                        // checked here, so a cancel during it is seen only at the next entry.
                        this.scanConfig = isRestAvailable() ? this.restScanner.getRequestId() : this.cloudScanner.fetchSkeletonRecipe(UltralightSettings.getInstance());
                        scanFile(entry, scanJob, true);
                    }
                    // Each entry that does not end the job is followed by a fresh RetryBarrier, so
                    // the next file starts without this file's retry state.
                    scanJob.sampleBuffer = new RetryBarrier();
                }
            }
            // Also reached after every break, so the logger entry is closed for cancelled and
            // failed jobs too.
            if (this.logger != null) {
                this.logger.finishEntry(scanJob.id);
            }
        }
    }

    @Override
    protected final void onStop() {
        ScanResolver scanResolver = this.onlineScanner;
        scanResolver.setCancelled(true);
        synchronized (scanResolver) {
            ReputationLookup reputationLookup = scanResolver.lookupClient;
            synchronized (reputationLookup) {
                reputationLookup.cancelled = true;
                synchronized (reputationLookup) {
                    if (reputationLookup.request != null) {
                        reputationLookup.request.cancel();
                    }
                }
                if (reputationLookup.config != null) {
                    reputationLookup.config.clearSession();
                }
            }
            if (scanResolver.pendingRetry != null) {
                scanResolver.pendingRetry.barrier.reset();
            }
        }
        ScanClient scanClient = this.cloudScanner;
        IcapClient icapClient = scanClient.request;
        synchronized (icapClient) {
            icapClient.cancelled = true;
            icapClient.close();
        }
        if (scanClient.retryState != null) {
            scanClient.retryState.barrier.reset();
        }
        if (scanClient.urlBuilder != null) {
            scanClient.urlBuilder.clearSession();
        }
        scanClient.cancelled = true;
        this.restScanner.cancel();
    }

    /**
     * Returns the new job's id, or 0 when no job was queued. Types 1 and 2 need a path. The row is
     * inserted before the task is built, so an unknown type leaves a stored row behind and still
     * returns 0.
     */
    public final long enqueue(int type, String path, boolean recursive, boolean prechecked, boolean persistent, List<ScanItem> items) {
        if ((type == 2 || type == 1) && path == null) {
            return 0L;
        }
        long id = resultSink.insertJobRow(type, path, recursive, persistent);
        if (id <= 0) {
            return 0;
        }

        QueuedTask task = null;
        switch (type) {
            case 1:
                task = new PackageTask(id, path, prechecked);
                break;
            case 2:
                task = new FileWalkTask(id, path, recursive, prechecked, items);
                break;
            case 3:
                task = new InstalledAppsTask(id, prechecked);
                break;
            case 4:
                task = new FileListTask(id, recursive, items);
                break;
            case 5:
                task = new CompositeTask(id, recursive, items);
                break;
            case 6:
                task = new ShuffledAppsTask(id);
                break;
            case 7:
                task = new PendingScan(id, recursive, items);
                break;
            case 8:
                task = new SecondaryCompositeTask(id, recursive, items);
                break;
        }

        if (task == null) {
            return 0;
        }

        ((ScanJob) task).infectionIds = resultSink.getCurrentInfectionIds();

        UltralightSettings settings = UltralightSettings.getInstance();
        // With ULSETT_a13 set, every type except 2 and 4 starts a PackageListThread, which runs
        // alongside the queued scan.
        if (settings.getBoolean("ULSETT_a13")) {
            int taskType = task.execute();
            if (taskType == 1 || taskType == 3 || taskType == 6 || taskType == 5 || taskType == 7 || taskType == 8) {
                new PackageListThread(this, task, taskType).start();
            }
        }

        queue.add(task);
        // stopped is cleared under the lock that scanFile holds for its stop checks, so a stop
        // issued before this enqueue does not cancel the new job.
        synchronized (this) {
            this.stopped = false;
        }
        resultSink.updateJob((ScanJob) task);

        return id;
    }

    /**
     * REST is available only when authenticate succeeds for scan and fso_rest. Any exception gives
     * false.
     */
    private boolean isRestAvailable() {
        try {
            this.restAuth.authenticate("scan", "fso_rest");
            return true;
        } catch (UltralightAuthenticationException e) {
            return false;
        } catch (Exception e2) {
            return false;
        }
    }
}
