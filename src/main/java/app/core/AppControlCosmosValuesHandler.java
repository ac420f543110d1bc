/*
 * Applies merged Cosmos settings to the app-control feature store obtained from ProtectionManager.
 * handle builds a seven-day schedule and stores the time-limit switch and each day's limit. It
 * then either applies a per-package policy map with a default taken from allow_unknown, or, when
 * the consent setting is off, applies an empty map that leaves new apps unblocked and remote app
 * control off. handle returns false only when the schedule or the policy map cannot be built.
 */
package app.core;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.ICosmosValuesHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class AppControlCosmosValuesHandler implements ICosmosValuesHandler
{

    private final String handlerName;

    public AppControlCosmosValuesHandler()
    {
        this.handlerName = "AppCtrlCosmosValuesHandler";
    }
    
    /**
     * When consent exists but the policy map fails, false is returned after the time limits have
     * already been written. So a failure here does not roll back the stored schedule.
     */
    @Override
    public final boolean handle(CosmosMergedValues values)
    {
        CosmosMergedValues.Common.Time timeControlSettings = values.common.time;
        
        Map<String, DailyTimeLimit> timeSchedule = buildTimeSchedule(timeControlSettings);
        // Consent is read before any write and only selects the app-control branch; time limits
        // are stored either way.
        boolean hasAppControlConsent = ProtectionManager.getInstance().getFeatureStore().isSettingEnabled(SettingKey.HAS_APP_CONTROL_CONSENT);
        
        boolean success;

        if (timeSchedule != null)
        {
            boolean isTimeControlEnabled = timeControlSettings.enabled;
            AppControlSettings appCtrlStore = ProtectionManager.getInstance().getFeatureStore();
            // The switch is stored as given, and the per-day limits below are still written when
            // it is false.
            appCtrlStore.setTimeLimitsEnabled(isTimeControlEnabled);

            for (Map.Entry<String, DailyTimeLimit> day : timeSchedule.entrySet())
            {
                appCtrlStore.setDayLimit(day.getValue());
            }

            if (hasAppControlConsent)
            {
                Map<String, AppControlSettings.AppPolicy> allControls = buildAppControlMap(values.common.applications);

                if (allControls == null)
                {
                    success = false;
                }
                else
                {
                    boolean allowUnknownApps = values.common.applications.control.allow_unknown;
                    // allow_unknown true gives unlisted packages AllowWithTimeLimits, false gives
                    // BlockAlways. The same flag is passed on and stored inverted as
                    // BLOCK_NEW_APPS.
                    AppControlSettings.AppPolicy defaultPolicy = allowUnknownApps ? AppControlSettings.AppPolicy.AllowWithTimeLimits : AppControlSettings.AppPolicy.BlockAlways;
                    success = applyAppControl(values.common.applications.control.enabled, allControls, defaultPolicy, allowUnknownApps);
                }
            }
            else // if device owner does not have consent, then disable App Control
            {
                // Without consent, no package policies are kept, unlisted apps fall back to
                // AllowWithTimeLimits, and REMOTE_APP_CONTROL_ENABLED is written false.
                boolean isBlockingEnabled = false;
                boolean allowUnkownApps = true;
                Map<String, AppControlSettings.AppPolicy> allControls = new HashMap<>();
                success = applyAppControl(isBlockingEnabled, allControls, AppControlSettings.AppPolicy.AllowWithTimeLimits, allowUnkownApps);
            }
        }
        else
        {
            success = false;
        }

        return success;
    }
    
    
    /**
     * The map keys are lowercase day names, which are also the keys passed to getDay for the
     * Cosmos quota and curfew entries. An InvalidParameterException anywhere in the try block
     * discards the whole schedule and yields null.
     */
    private static Map<String, DailyTimeLimit> buildTimeSchedule(CosmosMergedValues.Common.Time time)
    {
        // Each calendar day gets its own limit object, filled from the matching Cosmos day settings.
        Map<String, DailyTimeLimit> schedule = null;
        try
        {
            schedule = new HashMap<>(7);
            schedule.put("monday", new DailyTimeLimit(Calendar.MONDAY));
            schedule.put("tuesday", new DailyTimeLimit(Calendar.TUESDAY));
            schedule.put("wednesday", new DailyTimeLimit(Calendar.WEDNESDAY));
            schedule.put("thursday", new DailyTimeLimit(Calendar.THURSDAY));
            schedule.put("friday", new DailyTimeLimit(Calendar.FRIDAY));
            schedule.put("saturday", new DailyTimeLimit(Calendar.SATURDAY));
            schedule.put("sunday", new DailyTimeLimit(Calendar.SUNDAY));

            // With quota switched off globally, each day keeps whatever limit its DailyTimeLimit
            // constructor set.
            if (time.quota.enabled)
            {
                for (Map.Entry<String, DailyTimeLimit> day : schedule.entrySet())
                {
                    CosmosMergedValues.Common.Time.Quota.QuotaDay cosmosQuota = time.quota.getDay(day.getKey());

                    if (cosmosQuota != null && cosmosQuota.enabled)
                    {
                        DailyTimeLimit timeQuota = day.getValue();
                        // The duration is scaled by 1000, so a duration of 3600 is stored as
                        // 3600000.
                        timeQuota.setDailyLimit(cosmosQuota.duration * 1000);
                        // The guard above means this always stores true.
                        timeQuota.dailyLimitEnabled = cosmosQuota.enabled;
                    }
                }
            }

            // Unlike quota days, a curfew day is applied without checking a per-day enabled flag.
            // A present day with no ranges stores an empty list.
            if (time.curfew.enabled)
            {
                for (Map.Entry<String, DailyTimeLimit> day : schedule.entrySet())
                {
                    CosmosMergedValues.Common.Time.Curfew.CurfewDay cosmosCurfew = time.curfew.getDay(day.getKey());

                    if (cosmosCurfew != null)
                    {
                        ArrayList<TimeRange> timeRanges = new ArrayList<>();

                        for (CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range range : cosmosCurfew.ranges)
                        {
                            timeRanges.add(new TimeRange(range.from, range.until));
                        }
                        
                        DailyTimeLimit timeCurfew = day.getValue();
                        timeCurfew.setTimeRanges(timeRanges);
                    }
                }
            }

        }
        catch (InvalidParameterException e)
        {
            schedule = null;
        }

        return schedule;
    }
    
    /**
     * Maps each package id to a policy. Any exception, for example from a null control map, makes
     * it return null, which handle turns into false.
     */
    private static Map<String, AppControlSettings.AppPolicy> buildAppControlMap(CosmosMergedValues.Common.Applications appControlSettings)
    {
        Map<String, AppControlSettings.AppPolicy> controls = new HashMap<>();

        try
        {
            Map<String, CosmosMergedValues.Common.Applications.Control.ControlApp> controlApps = appControlSettings.control.map;

            for (Map.Entry<String, CosmosMergedValues.Common.Applications.Control.ControlApp> appEntry : controlApps.entrySet())
            {
                AppControlSettings.AppPolicy controllapp;
                CosmosMergedValues.Common.Applications.Control.ControlApp ctrlApp = appEntry.getValue();
                
                // If the app is not allowed, the result is BlockAlways when control is enabled and
                // AllowWithTimeLimits otherwise. If it is allowed, the result is
                // AllowWithTimeLimits when time_limited is set and AllowAlways otherwise.
                if (!ctrlApp.allowed)
                {
                    if (appControlSettings.control.enabled)
                    {
                        controllapp = AppControlSettings.AppPolicy.BlockAlways;
                    }
                    else
                    {
                        controllapp = AppControlSettings.AppPolicy.AllowWithTimeLimits;
                    }
                }
                else if (ctrlApp.time_limited)   
                {
                    controllapp = AppControlSettings.AppPolicy.AllowWithTimeLimits;
                }
                else
                {
                    controllapp = AppControlSettings.AppPolicy.AllowAlways;
                }
                
                // Keys come from packageId, not the entry key, so a later entry with the same
                // packageId replaces an earlier one.
                controls.put(ctrlApp.packageId, controllapp);
            }
        }
        catch (Exception ex)
        {
            controls = null;
        }

        return controls;
    }
    
    /**
     * Writes the package policies with their default, then the new-app block flag, then the remote
     * switch. Always returns true.
     */
    private static boolean applyAppControl(boolean isValidFeatureState, Map<String, AppControlSettings.AppPolicy> controls, AppControlSettings.AppPolicy defaultPolicy, boolean allowNewApps)
    {
        AppControlSettings appCtrlStore = ProtectionManager.getInstance().getFeatureStore();
        appCtrlStore.setPolicyForAll(controls, defaultPolicy);
        // allowNewApps true stores BLOCK_NEW_APPS false, and false stores true.
        appCtrlStore.setBoolSetting(SettingKey.BLOCK_NEW_APPS, !allowNewApps);
        appCtrlStore.setBoolSetting(SettingKey.REMOTE_APP_CONTROL_ENABLED, isValidFeatureState);

        return true;
    }

}
