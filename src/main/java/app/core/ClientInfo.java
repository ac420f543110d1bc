/*
 * Builds small JSON descriptions of the operating system, the SDK and the host app through static
 * helpers. The class also serves as a serialisable holder for an SDK name. The helpers share no
 * state, and each call returns a fresh JSONObject.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to wrap client (SDK) information.
 */

public final class ClientInfo implements Serializable
{
    public String sdkName;
    private boolean enabled;
    private String label;

    public ClientInfo(String sdkName)
    {
        this.enabled = false;
        this.label = null;
        this.sdkName = sdkName;
    }

    public ClientInfo()
    {
        this.enabled = false;
        this.label = null;
        this.sdkName = null;
    }

    public static JSONObject getOsInfo()
    {
        JSONObject jo = null;
        try
        {
            jo = new JSONObject();
            jo.put("name", "Android");
            jo.put("version", Build.VERSION.RELEASE);
        }
        catch (JSONException e)
        {
            // The exception is swallowed and the object already exists, so the caller receives
            // whatever keys were put before the failure.
            e.getMessage();
        }
        return jo;
    }

    public static JSONObject getSdkInfo()
    {
        JSONObject jo = null;
        try
        {
            jo = new JSONObject();
            jo.put("name", "Ultralight-SDK");
            jo.put("version", "1.4.253600");
        }
        catch (JSONException e)
        {
            e.getMessage();
        }
        return jo;
    }

    public static JSONObject getAppInfo(Context context)
    {
        JSONObject jo = null;
        String packageName = context.getPackageName();
        // "na" stays in place for any value that cannot be read, so a created object always
        // carries all three keys.
        String name = "na";
        String version = "na";
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // Round-trips the version name through ISO-8859-1 bytes and back with the platform
            // default charset; characters outside ISO-8859-1 come out as '?'.
            version = new String(pi.versionName.getBytes("ISO-8859-1"));
            // Without applicationInfo the name keeps its "na" default.
            if (pi.applicationInfo != null)
            {
                name = pi.applicationInfo.loadLabel(pm).toString();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // do nothing, version was already set to "na"
        }
        catch (UnsupportedEncodingException e)
        {
            // do nothing, version was already set to "na"
        }
        try
        {
            jo = new JSONObject();
            jo.put("package", packageName);
            jo.put("version", version);
            jo.put("name", name);
        }
        catch (JSONException e)
        {
            e.getMessage();
        }
        return jo;
    }
}
