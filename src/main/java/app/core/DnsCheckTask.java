package app.core;

import android.os.RemoteCallbackList;
import android.os.RemoteException;


import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs queued DNS checks and reports their progress to the registered listeners.
 */
public final class DnsCheckTask extends TaskWorker {

    static final int RESULT_INTERNAL_ERROR = 103;
    static final int RESULT_NO_CONNECTION  = 104;

    private DnsQuery checker;
    private final RemoteCallbackList<IResultListener> callbacks;
    private AtomicLong counter;
    private Credentials configSource;

    /**
     * Creates a DNS check task
     *
     * @param scheduler the task scheduler to use
     * @param sink result sink to write to
     * @param callbacks listeners for events
     */
    public DnsCheckTask(final Scheduler scheduler, final ScanStore sink,
                        final RemoteCallbackList<IResultListener> callbacks) {
        // The public constructor always uses the Verdicts created here, and the
        // Credentials returned by CredentialsProvider.get().
        this(scheduler, sink, callbacks, CredentialsProvider.get(), new Verdicts());
    }

    /**
     * Creates a DNS check task with a specific config source
     *
     * @param scheduler the task scheduler to use
     * @param sink result sink to write to
     * @param callbacks listeners for events
     * @param configSource config source
     * @param verdicts dns check verdicts
     */
    private DnsCheckTask(final Scheduler scheduler, final ScanStore sink,
                        final RemoteCallbackList<IResultListener> callbacks,
                        final Credentials configSource,
                        final Verdicts verdicts) {
        super(scheduler, "DNSChecker", sink);

        this.callbacks = callbacks;
        this.counter = new AtomicLong(0);
        this.configSource = configSource;
        // The checker shares configSource with this task, so the clearSession call in onStop
        // reaches any token request the checker started.
        this.checker = new DnsQuery(configSource, verdicts);
    }

    /**
     * Schedules a DNS check.
     */
    public final long stop() {
        // Ids start at 0 and go up by one on every call, so each request handed back to a caller
        // is distinct.
        final DnsRequest task = new DnsRequest(counter.getAndIncrement());

        queue.add(task);

        // Clearing stopped after the request is queued lets a worker that was halted earlier pick
        // the new request up.
        synchronized (this) {
            stopped = false;
        }

        return task.id;
    }

    @Override
    public final void prepareTask(final QueuedTask task) {
        task.state = QueuedTask.State.IN_PROGRESS;
        task.startedAt = System.currentTimeMillis();
        // A RemoteCallbackList allows one broadcast at a time, so beginBroadcast and
        // finishBroadcast stay paired inside this lock.
        synchronized (callbacks) {
            int i = callbacks.beginBroadcast();
            while (i > 0) {
                --i;
                final IResultListener listener = callbacks.getBroadcastItem(i);
                // A listener whose process has died throws here; the remaining listeners are still
                // notified.
                try {
                    listener.onStarted(task.id);
                } catch (final RemoteException ignored) {
                    // skip this callback
                }
            }
            callbacks.finishBroadcast();
        }
    }

    @Override
    public final void finishTask(final QueuedTask task) {
        // The listener code is rebuilt for each listener from request.verdict: GOOD is 1,
        // UNCERTAIN is 2, HIJACKED is 3, and UNKNOWN or any other value is 0.
        int listenerCode = -1;
        final DnsRequest request = (DnsRequest) task;
        synchronized (callbacks) {
            int i = callbacks.beginBroadcast();
            while (i > 0) {
                --i;
                final IResultListener listener = callbacks.getBroadcastItem(i);
                try {
                    switch (request.verdict) {
                        case GOOD:
                            listenerCode = 1;
                            break;
                        case HIJACKED:
                            listenerCode = 3;
                            break;
                        case UNCERTAIN:
                            listenerCode = 2;
                            break;
                        case UNKNOWN:
                        default:
                            listenerCode = 0;
                            break;
                    }
                    listener.onResult(listenerCode, request.resultCode, request.id);
                } catch (final RemoteException ignored) {
                    // well, skip this callback then, no biggie
                }
            }
            callbacks.finishBroadcast();
        }
        // The task is marked COMPLETED only after every listener has received its result.
        task.state = QueuedTask.State.COMPLETED;
        task.completedAt = System.currentTimeMillis();
    }

    @Override
    public final void executeTask(final QueuedTask t) {
        final DnsRequest request = (DnsRequest) t;
        final UltralightNetworkStatus networkStatus = UltralightNetworkStatus.getInstance();
        Verdicts.Verdict verdict = Verdicts.Verdict.UNKNOWN;

        // see if we abort
        synchronized (this) {
            // A stopped worker or a cancelled request returns at once with code 103, and
            // request.verdict is left unchanged.
            if (isStopped() || request.state == QueuedTask.State.CANCELLED) {
                request.resultCode = RESULT_INTERNAL_ERROR;
                return;
            }
        }

        // proceed with the task
        if (networkStatus.isOnline(ScannerService.getContext())) {
            // verdict is always UNKNOWN at this point, so an online check always runs the query.
            if (Verdicts.Verdict.UNKNOWN == verdict) {
                verdict = checker.query(request);
                request.verdict = verdict;
            }
        } else {
            // no connection
            request.resultCode = RESULT_NO_CONNECTION;
        }

        final String logMessage = "dc: " + verdict.code;
        if (logMessage != null) {
            UltralightLog.info("Ultralight", logMessage);
        }
    }

    @Override
    public final void onStop() {
        synchronized (this) {
            // configSource may be null, since the constructor stores it without checking.
            if (null != configSource) {
                // cancels a token request that is in progress
                configSource.clearSession();
            }
        }
    }
}
