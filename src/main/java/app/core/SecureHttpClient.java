/*
 * Opens HTTP connections with long timeouts and form content type. For HTTPS it uses an SSL socket
 * factory made by PinnedSocketFactory.create(). post sends a form-style body built from a map and
 * keeps the last connection it opened, so disconnect can close it later. post and disconnect are
 * synchronized on the same instance, so a disconnect waits for a running post.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class SecureHttpClient {
    private HttpURLConnection connection;
    /**
     * Null when PinnedSocketFactory.create() throws. Every HTTPS connection from openConnection
     * uses this value.
     */
    private final SSLSocketFactory sslSocketFactory;

    public SecureHttpClient() {
        PinnedSocketFactory localObject1 = null;
        try
        {
            localObject1 = PinnedSocketFactory.create();
        }
        catch (Exception localException)
        {
        }
        this.sslSocketFactory = localObject1;
    }

    public final synchronized HttpURLConnection post(URL paramURL)
            throws IOException {
        return post(paramURL, null);
    }

    /**
     * Writes the map as "key=value" pairs joined by "&" in the map's iteration order, with keys
     * and values written as given. For example, {a=1, b=2} gives "a=1&b=2". A null or empty map
     * sends no body. The connection is stored before connect() runs, so disconnect can reach it
     * even if connect throws.
     */
    public final synchronized HttpURLConnection post(URL paramURL, Map<String, String> paramMap)
            throws IOException {
        Object localObject = openConnection(paramURL);
        ((HttpURLConnection) localObject).setRequestMethod("POST");
        ((HttpURLConnection) localObject).setDoOutput(true);
        ((HttpURLConnection) localObject).setDoInput(true);
        if ((paramMap != null) && (paramMap.size() > 0)) {
            OutputStreamWriter localWriter = null;
            try {
                localWriter = new OutputStreamWriter(((HttpURLConnection) localObject).getOutputStream(), "UTF-8");
                Iterator<Map.Entry<String, String>> localIterator = paramMap.entrySet().iterator();
                String str1 = "";
                while (localIterator.hasNext()) {
                    Map.Entry localEntry = (Map.Entry) localIterator.next();
                    String str2 = String.format("%s%s=%s", new Object[]{str1, localEntry.getKey(), localEntry.getValue()});
                    localWriter.write(str2);
                    str1 = "&";
                }
                localWriter.flush();
            }
            finally {
                // The writer is closed before connect() runs, which ends the request body. A
                // failure to close is ignored.
                if (localWriter != null) {
                    try
                    {
                        localWriter.close();
                    }
                    catch (IOException localIOException)
                    {
                        localIOException.getMessage();
                    }
                }
            }
        }
        this.connection = ((HttpURLConnection) localObject);
        ((HttpURLConnection) localObject).connect();
        return (HttpURLConnection) localObject;
    }

    /**
     * Sets a 240-second read timeout and a 180-second connect timeout. The scheme check ignores
     * case. Any exception, including a failed cast for a URL that is not HTTP or a socket factory
     * that HttpsURLConnection rejects, is wrapped in an IOException.
     */
    public final HttpURLConnection openConnection(URL paramURL)
            throws IOException {
        try {
            HttpURLConnection localHttpURLConnection = (HttpURLConnection)paramURL.openConnection();
            if (paramURL.getProtocol().toLowerCase().equals("https")) {
                ((HttpsURLConnection)localHttpURLConnection).setSSLSocketFactory(this.sslSocketFactory);
            }
            localHttpURLConnection.setReadTimeout(240000);
            localHttpURLConnection.setConnectTimeout(180000);
            localHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return localHttpURLConnection;
        } catch (Exception localException) {
            throw new IOException("Exception happened during FSSslSocketFactory initialization", localException);
        }
    }

    /**
     * Only closes the connection last stored by post. Connections opened directly with
     * openConnection are not tracked here.
     */
    public final synchronized void disconnect()
    {
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }
}
