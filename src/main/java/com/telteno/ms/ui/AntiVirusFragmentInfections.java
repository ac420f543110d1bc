/*
 * Shows the scan-results screen when a scan has left findings, or when it was stopped. On resume
 * it opens the infection list once if the scan state handler has flagged one as pending. It then
 * sets the buttons and status icon from the infection monitor's counts. The action button returns
 * the UI to the idle screen, and the secondary button opens the infection list.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.view.View;

import com.telteno.ms.R;

import app.core.InfectionMonitor;
import app.core.ProtectionManager;

public class AntiVirusFragmentInfections extends AntiVirusBaseFragmentScanResults
    implements View.OnClickListener
{
    @Override
    public final String getTrackableName()
    {
        return "antivirus.idle_with_infections";
    }

    @Override
    public void onClick(final View pressed)
    {
        switch (pressed.getId())
        {
            case R.id.actionButton:
            {
                // As on the finished screen, the return to idle is posted to the UI thread and
                // reads getActivity again when it runs.
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        UiState.getInstance().returnToIdle(getActivity());
                    }
                });
            }
            break;
            case R.id.secondaryButton:
            {
                Intent infectionDetailIntent = new Intent(
                        getActivity(), AntiVirusInfectionListActivity.class);
                infectionDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(infectionDetailIntent);
            }
            break;
            default:
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ScanStateHandler handler =
                ProtectionManager.getInstance().getScanStateHandler();

        if (handler.infectionListPending)
        {
            // The flag is cleared before the activity is started, so coming back to this screen
            // does not open the list a second time.
            handler.infectionListPending = false;
            Intent infectionDetailIntent = new Intent(
                    getActivity(), AntiVirusInfectionListActivity.class);
            infectionDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(infectionDetailIntent);

        }

        InfectionMonitor monitor = ProtectionManager.getInstance().infectionMonitor;
        // Cleanup is needed when infected plus risky files is above zero; the same flag is passed
        // to updateButtons.
        boolean needCleanup = (monitor.infectedCount + monitor.riskCount) > 0;
        updateButtons(needCleanup);
        // The all-ok icon needs both zero findings and no stop request. For example, a stopped
        // scan with no findings still shows the infected icon.
        statusIcon.setImageResource((! needCleanup && ! handler.stopRequested
                                    ? R.drawable.full_virus_scan_all_ok : R.drawable
                                                                            .vs_infected));
    }
}
