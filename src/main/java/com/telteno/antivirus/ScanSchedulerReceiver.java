/*
 * Runs a scheduled antivirus scan when its action arrives and the network check passes, and always
 * schedules the next scan at the end. If the network check fails, it marks the scheduled scan as
 * still pending instead. A new scan starts only when the scan content provider reports no job row
 * with c1 = 5 and c2 = 1.
 */
package com.telteno.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Locale;

import app.core.AntiVirusController;
import app.core.DeviceInfo;
import app.core.ProtectionManager;
import app.core.ScanScheduler;

public class ScanSchedulerReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		if (intent != null && "lieuy ,b".equals(intent.getAction())) {
			// Any AV_DATA_USAGE value other than 1 passes true as scanOnlyWifi to the network
			// check.
			boolean scanOnlyWifi = ApplicationSettings.loadCache().getInt(ApplicationSettings.Key.AV_DATA_USAGE) != 1;
			boolean isInternetConnected = DeviceInfo.isNetworkConnected(context, scanOnlyWifi);
			if (isInternetConnected) {
				// The pending flag is cleared as soon as the network is usable, even if a running
				// job then prevents a new scan.
				ScanScheduler.setScheduledScanEnabled(context, false);
				
				//if existing scan is processing do not start another scan else start a new scan
				AntiVirusController avc = ProtectionManager.getInstance().antiVirusController;
				if (avc != null) {
					//check if there is active scan from jobs table, if there is no scan in process then start new scan.
					String sURL = "content://" + context.getPackageName() + ".ScanContentProvider/jobs"; 
			        Uri uri = Uri.parse(sURL);
			        
			        String[] projection = new String[] { "c1", "c2" };
			        String selection = String.format(Locale.US, "%s = ? AND %s = ?", "c1", "c2");
			        String[] selectionArgs = new String[] { Integer.toString(5), Integer.toString(1)};
			        
			        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
					boolean isSMLJobListEmpty = true;
			        if (c != null) {
			        	 // A null cursor counts as an empty job list, so a scan is started.
			        	 isSMLJobListEmpty = !c.moveToFirst();
						 c.close();
			        }
					if (isSMLJobListEmpty) { 
						TrackingHelper.getInstance().track(8, "scheduled");
						avc.isClean();
					}
				}
			} else {
				ScanScheduler.setScheduledScanEnabled(context, true);
			}
		}
		// Runs for every broadcast, including ones with another action or a null intent.
		ScanScheduler.scheduleNextScan();
	}

}
