/*
 * Turns a notification id plus its arguments into texts, a channel and a priority, and then into a
 * posted Android notification. showNotification runs createMessage, which picks string resources
 * and per-id overrides, and passes the result to buildNotification. buildNotification first makes
 * sure the channels exist and then fills a NotificationCompat builder. createNotificationChannels
 * and channelIdFor tie the channel ids to the settings switches, and update reports the current
 * notification state to tracking. The only state shared by the methods is the context and the
 * system NotificationManager fetched once in the constructor.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telteno.ms.cyberior.R;
import com.telteno.ms.push.PushNotificationMessage;
import com.telteno.ms.tracking.TrackingHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and posts the app's notifications. Each notification is posted under the negative id
 * its caller passes, so the same id replaces it and notificationManager.cancel(id) removes it.
 */
public class NotificationHelper {
    /**
     * The system keeps a channel's user settings under its id, so changing one of these ids
     * creates a new channel with default settings.
     */
    static final String CHANNEL_GENERAL = "fsms_general";
    static final String CHANNEL_STATUS = "fsms_status";
    static final String CHANNEL_WIFI_WARNING = "fsms_wifi_warning";
    static final String CHANNEL_PUSH = "fsms_push";
    static final String CHANNEL_INSTALLED_APP_SAFE = "fsms_installed_app_safe";
    static final String CHANNEL_TRUSTED_BANKING = "fsms_trusted_banking";
    static final String CHANNEL_BROWSER_ENFORCEMENT = "fsms_browser_enforcement";

    public final Context context;
    /**
     * Fetched once and used both to post notifications and to list channels in update.
     */
    public final NotificationManager notificationManager;

    /**
     * Positions of the arguments of the family rules notification (id -45).
     */
    public enum FamilyRulesField {
        /**
         * Only the order matters. familyRule reads the argument at ordinal(), so reordering the
         * constants changes which argument each one reads.
         */
        TIME_REMAINING,
        IS_TIME_LIMITS_ENABLED,
        IS_BED_TIME,
        END_TIME_OF_BED_TIME,
        IS_DAILY_LIMIT_ENABLED
    }

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts the notification of the given id; ids that have no notification show nothing.
     */
    public void showNotification(int id, Object... args) {
        // A null result means the id has no notification, so nothing is posted.
        NotificationData data = createMessage(id, args);
        if (data != null) {
            notificationManager.notify(id, buildNotification(data));
        }
    }

    /**
     * The texts, channel and priority of the notification with the given id; null for an id that
     * has no notification.
     */
    public NotificationData createMessage(int id, Object... args) {
        // Every id starts on the general channel at default priority, and each case overrides only
        // what differs. An id that only calls setTexts therefore posts on the general channel.
        NotificationData data = new NotificationData();
        data.channelId = CHANNEL_GENERAL;
        data.priority = NotificationCompat.PRIORITY_DEFAULT;
        // Several ids share a case. Any id not listed, including zero and every positive id,
        // reaches default.
        switch (id) {
            case -2:
                setTexts(data, R.string.notification_expires_soon_title, R.string.notification_expires_soon_text);
                data.channelId = CHANNEL_STATUS;
                break;
            case -20:
                setTexts(data, R.string.notification_expired_title, R.string.notification_expired_text);
                data.channelId = CHANNEL_STATUS;
                break;
            case -3:
                // Arguments: the new version and its download size in kilobytes.
                data.title = context.getString(R.string.notification_update_available_title);
                // Needs at least two arguments; with fewer, ArrayIndexOutOfBoundsException is
                // thrown before anything is posted.
                data.text = context.getString(R.string.notification_update_available_text, args[0], args[1]);
                break;
            case -4:
                setTexts(data, R.string.notification_update_ready_title, R.string.notification_update_ready_text);
                break;
            case -5:
                setTexts(data, R.string.notification_infection_title, R.string.notification_infection_text);
                // -5 is the only id raised to high priority. From Android O on, the importance of
                // the channel counts instead of this value.
                data.priority = NotificationCompat.PRIORITY_HIGH;
                break;
            // The three ids share the scanning texts, so they look the same to the user and differ
            // only in which posted notification they replace or cancel.
            case -6:
            case -9:
            case -24:
                setTexts(data, R.string.notification_scanning_title, R.string.notification_scanning_text);
                data.channelId = CHANNEL_STATUS;
                data.priority = NotificationCompat.PRIORITY_LOW;
                break;
            case -18:
                // Arguments: the promotion's name and the address it opens.
                data.title = String.valueOf(args[0]);
                data.text = context.getString(R.string.notification_promotion_text);
                break;
            case -22:
                setTexts(data, R.string.notification_uninstall_title, R.string.notification_uninstall_text);
                break;
            case -23:
                setTexts(data, R.string.notification_protection_on_title, R.string.notification_protection_on_text);
                data.channelId = CHANNEL_STATUS;
                data.priority = NotificationCompat.PRIORITY_LOW;
                break;
            case -27:
                setTexts(data, R.string.notification_problems_title, R.string.notification_problems_text);
                break;
            case -29:
                // The caller may pass its own text as the first argument.
                setTexts(data, R.string.notification_location_off_title, R.string.notification_location_off_text);
                // With no arguments, or a null first argument, the fixed location-off text stays.
                if (args.length > 0 && args[0] != null) {
                    data.text = String.valueOf(args[0]);
                }
                break;
            case -30:
                setTexts(data, R.string.notification_remote_settings_title, R.string.notification_remote_settings_text);
                break;
            case -31:
                setTexts(data, R.string.notification_purchase_error_title, R.string.notification_purchase_error_text);
                break;
            case -32:
                setTexts(data, R.string.notification_purchase_success_title, R.string.notification_purchase_success_text);
                break;
            case -33:
                setTexts(data, R.string.notification_billing_unavailable_title, R.string.notification_billing_unavailable_text);
                break;
            case -40:
                setTexts(data, R.string.notification_subscription_key_title, R.string.notification_subscription_key_text);
                break;
            case -42:
                setTexts(data, R.string.notification_parenting_hint_title, R.string.notification_parenting_hint_text);
                break;
            case -43:
                setTexts(data, R.string.notification_licence_reset_title, R.string.notification_licence_reset_text);
                break;
            case -44:
                setTexts(data, R.string.notification_browsing_protection_title, R.string.notification_browsing_protection_text);
                data.channelId = CHANNEL_STATUS;
                data.priority = NotificationCompat.PRIORITY_LOW;
                break;
            case -45:
                // Arguments are indexed by FamilyRulesField; unset positions are null.
                setTexts(data, R.string.notification_family_rules_title, R.string.notification_family_rules_text);
                // Bedtime wins over the limits: with IS_BED_TIME true, the end time is used
                // whatever the limit flags say. For example, args {30, true, true, "22:00"} give
                // the bedtime text with "22:00". A missing or non-Boolean flag counts as false.
                if (Boolean.TRUE.equals(familyRule(args, FamilyRulesField.IS_BED_TIME))) {
                    data.text = context.getString(R.string.notification_family_rules_bedtime_text,
                            familyRule(args, FamilyRulesField.END_TIME_OF_BED_TIME));
                } else if (Boolean.TRUE.equals(familyRule(args, FamilyRulesField.IS_TIME_LIMITS_ENABLED))
                        || Boolean.TRUE.equals(familyRule(args, FamilyRulesField.IS_DAILY_LIMIT_ENABLED))) {
                    // Reached when it is not bedtime and at least one limit flag is TRUE, for
                    // example args {30, false, false, null, true}. With neither flag set, the
                    // default family rules text stays.
                    data.text = context.getString(R.string.notification_family_rules_time_limits_text);
                }
                data.channelId = CHANNEL_STATUS;
                data.priority = NotificationCompat.PRIORITY_LOW;
                break;
            case -46:
            case -47:
                setTexts(data, R.string.notification_child_profile_title, R.string.notification_child_profile_text);
                data.channelId = CHANNEL_STATUS;
                data.priority = NotificationCompat.PRIORITY_LOW;
                break;
            case -48: {
                // Arguments: the push message and the raw data it was built from.
                PushNotificationMessage message = (PushNotificationMessage) args[0];
                data.title = message.title;
                data.text = message.body;
                // The label only becomes a button if a content intent is set on data before
                // buildNotification runs.
                data.actionLabel = message.buttonTitle;
                data.channelId = CHANNEL_PUSH;
                break;
            }
            case -49:
                setTexts(data, R.string.notification_sign_in_required_title, R.string.notification_sign_in_required_text);
                break;
            case -50:
                setTexts(data, R.string.notification_sidegrade_title, R.string.notification_sidegrade_text);
                break;
            case -51:
                setTexts(data, R.string.notification_eula_updated_title, R.string.notification_eula_updated_text);
                break;
            case -52:
                setTexts(data, R.string.notification_background_restricted_title, R.string.notification_background_restricted_text);
                break;
            default:
                // Returns before the ticker is set, so callers of createMessage must check for
                // null.
                return null;
        }
        // The ticker always repeats the title, including a title taken from a push message.
        data.ticker = data.title;
        return data;
    }

    private void setTexts(NotificationData data, int titleResId, int textResId) {
        // Resources resolve in the context's current locale when the message is created, not when
        // it is shown.
        data.title = context.getString(titleResId);
        data.text = context.getString(textResId);
    }

    private static Object familyRule(Object[] args, FamilyRulesField field) {
        // Returns null for a position past the end of args, so callers may pass fewer arguments
        // than there are constants. For example, three arguments leave END_TIME_OF_BED_TIME
        // (ordinal 3) null.
        return args.length > field.ordinal() ? args[field.ordinal()] : null;
    }

    /**
     * Also creates the channels if they don't exist yet, so a notification built before the app
     * finished starting (e.g. a service's foreground notification) has its channel.
     */
    public Notification buildNotification(NotificationData data) {
        // Runs on every build. Without force, each channel that already exists costs only one
        // lookup.
        createNotificationChannels(context, false);
        // BigTextStyle repeats the text so that a long message can be expanded instead of cut to
        // one line. Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, data.channelId)
                .setSmallIcon(data.iconResId)
                .setContentTitle(data.title)
                .setContentText(data.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.text))
                .setTicker(data.ticker)
                .setSubText(data.subtext)
                .setPriority(data.priority)
                .setContentIntent(data.contentIntent)
                .setAutoCancel(true);
        // Zero means no accent color was chosen, so the builder keeps its default color.
        if (data.accentColor != 0) {
            builder.setColor(data.accentColor);
        }
        // The action label names a button that does what tapping the notification does.
        if (data.actionLabel != null && data.contentIntent != null) {
            builder.addAction(0, data.actionLabel, data.contentIntent);
        }
        // Extra actions are added after the label button, so that button, when present, is always
        // the first action.
        for (NotificationCompat.Action action : data.actions) {
            builder.addAction(action);
        }
        return builder.build();
    }

    /**
     * Creates the app's channels from Android O on. Without force, channels that already exist are
     * left as they are; with force they are written again, so their names follow the current
     * language.
     */
    public static void createNotificationChannels(Context context, boolean force) {
        // Channels only exist from Android O on, so earlier releases return at once and rely on
        // each notification's priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status channel gets low importance, so the scanning, protection and family
        // notifications appear without sound. All other channels use default importance.
        createChannel(context, manager, force, CHANNEL_GENERAL, R.string.notification_channel_general, NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(context, manager, force, CHANNEL_STATUS, R.string.notification_channel_status, NotificationManager.IMPORTANCE_LOW);
        createChannel(context, manager, force, CHANNEL_WIFI_WARNING, R.string.notification_channel_wifi_warning, NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(context, manager, force, CHANNEL_PUSH, R.string.notification_channel_push, NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(context, manager, force, CHANNEL_INSTALLED_APP_SAFE, R.string.notification_channel_installed_app_safe, NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(context, manager, force, CHANNEL_TRUSTED_BANKING, R.string.notification_channel_trusted_banking, NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(context, manager, force, CHANNEL_BROWSER_ENFORCEMENT, R.string.notification_channel_browser_enforcement, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The channel that a notification switch of the settings (an FsmsNotification constant) stands
     * for; null for SHOW_APP_NOTIFICATIONS, which has no channel of its own.
     */
    public static String channelIdFor(Enum<?> notification) {
        // Matches on the constant's name, so any enum with these names maps the same way. Every
        // other name, SHOW_APP_NOTIFICATIONS included, gives null.
        switch (notification.name()) {
            case "SHOW_WIFI_WARN_NOTIFICATION":
                return CHANNEL_WIFI_WARNING;
            case "SHOW_IN_APP_PUSH_NOTIFICATION":
                return CHANNEL_PUSH;
            case "SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION":
                return CHANNEL_INSTALLED_APP_SAFE;
            case "SHOW_TRUSTED_BANKING_SITE_NOTIFICATION":
                return CHANNEL_TRUSTED_BANKING;
            case "SHOW_BROWSER_ENFORCEMENT_NOTIFICATION":
                return CHANNEL_BROWSER_ENFORCEMENT;
            default:
                return null;
        }
    }

    private static void createChannel(Context context, NotificationManager manager, boolean force, String id, int nameResId, int importance) {
        // getNotificationChannel returns null for an id that has not been created yet, which is
        // the only case the non-forced call fills in.
        if (force || manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(new NotificationChannel(id, context.getString(nameResId), importance));
        }
    }

    /**
     * Reports whether the app's notifications are on and the importance of each channel (tracking
     * id 80).
     */
    public void update() {
        JSONObject status = new JSONObject();
        try {
            // This is the app-wide switch. A single channel can still be turned off, which shows
            // below as an importance of NotificationManager.IMPORTANCE_NONE.
            status.put("notifications_enabled", NotificationManagerCompat.from(context).areNotificationsEnabled());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    // Each channel id becomes a key next to notifications_enabled, with its
                    // importance as an integer value.
                    status.put(channel.getId(), channel.getImportance());
                }
            }
        } catch (JSONException ignored) {
        }
        // Sent even when a put failed, so the report then holds only the keys written before the
        // failure.
        TrackingHelper.getInstance().track(80, status);
    }
}
