package app.core;

/** Wraps a Runnable to run at a specified priority level */
final class PriorityRunnable implements Runnable {
  private final Runnable delegate;
  private final int priority;

  public PriorityRunnable(Runnable runnable, int priority) {
    this.delegate = runnable;
    this.priority = priority;
  }

  @Override
  public final void run() {
    android.os.Process.setThreadPriority(this.priority);
    this.delegate.run();
  }
}
