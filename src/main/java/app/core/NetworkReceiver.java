/*
 * Watches connectivity broadcasts and tells registered listeners when the connected state or the
 * active link properties change. The constructor registers the receiver with the given context, so
 * it starts receiving as soon as it is built. Each broadcast compares the new state with the
 * stored lastConnected and linkProperties. On a change, every listener in the synchronized list
 * gets the connected flag, a network type and the operator name. The new state is then stored for
 * the next comparison.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class NetworkReceiver extends BroadcastReceiver {
    final ConnectivityManager connectivityManager;
    /**
     * A synchronized list; onReceive still locks it while iterating, as
     * Collections.synchronizedList requires for iteration.
     */
    final List<NetworkReceiver.ConnectivityListener> listeners = Collections.synchronizedList(new LinkedList<>());
    private final TelephonyManager telephonyManager;
    private Boolean lastConnected = null;
    private Object linkProperties;

    public NetworkReceiver(Context context) {
        this.connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        this.telephonyManager = (TelephonyManager)context.getSystemService("phone");
        context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
            boolean connected = activeNetwork != null && activeNetwork.isConnected();
            // The first broadcast always counts as a change because lastConnected starts null.
            boolean connectedChanged = this.lastConnected == null || this.lastConnected.booleanValue() != connected;
            this.lastConnected = Boolean.valueOf(connected);
            Object currentLinkProperties = this.getLinkProperties();
            // When reflection keeps failing, both readings are null and count as equal, so only
            // changes of the connected flag notify.
            boolean linkChanged = !linkPropertiesEqual(this.linkProperties, currentLinkProperties);
            if(connectedChanged || linkChanged) {
                synchronized(this.listeners) {
                    for(ConnectivityListener listener : this.listeners) {
                        // This is the value just stored, the new connected state.
                        boolean isConnected = this.lastConnected;
                        String networkType = null;
                        // The network type is read again for each listener. Wi-Fi is reported as
                        // WIFI and mobile as its subtype name. Any other type gives null.
                        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
                        if(networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                networkType = "WIFI";
                            } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                networkType = networkInfo.getSubtypeName();
                            }
                        }

                        // The operator name comes from the telephony service whatever the network
                        // type, so it is passed even over Wi-Fi.
                        String operatorName = this.telephonyManager.getNetworkOperatorName();
                        listener.onConnectivityChanged(isConnected, networkType, operatorName);
                    }
                }
            }

            this.lastConnected = Boolean.valueOf(connected);
            this.linkProperties = currentLinkProperties;
        }

    }

    // Calls the hidden getActiveLinkProperties method through reflection.
    private Object getLinkProperties() {
        Object properties = null;

        try {
            Method method = this.connectivityManager.getClass().getMethod("getActiveLinkProperties", (Class[])null);
            properties = method.invoke(this.connectivityManager);
        } catch (Exception e) {
            DiagnosticLog.error("Upstream.UpstreamBroadcastReceiver", e.toString());
            DiagnosticLog.error("Upstream.UpstreamBroadcastReceiver", Log.getStackTraceString(e));
        }

        return properties;
    }

    private static boolean linkPropertiesEqual(Object first, Object second) {
        boolean equal = true;
        // Two nulls are equal, one null is unequal, and a failing reflective equals counts as
        // unequal, so listeners are notified.
        if(first != null || second != null) {
            try {
                equal = first != null && second != null && ((Boolean)first.getClass().getMethod("equals", new Class[]{Object.class}).invoke(first, new Object[]{second})).booleanValue();
            } catch (Exception e) {
                DiagnosticLog.error("Upstream.UpstreamBroadcastReceiver", e.toString());
                DiagnosticLog.error("Upstream.UpstreamBroadcastReceiver", Log.getStackTraceString(e));
                equal = false;
            }
        }

        return equal;
    }

    /**
     * Implementations receive the connected flag, "WIFI", a mobile subtype name or null, and the
     * operator name.
     */
    abstract static class ConnectivityListener {
        public abstract void onConnectivityChanged(boolean connected, String networkType, String operatorName);
    }
}
