/*
 * A static page with one button: onCreateView wires the button, and onClick leaves the choice
 * between opening the app and opening its store page to UiHelper.openMarketOrApp. getKeyPrefix and
 * getTrackableName return fixed names for this page.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

/**
 * The cloud storage page: a short text and a button that opens the cloud storage app, or its
 * store page when it is not installed.
 */
public class YounitedFragment extends BaseFeatureView implements View.OnClickListener {

    @Override
    protected final String getKeyPrefix() {
        return "YounitedFragment";
    }

    @Override
    public final String getTrackableName() {
        return "younited";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_younited, container, false);
        rootView.findViewById(R.id.younited_open).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Checked by id because the fragment itself is the listener; only this button is
        // registered.
        if (view.getId() == R.id.younited_open) {
            UiHelper.openMarketOrApp(getActivity());
        }
    }
}
