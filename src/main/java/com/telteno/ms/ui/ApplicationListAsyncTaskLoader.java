/*
 * Loads the installed packages as labeled, icon-bearing list items sorted by label, off the main
 * thread, and caches the result. onStartLoading delivers the cache at once and registers two
 * feature-store listeners the first time. It reloads when content was marked changed, nothing is
 * cached yet, or density, locale, layout or UI mode changed. The listeners call onContentChanged,
 * and onReset removes them and drops the cache.
 */
package com.telteno.ms.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.AsyncTaskLoader;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.core.AppControlSettings;
import app.core.BooleanCallback;
import app.core.ProtectionManager;
import app.core.SettingKey;
import app.core.ValueCallback;

public class ApplicationListAsyncTaskLoader extends AsyncTaskLoader
{
    /**
     * Keeps the last seen configuration and density so onStartLoading can tell what changed since
     * the previous start.
     */
    public static class InterestingConfigChanges
    {
        final Configuration configuration = new Configuration();
        /**
         * Starts at 0, so the first start counts as a change unless the reported density is also
         * 0.
         */
        int densityDpi;
    }

    private PackageManager packageManager;
    private InterestingConfigChanges configChanges = new InterestingConfigChanges();
    /**
     * A Collator orders labels by the current locale's rules rather than by raw character codes.
     */
    private static Comparator<IconCheckBoxListAdapter.ListItem> labelComparator = new Comparator<IconCheckBoxListAdapter.ListItem>()
    {
        private Collator collator = Collator.getInstance();

        @Override
        public final int compare(IconCheckBoxListAdapter.ListItem a, IconCheckBoxListAdapter.ListItem b)
        {
            return this.collator.compare(a.label, b.label);
        }
    };

    private List<IconCheckBoxListAdapter.AppControlListItem> loadedItems;

    @Override
    public void onCanceled(Object data)
    {
        super.onCanceled((List) data);
    }

    @Override
    public void deliverResult(Object data)
    {
        // The list is cached even when the loader is stopped, but it is passed on only while the
        // loader is started.
        List list = (List) data;
        isReset();
        loadedItems = list;

        if(isStarted())
            super.deliverResult(list);
    }

    @Override
    public Object loadInBackground()
    {
        return buildItemList();
    }

    private ApplicationAccessModeSettingsChangedListener accessModeListener;

    /**
     * Only the TIME_LIMITS_ENABLED key marks the content as changed; other keys are ignored.
     */
    private final ValueCallback<SettingKey> settingsListener = new ValueCallback<SettingKey>()
    {
        @Override
        public final void onValue(SettingKey key)
        {
            if(key == SettingKey.TIME_LIMITS_ENABLED)
                onContentChanged();
        }
    };

    final class ApplicationAccessModeSettingsChangedListener implements BooleanCallback
    {
        private ApplicationListAsyncTaskLoader outerLoader = ApplicationListAsyncTaskLoader.this;

        @Override
        public final void onResult(boolean present)
        {
            // A false result does nothing, and a true one marks the content as changed.
            if(present)
                outerLoader.onContentChanged();
        }
    }

    public ApplicationListAsyncTaskLoader(Context context)
    {
        super(context);

        packageManager = getContext().getPackageManager();
    }

    private List<IconCheckBoxListAdapter.AppControlListItem> buildItemList()
    {
        List<PackageInfo> list = ProtectionManager.getInstance().getFeatureStore().getInstalledPackages();

        int itemCount = list.size();

        String appPackage = MobileSecurityApplication.getAppContext().getPackageName();

        List<IconCheckBoxListAdapter.AppControlListItem> controlListItems = new ArrayList<IconCheckBoxListAdapter.AppControlListItem>(itemCount);

        // Each package becomes one item with its application label and icon.
        for(PackageInfo i : list)
        {
            String label = i.applicationInfo.loadLabel(packageManager).toString();
            Drawable icon = i.applicationInfo.loadIcon(packageManager);
            String uiClass = null;

            // For this app's own package, the label and icon come from BrowserActivity, and its
            // class name is stored as uiClass. If that lookup fails, the application label, the
            // icon and a null uiClass are kept.
            if(appPackage.equals(i.packageName))
            {
                ComponentName compIntent = new ComponentName(MobileSecurityApplication.getAppContext(), BrowserActivity.class);
                try
                {
                    PackageItemInfo ai = packageManager.getActivityInfo(compIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    icon = ai.loadIcon(packageManager);
                    label = ai.loadLabel(packageManager).toString();
                    uiClass = BrowserActivity.class.getName();
                }
                catch (PackageManager.NameNotFoundException e) {}


            }

            controlListItems.add(new IconCheckBoxListAdapter.AppControlListItem(i.applicationInfo.packageName, uiClass, icon, label));
        }

        // Sorting happens on the loader thread, before the list is cached and delivered.
        Collections.sort(controlListItems, labelComparator);

        loadedItems = controlListItems;

        return loadedItems;
    }

    @Override
    public void onStartLoading()
    {
        // Cached items are shown immediately, while a fresh load may still follow below.
        if(loadedItems != null)
            deliverResult(loadedItems);

        boolean configChanged = false;

        // A non-null accessModeListener marks that both listeners are registered, so they are
        // added only once per reset cycle.
        if(accessModeListener == null)
        {
            accessModeListener = new ApplicationAccessModeSettingsChangedListener();

            AppControlSettings settings = ProtectionManager.getInstance().getFeatureStore();
            settings.addListener(accessModeListener);
            settings.addSettingListener(settingsListener);
        }


        InterestingConfigChanges changes = configChanges;
        Resources res = getContext().getResources();
        Configuration config = res.getConfiguration();
        // updateFrom copies the new values into the stored configuration and returns a bit mask of
        // the fields that differed.
        int changeTest = changes.configuration.updateFrom(config);
        int densityDpi = res.getDisplayMetrics().densityDpi;

        // 0x304: locale, screen layout and UI mode changes
        if(densityDpi != changes.densityDpi || (changeTest & 0x304) != 0)
        {
            changes.densityDpi = densityDpi;
            configChanged = true;
        }

        // takeContentChanged also clears the changed flag set by onContentChanged while the loader
        // was stopped.
        if(takeContentChanged() || loadedItems == null || configChanged)
            forceLoad();
    }

    @Override
    public void onStopLoading()
    {
        // Cancels any load in progress; the cached items are kept.
        cancelLoad();
    }

    @Override
    public void onReset()
    {
        super.onReset();
        onStopLoading();

        if(loadedItems != null)
            loadedItems = null;

        // Both listeners are removed together, matching how onStartLoading adds them.
        if(accessModeListener != null)
        {
            AppControlSettings settings = ProtectionManager.getInstance().getFeatureStore();
            settings.removeListener(accessModeListener);
            accessModeListener = null;
            settings.removeSettingListener(settingsListener);
        }
    }
}
