/*
 * A plain holder for the values used to build one notification. The icon defaults to a scanning
 * drawable and the action list starts empty; other fields keep Java defaults.
 */
package app.core;

import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import com.telteno.ms.cyberior.R;

import java.util.LinkedList;

public final class NotificationData {
  LinkedList<NotificationCompat.Action> actions = new LinkedList<>();
  String actionLabel;
  String channelId;
  int accentColor;
  public PendingIntent contentIntent;
  int iconResId = R.drawable.ultralight_notification_scanning_icon;
  int priority;
  String subtext;
  String ticker;
  String title;
  String text;
}
