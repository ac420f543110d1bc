/*
 * Manages the scanning service's foreground notification. incrementAndShow and decrementActive
 * count active scans: the first shows the scanning text, and when the count reaches zero the
 * service either leaves foreground mode or, if paused, switches to a notification titled with the
 * app name. pauseNotification and resumeNotification toggle the paused flag and change the
 * notification only when no scan is active. These state methods are synchronized and return at
 * once when ULSETT_z33 is set.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.telteno.ms.cyberior.R;
import com.telteno.ufo.SettingException;
import com.telteno.ufo.UltraLightServiceBase;

public final class Scheduler
{
  /**
   * Number of incrementAndShow calls not yet matched by decrementActive; it never drops below
   * zero.
   */
  private int activeCount;
  private int iconRes;
  String scanningText;
  private final int colorRes;
  public String appName;
  public String channelId;
  public NotificationCompat.Builder builder;
  public Context context;
  public Intent contentIntent;
  public Notification notification = null;
  public UltraLightServiceBase service;
  public boolean paused;

  public Scheduler(Context c,
                   UltraLightServiceBase svc)
  {
    context = c;
    iconRes = R.drawable.ultralight_notification_scanning_icon;
    service = svc;
    activeCount = 0;

    Resources res = context.getResources();
    // Looked up by name so the host app can supply it; a missing resource gives resId 0 and an
    // empty scanning text.
    int resId = res.getIdentifier("ultralight_notification_scanning", "string",
      context.getPackageName());
    scanningText = resId != 0 ? res.getString(resId) : "";
    resId = context.getResources().getIdentifier(
      "ultralight_notification_icon_color", "color",
      context.getPackageName());
    colorRes = resId;
    Resources resources = context.getResources();
    resId = resources.getIdentifier("ultralight_notification_channel_id", "string", context.getPackageName());
    String cId = (resId != 0) ? resources.getString(resId) : "";
    channelId = cId;
    Context context = this.context;
    builder = new NotificationCompat.Builder(context, channelId);

    // On Android O and later, each of the two fixed channel ids is deleted if it exists, unless it
    // equals the configured channelId.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (!("com.telteno.ufo".equals(cId))) {
        NotificationManager mNotificationManager =
          (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = mNotificationManager.getNotificationChannel("com.telteno.ufo");

        if (channel != null) {
          mNotificationManager.deleteNotificationChannel("com.telteno.ufo");
        }
      }

      if (!("com.telteno.ufo.2".equals(cId))) {
        NotificationManager mNotificationManager =
          (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = mNotificationManager.getNotificationChannel("com.telteno.ufo.2");

        if (channel != null) {
          mNotificationManager.deleteNotificationChannel("com.telteno.ufo.2");
        }
      }
    }

    this.paused = false;

    final PackageItemInfo applicationInfo = context.getApplicationInfo();

    try {
      // A labelRes of 0 means the label is a plain string; if the resource is not found, appName
      // stays null.
      if (applicationInfo.labelRes == 0) {
        appName = applicationInfo.nonLocalizedLabel.toString();
      } else {
        appName = context.getString(applicationInfo.labelRes);
      }
    } catch (Resources.NotFoundException e) {
    }
  }

  public final synchronized void incrementAndShow()
  {
    if (UltralightSettings.getInstance().getBoolean("ULSETT_z33")) {
      return;
    }

    final Notification innerNotification = buildNotification(this.scanningText, this.builder);
    activeCount += 1;
    // Each call posts under the same id, 342424, so repeated scans update one notification instead
    // of stacking.
    service.startForegroundMode(342424, innerNotification);
  }

  /**
   * True while at least one scan keeps the scanning notification up.
   */
  public final synchronized boolean isActive()
  {
    return activeCount > 0;
  }

  public final synchronized void pauseNotification()
  {
    if (UltralightSettings.getInstance().getBoolean("ULSETT_z33")) {
      return;
    }

    if (paused) {
      return;
    }

    // The flag is recorded even while scans run, so decrementActive can switch to the paused
    // notification when the last scan ends.
    paused = true;

    if (activeCount > 0) {
      return;
    }

    // With no scan active, the service stays in the foreground with a notification titled by the
    // app name.
    final Notification innerNotification = buildNotification(this.appName, this.builder);
    service.startForegroundMode(342424, innerNotification);
  }

  public final synchronized void resumeNotification()
  {
    if (UltralightSettings.getInstance().getBoolean("ULSETT_z33")) {
      return;
    }

    if (!paused) {
      return;
    }

    paused = false;

    if (activeCount > 0) {
      return;
    }

    // Only leaves foreground mode when no scan still needs the scanning notification.
    service.stopForegroundMode();
  }

  public final Notification buildNotification(String text, NotificationCompat.Builder builder1)
  {
    // Sets the title on builder1 and the icon, color, ongoing flag and tap intent on the shared
    // builder, then builds from the shared builder.
    final Intent cintent = getContentIntent();
    builder1.setContentTitle(text);
    builder.setSmallIcon(iconRes);
    // A colorRes of 0 means the color resource was not found, so no color is set.
    if (colorRes != 0) {
      builder.setColor(getColor());
    }
    builder.setOngoing(true);
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for request code 0, so the tap target
    // follows the current content intent.
    builder.setContentIntent(PendingIntent.getActivity(context, 0, cintent, PendingIntent.FLAG_CANCEL_CURRENT));
    return builder.build();
  }

  private int getColor() {
    final Resources res = context.getResources();
    int result = 0;

    try {
      result = res.getColor(colorRes);
    } catch (Resources.NotFoundException nfe) {
    }

    return result;
  }

  private Intent getContentIntent()
  {
    // The parsed intent is cached after the first successful parse; an empty setting leaves it
    // null, so later calls read the setting again.
    if (contentIntent == null) {
      String actionUri = "";

      try {
        actionUri = UltralightSettings.getInstance().getString("ULSETT_z16");
        if (!TextUtils.isEmpty(actionUri)) {
          // A URI that fails to parse is erased from settings in the catch below, and an empty
          // Intent is used instead.
          contentIntent = Intent.parseUri(actionUri, 0);
        }
      }
      catch (SettingException ex) {
      } catch (Exception e) {
        // Intent parse error
        UltralightSettings.getInstance().setString("ULSETT_z16", "");
        contentIntent = null;
      }
    }

    return contentIntent != null ? contentIntent : new Intent();
  }

  public final synchronized void decrementActive()
  {
    if (UltralightSettings.getInstance().getBoolean("ULSETT_z33")) {
      return;
    }

    boolean show = true;

    // Unmatched decrements are ignored: at zero the count stays zero and the notification is left
    // alone.
    if (activeCount > 0) {
      activeCount -= 1;
    } else {
      show = false;
    }

    if (activeCount != 0) {
      show = false;
    }

    if (show) {
      // paused is cleared first because pauseNotification returns early when it is already set;
      // the call then sets it again, so going from 1 to 0 scans while paused keeps foreground mode
      // with the app-name title.
      if (paused) {
        paused = false;
        pauseNotification();
      } else {
        service.stopForegroundMode();
      }
    }
  }
}
