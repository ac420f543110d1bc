/*
 * Shows the antivirus screen while no scan runs: feature on or off, network and infection status,
 * last scan age, and buttons for scanning, settings, enabling and the infection list. While
 * resumed, the fragment listens to the settings cache; changes to the keys it displays are posted
 * to its handler as a refresh message. handleMessage runs requests only while the scan state
 * handler reports this class as the current fragment class. refreshViews picks the on or off
 * layout and then calls updateAntivirusStatus and updateLastScanText, so every refresh recomputes
 * the whole screen from the settings and the infection monitor.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.text.DateFormat;
import java.util.Date;

import app.core.DeviceInfo;
import app.core.InfectionMonitor;
import app.core.SecureStore;
import app.core.ProtectionFeature;
import app.core.ProtectionManager;
import app.core.TimeSpan;
import app.core.ValueCallback;

/**
 * This fragment class is shown when antivirus is not scanning.
 */
public class AntiVirusFragmentIdle extends AntiVirusBaseFragmentInfections
        implements View.OnClickListener, ValueCallback, Handler.Callback
{

    /**
     * The three request codes are message codes for handleMessage. Because they are final and
     * constant, they can serve as case labels there, and they must stay distinct from each other
     * and from code 2.
     */
    private final int settingsRequestCode = 20;
    private final int scanRequestCode = 40;

    private ImageView statusIcon;
    private Button openSettingsButton;
    private Button scanNowButton;
    private Button infectionsButton;
    private FsmsButton toggleButton;
    private TextView statusText;
    private TextView descriptionText;
    private TextView lastScanText;
    private TextView titleView;
    /**
     * Kept from onAttach for the clickable span, which opens quick tips at click time.
     */
    private Activity hostActivity;

    private final int refreshRequestCode = 50;

    private final String logTag = "AntiVirusFragmentIdle";

    /**
     * Called by the settings cache while this fragment is registered. The object is cast to Key,
     * so any other type throws. Only the four listed keys trigger work, and that work is deferred
     * to handleMessage as a refresh message.
     */
    @Override
    public final void onValue(final Object key)
    {
        Key settingKey = (Key) key;
        switch (settingKey)
        {
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case LAST_ANTIVIRUS_DATABASE_UPDATE_DATE:
            case LAST_FULL_SCAN_DATE:
            case INFECTION_STATUS:
            {
                handler.sendEmptyMessage(refreshRequestCode);
            }
            break;
            default:
        }
    }

    @Override
    protected final String getKeyPrefix()
    {
        return "AntiVirusFragmentIdle";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.mf_fragment_anti_virus, container, false);
        UiHelper.readTag(view);

        scanNowButton = (Button) view.findViewById(R.id.a_v_settings_button);
        infectionsButton = (Button) view.findViewById(R.id.a_v_infections);
        openSettingsButton = (Button) view.findViewById(R.id.a_v_scan_button);
        toggleButton = (FsmsButton) view.findViewById(R.id.empty_feature_activation_button);
        descriptionText = (TextView) view.findViewById(R.id.web_protection_description);
        statusText = (TextView) view.findViewById(R.id.a_v_status_text);
        lastScanText = (TextView) view.findViewById(R.id.a_v_last_scan_text);
        titleView = (TextView) view.findViewById(R.id.title_view);
        titleView.setText("Antivirus");
        statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        scanNowButton.setOnClickListener(this);
        openSettingsButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        infectionsButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so settings changes are only heard while the
        // fragment is resumed.
        ApplicationSettings.loadCache().addListener(this);
        refreshViews();
    }

    /**
     * The network check sets the first icon, title colour and status text. The infection check
     * runs afterwards and can override them. Example: connected, with 2 infected and 1 risky file,
     * the infections button shows 3 and the status reads "Problems detected". When offline, the
     * network message stays in place even if infections exist.
     */
    private void updateAntivirusStatus()
    {
        SecureStore settings = ApplicationSettings.loadCache();
        boolean connected = isNetworkAllowed();
        if (connected)
        {
            statusIcon.setImageResource(2131165470);
            getContext();
            titleView.setTextColor(-16728481);
            statusText.setText("Antivirus is on");
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                                           R.drawable.ic_full_virus_scan_all_ok,0,0,0);
        }
        else
        {
            statusIcon.setImageResource(R.drawable.virus_scan_havent_run);
            getContext();
            titleView.setTextColor(-21760);
            statusText.setText("Scanning requires network connection.");
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_virus_scan_havent_run,0,0,0);
            // This is the only place in updateAntivirusStatus that disables the button;
            // refreshViews re-enables it before each call, so the network check is re-evaluated on
            // every refresh.
            scanNowButton.setEnabled(false);
        }

        if (settings.getBoolean(Key.INFECTION_STATUS))
        {
            InfectionMonitor monitor = ProtectionManager.getInstance().infectionMonitor;
            // Infected and risky files are counted together for the button label.
            int infections = monitor.infectedCount + monitor.riskCount;
            monitor = ProtectionManager.getInstance().infectionMonitor;
            boolean infectedFiles = (monitor.infectedCount
                    + monitor.riskCount) > 0;
            if (infectedFiles)
            {
                infectionsButton.setText(
                        getString(R.string.professional_button_infections_title,
                                infections));
                infectionsButton.setVisibility(View.VISIBLE);
                descriptionText.setText(
                                    "Problems have been detected, tap below for details.");
            }
            else
            {
                infectionsButton.setVisibility(View.GONE);
                descriptionText.setText("Manual scan recommended");
            }
            // Infections replace the icon and title colour chosen by the network branch, whatever
            // the connection state.
            statusIcon.setImageResource(R.drawable.virus_scan_havent_run);
            getContext();
            titleView.setTextColor(-21760);
            if (connected)
            {
                statusText.setText("Problems detected");
                statusText.setCompoundDrawablesWithIntrinsicBounds(
                                           R.drawable.ic_virus_scan_havent_run,0,0,0);
            }
        }
        else
        {
            infectionsButton.setVisibility(View.GONE);
            Date lastScan = settings.getDate(Key.LAST_FULL_SCAN_DATE);
            // A null date or the epoch sentinel both count as never scanned. The scan
            // recommendation appears only if, in addition, no scan is marked as started.
            if ((lastScan == null || ApplicationSettings.epoch.equals(lastScan))
                && ! settings.getBoolean(Key.SCAN_STARTED))
            {
                descriptionText.setText("Manual scan recommended");
            }
            else
            {
                descriptionText.setText("Antivirus automatically scans apps when " +
                                    "they are installed on the device.");
            }
        }
    }

    @Override
    public void onPause()
    {
        ApplicationSettings.loadCache().removeListener(this);
        super.onPause();
    }

    /**
     * Shows when the last scan happened and colours its icon by age, or hides the text when
     * antivirus is off. A still-set SCAN_STARTED flag takes priority over the date, and the
     * message then says the scan did not finish. The icon defaults to the not-run image, and only
     * dates from 0 to 7 days ago or more than 30 days ago replace it.
     */
    private void updateLastScanText()
    {
        SecureStore settings = ApplicationSettings.loadCache();
        Resources resources = getActivity().getResources();
        if (ProtectionFeature.ANTI_VIRUS.isEnabled(getActivity().getApplicationContext()))
        {
            int icon = R.drawable.ic_virus_scan_havent_run;
            if (settings.getBoolean(Key.SCAN_STARTED))
            {
                lastScanText.setText("The last scan was not completed successfully. " + "" +
                        "A manual scan is recommended.");
            }
            else
            {
                Date lastScan = settings.getDate(Key.LAST_FULL_SCAN_DATE);
                if (lastScan == null || ApplicationSettings.epoch.equals(lastScan))
                {
                    lastScanText.setText("Last scan - never");
                    icon = R.drawable.ic_virus_scan_too_long_ago;
                }
                else
                {
                    String scanDate = DateFormat.getDateInstance().format(lastScan);
                    lastScanText.setText(resources.getString(R.string.last_scan_message,
                                                             scanDate));
                    Date currentTime = new Date(System.currentTimeMillis());
                    TimeSpan scanDifference = new TimeSpan(currentTime.getTime()
                                                                       - lastScan.getTime());
                    // Integer division truncates: 7 days and 23 hours gives 7 (all-ok icon), 10
                    // days keeps the default icon, and 31 days gives the too-long-ago icon. A date
                    // in the future yields a negative count and therefore the all-ok icon.
                    long days = scanDifference.milliseconds / (24 * 3600 * 1000);
                    if (days <= 30)
                    {
                        if (days <= 7)
                        {
                            icon = R.drawable.ic_full_virus_scan_all_ok;
                        }
                    }
                    else
                    {
                        icon = R.drawable.ic_virus_scan_too_long_ago;
                    }
                }
            }
            lastScanText.setCompoundDrawablesWithIntrinsicBounds(
                                                                  icon, 0, 0, 0);
            lastScanText.setVisibility(View.VISIBLE);
        }
        else
        {
            lastScanText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View pressed)
    {
        // When the helper reports the view as disabled, the click is consumed and no case runs.
        if (UiHelper.toastIfDisabledDefault(getActivity(), pressed))
        {
            return;
        }
        switch (pressed.getId())
        {
            case R.id.a_v_settings_button:
            {
                openSettingsButton.setEnabled(false);
                // Goes through this fragment's own handler, so the scan request reaches the scan
                // state handler only if the idle fragment is still current when the message is
                // handled.
                handler.sendEmptyMessage(scanRequestCode);
            }
            break;
            case R.id.empty_feature_activation_button:
            {
                // The feature is identified by its enum ordinal, and true is passed as the new
                // state.
                ProtectionManager.getInstance().postFeatureChange(ProtectionFeature.ANTI_VIRUS.
                        ordinal(), true);
            }
            break;
            case R.id.a_v_infections:
            {

                Intent infectionDetailIntent = new Intent(
                        getActivity(), AntiVirusInfectionListActivity.class);
                // With CLEAR_TOP set, an existing infection list activity is brought back by
                // closing the activities above it rather than stacking a second one.
                infectionDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(infectionDetailIntent);
            }
            break;
            case R.id.a_v_scan_button:
            {
                scanNowButton.setEnabled(false);
                if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(getActivity()))
                {
                    // The base class receives settingsRequestCode, the same code handleMessage
                    // answers by opening the settings activity.
                    super.enforceSettingChange(settingsRequestCode);
                }
                else
                {
                    Intent settingIntent = new Intent(
                                           getActivity(), AntiVirusSettingsActivity.class);
                    settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingIntent);
                }
            }
            break;
            default:
        }
    }

    @Override
    public final void onDialogKey(int keyCode, String tag)
    {
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle userData) 
    {
        // After the security code or settings-locked dialog, the scan button is re-enabled only if
        // the network rule allows scanning; the base class still handles the result.
        if (("base_feature_view.sec_code_dialog".equals(tag))
                || ("base_feature_view.settings_locked_dialog".equals(tag)))
        {
            scanNowButton.setEnabled(isNetworkAllowed());
        }
        super.onDialogResult(tag, resultCode, userData);
    }

    /**
     * Rebuilds the screen from scratch. When the feature is on, the scan button is shown and
     * enabled, the settings button is hidden for a child profile, and the status logic runs. When
     * it is off, the enable toggle is shown instead; it is editable only when both scan-trigger
     * settings are editable.
     */
    private void refreshViews()
    {
        if (ProtectionFeature.ANTI_VIRUS.isEnabled(
            getActivity().getApplicationContext()))
        {
            scanNowButton.setVisibility(View.VISIBLE);
            scanNowButton.setEnabled(true);
            SecureStore settings = ApplicationSettings.loadCache();
            if (settings.getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD))
            {
                openSettingsButton.setVisibility(View.GONE);
            }
            else
            {
                openSettingsButton.setVisibility(View.VISIBLE);
                openSettingsButton.setEnabled(true);
            }
            toggleButton.setVisibility(View.GONE);
            updateAntivirusStatus();
        }
        else
        {
            SecureStore appSettings = ApplicationSettings.loadCache();
            scanNowButton.setVisibility(View.INVISIBLE);
            openSettingsButton.setVisibility(View.GONE);
            toggleButton.setVisibility(View.VISIBLE);
            boolean canBeEnabled = appSettings.isEditable(Key.VIRUS_SCAN_UPON_INSTALLATION)
                && appSettings.isEditable(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED);
            toggleButton.setEditable(canBeEnabled);
            infectionsButton.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.virus_scan_is_off);
            getContext();
            titleView.setTextColor(-65536);
            statusText.setText("Antivirus is off");
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                                                R.drawable.ic_virus_scan_too_long_ago,0,0,0);
            descriptionText.setText(
            		"It is recommended to always have Antivirus on. Without it your" +
            			" device is left vulnerable to malware infections.");
        }
        // Runs in both branches, so the last scan text is hidden whenever the feature is off.
        updateLastScanText();
        makeLinksClickable(descriptionText);
    }

    @Override
    public boolean handleMessage(Message message)
    {
        boolean handled = true;
        Class<?> current = ProtectionManager.getInstance()
                .getScanStateHandler().getFragmentClass();
        // The class comparison decides whether any message is acted on. While another fragment
        // class is current, every message is dropped but still returned as handled.
        boolean idle = (current == AntiVirusFragmentIdle.class);
        int messageID = message.what;
        if (idle)
        {
            switch (message.what)
            {
                case scanRequestCode:
                    // Forwards the scan request to the scan state handler as message 501.
                    ProtectionManager.getInstance()
                        .getScanStateHandler().handler.sendEmptyMessage(
                                                                501);
                    break;
                case refreshRequestCode:
                    refreshViews();
                    break;
                case settingsRequestCode:
                    Intent settingsIntent = new Intent(
                                            getActivity(), AntiVirusSettingsActivity.class);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settingsIntent);
                    break;
                // Message code 2 shows the invalid security code toast.
                case 2:
                    Toast.makeText(getActivity(), "An invalid security code", Toast
                            .LENGTH_LONG).show();
                    break;
                default:
                    // Unrecognised codes fall through to the base class, but only while this
                    // fragment is current.
                    handled = super.handleMessage(message);
            }
        }
        return handled;
    }

    @Override
    public final String getTrackableName()
    {
        return "antivirus.idle";
    }
    @Override
    protected final ClickableSpan getClickableSpan()
    {
        // The span's onClick reads hostActivity through self when it is tapped, not when the span
        // is created.
        final AntiVirusFragmentIdle self = this;
        return new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                UiHelper.openQuickTips(self.hostActivity,
                        1, null);
            }
        };
    }

    private boolean isNetworkAllowed()
    {
        SecureStore settings = ApplicationSettings.loadCache();
        // A stored value of 1 makes wiFiOnly true, so false is passed as isNetworkConnected's
        // second argument; any other value passes true.
        final boolean wiFiOnly =
                settings.getInt(Key.AV_DATA_USAGE)
                    == 1;
        return DeviceInfo.isNetworkConnected(getActivity(), ! wiFiOnly);
    }

}
