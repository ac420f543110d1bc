/*
 * Explains that apps are blocked by time limits. When the current time falls within bed time, it
 * retitles the dialog and names when bed time ends. The dialog is not cancelable, so it closes
 * only through its two controls, which report RESULT_OK or -2 through BaseDialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import com.telteno.ms.R;

import app.core.AppControlSettings;
import app.core.AppEnvironment;
import app.core.ProtectionManager;
import app.core.TimeTracker;

public class BlockedByTimeUsageDialog extends BaseDialog implements View.OnClickListener
{
    public BlockedByTimeUsageDialog() { setCancelable(false); if (getDialog() != null) { getDialog().setCancelable(false); } }

    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState); setStyle(STYLE_NO_TITLE, 0); }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.blocked_by_time_dlg, container);

        view.findViewById(R.id.dialog_button2).setOnClickListener(this);
        View msView = view.findViewById(R.id.ms_view);

        AppEnvironment.getInstance();
        // In this branch the extra view is hidden and gets no click listener; the other branch
        // wires it instead.
        if(!"https://%1$s.safe.prd.gw.contoso.example/cosmos/client-api/v3/clients/me/products/safe".isEmpty())
        {
            msView.setVisibility(View.GONE);
            
            AppControlSettings featureStore = ProtectionManager.getInstance().getFeatureStore();
            Calendar calendar = TimeTracker.getCalendar(getContext());
            if(featureStore.isBedTime(calendar)) {
                // The same calendar from TimeTracker.getCalendar is used for the isBedTime check
                // and for reading the end value.
                final int dayOfWeek = featureStore.getBedTimeEnd(calendar);
                final int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC;
                // The value is treated as seconds and formatted as UTC, so it prints as a clock
                // time with no zone shift. For example, 79,200 becomes 79,200,000 ms and shows as
                // 22:00 or 10:00 PM, depending on the device format. The int product stays in
                // range for any value up to a day (86,400 gives 86,400,000).
                long millis = 1000 * dayOfWeek;
                String message = DateUtils.formatDateTime(getContext(), millis, flags);
                ((TextView)view.findViewById(R.id.dialog_title)).setText("Bed time");
                ((TextView)view.findViewById(R.id.close_message)).setText(getString(R.string.block_by_bed_time_explanation, message));
            }
        }
        else
        {
            msView.setOnClickListener(this);
        }
        
        return view;
    }
    
    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.ms_view)
        {
            resultCode = Activity.RESULT_OK;
            resultData = null;
            dismiss();
        }
        else if(v.getId() == R.id.dialog_button2)
        {
            resultCode = -2;
            resultData = null;
            dismiss();
        }
    }
}
