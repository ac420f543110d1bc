/*
 * Lazily created singleton whose openConnection returns an unconnected HttpURLConnection with the
 * User-Agent set; the caller sets method and body and triggers the connection.
 */
package app.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's HTTP connections with its user agent; HTTPS connections use the platform's
 * certificate checks.
 */
public final class SecureConnectionFactory {
    private static SecureConnectionFactory instance;

    private SecureConnectionFactory() {
    }

    public static synchronized SecureConnectionFactory getInstance() {
        if (instance == null) {
            instance = new SecureConnectionFactory();
        }
        return instance;
    }

    public HttpURLConnection openConnection(URL url, String userAgent) throws IOException {
        // The cast throws ClassCastException for a URL whose scheme does not yield an
        // HttpURLConnection, such as file:.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }
}
