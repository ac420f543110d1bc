/*
 * Binds to WebReputationService by class name and drives a ReputationChecker. connect only
 * requests the bind; the checker starts in onServiceConnected with the binder wrapped as
 * IWebReputation, and stops on disconnect or when the service dies.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telteno.ms.reputation.IWebReputation;

/**
 * Binding to the app's WebReputationService; while the service is bound, a ReputationChecker
 * feeds the queued requests to it and posts the results on the main thread.
 */
public final class ReputationConnection implements ServiceConnection
{
  private final Context context;
  private final ReputationChecker checker;

  public ReputationConnection(Context paramContext)
  {
    this.context = paramContext;
    this.checker = new ReputationChecker(new Handler(Looper.getMainLooper()));
  }

  /**
   * Returns whether the bind request was accepted; the checker starts once the service is
   * connected.
   */
  public final boolean connect()
  {
    Intent localIntent = new Intent().setClassName(this.context, "com.telteno.ms.reputation.WebReputationService");
    // BIND_AUTO_CREATE creates the service if it is not running; false means the system found no
    // service to bind.
    return this.context.bindService(localIntent, this, Context.BIND_AUTO_CREATE);
  }

  public final void disconnect()
  {
    // The platform does not call onServiceDisconnected after unbindService, so the checker has to
    // be stopped here as well.
    this.context.unbindService(this);
    this.checker.stop();
  }

  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    this.checker.start(IWebReputation.Stub.asInterface(paramIBinder));
  }

  /**
   * The service died: pending requests are posted as 101 with result 11 and the worker stops
   * until the binding comes back.
   */
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    this.checker.stop();
  }
}
