/*
 * Runs on the caller's executor, makes up to attemptsLeft GET requests for the promo id and this
 * app's package, and hands the result to the listener by posting to a main-thread Handler. The
 * public fields are shared between the submitting thread, the worker and stop. running is the flag
 * both sides watch, so clearing it at any point before delivery means the listener never hears a
 * result.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Fetches the install attribution for a promo id from the attribution server. The caller sets
 * running, attemptsLeft, promoId and executor and submits this Runnable; a failed request is
 * repeated until the attempts are used up. The listener hears the attribution id, or null when
 * none was found, on the main thread.
 */
public final class AttributionFetcher implements Runnable {
    private static final String ATTRIBUTION_URL = "https://attr.vendor.example/attr/v1/attributes";

    /**
     * Read by the worker and cleared by stop on another thread, hence volatile; it must be true
     * before the Runnable is submitted, or run delivers nothing.
     */
    public volatile boolean running;
    /**
     * Decremented before each request, so a value of 3 allows at most three requests.
     */
    public int attemptsLeft;
    public String promoId;
    public ExecutorService executor;
    private final Context context;
    private AttributionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AttributionFetcher(Context context, AttributionListener listener) {
        // Only the application context is kept, so a fetcher that outlives an Activity does not
        // hold on to it.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void run() {
        String attributionId = null;
        while (running && attemptsLeft > 0 && attributionId == null) {
            attemptsLeft--;
            try {
                attributionId = requestAttribution();
                // A completed request ends the loop even when it found no id; only an exception
                // leads to another attempt, e.g. attemptsLeft 2 with two timeouts delivers null.
                break;
            } catch (IOException | JSONException e) {
                // tried again while attempts are left
            }
        }
        // A stop during the requests suppresses delivery.
        if (!running) {
            return;
        }
        running = false;
        final String result = attributionId;
        // listener is read on the main thread when this Runnable runs, so a stop after the post
        // but before it runs still keeps the callback from firing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAttribution(result);
                }
            }
        });
    }

    /**
     * Returns the attribution id the server holds for this promo id and package, or null when it
     * has none.
     */
    private String requestAttribution() throws IOException, JSONException {
        Uri uri = Uri.parse(ATTRIBUTION_URL).buildUpon()
                .appendQueryParameter("promo_id", promoId)
                .appendQueryParameter("package", context.getPackageName())
                .build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            // Connect and read each wait at most 10 seconds; a timeout throws an IOException and
            // counts as a failed attempt.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer is turned into an IOException, so it is retried like a network
                // error.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            String id = new JSONObject(body.toString("UTF-8")).optString("id", null);
            // A missing and an empty id both become null.
            return id == null || id.isEmpty() ? null : id;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops the fetch; no result is delivered afterwards. With true a request in progress is
     * interrupted as well.
     */
    public void stop(boolean interrupt) {
        running = false;
        listener = null;
        if (executor != null) {
            if (interrupt) {
                // shutdownNow interrupts the request in progress; shutdown lets it finish, but its
                // result is dropped because running is already false.
                executor.shutdownNow();
            } else {
                executor.shutdown();
            }
            // Cleared so a later stop does not shut the same executor down again.
            executor = null;
        }
    }

    public interface AttributionListener {
        void onAttribution(String attributionId);
    }
}
