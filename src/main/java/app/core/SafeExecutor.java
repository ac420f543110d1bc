package app.core;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Simple wrapper for ExecutorService with safe failure cases
 */
public final class SafeExecutor {

  private final ExecutorService executor;

  public SafeExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  /**
   * On the main looper it waits at most 4 seconds so the UI thread is not blocked; on other
   * threads it waits without a limit.
   */
  public final <T> T submitAndWait(Callable<T> task) {
    T result = null;
    try {
      if (Looper.getMainLooper() == Looper.myLooper()) {
        Future<T> timelyTask = executor.submit(task);
        result = timelyTask.get(4L, TimeUnit.SECONDS);
      } else {
        Future<T> slowTask = executor.submit(task);
        result = slowTask.get();
      }
    } catch(RejectedExecutionException ree) {
      Logger.logError();
    } catch(Exception e) {
      Logger.logError();
    }

    return result;
  }

  /**
   * Exceptions thrown by the runnable are caught and logged inside the task, so the returned
   * Future never holds a failure; it is null when submission is rejected.
   */
  public final Future<?> execute(final Runnable target) {
    Future<?> result = null;
    try {
      result = executor.submit(new Runnable() {
        @Override public final void run() {
          try {
            target.run();
          } catch(Exception e) {
            Logger.logError();
          }
        }
      });
    } catch(RejectedExecutionException ree) {
      Logger.logError();
    }
    return result;
  }

  /**
   * Submit a callable to the executor.  If the submission fails, the call will not be
   * attempted and null is returned instead.
   * @param target The target called to evaluate.
   * @param <T> The return type of the callable
   * @return A future for the results, or null if the submission failed.
   */
  public final <T> Future<T> submit(final Callable<T> target) {
    Future<T> result = null;
    try {
      // Exceptions from the callable are turned into a null result inside the task.
      result = executor.submit(new Callable<T>() {
        @Override public final T call() {
          T result = null;
          try {
            result = target.call();
          } catch(Exception e) {
            Logger.logError();
          }
          return result;
        }
      });
    } catch (RejectedExecutionException ree) {
      Logger.logError();
    }
    return result;
  }
}
