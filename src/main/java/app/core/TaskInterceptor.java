/*
 * Defines what an interceptor offers for a task: deciding whether to take it over, reporting it to
 * an ActivityInterceptionListener, and handing back a task it put off.
 */
package app.core;

import com.telteno.activitymonitor.TaskInfo;

/**
 * An interceptor that may redirect or block a task, report it, and hold a task for later handling.
 */
public interface TaskInterceptor {
	
	/**
	 * @param task - Candidate for interception.
	 * @return True if the calling component should <b>not</b> launch this activity itself (that is, the given task was handled by the
	 *         interceptor).
	 */
	public boolean enforce(TaskInfo task);
	
	public void notifyListener(ActivityInterceptionListener listener, TaskInfo task);
	
	/**
	 * Returns a deferred task to handle now, or null if there is none.
	 */
	public TaskInfo getPendingTask(boolean force);
}
