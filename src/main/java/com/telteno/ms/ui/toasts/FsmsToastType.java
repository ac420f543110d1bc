/*
 * Maps each toast kind to one FsmsNotification, and isEnabled simply asks that notification, so
 * turning the setting off silences every toast of that kind. Adding a kind needs only a new
 * constant naming its notification.
 */
package com.telteno.ms.ui.toasts;

import com.telteno.ms.settings.FsmsNotification;

/**
 * The kinds of toast; each follows the notification setting (and on Android O and later the
 * notification channel) named beside it, which decides whether it is shown and which sound it plays.
 */
public enum FsmsToastType {
  TOAST_BANKING(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION),
  TOAST_SAFE_APP(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION),
  TOAST_BROWSER_ENFORCEMENT(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION),
  // Time limits have no setting of their own: they follow the app's notification switch.
  TOAST_TIME_LIMITS(FsmsNotification.SHOW_APP_NOTIFICATIONS);

  public final FsmsNotification notification;

  FsmsToastType(FsmsNotification notification) {
    this.notification = notification;
  }

  public boolean isEnabled() {
    return notification.isEnabled();
  }
}
