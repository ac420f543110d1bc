/*
 * Runs queued tasks one at a time on its own thread, with subclasses supplying the prepare,
 * execute, finish and stop steps. The run loop blocks on the queue, brackets each busy stretch
 * with a single incrementAndShow and decrementActive on the Scheduler, and calls prepareTask,
 * executeTask and finishTask in that order. Cancel calls from other threads complete queued tasks
 * with code 103 and report them to the ScanStore, and they stop a running task through stop.
 */
package app.core;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class TaskWorker implements Runnable {
    private QueuedTask currentTask;
    private final Scheduler scheduler;
    protected final ScanStore resultSink;
    private boolean started;
    protected final LinkedBlockingQueue<QueuedTask> queue;
    protected boolean stopped;
    /**
     * The constructor creates the thread but does not start it.
     */
    public final Thread thread;

    public TaskWorker(Scheduler scheduler, String threadName, ScanStore resultSink) {
        this.currentTask = null;
        this.stopped = false;
        this.scheduler = scheduler;
        this.resultSink = resultSink;
        this.started = false;
        this.queue = new LinkedBlockingQueue<>();
        this.thread = new Thread(this);
        this.thread.setName(threadName);
    }

    @Override
    public final void run() {
        while (true) {
            // The flag is cleared for each new task, so a stop affects only the task in progress
            // when it was called.
            this.stopped = false;
            // The Scheduler is told per busy stretch, not per task. Three tasks queued together
            // give one incrementAndShow on the first and one decrementActive after the third.
            if (this.started && this.queue.size() == 0) {
                this.scheduler.decrementActive();
                this.started = false;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            this.thread.getId();
            try {
                this.currentTask = this.queue.take();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (!this.started) {
                this.scheduler.incrementAndShow();
                this.started = true;
            }
            this.prepareTask(this.currentTask);
            // A stop that arrives during prepareTask is caught here, and the task is finished
            // without being executed.
            synchronized (this) {
                if (this.stopped) {
                    this.finishTask(this.currentTask);
                    this.currentTask = null;
                    continue;
                }
            }
            this.executeTask(this.currentTask);
            this.finishTask(this.currentTask);
            synchronized (this) {
                this.currentTask = null;
            }
        }
    }

    protected abstract void onStop();

    protected abstract void prepareTask(QueuedTask task);

    protected abstract void finishTask(QueuedTask task);

    protected abstract void executeTask(QueuedTask task);

    protected final synchronized boolean isStopped() {
        return this.stopped;
    }

    /**
     * A queued match is removed and completed with 103. Only when there is no queued match and the
     * running task has this id is that task stopped and reported.
     */
    public final void cancelTask(long taskId) {
        boolean foundInQueue = false;
        this.thread.getId();
        Iterator<QueuedTask> queueIterator = this.queue.iterator();
        while (queueIterator.hasNext()) {
            QueuedTask task = queueIterator.next();
            if (task.id != taskId) continue;
            queueIterator.remove();
            task.resultCode = 103;
            task.state = QueuedTask.State.COMPLETED;
            task.completedAt = System.currentTimeMillis();
            this.resultSink.updateJob(task);
            foundInQueue = true;
            break;
        }
        // A task that is already running is stopped rather than removed; the current task is
        // read once under the lock, so the checks and the recorded task agree.
        QueuedTask running;
        synchronized (this) {
            running = this.currentTask;
        }
        if (!(foundInQueue || running == null || running.id != taskId)) {
            this.stop();
            this.resultSink.updateJob(running);
        }
    }

    public final synchronized boolean isIdle() {
        return this.queue.peek() == null && this.currentTask == null;
    }

    /**
     * Each queued task is completed and reported before the queue is emptied, then any running
     * task is stopped.
     */
    public final void cancelAll() {
        Iterator<QueuedTask> queueIterator = this.queue.iterator();
        while (queueIterator.hasNext()) {
            QueuedTask task = queueIterator.next();
            task.resultCode = 103;
            task.state = QueuedTask.State.COMPLETED;
            task.completedAt = System.currentTimeMillis();
            this.resultSink.updateJob(task);
            queueIterator.remove();
        }
        this.queue.clear();
        this.stop();
    }

    /**
     * The flag and the running task are read together under the lock, while onStop and cancel run
     * outside it.
     */
    private void stop() {
        QueuedTask running;
        synchronized (this) {
            this.stopped = true;
            running = this.currentTask;
        }
        this.onStop();
        if (running != null) {
            running.cancel();
            running.resultCode = 103;
        }
    }

    public final synchronized int queueSize() {
        return this.queue.size();
    }

}
