package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StateChangeReceiver extends BroadcastReceiver
{
  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    // Listeners are notified only while paused; each one gets the same network type value.
    if (NetworkStatus.getInstance().isPaused())
    {
      ConnectivityMonitor localConnectivityMonitor = ConnectivityMonitor.getInstance();
      int i = NetworkStatus.getNetworkType(paramContext);
      // Holds the monitor lock so the listener list is not changed while it is being walked.
      synchronized (ConnectivityMonitor.lock)
      {
        for (ConnectivityMonitor.ConnectivityListener localListener : localConnectivityMonitor.listeners)
        {
          // A failing listener is ignored so the remaining listeners still receive the change.
          try
          {
            localListener.onChanged(i);
          }
          catch (Exception localException)
          {
          }
        }
      }
    }
  }
}
