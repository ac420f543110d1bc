/*
 * Full-screen host that shows the agreement-updated dialog and closes itself when the dialog
 * reports any result. The fragment-tag lookup in onPostResume keeps a resumed or recreated
 * activity from stacking a second dialog.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EulaUpdatedDialog;

public class EulaUpdatedActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener
{
	@Override
	public void onPostResume()
	{
		super.onPostResume();

		if (getSupportFragmentManager().findFragmentByTag(
				"eulaupdated.dialog") == null)
		{
			EulaUpdatedDialog dialog = new EulaUpdatedDialog();
			dialog.showing = true;
			dialog.show(getSupportFragmentManager(),
					"eulaupdated.dialog");
		}
	}

	@Override
	protected final String createDialog(String parameterJson)
	{
		return null;
	}

	@Override
	public final String getScreenName()
	{
		return "eula_update_activity";
	}

	@Override
	public final void onDialogResult(String tag, int buttonId,
			Bundle resultBundle)
    {
		// Any button finishes the activity; the tag and buttonId are not inspected.
		finish();
    }

}
