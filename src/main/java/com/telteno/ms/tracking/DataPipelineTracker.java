/*
 * Turns numeric tracking ids and their positional parameters into Analytics views, clicks,
 * application actions, metrics and settings updates. The constructor wires the instance in: it
 * becomes the DiagnosticLog sink, initialises Analytics, sends tenant and license data, and
 * registers with DoormanHelper, SessionHelper and the ApplicationSettings cache, whose key changes
 * come back through onValue. track dispatches on the id, and each case reads parameters by fixed
 * position, so callers must pass them in the order that case expects. An id with no case, such as
 * 1, 10 or 40 sent elsewhere in this package, produces nothing here.
 */
package com.telteno.ms.tracking;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.doorman.DoormanHelperListener;
import com.telteno.ms.doorman.DoormanServicesJSON;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.AppData;
import app.core.Analytics;
import app.core.DiagnosticLog;
import app.core.ErrorInfo;
import app.core.InfectionMonitor;
import app.core.Metrics;
import app.core.NotificationHelper;
import app.core.ProtectionManager;
import app.core.SessionHelper;
import app.core.UserId;
import app.core.ValueCallback;
import app.core.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPipelineTracker implements ITrackingHelper, DiagnosticLog.LogSink, ValueCallback, SessionHelper.Listener {
    /**
     * Set by the first id-0 call so that trackLaunchForced runs once per instance; it is read and
     * written only inside the synchronized track.
     */
    private boolean initialized = false;
    /**
     * Copies the analytics service URL, headers and params from the loaded Doorman services into
     * Analytics; within this class it is the only place those values are set.
     */
    private final DoormanHelperListener doormanListener = new DoormanHelperListener() {
        @Override
        public void onServicesLoaded(DoormanServicesJSON json) {
            Analytics.setHeaders(json.allowed_apis.dis2.analytics.serviceUrl, json.allowed_apis.dis2.analytics.headers, json.allowed_apis.dis2.analytics.params);
        }
    };

    /**
     * Package-private. The log sink is installed first, and tenant and license data are sent right
     * after Analytics.init; the DoormanHelper, SessionHelper and settings listeners are registered
     * only after that, so their callbacks cannot run first.
     */
    DataPipelineTracker(Context context) {
        DiagnosticLog.setSink(this);

        Analytics.init(context);

        sendTenantInfo();

        DoormanHelper.getInstance().listeners.add(doormanListener);

        SessionHelper.addListener(this);
        trackLicenseInfo();
        ApplicationSettings.loadCache().addListener(this);
    }

    @Override
    public synchronized void track(int trackingId, Object... parameters) {
        switch(trackingId) {
            // Any resumed TrackableActivity lands here. The first call also forces the launch
            // event. A screen name "settings" becomes the view "msclient:view:settings", while a
            // null name records no view.
            case 0: {
                if (!initialized) {
                    Analytics.trackLaunchForced();
                    initialized = true;
                }
                if (parameters[0] instanceof TrackableActivity) {
                    TrackableActivity activity = (TrackableActivity) parameters[0];
                    String screenName = activity.getScreenName();
                    if (screenName != null) {
                        Analytics.trackView("msclient:view:" + screenName);
                    }
                }
            } break;

            // The view name comes from the ITrackableView's getTrackableName with the same
            // "msclient:view:" prefix; any other parameter type is ignored.
            case 5: {
                if (parameters[0] instanceof TrackingHelper.ITrackableView) {
                    Analytics.trackView("msclient:view:" + ((TrackingHelper.ITrackableView) parameters[0]).getTrackableName());
                }
            } break;

            case 25: {
                Analytics.trackApplicationAction("msclient.action.app_process_created", (JSONObject)null, (ErrorInfo)null, false);
            } break;

            case 54: {
                Analytics.trackApplicationAction("family_rules_not_supported", (JSONObject)null, (ErrorInfo)null, false);
            } break;

            case 53: {
                Analytics.trackApplicationAction("family_rules_enabled_adult", (JSONObject)null, (ErrorInfo)null, false);
            } break;

            case 47: {
                Analytics.trackApplicationAction("family_rules_enabled_child", (JSONObject)null, (ErrorInfo)null, false);
            } break;

            case 48: {
                Analytics.trackView("msclient:view:digiparenting_switch_user_init");
            } break;

            // parameters[0] is the result string. Only when it equals "error" is parameters[1]
            // read, as the message of an ErrorInfo with category OTHER; any other result sends a
            // null error.
            case 49: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("result", parameters[0]);
                } catch (JSONException ignored) {}
                ErrorInfo error = parameters[0].equals("error") ? new ErrorInfo((String) parameters[1], ErrorInfo.Category.OTHER) : null;
                Analytics.trackApplicationAction("msclient:digiparenting:switch_user:finish", payload, error, false);
            } break;

            case 50: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("digiparenting_enabled", parameters[0]);
                } catch (JSONException ignored) {}
                Analytics.trackApplicationAction("msclient:parental_control:time_limit_reached", payload, null, false);
            } break;

            case 51: {
                Analytics.trackApplicationAction("msclient:digiparenting:cosmos_refresh_push_msg_received", new JSONObject(), null, false);
            } break;

            case 52: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("response_code", parameters[0]);
                } catch (JSONException ignored) {}
                Analytics.trackApplicationAction("msclient:digiparenting:cosmos_settings_received", payload, null, false);
            } break;

            // Expects the type, the opt-out value and the campaign id, in that order. The type is
            // lower-cased with Locale.US, so "PROMO" is sent as "promo", and the result does not
            // depend on the device locale.
            case 41: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("push_notification_type", String.valueOf(parameters[0]).toLowerCase(Locale.US));
                    payload.put("opt-out", parameters[1]);
                    payload.put("pns_campaign_id", parameters[2]);
                } catch (JSONException e) {}
                Analytics.trackApplicationAction("msclient:push_notification:received", payload, null, true);
            } break;

            // Cases 42, 43 and 55 record which push dialog button was used (back, action or
            // close). Case 44 records a tap on the system notification, which SafeBrowserTracker
            // sends with type, button URL and campaign id.
            case 42: {
                Analytics.trackClickForced("msclient:view:dialog:push_notification", "back_button", buildPushNotificationPayload(parameters), true);
            } break;

            case 43: {
                Analytics.trackClickForced("msclient:view:dialog:push_notification", "action_button", buildPushNotificationPayload(parameters), true);
            } break;

            case 55: {
                Analytics.trackClickForced("msclient:view:dialog:push_notification", "close_button", buildPushNotificationPayload(parameters), true);
            } break;

            case 44: {
                Analytics.trackClickForced("msclient:system:push_notification", "notification", buildPushNotificationPayload(parameters), true);
            } break;

            // TextUtils.isEmpty covers both null and "", so a missing id changes nothing.
            // Otherwise the user id is set before the sign-in and launch events, so both carry it.
            case 45: {
                String userId = (String) parameters[0];
                if (!TextUtils.isEmpty(userId)) {
                    Analytics.setUserId(new UserId(userId));
                    Analytics.trackSignIn(Analytics.SignInStatus.COMPLETED);
                    Analytics.trackLaunch();
                }
            } break;

            // parameters[0] is the broadcast intent passed on by ReferralReceiver. Its "referrer"
            // extra, which may be null, is sent as marketing data of kind "install".
            case 26:
                String referrer = ((Intent) parameters[0]).getStringExtra("referrer");
                Analytics.trackMarketing(new AppData.MarketingData("install", referrer));
                break;

            // Cases 56 to 60 share one shape. The license terms version from parameters[0] goes
            // under "version" and is attached to the license_terms view (56) or to a click on one
            // of its controls (57 to 60).
            case 56: {
                JSONObject context = new JSONObject();
                try {
                    context.put("version", parameters[0]);
                } catch (JSONException e) {}
                Analytics.trackViewWithContext("license_terms", context);
            } break;

            case 59: {
                JSONObject context = new JSONObject();
                try {
                    context.put("version", parameters[0]);
                } catch (JSONException e) {}
                Analytics.trackClick("license_terms", "messageEulaChangedViewLicenseTermsLinkAction", context);
            } break;

            case 57: {
                JSONObject context = new JSONObject();
                try {
                    context.put("version", parameters[0]);
                } catch (JSONException e) {}
                Analytics.trackClick("license_terms", "ok_button", context);
            } break;

            case 58: {
                JSONObject context = new JSONObject();
                try {
                    context.put("version", parameters[0]);
                } catch (JSONException e) {}
                Analytics.trackClick("license_terms", "messageEulaChangedViewSkipButton", context);

            } break;

            case 60: {
                JSONObject context = new JSONObject();
                try {
                    context.put("version", parameters[0]);
                } catch (JSONException e) {}
                Analytics.trackClick("license_terms", "messageEulaChangedViewPrivacyTermsLinkAction", context);
            } break;

            // Cases 62, 63, 64 and 67 are the only ones that call Analytics.flush right after the
            // event; the cases without a flush leave it to Analytics.
            case 62: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("package_name", parameters[0]);
                } catch (JSONException e) {}
                Analytics.trackApplicationAction("msclient:tampering_check:wrong_certificate", payload, null, true);
                Analytics.flush();
            } break;

            case 63: {
                JSONObject payload = new JSONObject();
                try {
                    // 63 takes the expected package name first and the current one second.
                    payload.put("expected_package_name", parameters[0]);
                    payload.put("current_package_name", parameters[1]);
                } catch (JSONException e) {}
                Analytics.trackApplicationAction("msclient:tampering_check:wrong_package_name", payload, null, true);
                Analytics.flush();
            } break;

            case 64: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("package_name", parameters[0]);
                    payload.put("installer_name", parameters[1]);
                } catch (JSONException e) {}
                Analytics.trackApplicationAction("msclient:tampering_check:wrong_installer_name", payload, null, true);
                Analytics.flush();
            } break;

            // Expects a message string and a Throwable. Any exception, including a wrong cast or a
            // missing parameter, is swallowed, so a malformed crash report records nothing and
            // does not throw.
            case 61: {
                try {
                    String message = (String) parameters[0];
                    Throwable t    = (Throwable) parameters[1];
                    Analytics.trackCrash(new ErrorInfo(message, t));
                } catch (Exception e) {}
            } break;

            // Cases 65 and 66 also wrap the whole build-and-send step in catch Exception, so a
            // malformed call records nothing and does not throw.
            case 65: {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("fcm_status", parameters[0]);
                    payload.put("fcm_error", parameters[1]);
                    Analytics.trackApplicationAction("msclient:fcm_registration_completed", payload, null, false);
                } catch (Exception e) {}
            } break;

            case 66: {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("fail_reason", parameters[0]);
                    Analytics.trackApplicationAction("msclient:push_service_registration_completed", payload, null, false);
                } catch (Exception e) {}
            } break;

            // parameters[0] is the error and parameters[1] the job type.
            case 67: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("error", parameters[0]);
                    payload.put("job_type", parameters[1]);
                } catch (JSONException ignored) {}
                Analytics.trackApplicationAction("msclient:ultralight:file_scan_failed", payload, null, true);
                Analytics.flush();
            } break;

            case 69: {
                Analytics.trackApplicationAction("msclient:action:ccr_credentials_from_msp_received", (JSONObject) null, null, false);
            } break;

            // Needs all eight parameters in this exact order; the eighth, parameters[7], is stored
            // as "when".
            case 70: {
                JSONObject ultraLightDataPayload = new JSONObject();
                try {
                    ultraLightDataPayload.put("is_background_restricted", parameters[0]);
                    ultraLightDataPayload.put("app_standby_bucket", parameters[1]);
                    ultraLightDataPayload.put("is_power_save_mode", parameters[2]);
                    ultraLightDataPayload.put("is_device_idle_mode", parameters[3]);
                    ultraLightDataPayload.put("is_interactive", parameters[4]);
                    ultraLightDataPayload.put("battery_percentage", parameters[5]);
                    ultraLightDataPayload.put("is_ignoring_battery_optimizations", parameters[6]);
                    ultraLightDataPayload.put("when", parameters[7]);
                } catch (JSONException ignored) {}

                Analytics.trackApplicationAction("current_power_settings", ultraLightDataPayload, null, false);
            } break;

            // Re-sends the license state as consent data without any other event.
            case 22: {
                trackLicenseInfo();
            } break;

            case 68: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("forced", parameters[0]);
                    payload.put("source", parameters[1]);
                } catch (JSONException ignored) {}

                Analytics.trackApplicationAction("msclient:cosmos_manager:cosmos_settings_request", payload, null, false);
            } break;

            case 71: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("failed_user_agent", parameters[0]);
                } catch (JSONException ignored) {}

                Analytics.trackApplicationAction("safe_browser_user_agent_regular_expression_failed", payload, null, false);
            } break;

            // Heartbeat: it refreshes the license data and, for the "automatic" source only, sends
            // the malware gauge and updates the notification. Every source then sends "alive" and
            // the ignored accessibility counts.
            case 6: {
                trackLicenseInfo();
                if ("automatic".equals(parameters[0])) {
                    Map counts = new HashMap();
                    InfectionMonitor infectionMonitor = ProtectionManager.getInstance().infectionMonitor;
                    // The gauge holds the infection monitor's infected and risk counts under
                    // featurestatus keys, for example 2 and 0.
                    counts.put("msclient.featurestatus.av_infection_count", infectionMonitor.infectedCount);
                    counts.put("msclient.featurestatus.av_pua_count", infectionMonitor.riskCount);
                    Metrics.Gauge gauge = new Metrics.Gauge("malware", counts);

                    List meters = new LinkedList();
                    List<Metrics.Gauge> gauges = new LinkedList<>();
                    gauges.add(gauge);
                    // No meters are sent, so the meter list stays empty and the single malware
                    // gauge is the only metric.
                    Analytics.trackMetrics(meters, gauges);

                    NotificationHelper notificationHelper = new NotificationHelper(MobileSecurityApplication.getAppContext());
                    notificationHelper.update();
                }

                JSONObject ultraLightDataPayload = new JSONObject();
                try {
                    // Read before recordHeartBeat at the end of the case, so it measures the
                    // interval since the previous case-6 call.
                    ultraLightDataPayload.put("time_since_last_heartbeat", TrackingHelper.timeSinceHeartBeat());
                } catch (JSONException ignored) {}
                Analytics.trackApplicationAction("alive", ultraLightDataPayload, null, true);

                JSONObject systemUiEventData = new JSONObject();
                try {
                    systemUiEventData.put("ignored_system_ui_event_count", FsAccessibility.getIgnoredSystemUiEventCount());
                } catch (JSONException ignored) {}

                JSONObject edgePanelEventData = new JSONObject();
                try {
                    edgePanelEventData.put("ignored_coctailbar_service_event_count", FsAccessibility.getIgnoredEdgePanelEventCount());
                } catch (JSONException ignored) {}

                // Both counts are sent as separate events under the same action name, one key
                // each.
                Analytics.trackApplicationAction("msclient:ignored_accessibility_events", systemUiEventData, null, true);
                Analytics.trackApplicationAction("msclient:ignored_accessibility_events", edgePanelEventData, null, true);
                // The counters are reset only after they are sent, so each heartbeat reports the
                // events ignored since the previous one.
                FsAccessibility.resetIgnoredEdgePanelEventCount();
                FsAccessibility.resetIgnoredSystemUiEventCount();
                TrackingHelper.recordHeartBeat();
            } break;

            // The parameters come from SafeBrowserTracker: block type, browser, and the
            // digiparenting flag it reads from settings.
            case 11: {
                JSONObject details = new JSONObject();
                try {
                    details.put("block_type", parameters[0]);
                    details.put("blocked_browser", parameters[1]);
                    details.put("digiparenting_enabled", parameters[2]);
                } catch (JSONException ignored) {}
                Analytics.trackClick("msclient:view:browser", "block_page", details);
            } break;

            // The payload is always type "completed"; no parameters are read.
            case 31: {
                JSONObject payload = new JSONObject();
                try {
                    payload.put("type", "completed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Analytics.trackApplicationAction("registration", payload, null, true);
            } break;

            case 72: {
                Analytics.trackApplicationAction("huawei_ultra_battery_exploitation_detected", (JSONObject) null, (ErrorInfo) null, false);
            } break;

            case 73: {
                Analytics.trackScreen("msclient:view:huawei_ultra_battery_instructions");
            } break;

            case 74: {
                Analytics.trackClickForced("msclient:view:huawei_ultra_battery_instructions", "settings_button", null, false);
            } break;

            case 75: {
                Analytics.trackClickForced("msclient:view:huawei_ultra_battery_instructions", "continue_button", null, false);
            } break;

            case 76: {
                Analytics.trackScreen("msclient:view:huawei_ultra_battery_instructions_followup");
            } break;

            case 77: {
                Analytics.trackClickForced("msclient:view:huawei_ultra_battery_instructions_followup", "yes_button", null, false);
            } break;

            case 78: {
                Analytics.trackClickForced("msclient:view:huawei_ultra_battery_instructions_followup", "no_button", null, false);
            } break;

            case 79: {
                Analytics.trackApplicationAction("huawei_guest_mode_exploitation_detected", (JSONObject) null, (ErrorInfo) null, false);
            } break;

            // parameters[0] must already be a JSONObject; it is sent without changes.
            case 80: {
                JSONObject status = (JSONObject) parameters[0];
                Analytics.trackApplicationAction("notification_channel_status", status, null, false);
            } break;

        }
    }

    /**
     * Shared by cases 42, 43, 55 and 44, which expect type, URL and campaign id in that order.
     * String.valueOf turns a null type into "null" before lower-casing.
     */
    private static JSONObject buildPushNotificationPayload(Object[] parameters) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("push_notification_type", String.valueOf(parameters[0]).toLowerCase(Locale.US));
            payload.put("url", parameters[1]);
            payload.put("pns_campaign_id", parameters[2]);
        } catch (JSONException e) { }
        return payload;
    }

    /**
     * Called on construction and by ids 22 and 6. The license state and expiry are wrapped in
     * AppData version "v1.0" and passed to setConsentState rather than sent as an event.
     */
    private static void trackLicenseInfo() {
        FsmsUpdateInformation form = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getAppContext());

        JSONObject payload = new JSONObject();
        try {
            payload.put("license", form.getServiceState().toString());
            // The expiry is sent as epoch milliseconds in decimal text, for example a date 1500 ms
            // after the epoch gives "1500".
            payload.put("expires_at", Long.valueOf(form.getDate().getTime()).toString());
        } catch (JSONException ignored) {
        }

        AppData appData = new AppData("v1.0", payload);
        Analytics.setConsentState(appData);
    }

    /**
     * The app name is always "safe". The tenant id comes from the settings cache, and the locale
     * is only the default language code, such as "en", without a country.
     */
    private static void sendTenantInfo() {
        String tenant_id = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.TENANT_ID);
        String appName = "safe";

        String locale = Locale.getDefault().getLanguage();
        Analytics.updateSettings(new VersionInfo(appName, tenant_id, locale));
    }

    /**
     * Called by the ApplicationSettings cache with the changed key; only a TENANT_ID change
     * re-sends the tenant info, and other keys are ignored.
     */
    @Override
    public void onValue(Object param) {
        ApplicationSettings.Key key = (ApplicationSettings.Key)param;
        if(key == ApplicationSettings.Key.TENANT_ID) {
            MobileSecurityApplication.getAppContext();
            sendTenantInfo();
        }
    }

    @Override
    public void debug(String TAG, String msg) {
        // Diagnostic output is discarded.
    }

    @Override
    public void log(int priority, String tag, String msg) {
        // Diagnostic output is discarded.
    }

    /**
     * Switches Analytics collection on or off; the track calls here are made either way.
     */
    @Override
    public void setTrackingEnabled(boolean enabled) {
        Analytics.setEnabled(enabled);
    }

    /**
     * Asks the Doorman client to fetch service information again. Within this class, the analytics
     * endpoint settings change only when doormanListener receives loaded services.
     */
    @Override
    public void refresh() {
        DoormanHelper.getInstance().doormanClient.fetchServiceInformation();
    }
}
