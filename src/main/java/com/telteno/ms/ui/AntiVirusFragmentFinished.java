/*
 * Shows the result screen after a scan ends with nothing to clean. It reuses the scan-results
 * layout built by the base class, switches the status icon to the all-ok image and sets the
 * buttons for the no-cleanup case. Its action button sends the UI back to the idle antivirus
 * screen.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

public class AntiVirusFragmentFinished extends AntiVirusBaseFragmentScanResults
        implements View.OnClickListener
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // statusIcon is inherited and is used only after super.onCreateView has built the view.
        statusIcon.setImageResource(R.drawable.full_virus_scan_all_ok);
        // Passes false, the same value the infections screen passes when no infected or risky
        // files remain.
        updateButtons(false);
        return view;
    }

    @Override
    public void onClick(final View pressed)
    {
        switch (pressed.getId())
        {
            case R.id.actionButton:
            {
                // The return to idle is posted to the UI thread, and getActivity is read again
                // when it runs, after the click has returned.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        UiState.getInstance().returnToIdle(getActivity());
                    }
                });
            }
            break;
        }
    }

    @Override
    public final String getTrackableName()
    {
        return "antivirus.scan.finished";
    }
}
