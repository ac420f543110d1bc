/*
 * Collects an activation code and returns it to the host through BaseDialog's result. The submit
 * button starts disabled, and a text watcher enables it only while the whole input matches
 * UiHelper.ACTIVATION_CODE_PATTERN; UiHelper.ACTIVATION_CODE_FILTERS limits what can be typed.
 * Submitting puts the code in the result bundle. The underlined link instead records -3 and opens
 * a web page without dismissing.
 */
package com.telteno.ms.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.ui.UiHelper;

import app.core.AppEnvironment;

public class ActivateWithCodeDialog extends BaseDialog implements View.OnClickListener
{
    private EditText         codeInput;
    private Button           submitButton;
    
    /**
     * The dialog is retained across configuration changes and is not cancelable, so back presses
     * cannot close it; only its buttons end it with a result.
     */
    public ActivateWithCodeDialog()
    { setRetainInstance(true); setCancelable(false); if (getDialog() != null) { getDialog().setCancelable(false); } }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState); setStyle(2, R.style.Theme_PopUp_Dialog); }
    
    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with a null parent, so no container supplies layout params for
        // its root; the dialog window hosts the view.
        View view = inflater.inflate(R.layout.activation_code_dialog, null);
        AppEnvironment.getInstance();
        if("".isEmpty())
            view.findViewById(R.id.no).setVisibility(View.GONE);
        else
    	    view.findViewById(R.id.no).setOnClickListener(this);
        submitButton = (Button) view.findViewById(R.id.yes);
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        codeInput = (EditText) view.findViewById(R.id.activation_input);
        codeInput.setFilters(UiHelper.ACTIVATION_CODE_FILTERS);
        
        final ActivateWithCodeDialog dialog = this;
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) { }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The full field text is read on every change rather than only the changed span,
                // so pasting or deleting re-checks the whole code. Any text that does not match
                // disables submit again.
                dialog.submitButton.setEnabled(UiHelper.ACTIVATION_CODE_PATTERN.matcher(dialog.codeInput.getText().toString()).matches());
            }
        });

        TextView ambrLink = (TextView)view.findViewById(R.id.activate_from_ambr_link);
        AppEnvironment.getInstance();
        // The link is shown only when AppEnvironment.hasCustomEndpoint() returns true; otherwise
        // it is hidden and never receives clicks.
        if(!AppEnvironment.hasCustomEndpoint() || "Don't have a license key?".isEmpty())
        	ambrLink.setVisibility(View.GONE);
        else {
            SpannableString ambrLinkLabelWrapper = new SpannableString(getString(R.string.activation_ambr_link));
            // The span runs from index 0 to the label's length, so the whole text is underlined
            // and reads as a link.
            ambrLinkLabelWrapper.setSpan(new UnderlineSpan(), 0, ambrLinkLabelWrapper.length(), 0);
            ambrLink.setText(ambrLinkLabelWrapper);
            ambrLink.setOnClickListener(this);
        }
        
        return view;
    }
    
    @Override
    public void onClick(View v)
    {
        // This path leaves the dialog open. The -3 code is reported only if the dialog is later
        // dismissed without another button overwriting it.
        if(v.getId() == R.id.activate_from_ambr_link) {
            resultCode = -3;
            resultData = null;
            FragmentActivity activity = getActivity();
            if(activity != null)
                UiHelper.openUrl(activity, UiHelper.appendLanguageParams("https://gs.northwind.example/"));
        } else {
            if(v.getId() == R.id.yes) {
                Bundle data = new Bundle();
                // The code travels under the key activation_dlg_subs_code, which the listener must
                // read from resultData.
                data.putString("activation_dlg_subs_code", codeInput.getText().toString());
                resultCode = Activity.RESULT_OK;
                resultData = data;
            } else if(v.getId() == R.id.no) {
                resultCode = -2;
                resultData = null;
            }
            // dismissAllowingStateLoss() is used here, unlike the other dialogs, which pass false.
            dismissAllowingStateLoss();
        }
    }
}
