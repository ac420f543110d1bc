package app.core;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Watches which task comes to the front and delivers it through a callback: setCallback starts
 * the delivery, stop ends it.
 */
public interface InterceptionGate {
	
	public static interface InterceptionCallback {
		
		public void onTaskReady(TaskInfo task);
	}
	
	public boolean stop();
	
	public boolean setCallback(InterceptionCallback callback);
	
	public boolean isActive();
}
