/*
 * Keeps per-type notification switches as one int bitmask under
 * ApplicationSettings.Key.APP_NOTIFICATIONS, with one bit per constant at its ordinal. setEnabled
 * reads the mask from the cached SecureStore, flips this constant's bit and writes the mask back.
 * Before Android O, isEnabled reads the same mask. From O on, it asks the system whether
 * notifications are allowed and checks this constant's channel from getChannel. toBitmask and
 * fromBitmask convert between the mask and an EnumSet.
 */
package com.telteno.ms.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.EnumSet;

import app.core.NotificationHelper;
import app.core.ServiceLocator;
import app.core.SecureStore;

public enum FsmsNotification
{
  /**
   * Turning this switch on or off also turns the connection service on or off, so the stored flag
   * and the service match.
   */
  SHOW_APP_NOTIFICATIONS, SHOW_WIFI_WARN_NOTIFICATION {
    @Override
    public final void setEnabled(final boolean isEnabled) {
      super.setEnabled(isEnabled);
      ServiceLocator.getInstance().getConnectionService().setEnabled(isEnabled);
    }
  },
  /**
   * Besides storing the flag, this reports the new state through TrackingHelper.
   */
  SHOW_IN_APP_PUSH_NOTIFICATION {
    @Override
    public final void setEnabled(final boolean isEnabled) {
      super.setEnabled(isEnabled);

      // Send notification tracking

      TrackingHelper.getInstance().track(46, isEnabled);
    }
  },
  SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION,
  SHOW_TRUSTED_BANKING_SITE_NOTIFICATION,
  SHOW_BROWSER_ENFORCEMENT_NOTIFICATION;
  /**
   * Read-modify-write: only this constant's bit changes, and the other stored switches keep their
   * values.
   */
  public void setEnabled(final boolean isEnabled) {
    final SecureStore store = ApplicationSettings.loadCache();
    final EnumSet<FsmsNotification> data = fromBitmask(ApplicationSettings.loadCache()
        .getInt(ApplicationSettings.Key.APP_NOTIFICATIONS));
    if (isEnabled) {
      data.add(this);
    } else {
      data.remove(this);
    }
    store.putRaw(ApplicationSettings.Key.APP_NOTIFICATIONS, store.gson.toJson(toBitmask(data), int.class));
  }

  public final boolean isEnabled() {
    // Only on older platforms does the stored bit decide; from O on, the user's system settings
    // decide.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return fromBitmask(ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS)).contains(this);
    }

    if (this == SHOW_APP_NOTIFICATIONS) {
      return true;
    }

    if (!new NotificationHelper(MobileSecurityApplication.getAppContext()).notificationManager.areNotificationsEnabled()) {
      return false;
    }

    final NotificationChannel channel = getChannel();
    if (channel != null) {
      // Importance LOW or higher counts as enabled, while MIN or NONE counts as switched off.
      if (channel.getImportance() >= NotificationManager.IMPORTANCE_LOW) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }

  }

  /**
   * True when any bit is missing, e.g. a stored 61 lacks bit 1 (SHOW_WIFI_WARN_NOTIFICATION), so
   * this returns true.
   */
  public static boolean hasDisabledNotifications() {
    return !fromBitmask(ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.APP_NOTIFICATIONS))
        .containsAll(EnumSet.allOf(FsmsNotification.class));
  }

  public final NotificationChannel getChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return null;
    }
    // SHOW_APP_NOTIFICATIONS has no channel of its own, so no channel is looked up for it.
    if (this == SHOW_APP_NOTIFICATIONS) {
      return null;
    }

    final String channelId = NotificationHelper.channelIdFor(this);

    final NotificationManager mgr = (NotificationManager) MobileSecurityApplication.getAppContext().getSystemService(
        Context.NOTIFICATION_SERVICE);
    return mgr.getNotificationChannel(channelId);
  }

  /**
   * All six ordinals give 63; clearing bit 1 for the Wi-Fi warning leaves 61.
   */
  public static int getAllNotificationsMask() {
    final EnumSet<FsmsNotification> notificationsToShow = EnumSet.allOf(FsmsNotification.class);
    MobileSecurityApplication.getAppContext();
    notificationsToShow.remove(SHOW_WIFI_WARN_NOTIFICATION);
    return toBitmask(notificationsToShow);
  }

  // helper functions to store an EnumSet as an int bitmask
  public static int toBitmask(EnumSet<FsmsNotification> data) {
    // -1 marks a null set, and fromBitmask turns any negative mask back into null.
    if (data == null)
      return -1;
    data.remove(null);
    int result = 0;
    // Bits follow declaration order, so reordering or inserting constants changes the meaning of
    // masks that are already stored.
    for (FsmsNotification d : data)
      result |= 1 << d.ordinal();
    return result;
  }

  public static EnumSet<FsmsNotification> fromBitmask(final int bitmask) {
    if (bitmask < 0)
      return null;

    int data = bitmask;
    final EnumSet<FsmsNotification> result = EnumSet.noneOf(FsmsNotification.class);
    // Each pass takes the lowest set bit and clears it; e.g. 5 (0b101) yields ordinals 0 and 2,
    // SHOW_APP_NOTIFICATIONS and SHOW_IN_APP_PUSH_NOTIFICATION.
    while (data != 0) {
      final int which = Integer.numberOfTrailingZeros(data);
      data ^= Integer.lowestOneBit(data);
      result.add(values()[which]);
    }
    return result;
  }
}
