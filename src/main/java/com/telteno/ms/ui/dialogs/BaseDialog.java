/*
 * Base for the app's dialog fragments: subclasses set resultCode and resultData before dismissing,
 * and onDismiss delivers them to the closest DialogResultListener. The pair is saved to and
 * restored from the instance state, so a recreated dialog reports the same result. Touches outside
 * the dialog never cancel it, and show ignores a request whose tag is already in use.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

public abstract class BaseDialog extends DialogFragment
{
    /**
     * -2 is what a dialog reports when it closes without a subclass choosing another code.
     */
    int                    resultCode = -2;
    Bundle                 resultData = null;
    
    public boolean         showing;
    
    protected BaseDialog() { }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            resultCode = savedInstanceState.getInt("BaseDialog.extra.result.code");
            resultData = savedInstanceState.getBundle("BaseDialog.extra.result.data");
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog() is null when the fragment is not shown as a dialog, hence the check.
        if (getDialog() != null)
            getDialog().setCanceledOnTouchOutside(false);
    }

    public interface DialogResultListener {
        void onDialogResult(String dialogTag, int resultCode, Bundle resultData);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("BaseDialog.extra.result.code", resultCode);
        outState.putBundle("BaseDialog.extra.result.data", resultData);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message detaches the dismiss callback before the view goes away, so
        // destroying the view alone does not reach onDismiss and report a result.
        if(getDialog() != null && getShowsDialog())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    
    @Override
    public void show(FragmentManager manager, String tag) {
        showing = false;
        // The lookup turns a second show with the same tag into a no-op instead of adding a second
        // fragment.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
    
    /**
     * Opens the system date and time settings, for dialogs whose content depends on the device time.
     */
    protected void openTimeSettings()
    {
        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Detached or hidden dialogs report nothing. The search walks up the parent fragments and
        // takes the first listener, and the activity is tried only when no ancestor implements the
        // interface. For example, a dialog shown from a child fragment whose parent implements it
        // notifies that parent, not the activity.
        if(isAdded() && !isHidden())
        {
            DialogResultListener listener = null;
            Fragment parentFragment = getParentFragment();
            while(parentFragment != null)
            {
                if(DialogResultListener.class.isAssignableFrom(parentFragment.getClass()))
                {
                    listener = (DialogResultListener) parentFragment;
                    break;
                }
                parentFragment = parentFragment.getParentFragment();
            }
            if(listener == null)
            {
                Activity activity = getActivity();
                if(activity != null && DialogResultListener.class.isAssignableFrom(activity.getClass()))
                    listener = (DialogResultListener) activity;
            }

            if(listener != null)
                listener.onDialogResult(getTag(), resultCode, resultData);
        }
        super.onDismiss(dialog);
    }
}
