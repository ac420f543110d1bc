/*
 * Shows the progress of a running antivirus scan and lets the user stop it. The layout's text and
 * progress views are cached in onCreateView. On resume they are handed to the shared scan state
 * handler's progress handler when a scan is active, so its updates are written straight into this
 * screen; otherwise the handler is only asked to notify the activity. On pause the views are
 * unbound again and, if no scan service exists, the shared state is forced back to IDLE.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;

import app.core.ProtectionManager;

public class AntiVirusBaseFragmentScanning extends BaseFeatureView implements View.OnClickListener, TrackingHelper.ITrackableView
{
    @Override
    protected final String getKeyPrefix()
    {
        return "AntiVirusBaseFragmentScanning";
    }
    private TextView scanFileText;
    private ProgressBar progressBar;
    private TextView scanCountText;
    private TextView infectionCountText;
    private TextView scanTimeText;
    private TextView statusText;
    private TextView titleView;
    /**
     * Fetched once, when the fragment is constructed, from the ProtectionManager singleton; the
     * idle and infections fragments reach their scan state handler through the same
     * getScanStateHandler call.
     */
    private ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
    /**
     * Local copy of the shared state, refreshed in onPause from scanStateHandler.state.
     */
    private ScanStateHandler.ScanningState scanningState = ScanStateHandler.ScanningState.IDLE;
    private String logTag = "AntiVirusBaseFragmentScanning";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mf_fragment_anti_virus_scanning, container, false);
        View stopScanButton = view.findViewById(R.id.scanning_button);
        stopScanButton.setOnClickListener(this);
        titleView = (TextView) view.findViewById(R.id.title_view);
        titleView.setText("Antivirus");
        getContext();
        titleView.setTextColor(-16728481);
        View statusIcon = view.findViewById(R.id.status_icon);
        statusIcon.setVisibility(View.GONE);
        scanFileText = (TextView) view.findViewById(R.id.scan_file_path);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        scanCountText = (TextView) view.findViewById(R.id.scan_file_count);
        infectionCountText = (TextView) view.findViewById(R.id.infection_count);
        scanTimeText = (TextView) view.findViewById(R.id.scan_elapsed_time);
        statusText = (TextView) view.findViewById(R.id.scan_status);
        return view;
    }

    @Override
    public void onClick(final View pressed)
    {
        switch (pressed.getId())
        {
            case R.id.scanning_button:
                // stop request for the running scan
                scanStateHandler.handler.sendEmptyMessage(502);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        FeatureViewTitleTextSizeSetter.applyFeatureTextSize(titleView);
        // With no active scan there is nothing to bind, so the views stay untouched and the
        // handler's notifyActivity is called instead.
        if (! scanStateHandler.hasActiveScan())
        {
            ProtectionManager.getInstance().getScanStateHandler().notifyActivity();
        }
        else
        {
            // The argument order (file path, progress bar, file count, infection count, elapsed
            // time, status) must match bindViews, because each view receives a different progress
            // value.
            scanStateHandler.progressHandler.bindViews(scanFileText,
                    progressBar,scanCountText,infectionCountText,scanTimeText,statusText);
        }
    }

    @Override
    public void onPause()
    {
        // Unbinding with six nulls comes first so the progress handler stops writing into views of
        // a screen that is no longer in front.
        scanStateHandler.progressHandler.bindViews(null,null,null,null,null,null);
        if (isResumed())
        {
            // A missing scan service means no scan can still be running, so the shared state is
            // reset to IDLE before it is copied.
            if (ScanStateHandler.getScanService() == null)
            {
                scanStateHandler.state = ScanStateHandler.ScanningState.IDLE;
            }
            scanningState = scanStateHandler.state;
        }
        super.onPause();
    }

    @Override
    public final String getTrackableName()
    {
        return "antivirus.scan.ongoing";
    }

}
