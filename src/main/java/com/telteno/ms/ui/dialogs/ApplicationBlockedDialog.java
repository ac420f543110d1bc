/*
 * Tells the user an app is blocked, showing that app's icon and label, which are looked up from a
 * package name passed in the arguments bundle. newInstance attaches the bundle, onCreateView wires
 * the buttons, and onViewCreated resolves the package through PackageManager. When the
 * HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting is true, the action button is hidden and a fixed
 * message replaces the one built from the app's label.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

public class ApplicationBlockedDialog extends BaseDialog implements View.OnClickListener {

    private Button actionButton;

    public static ApplicationBlockedDialog newInstance(Bundle args) {
        ApplicationBlockedDialog result = new ApplicationBlockedDialog();
        TextUtils.isEmpty(args.getString("o8e8f b,mru8o"));
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.application_blocked_dialog, container);
        view.findViewById(R.id.button_dismiss).setOnClickListener(this);
        actionButton = (Button) view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);

        // Under this flag the dismiss button is the only way out, and it leaves resultCode at its
        // current value.
        if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationInfo appInfo = null;
        PackageManager pm = getContext().getPackageManager();
        try {
            if (getArguments() != null) {
                // Missing arguments or an unknown package leave appInfo null. The
                // NameNotFoundException is swallowed, and the icon and message keep their layout
                // defaults.
                appInfo = pm.getApplicationInfo(getArguments().getString("o8e8f b,mru8o"), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (appInfo != null) {
            ((ImageView) view.findViewById(R.id.application_icon)).setImageDrawable(pm.getApplicationIcon(appInfo));
            TextView message = ((TextView) view.findViewById(R.id.application_blocked_message));
            if (ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
                message.setText("Your parents have blocked this app.");
            } else {
                message.setText(getString(R.string.app_blocked, pm.getApplicationLabel(appInfo).toString()));
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Only the action button sets RESULT_OK. Any other click dismisses with the code
        // unchanged, which is -2 unless a saved state restored another value.
        if (v.getId() == actionButton.getId()) {
            resultCode = Activity.RESULT_OK;
            resultData = null;
        }
        dismiss();
    }

}
