/*
 * Lets the user choose one daily allowed time from a fixed list of hour values with a seek bar and
 * applies that same limit to every day of the week. The starting position comes from Monday's
 * stored limit, each move updates limitMillis and posts a label refresh through the handler, and
 * onPause writes limitMillis to all seven days. The confirm button finishes with RESULT_OK, and
 * the manage button opens the app list in time-limit mode and forwards this activity's result
 * target to it.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

import app.core.AppControlSettings;
import app.core.DailyTimeLimit;
import app.core.ProtectionManager;

public class ParentalControlSetDailyLimitActivity extends TrackableActivity implements View.OnClickListener, Handler.Callback {
    // 14 options.
    private static final double[] limitHoursOptions = {0.5d, 1d, 1.5d, 2d, 2.5d, 3d, 3.5d, 4d, 5d, 6d, 7d, 8d, 12d, 16d};

    private static final int ACTION_SEEK_BAR_CHANGED = 325;

    SeekBar limitSeekBar;

    private AppControlSettings settingsStore;
    private Handler handler;
    private TextView limitLabel;
    /**
     * Milliseconds for the chosen option; the largest, 16 hours, is 57,600,000 and fits in an int.
     */
    private int limitMillis;

    private boolean limitChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsStore = ProtectionManager.getInstance().getFeatureStore();

        setContentView(R.layout.parental_control_set_daily_limit);
        UiHelper.lockOrientationIfSmallScreen(this);

        handler = new Handler(this);

        findViewById(R.id.pc_button_manage_limits).setOnClickListener(this);
        findViewById(R.id.dialog_button_right).setOnClickListener(this);

        limitLabel = findViewById(R.id.dailylimit_label);

        limitSeekBar = findViewById(R.id.dailylimit_seekbar);
        limitSeekBar.setMax(limitHoursOptions.length - 1);

        // A stored limit not in the list is raised to the next option: 40 minutes is about 0.67
        // hours, so index 1 (1 hour, 3,600,000 ms) is used.
        int idx = indexForMillis(settingsStore.getDayLimits(Calendar.MONDAY).dailyLimit);
        limitSeekBar.setProgress(idx);
        limitMillis = (int) (limitHoursOptions[idx] * 60.0d * 60.0d * 1000.0d);

        limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                limitMillis = (int) (limitHoursOptions[progress] * 60.0d * 60.0d * 1000.0d);

                // Removing pending messages first collapses rapid seek bar moves into one label
                // update.
                handler.removeMessages(ACTION_SEEK_BAR_CHANGED);
                handler.sendEmptyMessage(ACTION_SEEK_BAR_CHANGED);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLimitLabel();
    }

    @Override
    public void onPause() {
        // Every day gets the same value, so a per-day limit set elsewhere is replaced when this
        // screen pauses, even without any change.
        final int[] days = new int[] {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

        for (int index = 0; index < days.length; index++) {
            try {
                DailyTimeLimit limit = new DailyTimeLimit(days[index], limitMillis);
                settingsStore.setDayLimit(limit);
            } catch (Exception e) {
            }
        }

        super.onPause();
    }

    private void updateLimitLabel() {
        final double hours = limitMillis / 60.0d / 60.0d / 1000.0d;

        // The pattern has no fraction digits but the maximum is raised to one, so 1.5 hours shows
        // as 1.5 and 2 hours as 2.
        NumberFormat formatter = new DecimalFormat("0");
        formatter.setMaximumFractionDigits(1);

        String labelText = getString(R.string.parental_control_daily_allowed_time_hh, formatter.format(hours));
        limitLabel.setText(labelText);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pc_button_manage_limits) {
            Intent manageApps = new Intent(this, ParentalControlApplicationListActivity.class);
            manageApps.putExtra("extra_is_set_time_limits_mode", true);
            // The forwarded flag makes the list activity answer this activity's caller, and
            // finishing here means that caller receives the list's result.
            manageApps.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            startActivity(manageApps);
            finish();
        } else if (v.getId() == R.id.dialog_button_right) {
            // RESULT_OK tells a caller such as the parental control screen that the limit was
            // confirmed.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Returns the index of the first option that is not shorter than the given limit,
     * or the last index if every option is shorter.
     */
    private static int indexForMillis(int millis) {
        // 20 hours matches no option and falls through to the last index, 13, which is 16 hours.
        final double hours = millis / 60.0d / 60.0d / 1000.0d;

        for (int index = 0; index < limitHoursOptions.length; index++) {
            if (hours <= limitHoursOptions[index]) {
                return index;
            }
        }

        return limitHoursOptions.length - 1;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false for any other code lets the handler treat the message as not handled.
        boolean processed = true;

        switch (message.what) {
            case ACTION_SEEK_BAR_CHANGED:
                updateLimitLabel();
                break;
            default:
                processed = false;
                break;
        }

        return processed;
    }

    @Override
    public final String getScreenName() {
        return "parental_control_set_daily_limit_activity";
    }
}
