package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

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
      // Holds the monitor lock so other threads don't change the listener list while it is walked;
      // a copy is walked, as a listener may remove itself when it is told.
      synchronized (ConnectivityMonitor.lock)
      {
        for (ConnectivityMonitor.ConnectivityListener localListener : new ArrayList<ConnectivityMonitor.ConnectivityListener>(localConnectivityMonitor.listeners))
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
