/*
 * Asks the user to turn on location services; only the enable button closes it with
 * Activity.RESULT_OK.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;

public class EnableLocationServicesDialog extends BaseDialog implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState); setStyle(STYLE_NO_TITLE, 0); }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.enable_location_services_dlg, container);
        // The arrow is marked activated for state-based styling, and the note is a string resource
        // with a fixed name substituted into it.
        view.findViewById(R.id.disable_location_knock_app_arrow).setActivated(true);
        ((TextView) view.findViewById(R.id.note)).setText(getString(R.string.common_location_services_required_desc, "Northwind GS"));
        view.findViewById(R.id.button_enable).setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onClick(View v)
    {
        // This is the only wired control. Cancelability is left at its default, so closing with
        // back skips this handler and the listener gets -2.
        if(v.getId() == R.id.button_enable)
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        }
    }
}
