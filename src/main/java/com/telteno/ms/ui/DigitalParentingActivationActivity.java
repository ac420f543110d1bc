/*
 * Walks the user through a short wizard that turns parental control on for a child profile or off
 * for an adult profile. The wizard starts at STATE_NOT_STARTED and advances at once to the adult
 * or child almost-ready state, based on the stored profile type. In the child state, the activate
 * button needs both the accessibility service and device admin; if either is off, a setup activity
 * is started, and a RESULT_OK from it advances the wizard. Each advance posts the parental control
 * setting for the new state and redraws the screen, and the state survives recreation through the
 * saved instance bundle.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

import app.core.DeviceAdminHelper;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;

public class DigitalParentingActivationActivity extends TrackableActivity implements View.OnClickListener {

    /**
     * onCreate leaves STATE_NOT_STARTED at once; only the child path has a final state.
     */
    enum State {
        STATE_NOT_STARTED, STATE_ALMOST_READY_ADULT, STATE_ALMOST_READY_CHILD, STATE_FINISH_CHILD,
    }

    private static final int CHILD_ACOUNTABILITY_WIZARD = 190;
    private final String logTag = "DigitalParentingActivationActivity";

    private final String lastStateKey = "digitalparentingactivationactivity.last_state";
    private Button closeButton, activateButton;
    private State state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationIfSmallScreen(this);
        setContentView(R.layout.activity_digital_parenting_activation);

        closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        activateButton = (Button) findViewById(R.id.activate_button);
        activateButton.setOnClickListener(this);

        if (savedInstanceState != null) {
            // A restored state is only redrawn in onResume. advanceState is skipped, so the
            // parental control setting is not posted again.
            state = (State) savedInstanceState.getSerializable(lastStateKey);
        } else {
            state = State.STATE_NOT_STARTED;
            advanceState();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(lastStateKey, state);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent with this extra set to true advances the wizard, for example from
        // STATE_ALMOST_READY_CHILD to STATE_FINISH_CHILD.
        boolean flag = intent.getBooleanExtra("intent_parental_settings_enabled", false);
        if (flag) {
            advanceState();
        }
    }

    /**
     * Updates view to currently saved state of the wizard.
     */
    private void updateView() {
        // Only shows the views for the current state. The almost-ready states never hide anything,
        // and STATE_NOT_STARTED changes nothing.
        switch (this.state) {
        case STATE_ALMOST_READY_ADULT:
            showDeviceName();
            this.closeButton.setVisibility(View.VISIBLE);
            break;
        case STATE_ALMOST_READY_CHILD:
            showDeviceName();
            LinearLayout l1 = (LinearLayout) findViewById(R.id.navigation_area);
            l1.setVisibility(View.VISIBLE);
            this.activateButton.setVisibility(View.VISIBLE);
            break;
        case STATE_FINISH_CHILD:
            findViewById(R.id.views_for_almost_screen).setVisibility(View.GONE);
            findViewById(R.id.views_for_finished_screen).setVisibility(View.VISIBLE);

            ImageView copy = (ImageView) findViewById(R.id.finish_header_icon);
            Drawable infinity = UiHelper.createLayerDrawable(this.getResources(), R.drawable.dp_circle_finish, R.drawable.dp_infinity);
            copy.setImageDrawable(infinity);

            this.activateButton.setVisibility(View.GONE);
            this.closeButton.setVisibility(View.VISIBLE);

            TextView description = (TextView) findViewById(R.id.description);
            String profileName = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_PROFILE_NAME);
            // Uses the stored profile name when there is one; otherwise it shows a fixed sentence.
            description.setText(profileName == null ? "This device is protected for a child." : this.getString(R.string.this_device_is_protected_for_named_child, profileName));

            TextView k = (TextView) findViewById(R.id.details);
            k.setText(getString(R.string.parental_control_explanation, "Device Security Software"));
            break;
        default:
            break;
        }
    }

    private void showDeviceName() {
        TextView t = (TextView) findViewById(R.id.device_name);
        t.setText(ApplicationSettings.loadCache().getString(ApplicationSettings.Key.SAFE_DEVICE_NAME));

        Drawable phoneTabletMatch = UiHelper.createLayerDrawable(this.getResources(), R.drawable.dp_circle_match, R.drawable.dp_pc_availability);
        t.setCompoundDrawablesWithIntrinsicBounds(phoneTabletMatch, null, null, null);
    }

    private void syncParentalControl() {
        // Only the adult state and the finished-child state change the setting;
        // STATE_ALMOST_READY_CHILD posts nothing.
        switch (this.state) {
        case STATE_ALMOST_READY_ADULT:
            setParentalControlEnabled(false);
            break;
        case STATE_FINISH_CHILD:
            setParentalControlEnabled(true);
            break;
        default:
            break;
        }
    }

    /**
     * Advances wizard to the next state and applies the parental control setting for it.
     */
    private void advanceState() {
        // Set new state
        switch (this.state) {
        // NOT_STARTED moves to the child or adult almost-ready state according to the stored
        // profile flag, and ALMOST_READY_CHILD moves to FINISH_CHILD. Every other state stays, but
        // the call still reposts that state's setting and redraws.
        case STATE_NOT_STARTED:
            if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
                this.state = State.STATE_ALMOST_READY_CHILD;
            else
                this.state = State.STATE_ALMOST_READY_ADULT;
            break;
        case STATE_ALMOST_READY_CHILD:
            this.state = State.STATE_FINISH_CHILD;
            break;
        default:
            break;
        }
        syncParentalControl();
        // Update view to reflect new state
        updateView();
    }

    @Override
    public void onClick(View view) {
        if (view == this.closeButton) {
            finishWithTracking();
        } else if (view == this.activateButton) {
            State confirmedNextState = State.STATE_ALMOST_READY_CHILD;
            FsAccessibility.isAvailable();
            // If both are already enabled, the wizard advances directly; otherwise advancing waits
            // for the setup activity's result in onActivityResult.
            if (FsAccessibility.isServiceEnabled(this) && DeviceAdminHelper.getInstance().isAdminEnabled())
                advanceState();
            else {
                Intent intent = new Intent(this, AntiTheftSettingUpActivity.class);
                intent.putExtra("wizard.extra_type", 3);
                this.startActivityForResult(intent, CHILD_ACOUNTABILITY_WIZARD);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case CHILD_ACOUNTABILITY_WIZARD:
            // Any other result leaves the wizard in STATE_ALMOST_READY_CHILD.
            if (resultCode == RESULT_OK)
                advanceState();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the child still has to activate. In every other state it closes
        // through finishWithTracking instead of the default back handling.
        if (this.state == State.STATE_ALMOST_READY_CHILD)
            return;
        else
            finishWithTracking();
    }

    private void setParentalControlEnabled(boolean eabledDesired) {
        // Enabling is posted only when both the accessibility service and device admin are on;
        // otherwise nothing is posted. Disabling is always posted.
        if (eabledDesired) {
            FsAccessibility.isAvailable();
            if (FsAccessibility.isServiceEnabled(this) && DeviceAdminHelper.getInstance().isAdminEnabled())
                ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), true);
        } else {
            ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.PARENTAL_CONTROL.ordinal(), false);
        }
    }

    private void finishWithTracking() {

        // The tracked event depends on the stored profile type.
        if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
            TrackingHelper.getInstance().track(47);
        else
            TrackingHelper.getInstance().track(53);

        finish();
    }

    @Override
    public final String getScreenName() {
        return "digital_parenting_activation_activity";
    }

}
