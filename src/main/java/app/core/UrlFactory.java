/*
 * Holds the process-wide SampleUploader and builds authenticated upload URLs. init creates the
 * uploader once from the application context, and getInstance returns null until init has run.
 * buildUrl asks Credentials for a base URL and query parameters for a request name and joins them
 * into one URL.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ufo.doorman.UltralightAuthNetworkException;
import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public final class UrlFactory
{
  private static SampleUploader instance = null;

  public interface Request
  {
    public String getName();
    public JSONObject getJson();
  }

  public static synchronized void init(Context context, Credentials credentials, RetryBarrier uploadBuffer) {
    // Later calls are ignored, so the credentials and buffer from the first call are the ones
    // used.
    if (instance == null) {
      instance = new SampleUploader(context.getApplicationContext(), credentials, uploadBuffer);
    }
  }

  public static SampleUploader getInstance() {
    return instance;
  }

  static URL buildUrl(final Credentials credentials, final String requestName)
  throws UltralightAuthenticationException
  {
    URL result = null;
    String baseUrl = null;

    try {
      // A network failure during authentication leaves baseUrl null, so null is returned; an
      // authentication exception propagates to the caller.
      baseUrl = credentials.authenticate("obus", requestName);
    } catch (UltralightAuthNetworkException e) {
    }

    Map<String,String> parameters = credentials.fetchParams("obus", requestName);

    if (!TextUtils.isEmpty(baseUrl)) {
      StringBuilder builder = new StringBuilder();
      builder.append(baseUrl);

      // Sample uploads, named android_ultralight_sample, go to the base URL plus /meta, followed
      // by the query parameters.
      if (requestName.equalsIgnoreCase("android_ultralight_sample")) {
        builder.append("/meta");
      }

      Credentials.appendParams(builder, parameters, true);

      if (UltralightSettings.getInstance().getBoolean("ULSETT_a4")) {
        Credentials.appendTestCall(builder, false);
      }

      // A malformed result is printed and null is returned.
      try {
        result = new URL(builder.toString());
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    return result;
  }
}
