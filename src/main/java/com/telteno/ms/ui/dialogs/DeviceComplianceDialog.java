/*
 * Asks the user to fix device settings before continuing, with continue and close buttons that
 * report RESULT_OK or -2. For a child profile, read from the IS_SAFE_USER_PROFILE_TYPE_CHILD
 * setting, onCreate picks style 2 and onActivityCreated then stretches the window to fill the
 * screen. The uifg argument chooses which of two explanation strings appears, and a protected-mode
 * link opens the date and time settings.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.AppEnvironment;

public class DeviceComplianceDialog extends BaseDialog implements View.OnClickListener
{
    private View primaryButton;
    private View secondaryButton;
    
    public static DeviceComplianceDialog newInstance(Bundle args)
    {
        args.containsKey("uifg");
        DeviceComplianceDialog result = new DeviceComplianceDialog();
        result.setArguments(args);
        
        return result;
    }
    
    /**
     * Not cancelable, so only the two buttons close it and set its result.
     */
    public DeviceComplianceDialog() { setCancelable(false); if (getDialog() != null) { getDialog().setCancelable(false); } }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    { 
        super.onCreate(savedInstanceState);
        if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            setStyle(2, 0);
        } else {
            setStyle(STYLE_NO_TITLE, 0);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Precondition: the fragment is shown as a dialog, because getDialog() is dereferenced
        // here without a null check.
        super.onActivityCreated(savedInstanceState);

        if(ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.device_compliance_dialog, container);
        primaryButton = view.findViewById(R.id.button_continue);
        secondaryButton = view.findViewById(R.id.button_close);
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);

        AppEnvironment.getInstance();
        // Always true, so the protected-mode text, the time-settings link and the colour are
        // always applied.
        if(!"https://%1$s.safe.prd.gw.contoso.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty()) {
            TextView protectedModeLink = (TextView)view.findViewById(R.id.protected_mode_text);
            protectedModeLink.setText("Turn on protected mode");
            // The link has its own listener rather than onClick, so it opens the date and time
            // settings without closing the dialog or changing the result.
            protectedModeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { openTimeSettings(); }
            });
            protectedModeLink.setTextColor(-16276559);
        }

        // Without arguments, both description views keep their layout text.
        if(getArguments() != null)
        {
                // uifg defaults to false when absent, which selects the usage-access text; true
                // selects the internet-connection text.
                boolean hasUsageAccess = getArguments().getBoolean("uifg", false);
                ((TextView)view.findViewById(R.id.no_desc1)).setText(getString(R.string.safe_during_install_inactive_desc, "Northwind Guard Suite"));
                ((TextView)view.findViewById(R.id.no_desc2)).setText(getString(hasUsageAccess ? R.string.activation_internet_connection_dialog :
                    R.string.activation_usage_access_dialog, "Settings", "Northwind Guard Suite"));
        }
        return view;
    }

    @Override
    public void onClick(View v)
    {
        // Continue reports Activity.RESULT_OK and close reports -2. Both clear resultData, so the
        // listener gets no extras.
        if(v.getId() == primaryButton.getId())
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        }
        else if(v.getId() == secondaryButton.getId())
        {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }
}
