/*
 * A layout that lets the user pick an account from a spinner and request an auth token for it.
 * updateState binds the AccountSession held by an AccountHolder and sets the controls from the
 * session's numeric state. The purchase button then moves the session to state 2 and calls
 * AccountManager.getAuthToken, and resetControls re-enables the controls afterwards.
 * onFinishInflate must run, and setTitleBar must be called, before any click or updateState
 * arrives.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

public class AccountPickerView extends LinearLayout implements View.OnClickListener,
		AccountSession.Listener {
	private TitleBar titleBar;

	private Spinner accountSpinner;
	private Button purchaseButton;
	private TextView statusText;
	private ProgressBar progressBar;
	private View backView;

	private ArrayAdapter<String> adapter;
	/**
	 * Session from the last updateState with a non-null session; it is null before that and after
	 * back, and while it is null the purchase button does nothing.
	 */
	private AccountSession pendingRequest;

	public AccountPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AccountPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AccountPickerView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		accountSpinner = (Spinner)findViewById(R.id.account_spinner);
		purchaseButton = (Button)findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(this);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		statusText = (TextView)findViewById(R.id.status_text);
		backView = findViewById(R.id.back_button);
		backView.setOnClickListener(this);
	}

	public void setTitleBar(TitleBar titleBar) {
		this.titleBar = titleBar;
	}

	@Override
	public void onClick(View v) {
		if (backView == v) {
			if (pendingRequest != null) {
				// Clearing the holder's reference makes a later updateState for the same holder
				// take the account-picker branch.
				pendingRequest.holder.session = null;
				pendingRequest = null;
			}
			titleBar.showAccountPicker(true);
		} else if (purchaseButton == v && pendingRequest != null) {
			accountSpinner.setEnabled(false);
			purchaseButton.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.GONE);
			AccountSession session = pendingRequest;
			// The spinner position indexes session.accounts directly, so getAccountNames must list
			// names in the same order as that array.
			int selectedItemPosition = accountSpinner.getSelectedItemPosition();
			// Marking the session as state 2 lets updateState keep the controls disabled and the
			// progress bar shown if the view is rebound while the token request runs.
			session.state = 2;
			session.listener = this;
			// The session is the AccountManager callback, and this view, as its listener, gets
			// resetControls; a null Handler runs the callback on the main thread.
			session.accountManager.getAuthToken(session.accounts[selectedItemPosition],
					session.authTokenType, null, session.activity, session, null);
		}
	}

	public final void updateState(final AccountHolder accountHolder,
                                  boolean secondaryLevelDefault) {
		final AccountSession session = accountHolder.session;

		if (session != null) {

			pendingRequest = session;

			final ContextThemeWrapper w = new ContextThemeWrapper(getContext(),
					android.R.style.Theme_Holo_Light);

			adapter = new ArrayAdapter<String>(w, android.R.layout.simple_spinner_item,
					session.getAccountNames());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accountSpinner.setAdapter(adapter);
			accountSpinner.setSelection(0);

			// These defaults are the state 0 layout; the switch only overrides what differs for
			// states 1 and 2, and any other value throws.
			accountSpinner.setEnabled(true);
			purchaseButton.setEnabled(true);
			progressBar.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.GONE);

			switch (session.state) {
				case 0:
					break;
				case 1:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setVisibility(View.VISIBLE);
					break;
				case 2:
					accountSpinner.setEnabled(false);
					purchaseButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					break;
				default:
					throw new IllegalStateException();
			}

			titleBar.showSelectedAccount(secondaryLevelDefault);

		} else {
			titleBar.showAccountPicker(secondaryLevelDefault);
		}
	}

	@Override
	public final void resetControls() {
		accountSpinner.setEnabled(true);
		purchaseButton.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.VISIBLE);
	}
}
