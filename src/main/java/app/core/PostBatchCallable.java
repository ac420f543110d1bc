/*
 * Sends queued event batches to one URL as gzip-compressed JSON POST requests. call() asks the
 * BatchSource whether the device is online and takes the first batch. sendAll then keeps posting,
 * removing each finished batch and pulling the next, until the source is empty or a batch must
 * wait. sendBatch opens a connection with openConnection2, writes the payload and sorts the
 * response into sent, dropped or retry. The outcome goes back to the source through onSendResult.
 */
package app.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class PostBatchCallable implements Callable<Object> {
    private final PostBatchCallable.BatchSource listener;
    private final URL url;
    private final String userAgent;
    private final SSLSocketFactory sslSocketFactory;
    private final HashMap<String, String> headers;

    public PostBatchCallable(PostBatchCallable.BatchSource listener, URL url, String version, SSLSocketFactory sslSocketFactory, HashMap<String, String> headers) {
        this.listener = listener;
        this.url = url;
        // Built once per instance from JVM and OS properties, shaped as "<vm name>/<vm version>
        // (<os name>; Android <release>) DataPipeline/<version> (Android Client SDK)".
        this.userAgent = System.getProperty("java.vm.name") + "/" + System.getProperty("java.vm.version") + " (" + System.getProperty("os.name") + "; Android " + Build.VERSION.RELEASE + ") DataPipeline/" + version + " (Android Client SDK)";
        this.sslSocketFactory = sslSocketFactory;
        this.headers = headers;
    }

    @Override
    public final Object call() {
        if(!this.listener.isOnline()) {
            // When offline it reports ERROR without touching any batch, so the queue stays as it
            // is.
            this.listener.onSendResult(PostBatchCallable.BatchSource.SendResult.ERROR);
        } else {
            PendingRequest batch = this.listener.nextBatch();
            // A missing or empty first batch is reported as NO_EVENTS and nothing is sent.
            if(batch != null && batch.events.size() != 0) {
                boolean retry = this.sendAll(batch);
                // sendAll returns true only when a batch is left for a later retry, which maps to
                // ERROR; every other outcome, dropped batches included, maps to SUCCESS.
                this.listener.onSendResult(retry?PostBatchCallable.BatchSource.SendResult.ERROR:PostBatchCallable.BatchSource.SendResult.SUCCESS);
            } else {
                this.listener.onSendResult(PostBatchCallable.BatchSource.SendResult.NO_EVENTS);
            }
        }

        return null;
    }

    // Sends batches until none are left or one has to be retried later.
    private synchronized boolean sendAll(PendingRequest batch) {
        boolean retry = false;

        while(!retry && batch != null && batch.events.size() > 0) {
            retry = this.sendBatch(batch);
            if(!retry) {
                // Runs for sent and dropped batches alike, so only a batch marked for retry stays
                // in the source.
                this.listener.removeBatch(batch);
                batch = this.listener.nextBatch();
            }
        }

        return retry;
    }

    // Returns true when the batch should be kept and retried later.
    private boolean sendBatch(PendingRequest batch) {
        boolean retry = false;
        // Content-Length and the logged byte count use this compressed size, while byteCount is
        // the batch's own count.
        byte[] payload = batch.toGzipBytes();
        DiagnosticLog.info("Upstream.PostBatchCallable", String.format(Locale.US, "Creating request with %d events (%d characters, %d bytes)", new Object[]{Integer.valueOf(batch.events.size()), Integer.valueOf(batch.byteCount), Integer.valueOf(payload.length)}));
        HttpURLConnection connection = this.openConnection2(payload.length);
        if(connection != null) {
            try {
                OutputStream stream = new DataOutputStream(connection.getOutputStream());
                stream.write(payload);
                stream.flush();
                stream.close();
                int responseCode = connection.getResponseCode();
                if(responseCode >= 300) {
                    // Only these codes keep the batch; any other code of 300 or more drops it. A
                    // 302, for example, is not followed because redirects are off, so the batch is
                    // dropped.
                    if(responseCode == 401 || responseCode == 403 || responseCode == 408 || responseCode == 500 || responseCode == 503 || responseCode == 504) {
                        retry = true;
                    }

                    StringBuilder errorBody = new StringBuilder();
                    InputStream errorStream = connection.getErrorStream();
                    if(errorStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));

                        String line;
                        while((line = reader.readLine()) != null) {
                            errorBody.append(line);
                        }

                        reader.close();
                    }
                    // Authorization failures also notify the source and reset the session, and the
                    // batch is kept for retry.
                    if(responseCode == 401 || responseCode == 403) {
                        this.listener.onUnauthorized();
                        SessionHelper.reset();
                    }

                    DiagnosticLog.info("Upstream.PostBatchCallable", String.format(Locale.US, "Failed to send %d events (%d characters, %d bytes)", new Object[]{Integer.valueOf(batch.events.size()), Integer.valueOf(batch.byteCount), Integer.valueOf(payload.length)}));
                    DiagnosticLog.error("Upstream.PostBatchCallable", "Upstream error (" + responseCode + "): " + errorBody.toString() + (retry?" [retrying later]":" [dropping events]"));
                } else {
                    DiagnosticLog.info("Upstream.PostBatchCallable", String.format(Locale.US, "Successfully sent %d events (%d characters, %d bytes)", new Object[]{Integer.valueOf(batch.events.size()), Integer.valueOf(batch.byteCount), Integer.valueOf(payload.length)}));
                }
            } catch (ProtocolException e) {
                retry = false;
                DiagnosticLog.error("Upstream.PostBatchCallable", "Upstream error: " + e.toString() + " [dropping events]");
            } catch (IOException e) {
                retry = true;
                DiagnosticLog.error("Upstream.PostBatchCallable", "Upstream error: " + e.toString() + " [retrying later]");
            } finally {
                connection.disconnect();
            }
        } else {
            // No connection could be opened, so the batch is kept for retry.
            retry = true;
        }

        return retry;
    }

    private HttpURLConnection openConnection2(int contentLength) {
        HttpURLConnection connection = null;

        try {
            String urlString = url.toString();
            connection = (HttpURLConnection)(new URL(urlString)).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Charset", "utf-8");
            // The custom headers applied next can override any of these defaults, the User-Agent
            // included.
            connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
            connection.setRequestProperty("User-Agent", this.userAgent);
            if(this.headers != null) {
                for(Map.Entry<String, String> entry : this.headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Both timeouts are 10 seconds, so a stalled request ends in an IOException and a
            // retry.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if(this.sslSocketFactory != null && connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
                httpsConnection.setSSLSocketFactory(this.sslSocketFactory);
            }
        } catch (IOException e) {
            // When openConnection itself fails, connection is still null and sendBatch keeps the
            // batch for later.
            DiagnosticLog.error("Upstream.PostBatchCallable", "Upstream connection error: " + e.toString());
        }

        return connection;
    }

    public interface BatchSource {
        boolean isOnline();

        PendingRequest nextBatch();

        void removeBatch(PendingRequest batch);

        void onUnauthorized();

        void onSendResult(BatchSource.SendResult result);

        /**
         * ERROR covers both being offline and a batch kept for retry; NO_EVENTS means nothing was
         * queued.
         */
        enum SendResult {
            SUCCESS,
            ERROR,
            NO_EVENTS
        }
    }
}
