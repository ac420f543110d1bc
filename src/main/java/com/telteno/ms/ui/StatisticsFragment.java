/*
 * Inflates the statistics layout for a feature view. It also gives the base view class the key
 * prefix and the tracking name it asks for.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;

/**
 * Feature view for statistics; its saved-state keys use the class name as prefix.
 */
public class StatisticsFragment extends BaseFeatureView {
    private final String keyPrefix = "StatisticsFragment";

    public StatisticsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container only supplies layout parameters, and the
        // fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_statistics, container, false);
        UiHelper.readTag(view);
        return view;
    }

    @Override
    protected final String getKeyPrefix() {
        return keyPrefix;
    }

    @Override
    public final String getTrackableName() {
        return "statistics";
    }
}
