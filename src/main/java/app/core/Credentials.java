/*
 * Declares the authentication operations a subclass must supply and builds the query strings for
 * requests. Subclasses provide authentication, per-user headers and parameters, and session
 * teardown. The shared settings object decides which telemetry and upload flags the respmod query
 * carries. The static helpers append a test flag or arbitrary parameters to a query that may or
 * may not have been started yet.
 */
package app.core;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.util.Map;

public abstract class Credentials {

    /**
     * Subclasses must pass the settings here. appendFlag reads them on every query build, so a
     * null value fails there with a NullPointerException.
     */
    protected Credentials(UltralightSettings settings2) {
        settings = settings2;
    }

    protected UltralightSettings settings;

    public abstract String authenticate(String deviceGuid, String username) throws UltralightAuthNetworkException, UltralightAuthenticationException;

    public abstract Map<String, String> fetchHeaders(String username, String code) throws UltralightAuthenticationException;

    public abstract Map<String, String> fetchParams(String username, String code) throws UltralightAuthenticationException;

    public abstract void clearSession();

    public abstract void disconnect();

    /**
     * The path and the two fixed scan flags always come first, so every later pair is joined with
     * '&'. Each setting read as true yields =1, otherwise =0. For example, with only ULSETT_a17
     * true the tail reads &allow_3rd_hash_lookup=1&allow_3rd_cloud_upload=0.
     */
    public final void appendRespmodQuery(StringBuilder out, boolean isTestCall) {
        out.append("/respmod");
        out.append('?');
        out.append("scan_riskware=1");
        out.append('&');
        out.append("scan_archives=0");
        appendFlag(out, "allow_upstream_qos_component_telemetry", "ULSETT_a5", false);
        appendFlag(out, "allow_upstream_qos_service_telemetry", "ULSETT_a6", false);
        appendFlag(out, "allow_upstream_crash_trace", "ULSETT_a7", false);
        appendFlag(out, "allow_upstream_crash_dump", "ULSETT_a8", false);
        appendFlag(out, "allow_upstream_metadata", "ULSETT_a9", false);
        appendFlag(out, "allow_upstream_application_files", "ULSETT_a10", false);
        appendFlag(out, "allow_upstream_data_files", "ULSETT_a16", false);
        appendFlag(out, "allow_3rd_hash_lookup", "ULSETT_a17", false);
        appendFlag(out, "allow_3rd_cloud_upload", "ULSETT_a18", true);
        if (isTestCall) {
            out.append('&');
            out.append("test_call=1");
        }
    }

    /**
     * Passing true starts a query with '?'. Passing false joins a query already begun with '&'.
     */
    public static final void appendTestCall(StringBuilder out, boolean hasFlag) {
        if (hasFlag) {
            out.append('?');
        } else {
            out.append('&');
        }
        out.append("test_call=1");
    }

    private void appendFlag(StringBuilder out, String key, String settingName, boolean isLast) {
        out.append('&');
        out.append(key);
        if (settings.getBoolean(settingName)) {
            out.append("=1");
        } else {
            out.append("=0");
        }
    }

    /**
     * The flag marks whether the query is still unstarted. Only the first pair gets '?', and the
     * local copy is then cleared, so a map iterating a=1 then b=2 with true gives ?a=1&b=2. Keys
     * and values are appended as given, in the map's iteration order. An empty map appends
     * nothing.
     */
    public static void appendParams(StringBuilder out, Map<String, String> params, boolean onePair) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            String pair = new StringBuilder().append(key).append('=').append(val).toString();
            if (onePair) {
                out.append('?');
            } else {
                out.append('&');
            }
            out.append(pair);
            onePair = false;
        }
    }

}
