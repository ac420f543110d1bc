/*
 * Asks the user to rate the product, with a title formatted from a string resource. Either button
 * first calls RateAndReviewRequestManager.dismissRequest, and OK then also opens the store review
 * page through the manager. Both buttons dismiss, and neither sets the result fields.
 */
package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RateAndReviewRequestManager;

/**
 * Dialog asking the user to rate and review the product.
 */
public class RateAndReviewRequestDialogFragment extends BaseDialog implements View.OnClickListener
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_rate_and_review_request, container);

		view.findViewById(R.id.ok_btn).setOnClickListener(this);
		view.findViewById(R.id.cancel_btn).setOnClickListener(this);

		((TextView) view.findViewById(R.id.rate_review_title)).setText(getString(R.string.rate_review_title, "Nimbus Guard"));
		return view;
	}

	@Override
	public void onClick(View v)
	{
		// Record user interaction with this dialog.
		RateAndReviewRequestManager.dismissRequest();

		// Only OK opens the store; cancel records the interaction and closes.
		if (v.getId() == R.id.ok_btn)
		{
			// Open the review page for this product
			RateAndReviewRequestManager.openStoreForReview(this.getActivity());
		}

		dismiss();
	}
}
