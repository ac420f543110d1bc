/*
 * Posts request JSON to a server endpoint on one background thread and retries when the server
 * asks it to. submit wraps a request in an UploadTask and queues it on a single-thread executor.
 * Each task gets a URL and headers from the Credentials and posts the request. On failure it waits
 * on the shared RetryBarrier before it tries again. close sets the volatile closed flag, which the
 * upload loop checks before and after each pass, and then shuts the executor down.
 */
package app.core;

import android.content.Context;

import com.telteno.ufo.doorman.UltralightAuthenticationException;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class SampleUploader implements Closeable {
    final Context context;
    final Credentials authenticator;
    final RetryBarrier buffer;
    private final ExecutorService executor;
    /**
     * close writes this flag on the caller's thread and the upload thread reads it, so it is
     * volatile. Once it is true, uploads return 103.
     */
    volatile boolean closed;

    /**
     * Returns null instead of a Future when the executor rejects the task, as it does after close
     * has shut it down, so callers must check for null.
     */
    public final synchronized Future<Integer> submit(UrlFactory.Request request) {
        Future<Integer> future = null;
        try {
            future = this.executor.submit(new UploadTask(request));
        }
        catch (RejectedExecutionException e) {
        }
        return future;
    }

    @Override
    public final synchronized void close() {
        // The flag is set before the barrier reset and the shutdown, so an upload that next checks
        // closed returns 103 instead of retrying.
        this.closed = true;
        this.buffer.barrier.reset();
        this.executor.shutdown();
    }

    SampleUploader(Context context, Credentials credentials, RetryBarrier uploadBuffer) {
        this.context = context;
        this.authenticator = credentials;
        this.buffer = uploadBuffer;
        // With one thread, uploads run one after another, so the shared RetryBarrier serves one
        // upload at a time.
        this.executor = Executors.newSingleThreadExecutor();
    }

    final class UploadTask
    implements Callable {
        private URL url;
        private Map<String, String> headers;
        private SampleUploader uploader;
        private final UrlFactory.Request request;

        @Override
        public final Object call() {
            return this.upload();
        }

        public UploadTask(UrlFactory.Request req) {
            this.uploader = SampleUploader.this;
            this.request = req;
        }

        /**
         * Returns 0 on success, 101 when no endpoint resolves, 100 on an I/O error, 103 once
         * closed, or the last nonzero post status when awaitSignal ends the retries.
         */
        private Integer upload() {
            if (this.uploader.closed) {
                return 103;
            }
            RetryBarrier uploadBuffer = this.uploader.buffer;
            // The buffer is shared across uploads, so each upload resets the barrier and sets
            // attemptsLeft to one attempt per configured timeout.
            uploadBuffer.barrier.reset();
            uploadBuffer.attemptsLeft = uploadBuffer.timeouts.length;
            this.resolveEndpoint();
            if (this.url == null) {
                return 101;
            }
            boolean keepTrying = !this.uploader.closed;
            boolean retriedAuth = false;
            int status = 100;
            while (keepTrying && !this.uploader.closed) {
                URL endpoint = this.url;
                Map<String, String> requestHeaders = this.headers;
                String userAgent = UserAgentFilters.buildUserAgent(this.uploader.context);
                HttpConnection connection = new HttpConnection(endpoint, 5000, "application/octet-stream", requestHeaders, userAgent, false);
                try {
                    status = connection.post(this.request.getJson().toString(), 0);
                }
                catch (IOException e) {
                    // An I/O error ends the upload with 100 and is not retried.
                    return 100;
                }
                if (status == 0) break;
                long retryAfter = -1L;
                Map<String, List<String>> map = connection.responseHeaders;
                if (map != null) {
                    try {
                        if (map.containsKey("retry-after")) {
                            retryAfter = Long.parseLong(map.get("retry-after").get(0));
                        } else {
                            retryAfter = -1L;
                        }
                    }
                    catch (NumberFormatException e) {
                    }
                }
                // On a 401 the credentials are dropped and the endpoint is resolved again. The
                // first time, with no positive retry-after, the post repeats at once. A later 401
                // waits like any other failure.
                if (connection.responseCode == 401) {
                    this.uploader.authenticator.disconnect();
                    this.resolveEndpoint();
                    if (this.url == null) {
                        return 101;
                    }
                    // retry once right away after re-authenticating
                    if (!retriedAuth && retryAfter <= 0L) {
                        retriedAuth = true;
                        continue;
                    }
                }
                // retry-after is in seconds and is capped at one minute in milliseconds, so 30
                // gives 30000 and 90 gives 60000.
                uploadBuffer.pendingTimeout = retryAfter > 60L ? 60000L : 1000L * retryAfter;
                keepTrying = uploadBuffer.awaitSignal();
            }
            // A close during the wait replaces the last status with 103.
            if (this.uploader.closed) {
                return 103;
            }
            return status;
        }

        private void resolveEndpoint() {
            // url and headers are cleared first, so a failed authentication leaves both null and
            // not the values from the previous attempt.
            this.url = null;
            this.headers = null;
            String name = this.request.getName();
            try {
                this.url = UrlFactory.buildUrl(this.uploader.authenticator, name);
                this.headers = this.uploader.authenticator.fetchHeaders("obus", name);
            }
            catch (UltralightAuthenticationException e) {}
        }
    }

}
