/*
 * Holds the title, subtitle, icon and the visible and enabled flags used to draw one list entry.
 */
package app.core;

import android.graphics.drawable.BitmapDrawable;

/**
* Display data for a single list entry.
*/
public final class ListItem {
	public CharSequence subtitle;
	public String title;
    public BitmapDrawable icon;
	public boolean visible;
	public boolean enabled;
};
