/*
 * Entry activity that forwards to MainActivity. A page type given as an extra or in a
 * "<package>://pagetype:<n>" URI is passed straight on. A launcher start into an existing task
 * finishes this activity and brings up MainActivity only if it is already on top. Any other start
 * opens MainActivity, marked as started by the user.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.core.SystemInfoHelper;

public class LauncherActivity extends Activity
{
	private boolean mainStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    boolean isTaskRoot = isTaskRoot();

		Intent intent = getIntent();
		if (intent == null) {
		    finish();
		    return;
		}

		// Page type comes either as an extra or as the port of a "<package>://pagetype:<n>" URI.
		int pageType;
		if (intent.hasExtra("pagetype")) {
			pageType = intent.getIntExtra("pagetype", -1);
		}
		else {
			Uri data = intent.getData();
			String pkgName = this.getPackageName();
			if (data != null && pkgName.equals(data.getScheme()) && "pagetype".equals(data.getHost())) {
				// The port carries the number, e.g. "<package>://pagetype:3" gives 3; with no
				// port, getPort returns -1 and the normal launch path is taken.
				pageType = data.getPort();
			} else {
				pageType = -1;
			}
		}

		if (pageType != -1) {
			Intent main = new Intent(getApplicationContext(), MainActivity.class);
			main.putExtra("pagetype", pageType);
			startActivity(main);
			finish();
			return;
		}

		// A launcher tap when this activity isn't the task root: finish, so the existing task
		// shows instead of a new MainActivity being stacked on it.
		if (!isTaskRoot
				&& intent.hasCategory(Intent.CATEGORY_LAUNCHER)
				&& Intent.ACTION_MAIN.equals(intent.getAction())
				) {

			finish();
			if (!isMainActivityOnTop()) {

				ComponentName cn = SystemInfoHelper.getTopComponent(MobileSecurityApplication.getAppContext());
				String shortName = cn.getClassName();
				if (shortName.equals(LauncherActivity.class.getName())) {
					final LauncherActivity activity = this;
					// If this activity is still reported on top, the check runs again after 500
					// ms.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Check the top activity again once the launcher has settled.
							activity.isMainActivityOnTop();
						}
					}
					, 500);
				}
			}
			return;
		}

		launchMainActivity();
	}

	private void launchMainActivity() {
		// mainStarted stops MainActivity from starting twice, since both onCreate and the delayed
		// check can reach here.
		if (!mainStarted) {
			mainStarted = true;
			Intent start = new Intent(getApplicationContext(), MainActivity.class);
			start.putExtra("intent_app_started_by_user", true);
			startActivity(start);
			// finish may already have been called by the launcher-tap path.
			if (!isFinishing()) {
				finish();
			}
		}
	}

	private boolean isMainActivityOnTop() {
		ComponentName cn = SystemInfoHelper.getTopComponent(MobileSecurityApplication.getAppContext());
		String shortName = cn.getClassName();
		if (shortName.equals(MainActivity.class.getName())) {
			launchMainActivity();
			return true;
		}

		return false;
	}
}
