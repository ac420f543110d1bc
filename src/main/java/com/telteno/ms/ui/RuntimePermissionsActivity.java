/*
 * Walks the user through granting the missing runtime permissions of one category, chosen by
 * ordinal from the launching intent. A small state machine drives the screen: the first resume
 * shows the requesting view and opens the system permission dialog, and its result or a return
 * from another activity re-evaluates the category. It then shows either a list of permission
 * groups still missing, a prompt to open the app's settings page, or finishes with RESULT_OK once
 * nothing is missing. The action button re-prompts from the list state and opens the app details
 * settings from the settings state. The STATE_REQUESTING and STATE_SETTINGS values also serve as
 * the request codes of those two launches.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.Map;
import java.util.Set;


public class RuntimePermissionsActivity extends TrackableActivity implements View.OnClickListener {
    /**
     * Re-read in every onResume, so a grant made in system settings is noticed when the user comes
     * back.
     */
    private RuntimePermissionCategory category;

    private View requestingView;
    private View permissionListView;
    private Button actionButton;

    /**
     * Besides marking the screen state, 111 is the permission request code and 113 the request
     * code of the settings launch, so onRequestPermissionsResult can recognize its own request by
     * comparing with STATE_REQUESTING.
     */
    private final int STATE_INITIAL = 0;
    private final int STATE_REQUESTING = 111;
    private final int STATE_LIST = 112;
    private final int STATE_SETTINGS = 113;

    private int state = STATE_INITIAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May call finish, but finish only schedules the close, so the rest of onCreate still runs
        // and inflates the layout.
        loadCategory();
        UiHelper.lockOrientationIfSmallScreen(this);

        setContentView(R.layout.activity_runtime_permissions);

        this.requestingView = findViewById(R.id.requesting_permissions);
        this.permissionListView = findViewById(R.id.permission_list);

        this.actionButton = (Button) findViewById(R.id.action);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadCategory();

        // Only the first resume prompts. Later resumes, for example after the system dialog or the
        // settings page, leave the view to the result callbacks.
        if (state == STATE_INITIAL) {
            // Initial view
            refreshState(true);
        }
    }

    private void loadCategory() {
        // The extra must be a valid ordinal of the enum. An absent extra selects the first
        // constant.
        int index = getIntent().getIntExtra("permission_query_category", 0);
        RuntimePermissionCategory[] values = RuntimePermissionCategory.values();
        category = values[index];

        // Closes at once with RESULT_OK when the category has nothing missing, either at launch or
        // after a grant elsewhere.
        if (!category.hasMissingPermissions(this)) {
            // Category not (anymore) applicable
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request sent from requestPermissions is handled here. Any other code goes to
        // the base class.
        if (requestCode == STATE_REQUESTING) {

            refreshState(false);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code or result, including the return from the settings page, and
        // re-evaluates without prompting again.
        refreshState(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == actionButton.getId()) {
            // In the list state the button asks again through the system dialog. In the settings
            // state it opens this package's details page. In any other state it does nothing.
            if (state == STATE_LIST) {
                refreshState(true);
            } else if (state == STATE_SETTINGS) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, state);
            }
        }
    }

    private void requestPermissions() {
        // If no permission is missing there is nothing to request, and the activity finishes with
        // RESULT_OK instead of opening an empty dialog.
        String[] permissions = category.getMissingPermissions(this);
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, STATE_REQUESTING);
            state = STATE_REQUESTING;
        } else {
            // All permissions already granted!
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void refreshState(boolean prompt) {
        if (prompt) {
            showRequesting();
        } else {
            // When the category's shouldRequestPermissions returns true the user is sent to
            // settings. Otherwise the remaining groups are listed, or the activity finishes if
            // none remain.
            if (category.shouldRequestPermissions(this)) {
                showSettingsPrompt();
            } else {
                Map<String, PermissionGroupInfo> permissions = category.getPermissionGroups(this);
                if (permissions.size() == 0) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // Show list
                    showPermissionList(permissions);
                }

            }
        }
    }

    private void showRequesting() {
        state = STATE_REQUESTING;

        permissionListView.setVisibility(View.GONE);
        requestingView.setVisibility(View.VISIBLE);

        this.findViewById(R.id.rpa_test_button);
        UiHelper.isFeatureEnabled();
        findViewById(2131231269).setVisibility(View.GONE);

        requestPermissions();
    }

    private void showPermissionList(Map<String, PermissionGroupInfo> permissions) {
        state = STATE_LIST;

        permissionListView.setVisibility(View.VISIBLE);
        requestingView.setVisibility(View.GONE);

        findViewById(R.id.permission_list_heading).setVisibility(View.VISIBLE);
        findViewById(R.id.permission_setting_info).setVisibility(View.GONE);

        // Cleared first so that repeated calls rebuild the list rather than appending duplicate
        // rows.
        ViewGroup permissionContainer = (LinearLayout) findViewById(R.id.permission_list_permissions);
        permissionContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        PackageManager pm = getPackageManager();

        Set<String> keys = permissions.keySet();
        for (String key : keys) {
            PermissionGroupInfo info = permissions.get(key);
            View permissionItem = inflater.inflate(R.layout.permission_item, null);
            ImageView uje = (ImageView) permissionItem.findViewById(R.id.permission_item_uje);

            Drawable uje_image = info.loadIcon(pm);
            // Same lighting trick as elsewhere: multiply 0 and add one color flattens the group
            // icon to a single tint.
            uje_image.setColorFilter(new LightingColorFilter(0x000000, 0xFF002140));
            uje.setImageDrawable(uje_image);

            // Could get label from PackageItemInfo
            TextView label = (TextView) permissionItem.findViewById(R.id.permission_item_text);
            // The text comes from the category's helper keyed by group name, not from the
            // PermissionGroupInfo label.
            label.setText(RuntimePermissionCategory.getGroupLabel(this, key));

            permissionContainer.addView(permissionItem);
        }

        TextView permissionDescription = (TextView) findViewById(R.id.permission_dialog_text);
        // The rationale string is formatted with a fixed application name.
        permissionDescription.setText(getString(R.string.rationale_permission_list, "Brightpath Mobile Guard"));

        // In STATE_LIST, a click on this button calls refreshState(true) and opens the system
        // dialog again.
        actionButton.setText("Allow");
    }

    private void showSettingsPrompt() {
        state = STATE_SETTINGS;

        permissionListView.setVisibility(View.VISIBLE);
        requestingView.setVisibility(View.GONE);

        findViewById(R.id.permission_list_heading).setVisibility(View.GONE);

        TextView settingsInfo = (TextView) findViewById(R.id.permission_setting_info);
        settingsInfo.setVisibility(View.VISIBLE);

        // Two format arguments, the full and short application names, fill the settings rationale.
        settingsInfo.setText(getString(R.string.rationale_permission_settings, "Brightpath Mobile Guard", "Brightpath MG"));
        // In STATE_SETTINGS, a click opens the app details page, and returning from it triggers
        // onActivityResult.
        actionButton.setText("Go to settings");
    }

    @Override
    public final String getScreenName() {
        // Fixed screen name supplied to the tracking base class.
        return "runtime_permissions_activity";
    }
}
