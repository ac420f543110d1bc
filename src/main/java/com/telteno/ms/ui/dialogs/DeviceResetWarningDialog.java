/*
 * Warns that protections were switched off, with two wordings chosen by the
 * HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting. In the default case it builds a list of affected
 * features, one line each, from the API level and from which ProtectionFeature resources are
 * enabled. The close button dismisses without setting a result, so BaseDialog reports -2.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.CacheMigrator;
import app.core.ProtectionFeature;

public class DeviceResetWarningDialog extends BaseDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_reset_dialog, container);

        // With the flag set, the feature list view is hidden and the message speaks of a remote
        // unlock instead of a device reset.
        if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            ((TextView) view.findViewById(R.id.device_reset_title)).setText(String.format("Screen lock is turned off"));
            ((TextView) view.findViewById(R.id.device_reset_message)).setText(String.format("You have remotely unlocked your screen. Turn the screen lock on to improve your device protection."));
            ((TextView) view.findViewById(R.id.device_reset_features)).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.device_reset_message)).setText(String.format(
                    "Your device was reset and your %1$s code was removed. The following features are turned off:",
                    "Northwind GS"));

            TextView textView = (TextView) view.findViewById(R.id.device_reset_features);
            Context context = getContext();
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            // The screen-lock line is added only below API level 24 (Build.VERSION_CODES.N).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                CacheMigrator.appendLine(sb, "Your device screenlock is turned off.");
            }
            if (ProtectionFeature.FINDER.isResourceEnabled(context)) {
                CacheMigrator.appendLine(sb, "Finder features are turned off.");
            }
            if (ProtectionFeature.PARENTAL_CONTROL.isResourceEnabled(context)) {
                CacheMigrator.appendLine(sb, "Parental Control is turned off.");
            }
            // Lines are added in a fixed order: screen lock, Finder, Parental Control. On API 23
            // with only Finder enabled the list has two lines; on API 24 with neither feature
            // enabled it is empty.
            textView.setText(sb);
        }

        final DeviceResetWarningDialog dialog = this;
        view.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return view;
    }
}
