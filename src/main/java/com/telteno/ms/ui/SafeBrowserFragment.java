/*
 * Each time the page resumes, it shows the browsing-protection status and shows or hides a hint
 * based on isBrowserSettingRequired, so changes made in other screens appear on return. The button
 * always starts this app's BrowserActivity. isBrowserSettingRequired is static, so it can be
 * called without a fragment instance.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.R;

import app.core.ProtectionFeature;

/**
 * The Safe Browser page: shows whether browsing protection is on and opens the app's own browser.
 * From API 23 the history of other browsers can't be read, so pages are checked only in Safe
 * Browser; while links open in another browser the page says so.
 */
public class SafeBrowserFragment extends BaseFeatureView implements View.OnClickListener {

    /**
     * Kept from onCreateView so that onResume can update the status and hint views.
     */
    private View rootView;

    /**
     * True when browsing protection is on but links open in another browser than this app's, on
     * the API levels where only Safe Browser is checked. MainActivity shows the page's warning
     * badge for it.
     */
    public static boolean isBrowserSettingRequired(Context context) {
        // Below API 23, or with protection off, nothing is required and no lookup is made.
        if (Build.VERSION.SDK_INT < 23 || !ProtectionFeature.BROWSING_PROTECTION.isEnabled(context)) {
            return false;
        }
        // The address itself does not matter; the intent only asks which app would handle an
        // ordinary browsable web link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.site.example"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With several browsers and no default this is the system's chooser, which also needs the
        // user's choice.
        ResolveInfo defaultBrowser = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null result, when nothing handles web links, counts as not required.
        return defaultBrowser != null && !context.getPackageName().equals(defaultBrowser.activityInfo.packageName);
    }

    @Override
    protected final String getKeyPrefix() {
        return "SafeBrowserFragment";
    }

    @Override
    public final String getTrackableName() {
        return "safebrowser";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_safe_browser, container, false);
        rootView.findViewById(R.id.safe_browser_open).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        ((TextView) rootView.findViewById(R.id.safe_browser_status)).setText(
                ProtectionFeature.BROWSING_PROTECTION.isEnabled(context) ? R.string.safe_browser_protection_on : R.string.safe_browser_protection_off);
        // Recomputed on every resume, so the hint disappears once this app's package handles web
        // links.
        rootView.findViewById(R.id.safe_browser_hint).setVisibility(isBrowserSettingRequired(context) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.safe_browser_open) {
            // An explicit class, so this always opens BrowserActivity whatever the default browser
            // is.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(getActivity(), BrowserActivity.class);
            startActivity(intent);
        }
    }
}
