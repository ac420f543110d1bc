/*
 * Handles uncaught exceptions by passing the crash, the context Provider and the fatal flag to a
 * Reporter, then forwarding it to the wrapped default handler. The handling flag reads true while
 * this is in progress, so other code can check it.
 */
package app.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Exception handler for crash dumps
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  final AtomicBoolean handling;
  private final Reporter reporter;
  private final Provider contextProvider;
  private final boolean fatal;
  private final Thread.UncaughtExceptionHandler defaultHandler;

  public CrashHandler(Reporter reporter, Provider contextProvider,
                      boolean fatal, Thread.UncaughtExceptionHandler defaultHandler) {
    this.reporter = reporter;
    this.contextProvider = contextProvider;
    this.fatal = fatal;
    this.defaultHandler = defaultHandler;
    handling = new AtomicBoolean(false);
  }

  @Override public final void uncaughtException(Thread thread, Throwable e) {
    // Set before reporting so the flag already holds while the reporter runs.
    handling.set(true);

    // An Exception from the reporter is only logged; because the forwarding is in finally, the
    // default handler still receives the crash whether reporting succeeds or throws.
    try {
      reporter.report(contextProvider, thread, e, fatal);
    } catch (Exception err) {
      Logger.logError();
    } finally {
      Logger.logError();
      defaultHandler.uncaughtException(thread, e);

      handling.set(false);
    }
  }

  /**
   * Takes crash information and reports it.
   */
  public interface Reporter {
    void report(Provider dp, Thread t, Throwable e, boolean fatal);
  }

  /**
   * Supplies context information for a crash report.
   */
  public interface Provider {
    ReportContext get();
  }
}
