/*
 * Stores an HTTP request's URL, method and headers, with default retry and timeout values, and
 * offers two static helpers. One helper form-encodes name/value pairs; the other wraps an existing
 * result in a pending result that is already complete.
 */
package app.core;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UrlRequest {
    protected URL url;
    protected final String method;
    protected Map<String, String> headers;
    protected int retries = 3;
    protected int timeoutMs = 200;

    protected UrlRequest(String url, String method, Map<String, String> headers) {
        try {
            // A string that java.net.URL rejects is rethrown as an unchecked RuntimeException.
            this.url = new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Bad url");
        } 
        this.method = method;
        this.headers = headers;
    }

    public final int getRetries() {
        return retries;
    }

    public static String encodeParams(List<BasicNameValuePair> params) {
        StringBuilder encodedParams = new StringBuilder();
        boolean first = true;
        // Pairs are joined with & and each name and value is UTF-8 URL-encoded, so [(a, "x y"),
        // (b, "1")] gives "a=x+y&b=1"; an empty list gives an empty string.
        for (NameValuePair param : params) {
            if (first) {
                first = false;
            } else {
                encodedParams.append("&");
            }
            try {
                encodedParams.append(URLEncoder.encode(param.getName(), "UTF-8"));
                encodedParams.append("=");
                encodedParams.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encodedParams.toString();
    }

    public static <R extends Result> PendingResult<R> immediateResult(R result, ResultCallback result_callback) {
        boolean res;
        if (result.getStatus().statusCode > 0) {
            res = false;
        } else {
            res = true;
        }
        // After this flip, res is true only for a positive status code, so a code of zero or below
        // throws.
        res = !res ? true : false;
        if (!res) {
            throw new IllegalArgumentException(String.valueOf("Status code must not be SUCCESS"));
        }
        BasePendingResult<R> immediate = new ImmediateResult<R>(result);
        // The result is set immediately, so the returned pending result is already complete.
        immediate.setResult(result);
        return immediate;
    }

    final static class ImmediateResult<R extends Result> extends BasePendingResult<R> {

        private final R result;

        public ImmediateResult(R result) {
            super(null);
            this.result = result;
        }

        @Override
        public final R createFailedResult(Status status) {
            return result;
        }
    }
}
