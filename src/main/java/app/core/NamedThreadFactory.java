package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** A custom thread factory that gives its threads numbered names */
public final class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCount =
      new AtomicInteger(); // Provides a counter used to make thread names unique.
  private final ThreadFactory delegateFactory = Executors.defaultThreadFactory();
  private final String threadName;

  private final int priority;

  /** NamedThreadFactory - creates Named Thread objects. */
  public NamedThreadFactory(String name) {
    if (name == null) {
      throw new NullPointerException(String.valueOf("Name must not be null"));
    }
    this.threadName = name;
    this.priority = android.os.Process.THREAD_PRIORITY_DEFAULT;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    Runnable priorityRunnable = new PriorityRunnable(runnable, priority);
    Thread thread = delegateFactory.newThread(priorityRunnable);
    String name = this.threadName;
    int count = this.threadCount.getAndIncrement();
    thread.setName(new StringBuilder(String.valueOf(name).length() + 13).append(name)
        .append("[").append(count).append("]").toString());
    return thread;
  }
}
