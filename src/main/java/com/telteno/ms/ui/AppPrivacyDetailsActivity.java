/*
 * Shows the privacy details of one installed app: its icon, name, rating indicator and a header
 * label picked by rating, above an expandable list of rating-type groups loaded in the background
 * from the privacy content provider. onCreate reads the package from the intent extras, appends it
 * to the details URI and starts an AsyncQueryHandler; onQueryComplete passes the cursor to the
 * adapter and re-expands the group remembered across recreation. The expand and collapse listeners
 * collapse the previously open group whenever another opens, tracking it in openedGroup, which
 * onSaveInstanceState stores. Pressing uninstall registers a package-removed receiver once, and
 * that receiver finishes the screen when this package disappears.
 */
package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.RateAndReviewRequestManager;

import java.lang.ref.WeakReference;

public class AppPrivacyDetailsActivity extends BaseFullScreenActivity {

    /**
     * Receiver for application uninstall events
     */
    final class PackageRemovedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter matches every package removal, so the package name carried in the
            // package: data URI is compared with the shown package and other removals are ignored.
            if (intent.getData().getSchemeSpecificPart().equals(packageName)) {
                RateAndReviewRequestManager.promptIfUnanswered();
                finish(); // Package uninstalled --> force the host activity to close down
            }
        }

    }


    private final String openedGroupKey = "privacy_details_opened_group";

    /**
     * Header label resources indexed directly by the rating extra, so ratings must lie in 0..3;
     * rating 0 selects the first entry.
     */
    private static int[] ratingLabels = {2131689569, 2131689567, 2131689568, 2131689566};
    private String packageName;
    private ApplicationPrivacyListAdapter adapter;
    private ExpandableListView groupList;
    /**
     * Index of the currently expanded group, or -1 when none is open.
     */
    private int openedGroup = -1;
    /**
     * Set just before the code itself collapses the old group, so that collapse callback does not
     * reset openedGroup to -1.
     */
    private boolean ignoreNextCollapse;
    /**
     * Created on the first uninstall click; null means not registered, which onDestroy relies on
     * before unregistering.
     */
    private PackageRemovedReceiver packageRemovedReceiver;
    private QueryHandler queryHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131361945);
        UiHelper.lockOrientationIfSmallScreen(this);

        // This package name drives the icon, the provider path, the uninstall target and the
        // receiver's match.
        packageName = getIntent().getStringExtra("extra_details_package_name");
        Drawable icon = PackageUtility.getAppIcon(MobileSecurityApplication.getAppContext(), packageName);
        if (icon != null) {
            ((ImageView) findViewById(2131231082)).setImageDrawable(icon);
        }

        ((TextView) findViewById(R.id.applicationName)).setText(getIntent().getStringExtra("extra_details_application_name"));

        ImageView ratingIndicator = (ImageView) findViewById(R.id.ratingIndicator);
        // Defaults to 0 when the extra is absent; the same value picks both the indicator and the
        // header label.
        int rating = getIntent().getIntExtra("extra_details_application_rating", 0);
        ApplicationPrivacyListAdapter.setRatingIndicator(ratingIndicator, rating);

        groupList = (ExpandableListView) findViewById(R.id.privacyList);
        // Inflated with the list as parent only for layout params; addHeaderView does the
        // attaching.
        TextView header = (TextView) getLayoutInflater().inflate(2131361800, groupList, false);
        header.setText(ratingLabels[rating]);
        groupList.addHeaderView(header);

        // Only the index is restored here; expansion waits for onQueryComplete because the groups
        // exist only once the cursor arrives.
        if (savedInstanceState != null) {
            openedGroup = savedInstanceState.getInt(openedGroupKey, -1);
        }

        groupList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: group 1 is open and the user expands group 3, so the flag is set, group
                // 1 is collapsed without clearing the index, and openedGroup ends as 3.
                if (openedGroup != groupPosition) {
                    if (openedGroup != -1) {
                        ignoreNextCollapse = true;
                        groupList.collapseGroup(openedGroup);
                    }
                    openedGroup = groupPosition;
                }
            }
        });

        groupList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // A collapse made by the user clears the open index; the flag is always reset so
                // it covers only one collapse.
                if (!ignoreNextCollapse) {
                    openedGroup = -1;
                }
                ignoreNextCollapse = false;
            }
        });

        // Do not allow mobile security to be uninstalled from the application privacy list
        if (!getPackageName().equals(packageName)) {
            findViewById(R.id.uninstall).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Registers at most once, however often the button is pressed.
                    if (packageRemovedReceiver == null) {
                        packageRemovedReceiver = new PackageRemovedReceiver();
                        IntentFilter packageRemovedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
                        // Package-removed broadcasts carry a package: data URI, so the filter
                        // needs this scheme to match them.
                        packageRemovedFilter.addDataScheme("package");
                        AppPrivacyDetailsActivity.this.registerReceiver(packageRemovedReceiver, packageRemovedFilter);
                    }

                    // The screen stays open here; it closes only when the removal broadcast
                    // reaches the receiver.
                    PackageUtility.uninstallPackage(MobileSecurityApplication.getAppContext(), packageName, null);
                }
            });
        } else {
            // For this app's own package the view is hidden with INVISIBLE, which keeps its space
            // in the layout.
            findViewById(2131231132).setVisibility(View.INVISIBLE);
        }


        adapter = new AppPrivacyListAdapterDetails(this);
        groupList.setAdapter(adapter);

        Uri.Builder builder = AppPrivacyContentProviderContract.Ratings.detailsUri.buildUpon();
        builder.appendPath(packageName);
        // The application context supplies the resolver, and the activity is held only weakly by
        // the handler.
        queryHandler = new QueryHandler(MobileSecurityApplication.getAppContext(), this);
        queryHandler.startQuery(0, null, builder.build(), AppPrivacyContentProviderContract.Ratings.ratingTypeColumns,
                null, null, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(openedGroupKey, openedGroup);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // After clearing, a late query result finds no activity and closes its cursor instead of
        // touching destroyed views.
        queryHandler.activityRef.clear();
        if (adapter != null) {
            // changeCursor(null) closes the group cursor the adapter owns.
            adapter.changeCursor(null);
            adapter = null;
        }

        if (packageRemovedReceiver != null) {
            // Unregistering a receiver that was never registered throws, hence the null check.
            unregisterReceiver(packageRemovedReceiver);
        }
        packageRemovedReceiver = null;
        super.onDestroy();
    }

    /**
     * Listener for the change in cursor
     */
    static final class QueryHandler extends AsyncQueryHandler {
        final WeakReference<AppPrivacyDetailsActivity> activityRef;

        //use the application context to get the content resolver.
        public QueryHandler(Context context, AppPrivacyDetailsActivity context2) {
            super(context.getContentResolver());
            activityRef = new WeakReference<AppPrivacyDetailsActivity>(context2);
        }

        @Override
        protected final void onQueryComplete(int token, Object unused, Cursor cursor) {

            if (cursor != null) {
                AppPrivacyDetailsActivity activity = activityRef.get();
                // Nobody else will own the cursor when the activity is gone or finishing, so it is
                // closed here.
                if (activity == null || activity.isFinishing()) {
                    cursor.close();
                }
                else {
                    // From here the adapter owns the cursor until onDestroy releases it.
                    activity.adapter.setGroupCursor(cursor);
                    activity.adapter.notifyDataSetChanged();

                    // Re-opens the group restored from the saved state; expanding it calls the
                    // expand listener, which leaves openedGroup unchanged because the index
                    // already matches.
                    if (activity.openedGroup != -1) {
                        if (!activity.groupList.isGroupExpanded(activity.openedGroup)) {
                            activity.groupList.expandGroup(activity.openedGroup);
                        }
                    }
                }
            }
        }

    }

    @Override
    protected final String createDialog(String dialogId) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "app_privacy_details_activity";
    }

}
