/*
 * Full-screen screen for a navigation whose page was blocked. On each fragment resume it shows
 * either a degraded-protection dialog or a blocked-page warning, chosen by an intent extra. Each
 * dialog is added only if none with its tag exists, so resumes and recreation don't stack copies.
 * Any result from either dialog finishes the activity and may open the main screen.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.dialogs.BPDegradedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

import app.core.ProtectionFeature;

/*
 * Browser warning screen launched when we have a blocked page result for an attempted navigation
 */
public abstract class BrowsingWarningActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
    /**
     * The byte constructor turns off the small-screen orientation lock in BaseFullScreenActivity.
     */
    public BrowsingWarningActivity() {
        super((byte) 0);
    }

    /**
     * Returns null, so the base class never tracks or reopens an AppDialog tag for this screen.
     */
    @Override
    protected final String createDialog(String tag) {
        return null;
    }

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
        // the activity's fragment manager
        FragmentManager fm = getSupportFragmentManager();
        Intent intent = getIntent();
        if (intent != null) {
            // If extra_show_degrade is true, the degraded dialog is chosen. Otherwise the blocked
            // dialog gets extra_url, which may be null and then shows as an empty address.
            if (intent.getBooleanExtra("extra_show_degrade", false)) {
                if (fm.findFragmentByTag("dialog.degrade") == null) {
                    BPDegradedDialog dialog = new BPDegradedDialog();
                    dialog.showing = true;
                    dialog.show(getSupportFragmentManager(), "dialog.degrade");
                }
            } else if (fm.findFragmentByTag("dialog.blocked") == null) {
                Bundle args = new Bundle();
                args.putString("arg.blocked_url", intent.getStringExtra("extra_url"));
                BlockedPageWarningDialog dialog2 = BlockedPageWarningDialog.newInstance(args);
                dialog2.showing = true;
                dialog2.show(getSupportFragmentManager(), "dialog.blocked");
            }
        }
    }

    /**
     * Every result, whatever its code, closes this screen and then calls launchMainActivity.
     */
    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle data) {
        finish();
        launchMainActivity(this);
    }

    public static class BlockedPageWarningDialog extends BaseDialog implements View.OnClickListener {
        public static BlockedPageWarningDialog newInstance(Bundle args) {
            BlockedPageWarningDialog f = new BlockedPageWarningDialog();
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(2131361825, container);

            String url = null;
            if (getArguments() != null) {
                url = getArguments().getString("arg.blocked_url", null);
            }
            String warningToShowInDialog = getString(2131689625, convertURLToWarning(url));
            ((TextView) view.findViewById(2131231436)).setText(warningToShowInDialog);
            TextView yourResponsibiltyTextView = view.findViewById(2131231414);
            // Fills the %s placeholder in the layout text with the browser name, using
            // regular-expression replacement.
            yourResponsibiltyTextView.setText(((String) yourResponsibiltyTextView.getText()).replaceAll("%s", "Safe Browser"));
            view.findViewById(2131230871).setOnClickListener(this);
            view.findViewById(2131230860).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // Only the browser button opens BrowserActivity; both buttons then dismiss the dialog.
            if (viewId == 2131230871) {
                Context context = MobileSecurityApplication.getAppContext();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // NEW_TASK is needed because the intent is built from the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, BrowserActivity.class);
                startActivity(intent);
            }
            dismiss();
        }

        // Strips the scheme and shortens long addresses for display
        private String convertURLToWarning(String url) {
            String adjusterURL;
            if (url == null) {
                return "";
            }
            String remove = "://";
            int indexRight = url.indexOf(remove);
            if (indexRight != -1) {
                adjusterURL = url.substring(remove.length() + indexRight);
            } else {
                adjusterURL = url;
            }
            // Example after the scheme is removed: a 45-character address whose first character
            // code 47 is at index 12 becomes its first 30 characters plus an ellipsis. If that
            // character is at index 30 or later, the text is cut just before it, and a long
            // address without it is kept whole. An address of 30 or fewer characters only loses a
            // trailing slash.
            int length = adjusterURL.length();
            if (length > 30) {
                indexRight = adjusterURL.indexOf(47);
                if (indexRight != -1) {
                    if (indexRight >= 30) {
                        return adjusterURL.substring(0, indexRight);
                    }
                    return adjusterURL.substring(0, 30) + "…";
                }
            } else if (adjusterURL.endsWith("/")) {
                return adjusterURL.substring(0, adjusterURL.length() - 1);
            }
            return adjusterURL;
        }
    }

    /**
     * Opens MainActivity with the intent_show_sb extra only when parental control is off and the
     * device runs API 23 or higher; otherwise nothing is launched.
     */
    public static void launchMainActivity(Context context) {
        boolean belowApi23;
        if (Build.VERSION.SDK_INT < 23) {
            belowApi23 = true;
        } else {
            belowApi23 = false;
        }

        if (!ProtectionFeature.PARENTAL_CONTROL.isEnabled(context) && !belowApi23) {
            Intent newIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("intent_show_sb", true);
            context.startActivity(newIntent);
        }
    }

    @Override
    public final String getScreenName() {
        return "browser_warning_activity";
    }
}
