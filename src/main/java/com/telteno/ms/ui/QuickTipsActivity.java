/*
 * Shows one help screen whose title and body are chosen from an integer tip type passed in the
 * launching intent. onCreate reads the type, picks fixed text or formats a string resource in a
 * switch, and writes the two strings into the header and body views. The subscription tip also
 * reads a second extra, a list of string resource ids, and appends each resolved string to the
 * body. An absent or unknown type falls to the default branch and leaves both views empty.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.ArrayList;

/**
 * The nested classes only hold intent extra keys and tip type values, so callers build the
 * launching intent from the same constants this activity reads.
 */
public class QuickTipsActivity extends TrackableActivity {

    //region Intent data names
    public class QuickTipsIntentExtendedDataName {
        /**
         * Key with which the extended data is set in quick tips intent (integer).
         */
        public static final String QUICK_TIPS_TYPE =
                "com.telteno.fsms.QuickTipsType";

        /**
         * Key with which the extended data is set in quick tips intent (an ArrayList containing resource ids).
         */
        public static final String QUICK_TIPS_SUBSCRIPTION_TYPES = "com.telteno.fsms.QuickTipsSubscriptionTypes";
    }

    /**
     * Quick tips types
     */
    public class QuickTipsType {

        /**
         * Matches the default passed to getIntExtra below, so a missing type extra resolves to
         * NONE and reaches the default branch.
         */
        public static final int NONE = -1;

        /**
         * Parental control
         */
        public static final int PARENTAL_PROTECTION = 0;

        /**
         * Device scanning.
         */
        public static final int DEVICE_SCANNING = 1;

        /**
         * Subscription types
         */
        public static final int SUBSCRIPTION_TYPES = 3;

        /**
         * Blocking
         */
        public static final int BLOCKING = 4;

        /**
         * Application privacy
         */
        public static final int APPLICATION_PRIVACY = 6;
        /**
         * Finder service
         */
        public static final int FINDER = 7;
    }
    //endregion

    private int currentTipType = QuickTipsType.NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quicktips);
        UiHelper.lockOrientationIfSmallScreen(this);

        final Intent launchingIntent = getIntent();

        // A missing extra gives -1, which is NONE and matches no case.
        int quickTipsType = launchingIntent.getIntExtra(
                QuickTipsIntentExtendedDataName.QUICK_TIPS_TYPE, -1);

        // Kept in a field but read only by the switch that follows.
        this.currentTipType = quickTipsType;
        String title = "";
        String description = "";

        // Cases keyed on the constants: BLOCKING shows the parental control text and
        // PARENTAL_PROTECTION shows the safe browsing text, so callers must pass the constant that
        // matches the text they want. The values 2 and 5 have no case and show an empty screen.
        switch (currentTipType)
        {
            // Show "Scanning" tip.
            case QuickTipsType.DEVICE_SCANNING:
                title = "Antivirus";
                description = "With virus protection, files are automatically scanned when they are installed on the device. The"
                        + " virus protection scans inserted memory cards automatically. You can also manually scan the device and"
                        + " memory card and you can schedule scans to run automatically at regular intervals.\n\n" +
                        "We recommend that you remove detected applications and files as soon as they are found and do not leave them on the device.\n\n" +
                        "Security cloud provides faster and more accurate protection against the latest threats. To avoid unwanted charges, Security cloud is on outside your own operator's network only if you have allowed data roaming.";
                break;

            // Show "Subscription Types" tip.
            case QuickTipsType.SUBSCRIPTION_TYPES:
                title = "Subscription";
                description = "General information about purchase\n\n"
                        + "The client application supports several purchase methods. The available purchase methods depend on the version of the application that you are using. Check the available purchase options by selecting \"Buy\" or \"Subscription\". " +
                        "Regardless of the purchase method, you are always shown the service period and the price before you are requested to accept the purchase.";

                // Start loop for subscription types

                ArrayList<Integer> subscriptionTypesAllowedByPolicy =
                        this.getIntent()
                                .getIntegerArrayListExtra(
                                        QuickTipsIntentExtendedDataName.QUICK_TIPS_SUBSCRIPTION_TYPES);

                // The list extra must be present whenever SUBSCRIPTION_TYPES is passed, because it
                // is iterated directly, and each element must be a valid string resource id for
                // getString.
                for (int i : subscriptionTypesAllowedByPolicy) {

                    // Three line breaks leave two blank lines before each appended section. For
                    // example, two ids add two separated paragraphs after the general text.
                    description += "\n" + "\n" + "\n" + getString(i);
                }
                break;

            // Show "Parental Control" tip.
            case QuickTipsType.BLOCKING:
                title = "Parental Control";
                // The resource takes two format arguments: the title just set and a fixed browser
                // name.
                description = getString(R.string.quick_tip_parental_control_long_text, title, "DSS Browser");
                break;

            // Show "Safe Browsing" tip.
            case QuickTipsType.PARENTAL_PROTECTION:
                title = "Safe Browsing";
                description = getString(R.string.quick_tip_safe_browsing_long_text, title);
                break;

            // Show "Finder" tip.
            case QuickTipsType.FINDER:
                title = "Finder";
                // Formatted with the title and a fixed product description as its two arguments.
                description = getString(R.string.quick_tip_finder_long_text, title, "Device Security Software");
                break;

            case QuickTipsType.APPLICATION_PRIVACY:
                title = "Application Privacy";
                description = "Applications are ranked according to how much they may expose your privacy. The ranking is based on the following criteria:\n\n" +
                        "Can read your messages\n" +
                        "This application can access your emails, text messages, or social chats.\n\n" +
                        "Knows where you are\n" +
                        "This application can detect your location based on either network or GPS information.\n\n" +
                        "Can see or hear you\n" +
                        "This application has access to your camera or microphone, and can record video or audio.";
                break;

            default:
                break;
        }

        // Set on every path, so the default branch shows a blank header and body instead of layout
        // placeholder text.
        TextView headerText = (TextView) findViewById(R.id.quickTipsTitle);
        headerText.setText(title);

        TextView textContent = (TextView) findViewById(R.id.quickTipsDescription);
        textContent.setText(description);
    }

    /**
     * Supplies the fixed screen name that the tracking base class asks for.
     */
    @Override
    public final String getScreenName() {
        return "quick_tips_activity";
    }
}
