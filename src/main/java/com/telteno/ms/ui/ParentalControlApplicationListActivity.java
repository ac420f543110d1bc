/*
 * Shows installed apps as a checkable list, used either to block apps or to toggle time limits, as
 * chosen by an intent extra. onCreate picks the layout from that extra, adds a non-selectable
 * header and starts loader 0. onLoadFinished sets each item's checked and disabled flags from the
 * stored per-app policy, counts the checked items and installs the adapter. Tapping an item flips
 * its flag, saves the scroll position and writes the matching policy. In block mode, a switch
 * mirrors the block-new-apps setting.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.List;

import app.core.AppControlSettings;
import app.core.ProtectionManager;
import app.core.SettingKey;

public class ParentalControlApplicationListActivity extends TrackableActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener,
               LoaderManager.LoaderCallbacks<List<IconCheckBoxListAdapter.AppControlListItem>>,
               FsmsSimpleSwitchItem.OnCheckedChangeListener
{
    /**
     * Fixed once in onCreate; it chooses the layout, the adapter resource and how a checked item
     * maps to a policy.
     */
    private boolean timeLimitsMode;
    private View loadingView;
    /**
     * This is the same list handed to the adapter, so flags changed on its items show after
     * notifyDataSetChanged. It stays null until the first load result arrives.
     */
    private List<IconCheckBoxListAdapter.AppControlListItem> appList;
    private AppControlSettings accessPolicy;
    private ListView listView;
    private TextView blockedCountText;
    private FsmsSimpleSwitchItem blockNewAppsSwitch;
    /**
     * savedListTop and savedListPosition are captured before each policy write. onLoadFinished
     * applies them only when the position is above 0 and below the list count, then resets the
     * position to 0.
     */
    private int savedListTop;
    private int savedListPosition;
    /**
     * Starts true so the loading view is shown until a non-null result arrives.
     */
    private boolean loading = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Missing extras, or a missing key, give false, which means block mode.
        timeLimitsMode = (extras != null && extras.getBoolean("extra_is_set_time_limits_mode"));

        if (timeLimitsMode)
        {
            setContentView(R.layout.ctrl_pctl_set_limit_applist);
            View createNewLimit = findViewById(R.id.pctl_limits_new);
            createNewLimit.setOnClickListener(this);
        }
        else
        {
            // The theme is set before setContentView so the inflated views use it.
            setTheme(R.style.Theme_TelteNoMS);
            setContentView(R.layout.pctl_app_list_page);
        }

        listView = findViewById(R.id.app_list);
        ViewGroup listHeaderView = (ViewGroup) getLayoutInflater().inflate(R.layout.pctl_app_list_header, listView, false);
        // The header is not selectable, but it still takes list position 0, so click positions are
        // shifted.
        listView.addHeaderView(listHeaderView, null, false);
        listView.setOnItemClickListener(this);

        // Enable "block new apps" checkbox if we're not in time limit mode
        if (!timeLimitsMode)
        {
            View wrapper = findViewById(R.id.select_block_new_apps_wrapper);
            wrapper.setVisibility(View.VISIBLE);
            blockNewAppsSwitch = findViewById(R.id.select_block_new_apps);
            // The switch starts from the stored setting, and its listener is attached only
            // afterwards.
            blockNewAppsSwitch.setChecked(ProtectionManager.getInstance().getFeatureStore().isSettingEnabled(SettingKey.BLOCK_NEW_APPS));
            blockNewAppsSwitch.setOnCheckedChangedListener(this);

            blockedCountText = findViewById(R.id.blocked_app_count);
            blockedCountText.setTextAppearance(this, R.style.BlockedApplicationCountStyle);
            blockedCountText.setTextColor(Color.RED);

            TextView info = findViewById(R.id.block_app_info_text);
            info.setText("Select the applications that you want to block.");
        }

        UiHelper.lockOrientationIfSmallScreen(this);

        loadingView = findViewById(R.id.loadingView);
        accessPolicy = ProtectionManager.getInstance().getFeatureStore();
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);

        // Setup async-task loader callback
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Header rows are subtracted first. With one header, a tap at list position 3 reads appList
     * index 2.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        // Account for the header
        position -= listView.getHeaderViewsCount();

        // Toggle the state of app item at the selected position
        final IconCheckBoxListAdapter.AppControlListItem item = appList.get(position);

        // Check if want to set time limit to the apps
        if (timeLimitsMode)
        {
            // swap the old policy
            AppControlSettings.AppPolicy oldPolicy = accessPolicy.getPolicy(item.packageName, item.className);
            AppControlSettings.AppPolicy newPolicy;
            // Time-limit toggle: AllowAlways and AllowWithTimeLimits swap with each other. Any
            // other policy, such as BlockAlways, shows a toast and keeps the old policy.
            if (oldPolicy == AppControlSettings.AppPolicy.AllowAlways)
            {
                newPolicy = AppControlSettings.AppPolicy.AllowWithTimeLimits;
            }
            else if (oldPolicy == AppControlSettings.AppPolicy.AllowWithTimeLimits)
            {
                newPolicy = AppControlSettings.AppPolicy.AllowAlways;
            }
            else
            {
                //SHOW POPUP THE APP CANNOT CONTROL SCHEDULE
                Toast.makeText(this, getText(R.string.pctl_tl_applist_desc_already), Toast.LENGTH_LONG).show();
                newPolicy = oldPolicy;
            }

            // Nothing is written and no flag changes when the policy is unchanged.
            if (newPolicy != oldPolicy)
            {
                // we swapped a proper policy.
                item.checked = (newPolicy == AppControlSettings.AppPolicy.AllowWithTimeLimits);

                saveListScrollState();
                accessPolicy.setPolicy(item.packageName, newPolicy);
            }
        }
        else
        {
            // In block mode, checked means BlockAlways and unchecked means AllowAlways.
            item.checked = !item.checked;

            saveListScrollState();
            AppControlSettings.AppPolicy updateState = item.checked ? AppControlSettings.AppPolicy.BlockAlways : AppControlSettings.AppPolicy.AllowAlways;
            accessPolicy.setPolicy(item.packageName, updateState);
        }
        // Refresh the list to display the state change.
        HeaderViewListAdapter hdrAdapter = (HeaderViewListAdapter) adapter.getAdapter();
        // addHeaderView makes the list wrap its adapter in a HeaderViewListAdapter, so the real
        // adapter is unwrapped before it is notified.
        final BaseAdapter baseAdapter = (BaseAdapter) hdrAdapter.getWrappedAdapter();
        baseAdapter.notifyDataSetChanged();
    }

    private void saveListScrollState()
    {
        savedListPosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        // The offset is measured from the list's top padding. A child top of 10 with padding 4
        // gives 6. An empty list gives 0.
        savedListTop = (view == null) ? 0 : (view.getTop() - listView.getPaddingTop());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.pctl_limits_new:
                Intent intent = new Intent(this, ParentalControlSetDailyLimitActivity.class);
                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new
                // activity. finish then removes this screen from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public final String getScreenName()
    {
        return "parental_control_application_list_activity";
    }

    @Override
    public final Loader<List<IconCheckBoxListAdapter.AppControlListItem>> onCreateLoader(int id, Bundle args)
    {
        return new ApplicationListAsyncTaskLoader(this);
    }

    @Override
    public final void onLoadFinished(Loader<List<IconCheckBoxListAdapter.AppControlListItem>> loader, List<IconCheckBoxListAdapter.AppControlListItem> result)
    {
        // A null result leaves the loading view visible and the list unchanged.
        if (result == null)
        {
            return;
        }

        this.loading = false;
        this.loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);

        int blocked = 0;

        for (IconCheckBoxListAdapter.AppControlListItem app : result)
        {
            AppControlSettings.AppPolicy policy = accessPolicy.getPolicy(app.packageName, app.className);

            boolean itemChecked = false;
            boolean itemDisable = false;
            // In time-limit mode, BlockAlways apps are disabled and unchecked, and other apps are
            // checked only when they use AllowWithTimeLimits. In block mode, an app is checked
            // only when it is BlockAlways.
            if (timeLimitsMode)
            {
                // unused debug details
                Object[] debugArgs = {app.packageName, policy.toString()};
                if (policy == AppControlSettings.AppPolicy.BlockAlways)
                {
                    //BLOCKED BY PROFILE
                    itemDisable = true;
                }
                else
                {
                    itemChecked = policy == AppControlSettings.AppPolicy.AllowWithTimeLimits;
                }
            }
            else
            {
                itemChecked = (policy == AppControlSettings.AppPolicy.BlockAlways);
            }

            app.checked = itemChecked;
            app.disabled = itemDisable;

            // The count is of checked items. It is shown only in block mode, because
            // blockedCountText is found only there.
            if (itemChecked)
            {
                blocked++;
            }
        }

        if (blockedCountText != null)
        {
            blockedCountText.setText(String.format("Blocked applications: %d", blocked));
        }

        this.appList = result;
        // The row resource passed to the adapter depends on the mode.
        final int resid = timeLimitsMode ? 2131165247 : 2131165248;
        final IconCheckBoxListAdapter adapter = new IconCheckBoxListAdapter(this, appList, resid);
        listView.setAdapter(adapter);
        // Restores the position saved by the last toggle. A saved position of 0 is never restored,
        // and neither is one outside the new count.
        if ((savedListPosition > 0) && (savedListPosition < listView.getCount()))
        {
            listView.setSelectionFromTop(savedListPosition, savedListTop);
            savedListPosition = 0;
        }
    }

    @Override
    public final void onLoaderReset(Loader<List<IconCheckBoxListAdapter.AppControlListItem>> loader)
    {
    }

    @Override
    public final void onItemCheckedChanged(FsmsSimpleSwitchItem switchItem, boolean selected)
    {
        // Only the block-new-apps switch writes a setting. Events from any other switch are
        // ignored.
        if (switchItem.getId() == blockNewAppsSwitch.getId())
        {
            ProtectionManager.getInstance().getFeatureStore().setBoolSetting(SettingKey.BLOCK_NEW_APPS, selected);
        }
    }
}
