/*
 * Shows installed apps grouped by privacy rating in an expandable list, with at most one group
 * open at a time. Rows come from the privacy ratings content provider through an
 * AsyncQueryHandler. The query runs once in onCreate and again whenever the observer sees the
 * ratings URI change. Each result is bound to the shared adapter, and the group recorded in
 * openedGroup is re-expanded. openedGroup is filled from an intent extra or the saved state before
 * the first query, so the list comes back open on the right group.
 */
package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;

public class AppPrivacyRatingActivity extends BaseFullScreenActivity
{
    /**
     * Bundle key used to save and restore openedGroup across recreation.
     */
    private final String openedGroupKey = "privacy_settings_opened_group";
    /**
     * Position of the single expanded group, or -1 when none is open. It is read by QueryHandler
     * after each query to re-expand that group.
     */
    private int openedGroup = -1;

    private View clickableView;
    private ExpandableListView listView;
    private QueryHandler queryHandler;
    private AppPrivacyContentObserver contentObserver;

    @Override
    protected final String createDialog(String screen)
    {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_privacy_rating);

        clickableView = findViewById(R.id.privacy_settings_clickable_view);
        clickableView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UiHelper.openQuickTips(AppPrivacyRatingActivity.this, 6, null);
            }
        });
        // Posted so the resizer runs after layout, once the view has its size.
        clickableView.post(new UiHelper.TouchResizer(clickableView));

        listView = (ExpandableListView) findViewById(R.id.privacy_settings_list);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            @Override
            public void onGroupExpand(int i)
            {
                // When a different group expands, the previous one is collapsed first. The flag
                // tells the collapse listener that this collapse is a switch, so it does not clear
                // openedGroup.
                if(openedGroup != i)
                {
                    if(openedGroup != -1)
                    {
                        collapseFromExpand = true;
                        listView.collapseGroup(openedGroup);
                    }

                    openedGroup = i;
                }
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
        {
            @Override
            public void onGroupCollapse(int i)
            {
                // Only a collapse the user starts directly clears openedGroup. The flag is reset
                // on every collapse so it applies to just one event.
                if (!collapseFromExpand)
                {
                    openedGroup = -1;
                }

                collapseFromExpand = false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id)
            {
                // Returning true consumes the click, so a group with no children never expands.
                if(adapter.getChildrenCount(groupPosition) == 0)
                    return true;

                return false;
            }
        });

        // An extra from the launching intent takes precedence over saved state and is removed so
        // it is not applied again on recreation.
        if(getIntent().hasExtra("extra_rating_group_to_open"))
        {
            openedGroup = getIntent().getIntExtra("extra_rating_group_to_open", -1);
            getIntent().removeExtra("extra_rating_group_to_open");

            // Values other than -1 and 0 are mirrored: an extra of 1 opens group 2, 2 opens 1, and
            // 3 opens 0.
            if(openedGroup != -1 && openedGroup != 0)
                openedGroup = 3 - openedGroup;
        }
        else if(savedInstanceState != null)
            openedGroup = savedInstanceState.getInt(openedGroupKey, -1);

        adapter = new AppPrivacyListAdapterAllApps(this);
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id)
            {
                // The child cursor is positioned explicitly before reading columns.
                Cursor item = adapter.getChild(groupPosition, childPosition);
                item.moveToPosition(childPosition);
                String packageName = item.getString(item.getColumnIndex("column_package_name"));

                // This app's own row opens a web page instead of the details screen.
                if(getPackageName().equals(packageName))
                {
                    UiHelper.openUrl(AppPrivacyRatingActivity.this, "https://mobile.vendor.example/permissions");

                } else
                {
                    // The details screen receives the package, app name and rating read from the
                    // child row.
                    Intent intent = new Intent(AppPrivacyRatingActivity.this, AppPrivacyDetailsActivity.class);
                    intent.putExtra("extra_details_package_name", packageName);
                    String appName = item.getString(item.getColumnIndex("column_application_name"));
                    intent.putExtra("extra_details_application_name", appName);
                    int rating = item.getInt(item.getColumnIndex("column_rating"));
                    intent.putExtra("extra_details_application_rating", rating);
                    startActivity(intent);
                }

                return false;
            }
        });

        queryHandler = new QueryHandler(MobileSecurityApplication.getAppContext(), this);
        // Token 0 with no cookie; the result arrives in QueryHandler.onQueryComplete.
        queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.allUri, AppPrivacyContentProviderContract.Ratings.ratingColumnsWithText, null, null, null);

        //Register observer to track application rating changes.
        contentObserver = new AppPrivacyContentObserver(new Handler());
        // Passing false means only notifications for exactly this URI trigger a re-query.
        getContentResolver().registerContentObserver(AppPrivacyContentProviderContract.Ratings.allUri, false, contentObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(openedGroupKey, openedGroup);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The receiver is active only between onResume and onPause.
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getAppContext()).registerReceiver(settingsReceiver, new IntentFilter("rss.bc_remote_settings_handled"));
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getAppContext()).unregisterReceiver(settingsReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // The observer is unregistered and the weak reference cleared first, so a query still in
        // flight closes its cursor instead of binding it to a destroyed activity.
        getContentResolver().unregisterContentObserver(contentObserver);
        queryHandler.activityRef.clear();

        if(adapter != null)
        {
            //implicitly also closes cursors
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public final String getScreenName() {
        return "app_privacy_rating_activity";
    }

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked again because only this action should trigger the finish.
            if(intent == null || !intent.getAction().equals("rss.bc_remote_settings_handled"))
                return;

            Bundle bundle = intent.getExtras();
            // The screen closes only when the broadcast reports that the settings actually
            // changed.
            if(bundle != null && bundle.getBoolean("rss.bc_extra_changes_happened", false))
                finish();
        }
    };

    /**
     * Shared by the listeners and QueryHandler; set to null in onDestroy.
     */
    ApplicationPrivacyListAdapter adapter;

    /**
     * True only between a collapse started by onGroupExpand and that collapse's listener call.
     */
    private boolean collapseFromExpand;

    /**
     * Static and holding only a weak reference, so a pending query does not keep the activity
     * alive.
     */
    static final class QueryHandler extends AsyncQueryHandler
    {
        final WeakReference<AppPrivacyRatingActivity> activityRef;

        public QueryHandler(Context context, AppPrivacyRatingActivity activity)
        {
            super(context.getContentResolver());

            activityRef = new WeakReference<AppPrivacyRatingActivity>(activity);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            // The do/while(false) acts as a block that can be left early with break.
            do
            {
                if (cursor == null)
                    break;

                AppPrivacyRatingActivity activity = activityRef.get();
                // A result arriving after the activity is gone or finishing is closed here because
                // nothing else would take ownership of it.
                if(activity == null || activity.isFinishing())
                {
                    cursor.close();
                    break;
                }

                activity.adapter.setGroupCursor(cursor);
                activity.adapter.notifyDataSetChanged();

                int groupToOpen = activity.openedGroup;

                // Re-expands the remembered group after each new cursor, unless it is already
                // expanded.
                if(groupToOpen != -1 && !activity.listView.isGroupExpanded(groupToOpen))
                    activity.listView.expandGroup(groupToOpen);
            } while(false);
        }
    }

    /**
     * The Handler passed in is created in onCreate, so onChange runs on that thread and starts the
     * re-query from there.
     */
    final class AppPrivacyContentObserver extends ContentObserver
    {
        private AppPrivacyRatingActivity activity;

        public AppPrivacyContentObserver(Handler handler)
        {
            super(handler);
            activity = AppPrivacyRatingActivity.this;
        }

        @Override
        public final boolean deliverSelfNotifications()
        {
            return false;
        }

        @Override
        public final void onChange(boolean selfChange)
        {
            // Runs the same query as onCreate; the new cursor replaces the old one in
            // onQueryComplete.
            activity.queryHandler.startQuery(0, null, AppPrivacyContentProviderContract.Ratings.allUri, AppPrivacyContentProviderContract.Ratings.ratingColumnsWithText, null, null, null);
        }
    }
}
