/*
 * Process-wide single instance that owns a ReputationConnection built from the application
 * context. The instance is created when the class loads, and getInstance tries to connect on every
 * call until connect succeeds. shutdown disconnects and clears the flag, so the next getInstance
 * connects again.
 */
package app.core;

import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class ReputationManager
{
  private static final ReputationManager INSTANCE = new ReputationManager();
  public final ReputationConnection engine;
  private final Context context;
  private volatile boolean initialized = false;

  private ReputationManager()
  {
    Context localContext = MobileSecurityApplication.getAppContext();
    this.context = localContext;
    ReputationConnection localConnection = new ReputationConnection(localContext);
    this.engine = localConnection;
  }

  public static final ReputationManager getInstance()
  {
    ReputationManager localReputationManager = INSTANCE;
    // A failed connect leaves initialized false, so the next call retries.
    localReputationManager.initialize();
    return INSTANCE;
  }

  private  synchronized void initialize()
  {
    if (!this.initialized)
    {
      ReputationConnection localConnection = this.engine;
      this.initialized = localConnection.connect();
    }
  }

  public static synchronized  void shutdown()
  {
    if (INSTANCE.initialized)
    {
      INSTANCE.engine.disconnect();

      INSTANCE.initialized = false;
    }
  }
}
