/*
 * Edits an email address. It validates the text on every change, fills it on resume from settings
 * or from the first device account whose name looks like an email address, and stores it in
 * ApplicationSettings on pause. The editor type comes from the activity intent and defaults to
 * 502. Type 501 rejects an address equal to a device account name. Saving on pause happens only
 * when saveToDb is true, and that flag survives recreation through the saved state.
 */
package com.telteno.ms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.regex.Pattern;

public class TrustedNumberFragment extends Fragment implements View.OnClickListener {
    private final String saveToDbKey = "tnf.save_to_db";
    /**
     * onPause clears every pending callback and message on this handler by passing a null token.
     */
    private final Handler handler = new Handler();

    private TextView errorView;
    EditText emailField;
    /**
     * Package-visible. It is restored in onCreate and written in onSaveInstanceState, so its value
     * survives configuration changes.
     */
    boolean saveToDb;
    private int editorType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View body = inflater.inflate(R.layout.text_editor_trusted_number, container, false);
        errorView = (TextView) body.findViewById(R.id.te_number_error);

        final TrustedNumberFragment fragment = this;
        emailField = (EditText) body.findViewById(R.id.te_prefixed_emailfield);
        emailField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs validation, so the error view always matches the current text.
                fragment.updateEmailValidation(s.toString());
            }
        });
        emailField.setOnClickListener(this);

        // A setting that is not editable makes the field unfocusable but leaves it clickable, so
        // onClick can show the administrator toast.
        if (!ApplicationSettings.loadCache().isEditable(ApplicationSettings.Key.EMAIL_ADDRESS)) {
            emailField.setFocusable(false);
        }
        return body;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            saveToDb = savedState.getBoolean(saveToDbKey);
        }

        Intent intent = getActivity().getIntent();
        // Only 501 turns on the same-account check in validation and saving, and a missing extra
        // gives 502.
        editorType = intent.getIntExtra("extra_editor_type", 502);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(saveToDbKey, saveToDb);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.te_prefixed_emailfield)
            if(!ApplicationSettings.loadCache().isEditable(ApplicationSettings.Key.EMAIL_ADDRESS))
                Toast.makeText(getActivity(), "This setting is turned off by your system administrator.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        if (activity != null) {
            String email = null;

            Intent intent = activity.getIntent();
            boolean shouldForceEmailFill =
                    intent.getBooleanExtra("extra_editor_prefill_email_address", false);

            ApplicationSettings appSettings = ApplicationSettings.loadCache();
            email = appSettings.getString(ApplicationSettings.Key.EMAIL_ADDRESS);

            // An empty saved address is kept unless the prefill extra is set. A null one is always
            // replaced by the first account name that matches the email pattern, if there is one.
            if (email == null || (shouldForceEmailFill && email.isEmpty())) {
                final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                email = null;
                OUTER: for (Account account : AccountManager.get(getActivity()).getAccounts()) {
                    if (emailPattern.matcher(account.name).matches()) {
                        email = account.name;
                        break OUTER;
                    }
                }
            }

            if (email != null) {
                updateEmailValidation(email);
                // setText also fires afterTextChanged, so validation runs again on the same text.
                emailField.setText(email);
            }
        }

    }

    @Override
    public void onPause() {
        boolean isValid;
        handler.removeCallbacksAndMessages(null);

        if (saveToDb) {
            String email = emailField.getText().toString();
            ApplicationSettings appSettings = ApplicationSettings.loadCache();

            // This uses the same rules as updateEmailValidation, except that an empty address
            // counts as valid here and is stored.
            isValid =
                    (email.equals("") || Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    && !(editorType == 501 && hasMatchingAccount(getActivity(), email));

            if (isValid && appSettings.isEditable(ApplicationSettings.Key.EMAIL_ADDRESS)) {
                appSettings.putString(ApplicationSettings.Key.EMAIL_ADDRESS, email);
            }
        }
        super.onPause();
    }

    private void updateEmailValidation(String text) {
        // A message id of 0 means no error and hides the view. Checks run in priority order:
        // invalid format, then empty, then same as an account. For example, "abc" shows the
        // invalid message.
        int msgId = 0;
        boolean valid;

        valid =
                (text.equals("") || Patterns.EMAIL_ADDRESS.matcher(text).matches());

        if (!valid) {
            msgId = R.string.text_editor_error_invalid_email;
        } else if (text.equals("")) {
            msgId = R.string.text_editor_error_email_empty;
        } else if (editorType == 501
                && hasMatchingAccount(getActivity(), text)) {
            msgId = R.string.text_editor_error_cannot_use_same_email;
        }

        if (msgId != 0)
            errorView.setText(getString(msgId));
        errorView.setVisibility(msgId == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Compares case-insensitively, only against account names that themselves match the email
     * pattern, and stops at the first match.
     */
    static boolean hasMatchingAccount(Context context, String text) {
        boolean matching = false;
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {

            if (emailPattern.matcher(account.name).matches()
                    && account.name.equalsIgnoreCase(text)) {
                matching = true;
                break;
            }
        }
        return matching;
    }
}
