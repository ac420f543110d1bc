package app.core;

import com.telteno.activitymonitor.TaskInfo;

/**
 * Decides whether pending tasks can be intercepted and delivers them through a callback.
 */
public interface InterceptionGate {
	
	public static interface InterceptionCallback {
		
		public void onTaskReady(TaskInfo task);
	}
	
	public boolean canIntercept();
	
	public boolean setCallback(InterceptionCallback callback);
	
	public boolean isActive();
}
