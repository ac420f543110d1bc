/*
 * Callable that builds a settings object from the VersionInfo fields and passes it to the owner's
 * mergeSettings; it returns null, so only that side effect matters to whoever submits it.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Merges the tenant settings into the events: tenantInfo.name is the application name, url the
 * tenant id and hash the language; fields still null are left out.
 */
final class SettingsTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final Context context;
    private final VersionInfo tenantInfo;

    SettingsTask(UpstreamImplementation owner, Context context, VersionInfo tenantInfo) {
        this.owner = owner;
        this.context = context;
        this.tenantInfo = tenantInfo;
    }

    @Override
    public Object call() throws Exception {
        JSONObject settings = new JSONObject();
        // JSONObject.put with a null value leaves the key out.
        settings.put("tenant_id", this.tenantInfo.url);
        // The nested objects are added only when their field is set, so the settings never carry
        // an empty application or device object.
        if (this.tenantInfo.name != null) {
            JSONObject application = new JSONObject();
            application.put("name", this.tenantInfo.name);
            settings.put("application", application);
        }
        if (this.tenantInfo.hash != null) {
            JSONObject device = new JSONObject();
            device.put("language", this.tenantInfo.hash);
            settings.put("device", device);
        }
        // E.g. name "App", url null and hash "de" give
        // {"application":{"name":"App"},"device":{"language":"de"}}.
        this.owner.mergeSettings(settings);
        return null;
    }
}
