/*
 * Base activity that reports its screen to the tracker on resume with id 0, passing itself so that
 * getScreenName can be read, and on pause with id 1. It listens for license state changes only
 * between resume and pause and, on any change, routes to the start screen. After creation it puts
 * a custom layout in the action bar when the theme uses the app's own action bar style, optionally
 * showing the title text instead of the header logo, and makes the home button finish the
 * activity.
 */
package com.telteno.ms.tracking;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.UiHelper;

import app.core.CacheMigrator;
import app.core.LicenseManager;
import app.core.LicenceInfo;

public abstract class TrackableActivity extends FragmentActivity implements LicenseManager.StateListener
{
	/**
	 * A null result suppresses the view event for this screen in DataPipelineTracker; any other
	 * name is prefixed with "msclient:view:".
	 */
	protected abstract String getScreenName();

    @Override
    public void onResume()
    {
        super.onResume();

        // Added here and removed in onPause, so the listener is held only while the activity is
        // resumed.
        LicenseManager.getInstance().addListener(this);

        TrackingHelper.getInstance().track(0, this);
    }

    @Override
    public void onPause()
    {
        // DataPipelineTracker has no case for id 1, so this pause produces no event there.
        TrackingHelper.getInstance().track(1, this);
        LicenseManager.getInstance().removeListener(this);
        // On Android P and later the task is removed while the app is background restricted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && CacheMigrator.isBackgroundRestricted((ActivityManager) MobileSecurityApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))) {
            finishAndRemoveTask();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        TypedValue actionBarStyle = new TypedValue();
        boolean hasActionBarStyle = getTheme().resolveAttribute(android.R.attr.actionBarStyle, actionBarStyle, true);
        // Boolean theme attribute; when true the title text replaces the header logo.
        TypedValue fancyBackground = new TypedValue();
        boolean hasFancyBackgroundAttribute = getTheme().resolveAttribute(R.attr.fancyActionBarBackground, fancyBackground, true);

        // The custom action bar view is only used with the app's own action bar style.
        if (hasActionBarStyle && actionBarStyle.type == TypedValue.TYPE_REFERENCE && actionBarStyle.data == R.style.Fsms_ActionBar)
        {
            int actionBarLayoutId = R.layout.actionbar;
            // Only a boolean-typed attribute with a non-zero value counts; a missing attribute or
            // one of another type keeps the logo header.
            boolean hasFancyActionBarBackground = hasFancyBackgroundAttribute && fancyBackground.type == TypedValue.TYPE_INT_BOOLEAN && fancyBackground.data != 0;

            ActionBar actionBar = getActionBar();

            if (actionBar != null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent; the layout params below give it wrap-content size and
                // left, vertically centred placement.
                View customNav = inflater.inflate(actionBarLayoutId, null);

                if (hasFancyActionBarBackground)
                {
                    TextView title = (TextView) customNav.findViewById(R.id.headerTitle);
                    title.setVisibility(View.VISIBLE);
                    title.setText(getTitle());

                    // Hide the image based header view.
                    View g = customNav.findViewById(R.id.snap_header_logo);
                    g.setVisibility(View.GONE);
                }

                final ActionBar.LayoutParams p = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);

                actionBar.setCustomView(customNav, p);
                // Together with the home button flags, this lets the home item reach
                // onOptionsItemSelected, which finishes the activity.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home/up item simply closes this activity rather than starting a parent activity.
        if (item.getItemId() == android.R.id.home){
            finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusChanged(ServiceState eNewState, LicenceInfo licenseState) {
        // Any status change sends the user to the start screen, whatever the new state or license
        // info.
        UiHelper.routeToStartScreen(this);
    }
}
