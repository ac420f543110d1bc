/*
 * Static helpers for building push-service requests: appendPath joins a base URL and a path
 * segment, and buildJsonPost wraps a string map as a JSON POST body. PushRegistrar combines them
 * to post to its endpoint plus "subscribe".
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class HttpRequests {
    /**
     * Matches the run of slashes at the end of a path, possibly empty, so replaceFirst strips all
     * trailing slashes at once.
     */
    private static final Pattern TRAILING_SLASHES = Pattern.compile("/*$");

    public static HttpPost buildJsonPost(String str, Map<String, String> map) {
        if (str != null) {
            HttpPost httpPost = new HttpPost(str);
            // With string values the body is a flat JSON object such as {"platform":"GCM"}; member
            // order follows the map, not insertion.
            JSONObject jSONObject = new JSONObject(map);
            try {
                StringEntity stringEntity = new StringEntity(jSONObject.toString());
                // Replaces the text/plain content type the StringEntity starts with.
                stringEntity.setContentType("application/json");
                httpPost.setEntity(stringEntity);
                return httpPost;
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Checked exception as unchecked", e);
            }
        }
        throw new NullPointerException("url");
    }

    public static String appendPath(String str, String str2) {
        if (str == null) {
            throw new NullPointerException("url");
        } else if (str.isEmpty()) {
            throw new IllegalArgumentException("Empty url");
        } else if (str2.isEmpty()) {
            return str;
        } else {
            try {
                URL url = new URL(str);
                String replaceFirst = TRAILING_SLASHES.matcher(url.getPath()).replaceFirst("");
                String str4 = replaceFirst + '/' + str2;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(url.getProtocol());
                stringBuilder.append("://");
                stringBuilder.append(url.getHost());
                int port = url.getPort();
                // getPort is -1 when the URL names no port, so default ports stay implicit.
                if (port != -1) {
                    stringBuilder.append(':');
                    stringBuilder.append(port);
                }
                stringBuilder.append(str4);
                String str3 = url.getQuery();
                if (!(str3 == null || str3.isEmpty())) {
                    stringBuilder.append('?');
                    stringBuilder.append(str3);
                }
                return stringBuilder.toString();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid url", e);
            }
        }
    }
}
