package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
  private final Handler handler;

  /** MainThreadExecutor - posts runnables to a handler on the given looper. */
  public MainThreadExecutor(Looper looper) {
    this.handler = new Handler(looper);
  }

  @Override
  public final void execute(Runnable runnable) {
    handler.post(runnable);
  }
}
