/*
 * Sends one POST per post() call through HttpURLConnection, writing either a caller-encoded entity
 * or a multipart body built from the public formFields and files maps, then stores the status,
 * lower-cased headers and, on 200, the body text in public fields. post() returns 0 for 200, 102
 * for 401 or 412, 103 when cancelled, 104 for timeouts or socket errors, and 100 otherwise. The
 * per-kind error counters keep adding up across calls. cancel() may run on another thread: it sets
 * a lock-guarded flag and disconnects the connection that post() publishes under the same lock. In
 * multipart mode computeContentLength() must equal the bytes post() writes, because it sets the
 * fixed streaming length.
 */
package app.core;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/*
   Sends POST requests over HTTP(S), either as a plain entity or as multipart form data.
 */
public final class HttpConnection {

    /**
     * Assigned and cleared only inside synchronized(this) blocks, so cancel() sees either null or
     * the live connection.
     */
    private HttpURLConnection connection;
    private boolean multipart;
    private final int timeoutMillis;
    /**
     * post() clears this at its start, so a cancel() made before post() begins has no effect.
     */
    private boolean cancelled;
    private final URL url;
    /**
     * Stays -1 until a status line has been read; post() resets it on each call.
     */
    public int responseCode;
    public long responseLength;
    public long elapsedMillis;
    /**
     * Cleared and refilled only on a 200 response; other outcomes leave the previous text in
     * place.
     */
    public final StringBuilder responseBody;
    public Map<String, List<String>> responseHeaders;
    /**
     * Applied after Content-Type and User-Agent, so an entry with either name replaces the value
     * set earlier.
     */
    private Map<String, String> requestHeaders = new HashMap<>();
    private String contentType;
    private final String userAgent;
    /**
     * Maps a form field name to a file path whose raw bytes are sent as one part.
     */
    public Map<String, String> files;
    public Map<String, String> formFields;
    public long bytesWritten;
    /**
     * These counters are never reset by post(), so they grow over the object's whole life.
     */
    public long timeoutCount;
    long socketErrorCount;
    public long retryCount;
    public long keyManagementErrorCount;
    public long keyStoreErrorCount;
    public long noSuchAlgorithmCount;
    public long nullPointerCount;
    public long ioErrorCount;
    public boolean aborted;

/**
 * A null header map keeps the empty default; files and formFields stay null until the caller sets
 * them.
 */
public HttpConnection(URL url, int timeoutMillis, String contentType, Map<String, String> requestHeaders, String userAgent, boolean multipartPost) {
    this.timeoutMillis = timeoutMillis;

    this.url = url;
    this.responseBody = new StringBuilder();
    this.contentType = contentType;
    this.userAgent = userAgent;
    if (requestHeaders != null) {
        this.requestHeaders = requestHeaders;
    }
    this.responseCode = -1;
    this.multipart = multipartPost;
}

/**
 * Callers pass 0; the EOFException handler calls again with 1.
 */
public int post(
        String encodedEntity,
        int attempt) throws IOException {

    setCancelled(false);
    CountingOutputStream sockStream = null;
    CountingInputStream sockInputStream = null;
    BufferedReader sockBufferedReader = null;
    FileInputStream inputFile = null;
    Writer reqWriter = null;
    // Starts at 100, so a path that never sets it, such as a caught NullPointerException, reports
    // a generic failure.
    int result = 100;
    responseLength = 0;
    elapsedMillis = 0;
    bytesWritten = 0;
    aborted = false;
    responseCode = -1;

    try {

// Mark: Connect to URL

        long t1 = System.currentTimeMillis();

        synchronized(this) {
            this.connection = (HttpURLConnection)url.openConnection();
        }

        // Returning here still runs the finally block, which disconnects.
        if (isCancelled()) {
            return 103;
        }

// Mark: HTTPS

        if ("https".equals(url.getProtocol())) {
            ((HttpsURLConnection)connection).setSSLSocketFactory(MacFilter.getSslFactory());
            ((HttpsURLConnection)connection).setHostnameVerifier(new StrictHostnameVerifier());
        }


// Mark: HTTP POST

        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String boundary = null;
        if (this.multipart) {
            // Left-pads the decimal time to 32 characters with dashes, so a 13-digit value gives
            // 19 dashes plus 13 digits; computeContentLength() counts on this width of 32.
            boundary = String.format("%32s", Long.toString(System.currentTimeMillis(), 10)).replace(' ', '-');
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        } else if (this.contentType != null) {
            connection.setRequestProperty("Content-Type", this.contentType);
        }
        if (!TextUtils.isEmpty(this.userAgent)) {
            connection.setRequestProperty("User-Agent", this.userAgent);
        }
        if (this.requestHeaders != null) {
            for (String key : this.requestHeaders.keySet()) {
                connection.setRequestProperty(key, this.requestHeaders.get(key));
            }
        }
        // The length is the entity's UTF-8 byte count, so each non-ASCII character counts as
        // several bytes.
        if (!TextUtils.isEmpty(encodedEntity)) {
            final String UTF8_CHARSET = "UTF-8";
            //noinspection AndroidApiLevelInspection
            connection.setFixedLengthStreamingMode(encodedEntity.getBytes(UTF8_CHARSET).length);
        }
        else
        if (this.multipart) {
            //noinspection AndroidApiLevelInspection
            connection.setFixedLengthStreamingMode(computeContentLength());
        }

        // Its bytesWritten field is copied into this.bytesWritten once the request has been sent.
        sockStream = new CountingOutputStream(connection.getOutputStream());
        reqWriter = new OutputStreamWriter(sockStream);

        if (!this.multipart) {
            // A null entity makes write throw NullPointerException, which the handler below leaves
            // as result 100.
            reqWriter.write(encodedEntity);
        }
        else {
            if ((this.formFields != null) && (!this.formFields.isEmpty())) {
                for (String key : this.formFields.keySet()) {
                    String value = this.formFields.get(key);
                    // The header is 65 fixed characters plus the key, the 32-character boundary
                    // and the 16 characters of application/json.
                    reqWriter.write(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: %s\r\n\r\n", boundary, key, "application/json"));
                    reqWriter.flush();
                    reqWriter.write(value);
                    reqWriter.flush();
                }
            }
            if ((this.files != null) && (!this.files.isEmpty())) {
                for (String key : this.files.keySet()) {
                    String value = this.files.get(key);
                    reqWriter.write(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: %s\r\n\r\n", boundary, key, "application/octet-stream"));
                    // Flushing here pushes the part header out before file bytes go straight to
                    // sockStream, which bypasses the writer's buffer.
                    reqWriter.flush();
                    // A missing path throws FileNotFoundException, which no handler catches, so it
                    // leaves post() as an IOException.
                    inputFile = new FileInputStream(value);
                    byte[] buf = new byte[1024 * 4];
                    int len;
                    while ((len = inputFile.read(buf)) != -1) {
                        sockStream.write(buf, 0, len);
                    }
                    sockStream.flush();
                }
            }

            // The closing delimiter is 4 + 32 + 4 = 40 bytes.
            StringBuilder sb = new StringBuilder().append("\r\n--").append(boundary).append("--\r\n");
            reqWriter.write(sb.toString());
        }
        reqWriter.flush();
        // Closing also closes the stream underneath; the null keeps the finally block from closing
        // it again.
        reqWriter.close();
        reqWriter = null;

// Mark: read response

        this.bytesWritten = sockStream.bytesWritten;
        // The status is read a second time if the first read fails.
        try {
            this.responseCode = this.connection.getResponseCode();
        }
        catch (IOException e) {
            this.responseCode = this.connection.getResponseCode();
        }
        Map<String, List<String>> headers = this.connection.getHeaderFields();
        this.responseHeaders = new HashMap<>(headers.size());
        // HttpURLConnection reports the status line under a null key, which is skipped; names that
        // differ only in case collapse to one entry, the last one read.
        for (java.util.Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null) {
                this.responseHeaders.put(header.getKey().toLowerCase(), header.getValue());
            }
        }
        if (this.responseCode == HttpURLConnection.HTTP_OK) {
            this.responseBody.setLength(0);
            sockInputStream = new CountingInputStream(connection.getInputStream());
            sockBufferedReader = new BufferedReader(new InputStreamReader(sockInputStream));
            String line;
            // readLine drops line terminators, so the lines are joined with nothing between them.
            while ((line = sockBufferedReader.readLine()) != null) {
                this.responseBody.append(line);
            }
            this.responseLength = sockInputStream.bytesRead;
            long t2 = System.currentTimeMillis();
            // Clamped to 0 in case the clock steps backwards during the call.
            this.elapsedMillis = Math.max(0, t2 - t1);
            result = 0;
        } else {
            // Skip response body
            if (this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    this.responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                result = 102;
            } else {
                result = 100;
            }
            this.elapsedMillis = Math.max(0, System.currentTimeMillis() - t1);
            // Returning here skips the cancellation check at the end, so a non-200 code is
            // reported even if cancel() ran meanwhile.
            return result;
        }
    }
    catch (NullPointerException e) {
        // Leaves the result as it was.
    }
    catch (SocketTimeoutException e) {
        this.aborted = true;
        result = 104;
        this.timeoutCount += 1;
    }
    catch (SocketException e) {
        // A socket closed by cancel() is not counted as an error.
        if (!isCancelled()) {
            result = 104;
            this.socketErrorCount += 1;
        }
    }
    catch (EOFException e) {
        // Only the first attempt is retried.
        this.retryCount += 1;
        if (attempt > 0) {
            throw e;
        }
        // The nested call resets the per-call fields and the cancel flag and stores its own
        // connection in this.connection.
        result = post(encodedEntity, attempt + 1);
    }
    catch (KeyManagementException e) {
        result = 100;
        this.keyManagementErrorCount += 1;
    }
    catch (KeyStoreException e) {
        result = 100;
        this.keyStoreErrorCount += 1;
    }
    catch (NoSuchAlgorithmException e) {
        result = 100;
        this.noSuchAlgorithmCount += 1;
    }
    finally {
        // Close failures are ignored, so cleanup cannot replace the result or an exception already
        // thrown.
        if (reqWriter != null) try{reqWriter.close();}catch(Exception e){}
        if (sockInputStream != null) try{sockInputStream.close();}catch(Exception e){} // Counting input stream
        if (sockBufferedReader != null) try{sockBufferedReader.close();}catch(Exception e){} // Buffered reader
        if (sockStream != null) try{sockStream.close();}catch(Exception e){}
        if (inputFile != null) try{inputFile.close();}catch(Exception e){}

        synchronized(this) {
            if (this.connection != null) {
                // Setting the field to null stops a later cancel() from disconnecting a finished
                // connection.
                this.connection.disconnect();
                this.connection = null;
            }
        }
    }

    // A cancel that arrives after a 200 body is read still turns result 0 into 103.
    if (this.isCancelled()) {
        result = 103;
    }
    return result;
}

public synchronized void cancel() {
    this.setCancelled(true);
    if (this.connection != null) {
        try {
            // Disconnecting is skipped on Samsung devices running Android 8.0.
            if ((android.os.Build.VERSION.SDK_INT != 26) ||
                    !"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                this.connection.disconnect();
            }
        }
        catch(NullPointerException e){
            this.nullPointerCount += 1;
        }
        catch(Exception e){
            this.ioErrorCount += 1;
        }
    }
}

private synchronized void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
}

private synchronized boolean isCancelled() {
    return this.cancelled;
}

/**
 * Rebuilds the multipart byte count that post() writes, part by part, without writing anything.
 */
private int computeContentLength()
{
    int contentLength = 0;

    if ((this.formFields != null) && (!this.formFields.isEmpty())) {
        for (String key : this.formFields.keySet()) {
            // 65 is the count of fixed characters in each part header written by post().
            contentLength += 65; // MAGIC CONST
            // 32 is the boundary width and 16 is the length of application/json; key.length()
            // counts characters, which match bytes only for single-byte keys.
            contentLength += key.length() + 32 + 16; // MAGIC CONST
            try {
                contentLength += this.formFields.get(key).getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException ignored) {
            }
        }
    }
    if ((this.files != null) && (!this.files.isEmpty())) {
        for (String key : this.files.keySet()) {
            String value = this.files.get(key);
            contentLength += 65; // MAGIC CONST
            // Each file costs 65 + key length + 32 + 24 + its size on disk. A missing file has a
            // length of 0 here, but opening it in post() throws.
            contentLength += key.length() + 32 + 24 + new File(value).length(); // MAGIC CONST
        }
    }

    if (contentLength > 0)
    {
        // The 40-byte closing delimiter is added only when at least one part was counted.
        contentLength += 40; // MAGIC CONST
    }

    // Clamps a sum that went negative after the int narrowing to 0.
    return Math.max(0, contentLength);
}
}
