/*
 * On resume, sets the feature title size and handles a one-shot "intent_show_infections" extra on
 * the host activity's intent. If the extra is set, it is removed and the infection list activity
 * is opened. Otherwise, if a scan is running, the scan state handler is asked to notify the
 * activity.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.widget.TextView;

import com.telteno.ms.R;

import app.core.ProtectionManager;

public abstract class AntiVirusBaseFragmentInfections extends BaseFeatureView {
    @Override
    public void onResume() {
        super.onResume();
        FeatureViewTitleTextSizeSetter.applyFeatureTextSize((TextView) getView().findViewById(R.id.featureview_title));

        Intent intent = getActivity().getIntent();
		boolean showInfections = intent.getBooleanExtra("intent_show_infections", false);
		if (showInfections) {
			// The extra is removed and the intent set back so a later resume does not open the
			// list again.
			intent.removeExtra("intent_show_infections");
			getActivity().setIntent(intent);
		}
		if (showInfections) {
			Intent infectionIntent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
			infectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(infectionIntent);
		} else if (ProtectionManager.getInstance().getScanStateHandler().isScanning()) {
			ProtectionManager.getInstance().getScanStateHandler().notifyActivity();
		}
    }
}
