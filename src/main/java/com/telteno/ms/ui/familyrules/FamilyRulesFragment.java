/*
 * Renders the Family Rules screen. onCreateView gets a FamilyRulesViewModel scoped to this
 * fragment, inflates the layout, styles the header and progress bar, and wires the two buttons to
 * the view model's navigation helpers. onResume rebuilds the sections from the view model's rules
 * each time the fragment comes to the foreground. On a signed-in child profile it shows the always
 * allowed apps, a status message, daily time limits with a usage bar, bed times, content limits
 * and a help link. Otherwise it shows the components layout with either a switch-user prompt or
 * setup advice. viewModel and progressBar are set in onCreateView and read in onResume, so that
 * order is required.
 */
package com.telteno.ms.ui.familyrules;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.BaseFeatureView;
import com.telteno.ms.ui.UiHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.core.AppControlSettings;
import app.core.DeviceActions;
import app.core.TimeTracker;

public class FamilyRulesFragment extends BaseFeatureView {

    @Override
    public final String getKeyPrefix() {
        return "FamilyRulesFragment";
    }

    /**
     * Assigned in onCreateView. onResume and the click listeners dereference it without a null
     * check.
     */
    private FamilyRulesViewModel viewModel;
    private ProgressBar progressBar;

    @Override
    public final String getTrackableName() {
        return "familyrules";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Referenced by the anonymous click listeners below.
        final FamilyRulesFragment fragment = this;

        Activity activityForVmp = getActivity();
        // The view model factory needs the Application, and a fragment that is not attached to an
        // activity cannot supply one, so creation stops here.
        if (activityForVmp == null) {
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        }
        Application application = activityForVmp.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to Application. You can't request ViewModel before onCreate call.");
        }
        // The shared factory is created on first use and then reused by every later provider.
        ViewModelProvider.AndroidViewModelFactory factoryForVmp = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        // The provider is keyed on this fragment's ViewModelStore. The model survives this
        // fragment's configuration changes but is not shared with the activity or with other
        // fragments.
        viewModel = new ViewModelProvider(this.getViewModelStore(), factoryForVmp).get(FamilyRulesViewModel.class);

        View rootView = inflater.inflate(R.layout.f_family_rules, container, false);
        ImageView icon = rootView.findViewById(R.id.view_icon);
        icon.setVisibility(View.GONE);
        // The icon local is reused, so both header icons end up hidden.
        icon = rootView.findViewById(R.id.view_error_icon);
        icon.setVisibility(View.GONE);
        TextView header = rootView.findViewById(R.id.view_header);
        header.setText("Family Rules");
        requireContext();
        header.setTextColor(-16777216);

        progressBar = rootView.findViewById(R.id.progressBar);
        // Progress is later written as a percentage from 0 to 100.
        progressBar.setMax(100);
        // The cast expects a layer drawable. Only the layer with the platform progress id is
        // tinted, and the other layers keep their look.
        LayerDrawable removeProgressMax = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable progressLayer = removeProgressMax.findDrawableByLayerId(android.R.id.progress);
        requireContext();
        // SRC_IN keeps the layer's shape and alpha but paints it in the filter colour.
        progressLayer.setColorFilter(-16276559, PorterDuff.Mode.SRC_IN);

        View configButton = rootView.findViewById(R.id.configure_family_rules);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is read when the button is clicked, not when the listener is
                // created.
                fragment.viewModel.openParentalControls(fragment.getActivity());
            }
        });

        // The configButton local is reused for the always allowed row.
        configButton = rootView.findViewById(R.id.always_allowed_button);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.viewModel.openAlwaysAllowedApps(fragment.getActivity());
            }
        });

        UiHelper.readTag(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the parenting sign-in flag and the child profile flag must be set in the cached
        // settings.
        if (FamilyRulesViewModel.isFamilyRulesEnabled())
        {
            // View is showing family rules configuration

            View rootView = getView();

            // Exactly one of the two top-level layouts is shown: family rules here, components in
            // the else branch.
            View configView = rootView.findViewById(R.id.family_rules_layout);
            configView.setVisibility(View.VISIBLE);
            configView = rootView.findViewById(R.id.components_layout);
            configView.setVisibility(View.GONE);

            // True only when remote app control is enabled and consent is given. The same value
            // later decides the parent setup notice.
            boolean appControlEnabled = viewModel.isAppControlEnabled();
            rootView.findViewById(R.id.device_control_title).setVisibility(appControlEnabled ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.always_allowed_button).setVisibility(appControlEnabled ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.activity_label).setVisibility(appControlEnabled ? View.VISIBLE : View.GONE);

            // Set always allowed text with number of activities
            int numberOfPackages = viewModel.rules.getPackageNames().size();
            String allowedPrompt;
            // An empty list falls back to fixed text. Otherwise the count, e.g. 3, is passed into
            // the allow_activities_message format string.
            if (numberOfPackages == 0) {
                 allowedPrompt = "Calling and texting";
            } else {
                allowedPrompt = viewModel.getApplication().getString(R.string.allow_activities_message, numberOfPackages);
            }
            TextView allowView = rootView.findViewById(R.id.always_allowed_text1);
            allowView.setText(allowedPrompt);

            // Set allowedButton to be clickable or not (based on PackageNames)
            boolean hasPackageNames = (viewModel.rules.getPackageNames().size() > 0);
            // With an empty list the row stays visible but ignores taps. The arrow becomes
            // INVISIBLE rather than GONE, so it still takes up its space.
            rootView.findViewById(R.id.always_allowed_button).setClickable(hasPackageNames);
            rootView.findViewById(R.id.always_allowed_arrow).setVisibility(hasPackageNames ? View.VISIBLE : View.INVISIBLE);

            // Status text shows an issue message if need be
            TextView statusView = rootView.findViewById(R.id.status_text);
            // 0 means no message; any other value is a string resource id.
            int resId = 0;

            // The checks run in priority order and the first match sets the message: first the
            // remote app control sign-in, then app control being off, then limits that apply to
            // time-limited apps.
            do { // Loop runs once and is only here to break out of
                if (!viewModel.isRemoteAppControlSignedIn()) {
                    resId = R.string.sign_in_to_remote_app_control;
                    break;
                }
                if (!viewModel.isAppControlEnabled()) {
                    // The message depends on whether either the Monday or the Saturday entry has a
                    // daily limit enabled.
                    boolean adHocDay = (viewModel.rules.getDayLimits(Calendar.MONDAY).dailyLimitEnabled
                            || viewModel.rules.getDayLimits(Calendar.SATURDAY).dailyLimitEnabled);
                    if (adHocDay) {
                        resId = R.string.contact_your_parents;
                    } else {
                        resId = R.string.app_controls_sign_in_to_set_up;
                    }
                    break;
                }
                // Number of apps whose policy is AllowWithTimeLimits.
                int limitCount = viewModel.rules.getPolicyCount(AppControlSettings.AppPolicy.AllowWithTimeLimits);
                boolean adHocDay = (viewModel.rules.getDayLimits(Calendar.MONDAY).dailyLimitEnabled
                        || viewModel.rules.getDayLimits(Calendar.SATURDAY).dailyLimitEnabled);
                // With app control on, a message appears only when a daily limit is enabled and at
                // least one app is time limited; otherwise resId stays 0.
                if (adHocDay && limitCount > 0) {
                    resId = R.string.enable_blocking;
                }
            } while (false);
            // An id of 0 gives an empty string, which hides the status view below.
            String statusMessage = (resId != 0) ? viewModel.getApplication().getString(resId) : "";
            if (!statusMessage.isEmpty()) {
                statusView.setText(statusMessage);
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }

            // Parent must set up the app control configuration if it is not yet set up
            rootView.findViewById(R.id.parent_have_not_setup_layout).setVisibility(appControlEnabled ? View.GONE : View.VISIBLE);

            // The Monday entry supplies the weekday values shown as "Monday to Friday".
            boolean hasTimeLimits = viewModel.rules.getDayLimits(Calendar.MONDAY).dailyLimitEnabled;
            View timeLimitDay = rootView.findViewById(R.id.time_limit_day_range_layout);
            // The weekday row is shown when a weekday limit exists, or when neither day has one,
            // in which case it carries the no-limits text. Example: only Saturday limited gives
            // GONE.
            int visibility = (hasTimeLimits || !(viewModel.rules.getDayLimits(Calendar.MONDAY).dailyLimitEnabled
                    || viewModel.rules.getDayLimits(Calendar.SATURDAY).dailyLimitEnabled)) ?
                    View.VISIBLE : View.GONE;
            timeLimitDay.setVisibility(visibility);

            // Weekend limits are only shown if they are set
            boolean hasWeekendLimits = viewModel.rules.getDayLimits(Calendar.SATURDAY).dailyLimitEnabled;
            View weekendLayout = rootView.findViewById(R.id.weekend_layout);
            weekendLayout.setVisibility( hasWeekendLimits ? View.VISIBLE : View.GONE);

            // If today has a time limit, a progress bar shows the used time
            boolean timeLimitSet = viewModel.rules.getDayLimits(TimeTracker.getCalendar(viewModel.getApplication()).get(Calendar.DAY_OF_WEEK)).dailyLimitEnabled;
            // The bar and the remaining-time text both need a limit for today's weekday, and both
            // are hidden during bed time.
            progressBar.setVisibility((timeLimitSet
                    && !viewModel.rules.isBedTime(TimeTracker.getCalendar(getContext()))) ? View.VISIBLE : View.GONE);
            View timeLimitReached = rootView.findViewById(R.id.time_limit_reached_value);
            timeLimitReached.setVisibility((timeLimitSet
                    && !viewModel.rules.isBedTime(TimeTracker.getCalendar(getContext()))) ? View.VISIBLE : View.GONE);

            TextView timeLimitDescription = rootView.findViewById(R.id.time_limit_prompt);
            TextView timeLimit12to5value = rootView.findViewById(R.id.time_limit_range_12_to5_value);

            // Show either time limit values or "none set"
            if (!(viewModel.rules.getDayLimits(Calendar.MONDAY).dailyLimitEnabled
                    || viewModel.rules.getDayLimits(Calendar.SATURDAY).dailyLimitEnabled)) {
                // With neither limit set, the prompt explains this and the value view is hidden.
                timeLimitDescription.setText("No time limits have been set.");
                timeLimit12to5value.setVisibility(View.GONE);
            } else {
                // Weekday and weekend values are filled independently, so either can be set
                // without the other.
                if (hasTimeLimits) {
                    // formatDuration reads the value as milliseconds and returns null below one
                    // minute, which leaves the text empty.
                    String timeValue = viewModel.formatDuration(viewModel.rules.getDayLimits(Calendar.MONDAY).dailyLimit);
                    timeLimit12to5value.setText(timeValue);
                    timeLimit12to5value.setVisibility(View.VISIBLE);
                    timeLimitDescription.setText("Monday to Friday");
                }
                if (hasWeekendLimits) {
                    String timeValue = viewModel.formatDuration(viewModel.rules.getDayLimits(Calendar.SATURDAY).dailyLimit);
                    TextView weekendValue = rootView.findViewById(R.id.time_limit_range_weekend_value);
                    weekendValue.setText(timeValue);
                }
                if (timeLimitSet) {
                    TextView limitReached = rootView.findViewById(R.id.time_limit_reached_value);
                    // Format the time left into hours and minutes, or a message when no time remains
                    int adHocMillis = viewModel.rules.getTotalUsage();
                    // Splits the value into whole hours and leftover minutes, e.g. 5,400,000 ms
                    // gives 1 hour and 30 minutes.
                    int hours = (int)TimeUnit.MILLISECONDS.toHours(adHocMillis);
                    int minutes = (int)(TimeUnit.MILLISECONDS.toMinutes(adHocMillis) - TimeUnit.HOURS.toMinutes(hours));
                    Context context = viewModel.getApplication();
                    String remainingDailyTime;
                    // Anything under one minute, including 0, rounds down to zero in both parts
                    // and shows the fixed limit-reached text.
                    if (hours > 0 || minutes > 0) {
                        StringBuilder builder = new StringBuilder();
                        Resources resources = context.getResources();

                        // Minutes follow the hours only when they are nonzero, e.g. exactly 2
                        // hours gives just the hours plural.
                        if (hours > 0) {
                            builder.append(resources.getQuantityString(R.plurals.hours, hours, hours));
                            if (minutes > 0) {
                                builder.append(" ");
                                builder.append(resources.getQuantityString(R.plurals.minutes, minutes, minutes));
                            }
                        } else {
                            builder.append(resources.getQuantityString(R.plurals.minutes, minutes, minutes));
                        }
                        // The joined hours and minutes fill the time_limit_reached_detail format
                        // string.
                        remainingDailyTime = context.getString(R.string.time_limit_reached_detail, builder.toString());
                    } else {
                        remainingDailyTime = "Time limit reached";
                    }
                    limitReached.setText(remainingDailyTime);
                    // Show progress bar for time already used
                    double todayTotalLimit = viewModel.rules.getDayLimits(TimeTracker.getCalendar(viewModel.getApplication()).get(Calendar.DAY_OF_WEEK)).dailyLimit;
                    double adHocTime = viewModel.rules.getTotalUsage();
                    // Usage is capped at the limit, so the bar never goes past 100.
                    adHocTime = Math.min(todayTotalLimit, adHocTime);
                    // A limit of 0 would divide by zero and gives 0 instead. Example: limit
                    // 7,200,000 and usage 1,800,000 give 25. Usage of 9,000,000 is capped at the
                    // limit and gives 100.
                    int progressValue = (todayTotalLimit > 0) ? (int)((adHocTime / todayTotalLimit) * 100) : 0;
                    progressBar.setProgress(progressValue);
                }
            }

            // Bed times. They are not displayed until they have been set.
            View bedTimesLayout = rootView.findViewById(R.id.bedroom_times_layout);
            TextView bedTime12Value = rootView.findViewById(R.id.bed_time_start_value);
            TextView bedTimePrompt = rootView.findViewById(R.id.bed_time_description);

            // hasTimeLimits is reused here to mean that Monday has at least one bed time range. A
            // null list and an empty list both count as none.
            hasTimeLimits = (viewModel.rules.getDayLimits(Calendar.MONDAY).timeRanges != null && viewModel.rules.getDayLimits(Calendar.MONDAY).timeRanges.size() > 0);
            bedTimesLayout.setVisibility( (hasTimeLimits) ? View.VISIBLE : View.GONE);
            hasWeekendLimits = (viewModel.rules.getDayLimits(Calendar.SATURDAY).timeRanges != null && viewModel.rules.getDayLimits(Calendar.SATURDAY).timeRanges.size() > 0);
            View bedTimesWeekendLayout = rootView.findViewById(R.id.bedroom_weekend_layout);
            bedTimesWeekendLayout.setVisibility( (hasWeekendLimits) ? View.VISIBLE : View.GONE);

            // When neither day has ranges, the weekday layout is made visible again to show the
            // no-bed-times text, while the weekend layout stays hidden.
            if (!((viewModel.rules.getDayLimits(Calendar.MONDAY).timeRanges != null
                    && viewModel.rules.getDayLimits(Calendar.MONDAY).timeRanges.size() > 0)
                    || (viewModel.rules.getDayLimits(Calendar.SATURDAY).timeRanges != null
                    && viewModel.rules.getDayLimits(Calendar.SATURDAY).timeRanges.size() > 0))) {
                bedTime12Value.setVisibility(View.GONE);
                bedTimePrompt.setText("No bed times have been set.");
                bedTimesLayout.setVisibility(View.VISIBLE);
            } else {
                // This label is set whenever either day has ranges, even if only the weekend has
                // them.
                bedTimePrompt.setText("Sunday to Thursday");
                if (hasTimeLimits) {
                    // formatTimeWindow pairs the first range's start with the end of the first or
                    // second range.
                    String timeValue = viewModel.formatTimeWindow(viewModel.rules.getDayLimits(Calendar.MONDAY));
                    bedTime12Value.setText(timeValue);
                    bedTime12Value.setVisibility(View.VISIBLE);
                }
                if (hasWeekendLimits) {
                    String timeValue = viewModel.formatTimeWindow(viewModel.rules.getDayLimits(Calendar.SATURDAY));
                    TextView bedTime12Friday = rootView.findViewById(R.id.bed_time_end_value);
                    bedTime12Friday.setText(timeValue);
                }
            }

            // Content limits info
            TextView textInfo = rootView.findViewById(R.id.content_limits_info);
            // Read from the parental control settings.
            if (!FamilyRulesViewModel.isContentControlEnabled()) {
                textInfo.setText("No content limits have been set.");
            }
            else {
                textInfo.setText("Your parents have blocked some web content. If you see a blocked web page, you can ask your parents why it was blocked.");
            }

            // Link to Device Security Software
            TextView linkToSoftwareTextView = rootView.findViewById(R.id.video_hint_link);
            // Clicking the link opens the span's URL from the host activity.
            UiHelper.setLinkedHtmlText(linkToSoftwareTextView, getString(R.string.video_hint_link, "https://dss.northwind.example/", "Device Security Software"), new UiHelper.ITextViewLinkCallback() {
                @Override
                public final void onLinkClicked(View v, URLSpan urlSpan) {
                    UiHelper.openUrl(getActivity(), urlSpan.getURL());
                }
            });
        }
        else {
            // Only child profiles may configure family rules
            View rootView = getView();

            // The reverse of the branch above: components are shown and family rules are hidden.
            View configView = rootView.findViewById(R.id.family_rules_layout);
            configView.setVisibility(View.GONE);
            configView = rootView.findViewById(R.id.components_layout);
            configView.setVisibility(View.VISIBLE);

            // After the branch below exactly one of these two views is visible.
            TextView instructionLabel = (TextView) rootView.findViewById(R.id.instruction_label_one);
            TextView infoTextView = (TextView) rootView.findViewById(R.id.value);

            // Signed in to parental control with app rules or content control active,
            // but the current profile is not a child profile
            boolean needToSwitch = ApplicationSettings.loadCache().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                    && (viewModel.rules.isServiceRunning(getContext()) || FamilyRulesViewModel.isContentControlEnabled());

            // Needs the parenting sign-in plus either a running app control service or content
            // control.
            if (needToSwitch) {
                instructionLabel.setVisibility(View.GONE);
                infoTextView.setVisibility(View.VISIBLE);
                // Whatever the link's target, a click starts the switch-user flow.
                UiHelper.setLinkedHtmlText(infoTextView, "Family Rules are available only for child profiles. To turn Family Rules on, switch to a child profile.<br/><br/><a href=http://switch_user>Switch user</a>", new UiHelper.ITextViewLinkCallback() {
                    @Override
                    public final void onLinkClicked(View v, URLSpan urlSpan) {
                        DeviceActions.startSwitchUser(getContext());
                    }
                });
            }
            else {
                // The instruction label shows the setup advice, and a link click opens the URL
                // through UiHelper.openUrl.
                instructionLabel.setVisibility(View.VISIBLE);
                infoTextView.setVisibility(View.GONE);
                UiHelper.setLinkedHtmlText(instructionLabel, getString(R.string.device_security_advice, "Northwind Device Security Software", "https://dss.northwind.example/", "Device Security Software"), new UiHelper.ITextViewLinkCallback() {
                    @Override
                    public final void onLinkClicked(View v, URLSpan urlSpan) {
                        UiHelper.openUrl(getActivity(), urlSpan.getURL());
                    }
                });
            }
        }
    }
}
