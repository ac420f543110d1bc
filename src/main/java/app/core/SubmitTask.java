/*
 * When run, logs, wraps the scheduler in a new EventScheduler$5 and submits it to the scheduler's
 * executor. The other fields are stored by the constructor for use by other code.
 */
package app.core;

/**
 * Hands a task of the scheduler over to the scheduler's executor.
 */
public final class SubmitTask implements SubmitListener.Task {
  public final EventScheduler scheduler;
  public final Clock clock;
  public final SubmitListener listener;
  public final EventSink sink;
  public final long timestamp;

  public SubmitTask(EventScheduler scheduler, Clock clock, SubmitListener listener,
                    EventSink sink, long timestamp) {
    this.scheduler = scheduler;
    this.clock = clock;
    this.listener = listener;
    this.sink = sink;
    this.timestamp = timestamp;
  }

  @Override public final void run() {
    Logger.logError();
    EventScheduler target = scheduler;
    EventScheduler$5 task = new EventScheduler$5(target);
    // Any exception thrown by submit is logged instead of passed on, so run itself does not throw
    // one.
    try {
      target.executor.submit(task);
    } catch (Exception e) {
      Logger.logError();
    }
  }
}
