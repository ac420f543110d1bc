/*
 * Turns each connectivity change into a "network" extras object holding the carrier and the
 * connection type. It submits that object to the owner's single-thread executor, so the merge into
 * the owner's extras runs in order with the other queued work.
 */
package app.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkChangeListener extends NetworkReceiver.ConnectivityListener {
    final UpstreamImplementation.InitTask task;

    NetworkChangeListener(UpstreamImplementation.InitTask task) {
        this.task = task;
    }

    @Override
    public void onConnectivityChanged(boolean connected, String network, String carrier) {
        // A JSONException while building the object is logged, and that change is dropped instead
        // of being thrown back to the notifier.
        try {
            JSONObject extras = new JSONObject();
            JSONObject networkInfo = new JSONObject();
            networkInfo.put("carrier", carrier);
            networkInfo.put("connection", network);
            extras.put("network", networkInfo);
            this.task.owner.executor.submit(new NetworkInfoTask(this, extras));
        } catch (JSONException exception) {
            DiagnosticLog.error("Upstream.UpstreamImplementation", exception.toString());
            DiagnosticLog.error("Upstream.UpstreamImplementation", Log.getStackTraceString(exception));
        }
    }
}
