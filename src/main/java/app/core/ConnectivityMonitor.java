/*
 * Keeps one process-wide list of connectivity listeners, guarded by a static lock. Adding the
 * first listener registers a StateChangeReceiver with the application context for
 * connectivity-change broadcasts. Removing the last listener unregisters it, so the receiver is
 * registered only while at least one listener is held.
 */
package app.core;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.LinkedList;

public final class ConnectivityMonitor {
	public interface ConnectivityListener { public void onChanged(int networkType); }
	
	private static ConnectivityMonitor instance = null;
	static Object lock = new Object();
	
	LinkedList<ConnectivityListener> listeners;
    StateChangeReceiver receiver;
	
	public ConnectivityMonitor()
	{
		listeners = new LinkedList<ConnectivityListener>();
		receiver = null;
	}
	
	public static ConnectivityMonitor getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new ConnectivityMonitor();
		}
		return instance;
	}

	public final boolean addListener(ConnectivityListener pListener)
	{
		boolean result = false;
		synchronized (lock)
		{
			// Null and duplicate listeners are rejected and the call returns false; the receiver
			// is created only when the first valid listener arrives.
			if (pListener != null && listeners != null && !listeners.contains(pListener))
			{
				if (receiver == null)
				{
					receiver = new StateChangeReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
					MobileSecurityApplication.getAppContext().registerReceiver(receiver, filter);
				}
				result = listeners.add(pListener);
			}
		}
		return result; 
	}

	public final boolean removeListener(ConnectivityListener pListener)
	{
		boolean result = false;
		synchronized (lock)
		{
			if (pListener != null && listeners != null) {
				result = listeners.remove(pListener);
                // The receiver is set back to null after unregistering, so a later addListener
                // registers a fresh one.
                if (listeners.size() == 0 && receiver != null) {
                    MobileSecurityApplication.getAppContext().unregisterReceiver(receiver);
                    receiver = null;
                }
            }
		}
		return result;
	}
	
}
