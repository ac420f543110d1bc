/*
 * Collects a security code and its confirmation in two text fields and checks them when validate
 * is called. onCreateView must run first, because validate reads the fields it stores. validate
 * either moves focus on or hands both values to PasswordValidator. It reports any failure through
 * showError, which writes into an error label found in the host activity rather than in this
 * fragment's view.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;

import app.core.PasswordValidator;

public class SecurityCodeFragment extends Fragment {
	private EditText confirmField;
	private EditText codeField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dialog_security_code, container, false);

		codeField = (EditText) view.findViewById(R.id.code_field);
		confirmField = (EditText) view.findViewById(R.id.confirm_field);

		codeField.setTypeface(Typeface.DEFAULT);
		confirmField.setTypeface(Typeface.DEFAULT);

		return view;
	}

	public final boolean validate() {
		String code = codeField.getText().toString();
		String confirm = confirmField.getText().toString();

		boolean isValid = false;
		// True only when a code is typed but the confirmation is empty: "1234" with "" returns
		// false without running the validator, while two empty fields still reach it.
		boolean ptrValid = (code.length() > 0 && confirm.length() == 0);

		if (ptrValid) {
			// Code entered but not confirmed yet: move focus to the confirmation field.
			confirmField.requestFocus();
			isValid = false;

		} else {
			getContext();
			// Zero means the pair passed; any other value is used as a string resource id for the
			// error text.
			int ptrid = PasswordValidator.validate(code, confirm);

			if (ptrid != 0)
				showError(ptrid);

			else {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard's current visibility instead of setting a
				// fixed state.
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				isValid = true;
			}
		}

		return isValid;
	}

	private void showError(int errorId) {
		TextView errorView = (TextView) getActivity().findViewById(R.id.error_label);
		errorView.setTextColor(0xffff0000);	// RED
		errorView.setText(errorId);

		codeField.requestFocus();
		// Clearing the confirmation makes the user enter it again after any error.
		confirmField.setText("");

		if (!isViewFullyVisible(errorView)) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	private static boolean isViewFullyVisible(View view) {
		Rect rect = new Rect();
		view.getLocalVisibleRect(rect);
		// The view counts as fully visible when its visible part starts at its own top and is as
		// tall as the whole view; a clipped top or bottom gives false.
		if (rect.top >= 0 && rect.height() >= view.getHeight())
			return true;
		return false;
	}
}
