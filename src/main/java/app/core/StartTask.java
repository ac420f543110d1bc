/*
 * Builds the settings block that describes the source, the app and the device, and hands it to the
 * owner through mergeSettings. The device id is read from storage; when it is absent, a random
 * UUID is created and written back, so the id stays the same across runs. The app version comes
 * from the package manager, and the device block nests the operating system block.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Runs once after InitTask: merges the source, application and device blocks that every event
 * needs to be valid. The device id is made once and kept in the pipeline's storage.
 */
final class StartTask implements Callable<Object> {
    private final UpstreamImplementation owner;
    private final EventSender storage;
    private final Context context;

    StartTask(UpstreamImplementation owner, EventSender storage, Context context) {
        this.owner = owner;
        this.storage = storage;
        this.context = context;
    }

    @Override
    public Object call() throws Exception {
        // An empty stored value, including the default for a missing key, counts as no id yet.
        String deviceId = this.storage.getString("deviceId", "");
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            this.storage.putString("deviceId", deviceId);
        }

        String packageName = this.context.getPackageName();
        String versionName = "na";
        try {
            // A package that cannot be found leaves versionName as "na".
            versionName = this.context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays "na"
        }
        JSONObject application = new JSONObject();
        application.put("package_name", packageName);
        application.put("version", versionName);

        JSONObject operatingSystem = new JSONObject();
        operatingSystem.put("kind", "android");
        operatingSystem.put("version", Build.VERSION.RELEASE);

        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        JSONObject device = new JSONObject();
        device.put("device_id", deviceId);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("language", Locale.getDefault().getLanguage());
        // The pixel size from the current display metrics, e.g. "1080x1920".
        device.put("display_resolution", metrics.widthPixels + "x" + metrics.heightPixels);
        device.put("operating_system", operatingSystem);

        JSONObject settings = new JSONObject();
        settings.put("source", "android_client");
        settings.put("format", "base-v2-client");
        settings.put("application", application);
        settings.put("device", device);
        // The whole block goes to the owner at once. The task returns null because its only effect
        // is this merge and the id write.
        this.owner.mergeSettings(settings);
        return null;
    }
}
