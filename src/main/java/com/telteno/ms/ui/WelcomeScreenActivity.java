/*
 * Shows a single continue screen, and both the button and the back key go to startTutorial, so
 * back moves forward instead of returning to an earlier screen. The activation service is started
 * from onCreate and runs on its own, while this screen finishes as soon as the tutorial starts.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.activation.ActivationService;
import com.telteno.ms.ui.tutorial.TutorialActivity;

/**
 * First-run screen after the terms (or after a Safe login or a web purchase code). It starts the
 * activation, which runs on in ActivationService and records that the terms were accepted, and
 * leads on to the tutorial, which ends on the main screen.
 */
public class WelcomeScreenActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);
        UiHelper.lockOrientationIfSmallScreen(this);
        findViewById(R.id.welcome_continue_btn).setOnClickListener(this);

        // Started once; a recreated screen (rotation) finds the service already running.
        if (savedInstanceState == null) {
            startService(new Intent(getApplicationContext(), ActivationService.class));
        }
    }

    @Override
    public void onClick(View view) {
        startTutorial();
    }

    @Override
    public void onBackPressed() {
        startTutorial();
    }

    /**
     * The scan and upgrade flags of the launching intent are passed on, since the tutorial hands
     * them to the main screen.
     */
    private void startTutorial() {
        // isFinishing stops a second tap or back press from opening the tutorial again after the
        // first one already started it.
        if (!isFinishing()) {
            Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
            // A missing extra is passed on as false, so the tutorial always receives both flags.
            intent.putExtra("intent_start_scanning",
                    getIntent().getBooleanExtra("intent_start_scanning", false));
            intent.putExtra("intent_show_upgrade_view",
                    getIntent().getBooleanExtra("intent_show_upgrade_view", false));
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back from the tutorial does
            // not return here.
            finish();
        }
    }
}
