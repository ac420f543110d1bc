/*
 * Base activity that keeps at most one AppDialog, named by a tag from the subclass's createDialog,
 * across pause and recreation. The tag is saved in onSaveInstanceState and restored in onCreate.
 * onPause and onSaveInstanceState hide the dialog once but keep the tag, and onPostResume rebuilds
 * the dialog. onDialogResult clears the tag so a finished dialog is not shown again.
 */
package com.telteno.ms.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import com.telteno.ms.tracking.TrackableActivity;

public abstract class  BaseFullScreenActivity extends TrackableActivity implements AppDialog.IDialogListener {
    protected String currentDialogTag;
    private boolean dialogDismissed;
    /**
     * True for the public constructor and false for the byte constructor; only when true may
     * onCreate lock orientation on small screens.
     */
    private final boolean applyThemeFix;

    protected final void showDialog(String tag) {
        switchDialog(tag, false);
    }

    public BaseFullScreenActivity() {
        super();
        currentDialogTag = null;
        applyThemeFix = true;
    }

    BaseFullScreenActivity(byte marker) {
        super();
        currentDialogTag = null;
        applyThemeFix = false;
    }

    protected final void dismissCurrentDialog() {
        if (currentDialogTag != null) {
            AppDialog.hideDialog(currentDialogTag, this);
            AppDialog.clearDialogListener(currentDialogTag, this);
            currentDialogTag = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTranslucent = false;
        // On API 26 and above, a theme with windowIsTranslucent set also skips the orientation
        // lock.
        if (Build.VERSION.SDK_INT >= 26) {
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, typedValue, true)) {
                isTranslucent = true;
            }
        }
        if (applyThemeFix && !isTranslucent) {
            UiHelper.lockOrientationIfSmallScreen(this);
        }
        if (savedInstanceState != null) {
            currentDialogTag = savedInstanceState.getString("base.setting.activity.dialog");
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        dialogDismissed = false;
        if (currentDialogTag != null) {
            // Forced reopen, because the tag equals currentDialogTag and switchDialog would
            // otherwise do nothing.
            switchDialog(currentDialogTag, true);
        }
    }

    @Override
    public void onPause() {
        // Hides the dialog without clearing the tag; dialogDismissed stops onSaveInstanceState
        // from hiding it a second time after a pause.
        if (currentDialogTag != null && !dialogDismissed) {
            AppDialog.hideDialog(currentDialogTag, this);
            AppDialog.clearDialogListener(currentDialogTag, this);
            dialogDismissed = true;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("base.setting.activity.dialog", currentDialogTag);
        if (currentDialogTag != null && !dialogDismissed) {
            AppDialog.hideDialog(currentDialogTag, this);
            AppDialog.clearDialogListener(currentDialogTag, this);
            dialogDismissed = true;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogResult(int resultCode, String tag) {
        currentDialogTag = null;
    }

    protected abstract String createDialog(String str);

    @Override
    public void onDialogKey(int keyCode, String tag) {
    }

    private void switchDialog(String tag, boolean openAgain) {
        // Showing the current tag again with openAgain false is a no-op; otherwise the old dialog
        // is hidden and createDialog's return value becomes the new tag.
        if (tag == null || !tag.equals(currentDialogTag) || openAgain) {
            if (currentDialogTag != null) {
                AppDialog.hideDialog(currentDialogTag, this);
                AppDialog.clearDialogListener(currentDialogTag, this);
                currentDialogTag = null;
            }
            currentDialogTag = createDialog(tag);
        }
    }
}
