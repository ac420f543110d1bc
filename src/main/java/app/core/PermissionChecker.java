package app.core;

import android.content.Context;

/**
 * Checks whether a permission is granted in a context.
 */
public interface PermissionChecker {
	public boolean hasPermission(Context ctx, String permission);
}
