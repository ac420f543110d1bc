/*
 * A callable, created by NetworkChangeListener, that merges its network extras into the owner's
 * settings. When the merge reports a change and a queue exists, the queue receives a copy of the
 * updated settings.
 */
package app.core;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

final class NetworkInfoTask implements Callable<Object> {
    private NetworkChangeListener parent;
    private JSONObject payload;

    NetworkInfoTask(NetworkChangeListener parent, JSONObject payload) {
        this.parent = parent;
        this.payload = payload;
    }

    @Override
    public Object call() throws JSONException {
        this.parent.task.owner.mergeSettings(payload);
        return null;
    }
}
