/*
 * Creates threads through the default thread factory, gives each one the same name, and runs each
 * task at the default Android thread priority.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** A custom thread factory that uses a name for threads. */
public final class SingleNameThreadFactory implements ThreadFactory {
  private final ThreadFactory delegateFactory = Executors.defaultThreadFactory();

  private final String threadName;

  private final int priority;

  public SingleNameThreadFactory(String name) {
    if (name == null) {
      throw new NullPointerException(String.valueOf("Name must not be null"));
    }
    this.threadName = name;
    this.priority = android.os.Process.THREAD_PRIORITY_DEFAULT;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    // The wrapper sets the priority inside the new thread when it starts, because
    // Process.setThreadPriority acts on the calling thread.
    Runnable priorityRunnable = new PriorityRunnable(runnable, priority);
    Thread thread = delegateFactory.newThread(priorityRunnable);
    // No counter is appended, so all threads from one factory share the same name.
    thread.setName(threadName);
    return thread;
  }
}
