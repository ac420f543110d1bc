/*
 * A callable that sets a JSON object as the owner's queue app data. addEvent then attaches it
 * under "app_data" to each accepted event. The owner's queue must already exist.
 */
package app.core;

import java.util.concurrent.Callable;

import org.json.JSONObject;

final class AppDataTask implements Callable<Object> {
    private UpstreamImplementation owner;
    private JSONObject payload;

    AppDataTask(UpstreamImplementation owner, JSONObject payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public Object call() {
        this.owner.queue.setAppData(payload);
        return null;
    }
}
