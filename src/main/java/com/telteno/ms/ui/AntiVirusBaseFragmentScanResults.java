/*
 * Abstract antivirus results view. onCreateView inflates the layout, fixes the title and status
 * parts, hooks up both buttons and fills the summary through refreshScanState. The summary comes
 * from the InfectionMonitor counts and the ScanStateHandler. Between onResume and onPause it
 * listens to ApplicationSettings changes through onValue. When either scan trigger setting changes
 * while antivirus is disabled, it resets the scan handler to IDLE on the UI thread and notifies
 * it. onResume does the same reset when antivirus is disabled and otherwise refreshes the summary.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.InfectionMonitor;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.ValueCallback;

public abstract class AntiVirusBaseFragmentScanResults extends AntiVirusBaseFragmentInfections implements View.OnClickListener, ValueCallback {
	private final String logTag;

	protected ImageView statusIcon;
	private TextView title;
	private Button scanButton;
	private Button removeButton;

	public AntiVirusBaseFragmentScanResults() {
		logTag = "AntiVirusBaseFragmentScanResults";
	}


	@Override
	public final void onValue(Object value) {
		// Every value delivered here is cast to a settings key. A value of another type would
		// throw ClassCastException.
		ApplicationSettings.Key key = (ApplicationSettings.Key) value;

		if ((key == ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION || key == ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED) &&
				!ProtectionFeature.ANTI_VIRUS.isEnabled(getActivity().getApplicationContext())) {
			// The handler reset and the notification are posted to the UI thread with
			// runOnUiThread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ScanStateHandler handler = ProtectionManager.getInstance().getScanStateHandler();

					handler.state = ScanStateHandler.ScanningState.IDLE;
					if (handler.state == ScanStateHandler.ScanningState.IDLE) {
						handler.resetState();
					}
					handler.notifyActivity();
				}
			});
		}
	}

	@Override
	protected final String getKeyPrefix() {
		return "AntiVirusBaseFragmentScanResults";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.featureview_antivirus, container, false);

        title = (TextView) view.findViewById(R.id.featureview_title);
        title.setText("Antivirus");
        getResources();
        title.setTextColor(-16728481);

		view.findViewById(R.id.featureview_expired_license).setVisibility(View.GONE);
        view.findViewById(R.id.featureview_instructions).setVisibility(View.GONE);
		view.findViewById(R.id.featureview_divider).setVisibility(View.GONE);
		// INVISIBLE hides the status but keeps its space in the layout, unlike GONE above.
		view.findViewById(R.id.featureview_status).setVisibility(View.INVISIBLE);

		view.findViewById(R.id.featureview_status_icon).setVisibility(View.VISIBLE);
		view.findViewById(R.id.actionButton).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.featureview_status_text)).setText("Scanning complete");

		scanButton = (Button) view.findViewById(R.id.actionButton);
		scanButton.setOnClickListener(this);

		removeButton = (Button) view.findViewById(R.id.secondaryButton);
		removeButton.setOnClickListener(this);

		statusIcon = (ImageView) view.findViewById(R.id.featureview_status_icon);

		// Must run after title and statusIcon are assigned, since updateScanSummary writes to
		// both.
		refreshScanState(view);

        return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with removeListener in onPause, so onValue is called only while the fragment is
		// resumed.
		ApplicationSettings.loadCache().addListener(this);

		if (!ProtectionFeature.ANTI_VIRUS.isEnabled(getActivity().getApplicationContext())) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					ScanStateHandler handler = ProtectionManager.getInstance().getScanStateHandler();
					handler.state = ScanStateHandler.ScanningState.IDLE;
					if (handler.state == ScanStateHandler.ScanningState.IDLE) {
						handler.resetState();
					}
					handler.notifyActivity();
				}
			});
		} else {
			refreshScanState(getView());
		}
	}

    /**
     * The remove button shows only when there are infections, labelled with risks plus infected,
     * for example 2 + 3 = 5. The scan button switches to the positive background in the same case.
     */
    protected final void updateButtons(boolean hasInfections) {
		removeButton.setVisibility(hasInfections ? View.VISIBLE : View.GONE);

		if (hasInfections) {
			removeButton.setText(getString(R.string.antivirus_view_selected_items, ProtectionManager.getInstance().infectionMonitor.riskCount
					+ ProtectionManager.getInstance().infectionMonitor.infectedCount));
		}

		scanButton.setBackgroundResource(hasInfections ? R.drawable.positive_button : R.drawable.normal_button);
	}

	@Override
	public void onPause() {
		ApplicationSettings.loadCache().removeListener(this);
		super.onPause();
	}

	private void updateScanSummary(View view, boolean stopped, int scannedItems, int infected, int risks) {
		TextView s = (TextView) view.findViewById(R.id.featureview_risks_text);
		TextView p = (TextView) view.findViewById(R.id.featureview_infections_text);
		TextView t = (TextView) view.findViewById(R.id.featureview_items_scanned_text);

		// The risks view gets the risk count, the infections view the infected count and the
		// scanned view the scanned count.
		s.setText(getString(R.string.antivirus_scan_summary_risks, risks));
		p.setText(getString(R.string.antivirus_scan_summary_infections, infected));
		t.setText(getString(R.string.antivirus_scan_scanned_items, scannedItems));


		// A stopped scan gets the exclamation icon, the "Scanning stopped" text and a fixed title
		// color. Otherwise the title is red when infected + risks > 0, for example 0 + 1, and
		// green at 0.
		if (stopped) {
			TextView scanStatus = (TextView) view.findViewById(R.id.featureview_status_text);
			statusIcon.setImageResource(R.drawable.exclamation_mark_36x48);
			scanStatus.setText("Scanning stopped");
			getResources();
			title.setTextColor(-21760);
		} else {
			int color = (infected + risks) > 0 ? R.color.notification_red : R.color.notification_green;
			title.setTextColor(getResources().getColor(color));
		}
	}

	private void refreshScanState(View view) {
		InfectionMonitor monitor = ProtectionManager.getInstance().infectionMonitor;
		ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();

		int scannedItems = 0;
		int infected = 0;
		int risks = 0;

		// With no monitor, infected and risks stay 0.
		if (monitor != null) {
			// The risk count is added and then subtracted, so infected equals infectedCount; for
			// example 3 + 2 - 2 = 3.
			infected = monitor.infectedCount + monitor.riskCount - monitor.riskCount;
			risks = monitor.riskCount;
		}

		boolean stopped = false;
		// With no scan state handler, the scan counts as not stopped and scannedItems stays 0.
		if (scanStateHandler != null) {
			stopped = scanStateHandler.stopRequested;
            scannedItems = scanStateHandler.processedCount;
		}

		updateScanSummary(view, stopped, scannedItems, infected, risks);
	}
}
