/*
 * Prompts the user to enable device administration. The enable button reports Activity.RESULT_OK
 * and the other button reports -2, each through BaseDialog's onDismiss.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

public class EnableDeviceAdministratorDialog extends BaseDialog implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState); setStyle(STYLE_NO_TITLE, 0); }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.enable_device_administrator_dlg, container);        
        // Marks the arrow view activated, so any activated-state styling in the layout applies to
        // it.
        view.findViewById(R.id.enable_device_admin_arrow).setActivated(true);
        view.findViewById(R.id.button_enable).setOnClickListener(this);
        view.findViewById(R.id.dialog_button3).setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onClick(View v)
    {
        // Both branches clear resultData, so the listener receives a code and no extras.
        if(v.getId() == R.id.button_enable)
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        }
        else if (v.getId() == R.id.dialog_button3)
        {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }
}
