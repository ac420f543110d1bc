/*
 * Registers a device token with a push endpoint by posting JSON to the endpoint URL plus
 * "subscribe", then keeps the token in app-private SharedPreferences. The saved token is sent as
 * old_device_token on the next registration, and the response's pns_id goes to the caller's
 * callback.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class PushRegistrar {
    private final String appName;
    public final SharedPreferences prefs;
    /**
     * Public and mutable, so the AsyncHttpTransport built in the constructor can be swapped for
     * another transport.
     */
    public HttpTransport transport;
    public final String url;

    public PushRegistrar(Context context, String str, String str2) {
        if (context == null) {
            throw new NullPointerException("context");
        } else if (str != null) {
            // The file name is the package name with FSPushSdkPrefs appended, e.g.
            // com.example.appFSPushSdkPrefs; mode 0 is MODE_PRIVATE.
            this.prefs = context.getSharedPreferences(context.getPackageName() + "FSPushSdkPrefs", 0);
            this.url = str;
            this.appName = str2;
            this.transport = new AsyncHttpTransport(new ClientFactory());
        } else {
            throw new NullPointerException("endpointUrl");
        }
    }

    public final void registerDevice(final String str, final AsyncResultCallback<String> callback) {
        if (str == null) {
            throw new NullPointerException("deviceToken");
        }
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("device_token", str);
        // Nothing is stored before the first success, so old_device_token is then sent as an empty
        // string.
        hashMap.put("old_device_token", this.prefs.getString("deviceToken", ""));
        hashMap.put("platform", "GCM");
        hashMap.put("name", this.appName);
        this.transport.post(HttpRequests.buildJsonPost(HttpRequests.appendPath(this.url, "subscribe"), hashMap), new AsyncResultCallback<HttpResponse>() {
            @Override
            public final void onSuccess(HttpResponse httpResponse) {
                try {
                    // The token is saved before the body is parsed, so it stays stored even when
                    // the JSON lacks pns_id and the callback gets a failure; commit writes
                    // synchronously on the thread delivering the response.
                    SharedPreferences.Editor edit = PushRegistrar.this.prefs.edit();
                    edit.putString("deviceToken", str);
                    edit.commit();
                    callback.onSuccess(new JSONObject(EntityUtils.toString(httpResponse.getEntity())).getString("pns_id"));
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public final void onFailure(Throwable th) {
                callback.onFailure(th);
            }
        });
    }
}
