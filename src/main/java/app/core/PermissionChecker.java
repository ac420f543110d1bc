package app.core;

import android.content.Context;

/**
 * A handler of the push filter list (UserAgentFilters): takes a message text and returns whether
 * it recognised and handled a command in it.
 */
public interface PermissionChecker {
	public boolean handleMessage(Context ctx, String message);
}
