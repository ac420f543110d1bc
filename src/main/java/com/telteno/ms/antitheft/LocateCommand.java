/*
 * Answers a locate request with the device position. The constructor records which providers are
 * on. start may send an early acknowledgement and then either executes directly or goes through
 * the passcode check. execute listens to every enabled provider on the handler's looper until a
 * fix is good enough, each provider has reported, the timeout fires or the command is cancelled.
 * reportLocation then picks the best fix, builds the message and hands it to the request, whose
 * reply finishes the command through processResult.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.core.DeviceInfo;
import app.core.ProtectionFeature;

/**
 * Implements a locate command of an anti-theft request. The command
 * retrieves location information and sends it as the response.
 */
class LocateCommand extends ATCommand implements LocationListener {

    private final String tag = "LocateCommand";
    private final String mapUrlFormat = "https://maps.google.com/maps?q=loc:%.5f,%.5f&z=14";
    private final int providerUnknown = 0;
    private final int providerGps = 1;
    private final int providerNetwork = 2;
    /**
     * 5 * 60 * 1000 = 300000 ms, so a fix is awaited for at most five minutes.
     */
    private final int timeoutMillis = 5 * 60 * 1000;
    /**
     * A fix with an accuracy of 50 m or less ends the wait early.
     */
    private final int goodAccuracyMeters = 50;
    private final IMsLocationManager locationManager;
    /**
     * Keys are the providers enabled at construction; a null value means that provider has not
     * delivered a fix yet.
     */
    private final HashMap<String, Location> locationsByProvider = new HashMap<>(2);
    private Location lastLocation;
    private final boolean includeDeviceId;
    private boolean waitingForFix = false;
    protected final Context context;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            reportLocation();
        }
    };

    LocateCommand(Context context, ATCommandRequest request, boolean includeDeviceId) {
        super(request);
        this.context = context;
        this.includeDeviceId = includeDeviceId;
        locationManager = new MsLocationManager();
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (enabled) {
            locationsByProvider.put(LocationManager.GPS_PROVIDER, null);
        }
        enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (enabled) {
            locationsByProvider.put(LocationManager.NETWORK_PROVIDER, null);
        }
    }

    @Override
    void start() {
        boolean hasSecurityCode = false;
        if (request.securityCode != null && request.securityCode.length() > 0) {
            hasSecurityCode = true;
        }

        // The early message is "ATMSGREC" joined by ';' to buildMessage. append2 skips a null or
        // empty part, so with no software version only the tag is sent. The null listener keeps
        // this send from finishing the command.
        if (hasSecurityCode) {
            // sends the message tag and the request information right away
            ATCommandRequest.StringBuilderWithDelimiter sb = request.new StringBuilderWithDelimiter();
            sb.append2("ATMSGREC");
            sb.append2(request.buildMessage(Calendar.getInstance().getTimeInMillis()));
            RequestResponser responseTask = new RequestResponser(request.responseAddress, sb.toString(), null);
            responseTask.handler.removeCallbacks(responseTask.sendTask);
            responseTask.handler.postDelayed(responseTask.sendTask, 0);
        }

        boolean parentalControlOn = ProtectionFeature.PARENTAL_CONTROL.isResourceEnabled(context) &&
                ProtectionFeature.PARENTAL_CONTROL.isEnabled(context);
        // With parental control on and no device id wanted, the passcode check is skipped and
        // message 320 runs execute.
        if (!includeDeviceId && parentalControlOn) {
            // no need to verify the passcode, just send the device's location
            handler.sendEmptyMessage(320);
        } else {
            verifyRequest();
        }
    }

    @Override
    final void cancel() {
        // A cancel reports whatever has been gathered so far instead of dropping the request.
        reportLocation();
    }

    @Override
    protected final void execute() {
        // No provider was enabled at construction, so there is nothing to wait for.
        if (locationsByProvider.isEmpty()) {
            reportLocation();
        } else {
            waitingForFix = true;
            for (String provider : locationsByProvider.keySet()) {
                // Updates arrive on the handler's looper, so onLocationChanged and the timeout run
                // on the same thread as the message handling.
                locationManager.requestUpdates(provider, this, handler.getLooper());
            }
            handler.postDelayed(timeoutTask, timeoutMillis);
        }
    }

    /**
     * Gets a latest location information and sends it as the response.
     */
    private void reportLocation() {
        // Clearing the flag makes onLocationChanged ignore fixes that still arrive after the
        // report.
        waitingForFix = false;
        locationManager.removeUpdates(this);
        handler.removeCallbacks(timeoutTask);
        // Fallback order: fresh fixes from this run, then the platform's last known fixes, then
        // the location saved in RemoteATDatabase.
        lastLocation = pickBetterLocation(locationsByProvider.get(LocationManager.NETWORK_PROVIDER),
                locationsByProvider.get(LocationManager.GPS_PROVIDER));
        if (lastLocation == null) {
            lastLocation = pickBetterLocation(
                    locationManager.getLastLocation(LocationManager.NETWORK_PROVIDER),
                    locationManager.getLastLocation(LocationManager.GPS_PROVIDER));
        }
        if (lastLocation == null) {
            lastLocation = RemoteATDatabase.getInstance().getLastLocation();
        }
        String message = buildLocationMessage(lastLocation);
        boolean needsRegIdResponse = request.securityCode != null && request.securityCode.length() > 0;
        // With a security code and a location, the response carries the fix time; otherwise the
        // current time is used.
        if (needsRegIdResponse && lastLocation != null) {
            long timeMillis = lastLocation.getTime();
            request.sendResponse(message, timeMillis, this);
        } else {
            long now = Calendar.getInstance().getTimeInMillis();
            request.sendResponse(message, now, this);
        }
    }

    /**
     * Creates a message to tell where the phone is located.
     */
    private String buildLocationMessage(Location location) {
        Context application = MobileSecurityApplication.getAppContext();
        String message  = null;
        // No location at all gives a text message, which says the location services are off when
        // no provider was enabled.
        if (location == null) {
            if (locationsByProvider.isEmpty()) {
                message = "Location services are off in remote device. " +
                        "Last location is unknown. " +
                        "Security code can be seen in the device inbox, please change the code.";
            } else {
                message = "Location information is not available. " +
                        "Security code can be seen in the device inbox, please change the code.";
            }
        } else {
            boolean hasSecurityCode = false;
            if (request.securityCode != null && request.securityCode.length() > 0) {
                hasSecurityCode = true;
            }
            // Without a security code a found location leaves the message null. With no device id
            // prefix, sendResponse then has nothing to send and reports the result directly.
            if (hasSecurityCode) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                double altitude = location.getAltitude();
                int locationProvider = providerUnknown;
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    locationProvider = providerGps;
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider = providerNetwork;
                }
                // Locale.US keeps '.' as the decimal mark. A GPS fix at 60.1699, 24.9384, altitude
                // 15 gives "60.169900;24.938400;15.000000;1".
                message = String.format(Locale.US,
                        "%f;%f;%f;%d",
                        latitude, longitude, altitude, locationProvider);
            }
        }
        if (includeDeviceId) {
            // Prefix the message with the device ID and the lock time
            Date date = new Date();
            // The time is the current moment to the minute, in the device's default time zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String sLocatedAt = dateFormat.format(date);
            String msgHead = String.format("Device (device ID %1$s): device locked at %2$s.",
                    DeviceInfo.getDeviceId(application), sLocatedAt);
            message = String.format("%s %s", msgHead, message);
        }
        return message;
    }

    /**
     * Decides the better location among two. In general the more accurate one
     * and the latter one wins.
     */
    private static Location pickBetterLocation(Location new_, Location old) {
        // A missing side loses: both null gives null, otherwise the non-null one wins.
        if (new_ == null || old != null) {
            if (new_ != null || old == null) {
                if (new_ == null && old == null) {
                    return null;
                } else if (new_.getTime() - 5 * 60 * 1000 > old.getTime()) {
                    return new_;
                } else if (old.getTime() - 5 * 60 * 1000 > new_.getTime()) {
                    return old;
                } else if (!new_.hasAccuracy() || old.hasAccuracy()) {
                    if (!new_.hasAccuracy() && old.hasAccuracy()) {
                        return old;
                    } else if (new_.hasAccuracy() || old.hasAccuracy()) {
                        // When both have an accuracy the smaller radius wins and a tie goes to
                        // new_; when neither has one the later fix wins and equal times go to
                        // new_.
                        if (new_.getAccuracy() <= old.getAccuracy()) {
                            return new_;
                        } else {
                            return old;
                        }
                    } else if (new_.getTime() < old.getTime()) {
                        return old;
                    } else {
                        return new_;
                    }
                } else {
                    return new_;
                }
            } else {
                return old;
            }
        } else {
            return new_;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes are kept only while execute is waiting; each one is also saved as the stored last
        // location.
        if (waitingForFix) {
            locationsByProvider.put(location.getProvider(), location);
            RemoteATDatabase.getInstance().saveLastLocation(location);
            // Reports as soon as one fix is within 50 m, or when no provider is left without a
            // fix.
            if ((location.hasAccuracy() &&
                    location.getAccuracy() <= goodAccuracyMeters) ||
                    !locationsByProvider.values().contains(null)) {
                reportLocation();
            }
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Never counts as executed, so the request is always finished as not executed.
     */
    @Override
    protected boolean processResult(boolean allowed) {
        return false;
    }
}
