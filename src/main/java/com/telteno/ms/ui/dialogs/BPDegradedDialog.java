/*
 * Suggests switching browsers by listing the default browser package and, when it is enabled, one
 * fixed browser package, each on its own line inside a formatted string resource. If neither is
 * available, the dialog dismisses itself as soon as its view is built.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.DeviceInfo;

public class BPDegradedDialog extends BaseDialog implements View.OnClickListener {

    private TextView messageText;
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bp_degraded_mode_dlg, container);
        messageText = (TextView) view.findViewById(R.id.bp_degraded_message);
        okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);
        Context ctxt = MobileSecurityApplication.getAppContext();
        String defaultBrowserApp = PackageUtility.getDefaultBrowser(ctxt);
        String chromeApp = null;
        if (DeviceInfo.isPackageEnabled(ctxt, "com.android.chrome")) {
            chromeApp = "com.android.chrome";
        }
        // A non-null but empty default still enters this branch; TextUtils.isEmpty then skips it,
        // so with no fixed package the list is empty. With both packages the list reads
        // "<default>\n<fixed>\n".
        if (defaultBrowserApp != null || chromeApp != null) {
            StringBuffer browsers = new StringBuffer();
            if (!TextUtils.isEmpty(defaultBrowserApp)) {
                browsers.append(defaultBrowserApp).append("\n");
            }
            if (!TextUtils.isEmpty(chromeApp)) {
                browsers.append(chromeApp).append("\n");
            }
            String message = getString(R.string.bp_checking_switch_browser, browsers.toString(),
                    "GS Navigator");
            messageText.setText(message);
        } else {
            // This runs during view creation. dismissAllowingStateLoss lets the dismissal proceed
            // even if the host has already saved its state.
            dismissAllowingStateLoss();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // OK closes without setting a result, so listeners receive the default -2.
        if (v.getId() == okButton.getId()) {
            dismissAllowingStateLoss();
        }
    }
}
