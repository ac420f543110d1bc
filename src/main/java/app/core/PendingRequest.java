/*
 * Collects upstream events, each a JSON object, into one batch of bounded size and turns the batch
 * into a gzip-compressed JSON array. addEvent grows the batch until the size limit is reached or
 * the batch is marked finished. toGzipBytes freezes the batch and compresses it, setting a
 * send_timestamp on each event. Custom writeObject and readObject store the batch in format 2,
 * which is length-prefixed UTF-8 text for each event, and can still read format 1, a gzip blob.
 * Two static helpers deal with EULA versions: one fetches the latest version into the settings
 * cache, and the other compares it with the accepted version.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PendingRequest
        implements Serializable {
    /**
     * Length of the uncompressed "[e1,e2]" text, counted from the event text at the time each
     * event is added. It starts at 1 for the opening bracket, and each event adds its UTF-8 length
     * plus 1 for a comma or the closing bracket.
     */
    public int byteCount;
    public LinkedList<UpstreamEvent> events;
    /**
     * Once true, addEvent refuses new events. writeObject does not store this flag, so a
     * deserialized request starts out unfinished.
     */
    private boolean finished;

    public PendingRequest() {
    }

    /**
     * Sends a GET request with 30-second connect and read timeouts. On status 200 it reads the
     * body's "version" string, stores it in the cache as the latest EULA version and returns it.
     * Any other status returns null without touching the cache. Any exception is tracked and also
     * gives null. The finally block closes the stream and then disconnects, whether or not the
     * request worked.
     */
    public static String refreshLatestEulaVersion(Context paramContext) {
        InputStream localInputStream = null;
        HttpURLConnection localHttpURLConnection = null;
        String str = null;
        try {
            localHttpURLConnection =
                    SecureConnectionFactory.getInstance()
                            .openConnection(new URL("https://download.vendor.example/eula/latest/version.json")
                                    , UserAgentFilters.buildUserAgent(paramContext));
            localHttpURLConnection.setConnectTimeout(30000);
            localHttpURLConnection.setReadTimeout(30000);
            localHttpURLConnection.setRequestMethod("GET");
            localHttpURLConnection.setDoInput(true);
            localHttpURLConnection.connect();
            int i = localHttpURLConnection.getResponseCode();
            if (i == 200) {
                localInputStream = localHttpURLConnection.getInputStream();
                String str1 = StreamUtils.StreamReader.read(localInputStream);
                str = new JSONObject(str1).getString("version");
                ApplicationSettings.loadCache().putString(ApplicationSettings.Key.LATEST_EULA_VERSION, str);
            }
        } catch (Exception localException) {
            TrackingHelper.getInstance()
                    .track(61, "EulaVersionInfoManager.refreshLatestEulaVersion", localException);
        } finally {
            if (localInputStream != null) {
                try {
                    localInputStream.close();
                } catch (IOException localIOException) {
                }
            }
            if (localHttpURLConnection != null) {
                localHttpURLConnection.disconnect();
            }
        }
        return str;
    }

    /**
     * True only when both the accepted version and the latest version are non-empty and differ.
     * For example, accepted "3" with latest "4" gives true. If the EULA was never accepted, or the
     * latest version has not been fetched, the result is false.
     */
    public static boolean isEulaUpdatePending() {
        boolean bool = false;
        String str1 = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION);
        if (!TextUtils.isEmpty(str1)) {
            String str2 = ApplicationSettings.loadCache().getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
            if ((!TextUtils.isEmpty(str2)) && (!str1.equals(str2))) {
                bool = true;
            }
        }
        return bool;
    }

    /**
     * A null event gives an empty request. A non-null event goes through addEvent while the list
     * is empty, so the size limit cannot reject it.
     */
    public PendingRequest(UpstreamEvent paramUpstreamEvent) {
        this.events = new LinkedList();
        this.byteCount = 1;
        this.finished = false;
        if (paramUpstreamEvent != null) {
            addEvent(paramUpstreamEvent);
        }
    }

    /**
     * Returns false if the request is finished, the size limit would be passed, or encoding fails.
     * Otherwise it appends the event. For example, a 100-byte first event brings byteCount from 1
     * to 102, and a 50-byte second event brings it to 153, which is the length of "[e1,e2]".
     * Synchronized together with markFinished and toGzipBytes, so no event can be added while the
     * batch is being frozen.
     */
    public final synchronized boolean addEvent(UpstreamEvent paramUpstreamEvent) {
        if (!this.finished) {
            try {
                int i = paramUpstreamEvent.upstreamEvent.toString().getBytes("UTF-8").length + (this.byteCount + 1);
                // The limit applies only when something is already queued. A single event larger
                // than 15360 bytes is still accepted on its own, and that request is then over the
                // limit.
                if ((i > 15360) && (!this.events.isEmpty())) {
                    return false;
                }
                this.events.add(paramUpstreamEvent);
                this.byteCount = i;
            } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
                DiagnosticLog.error("Upstream.PendingRequest", localUnsupportedEncodingException.toString());
                DiagnosticLog
                        .error("Upstream.PendingRequest", Log.getStackTraceString(localUnsupportedEncodingException));
                return false;
            }
            DiagnosticLog.info("Upstream.PendingRequest"
                    , String.format(Locale.US, "Pending request now has %d events, (%d characters)"
                            , new Object[]{Integer.valueOf(this.events.size())
                                    , Integer.valueOf(this.byteCount)}));
            return true;
        }
        return false;
    }

    /**
     * Writes "[" before the first event, "," before each later one and "]" at the end, so the
     * compressed output is one JSON array. Each stored event's "time" object is changed in place
     * to hold the current send_timestamp. An event without a "time" object is logged and still
     * written.
     */
    private void writeEvents(GZIPOutputStream paramGZIPOutputStream)
            throws IOException {
        final Iterator localIterator = this.events.iterator();
        String str = "[";
        while (localIterator.hasNext()) {
            final UpstreamEvent localUpstreamEvent = (UpstreamEvent) localIterator.next();
            JSONObject localJSONObject2;
            try {
                localJSONObject2 = localUpstreamEvent.upstreamEvent.getJSONObject("time");
                if (localJSONObject2.has("send_timestamp")) {
                    localJSONObject2.remove("send_timestamp");
                }
                localJSONObject2.put("send_timestamp", System.currentTimeMillis());
            } catch (JSONException localJSONException) {
                DiagnosticLog.warn("Upstream.UpstreamEvent", "Failed to add send_timestamp");
            }
            paramGZIPOutputStream.write(str.getBytes("UTF-8"));
            paramGZIPOutputStream.write(localUpstreamEvent.upstreamEvent.toString().getBytes("UTF-8"));
            str = ",";
        }
        paramGZIPOutputStream.write("]".getBytes("UTF-8"));
    }

    /**
     * Format 2: the long 2, then byteCount, then the event count, then for each event its UTF-8
     * length followed by its bytes. readObject's version-2 branch must read the fields in this
     * same order.
     */
    private void writeObject(ObjectOutputStream paramObjectOutputStream)
            throws IOException {
        if (!this.finished) {
            throw new IOException("Cannot serialize an unfinished request.");
        }
        paramObjectOutputStream.writeLong(2L);
        paramObjectOutputStream.writeInt(this.byteCount);
        paramObjectOutputStream.writeInt(this.events.size());
        final Iterator localIterator = this.events.iterator();
        while (localIterator.hasNext()) {
            final UpstreamEvent localUpstreamEvent = (UpstreamEvent) localIterator.next();
            byte[] arrayOfByte = localUpstreamEvent.upstreamEvent.toString().getBytes("UTF-8");
            paramObjectOutputStream.writeInt(arrayOfByte.length);
            paramObjectOutputStream.write(arrayOfByte);
        }
    }

    public final synchronized void markFinished() {
        this.finished = true;
    }

    /**
     * Reads a version number first and picks the layout from it. The events list is rebuilt in
     * both branches, because deserialization does not run the constructor that creates it.
     */
    private void readObject(ObjectInputStream paramObjectInputStream)
            throws IOException {
        long l = paramObjectInputStream.readLong();
        if (l == 1L) {
            // Old format: a single gzip-compressed JSON array of events
            paramObjectInputStream.readInt();
            this.byteCount = paramObjectInputStream.readInt();
            int i = paramObjectInputStream.readInt();
            byte[] arrayOfByte2 = new byte[i];
            paramObjectInputStream.readFully(arrayOfByte2, 0, arrayOfByte2.length);
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte2);
            GZIPInputStream localGZIPInputStream = new GZIPInputStream(localByteArrayInputStream);
            byte[] arrayOfByte1 = new byte[15360];
            // Reads in chunks of at most 15360 bytes until the decompressed content ends.
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            while ((i = localGZIPInputStream.read(arrayOfByte1, 0, arrayOfByte1.length)) != -1) {
                localByteArrayOutputStream.write(arrayOfByte1, 0, i);
            }
            localGZIPInputStream.close();
            arrayOfByte1 = localByteArrayOutputStream.toByteArray();
            String str = new String(arrayOfByte1, "UTF-8");
            // Deserialization skips the constructor, so the list is created here.
            this.events = new LinkedList();
            try {
                JSONArray localJSONArray = new JSONArray(str);
                for (i = 0; i < localJSONArray.length(); i++) {
                    this.events
                            .add(new UpstreamEvent(localJSONArray.getJSONObject(i)));
                }
            } catch (JSONException localJSONException) {
                throw new IOException("Failed to parse JSON events from old content.");
            }
        } else {
            // Any version other than 1 or 2 fails the whole deserialization.
            if (l != 2L) {
                throw new IOException(
                        "Unexpected version '" + l + "'.");
            }

            this.byteCount = paramObjectInputStream.readInt();
            int i = paramObjectInputStream.readInt();
            this.events = new LinkedList();
            // Reads one length-prefixed UTF-8 JSON object for each counted event. One bad event
            // fails the whole read with an IOException.
            for (int j = 0; j < i; j++) {
                int k = paramObjectInputStream.readInt();
                byte[] arrayOfByte1 = new byte[k];
                paramObjectInputStream.readFully(arrayOfByte1, 0, k);
                String str = new String(arrayOfByte1, "UTF-8");
                try {
                    this.events.add(new UpstreamEvent(new JSONObject(str)));
                } catch (JSONException localJSONException) {
                    throw new IOException("Failed to parse JSON events.");
                }
            }
        }
    }

    /**
     * Returns null for an empty request and leaves it unfinished, so events can still be added. It
     * also returns null when compression throws. Otherwise it returns the gzip of the JSON array,
     * with send timestamps taken at this call.
     */
    public final synchronized byte[] toGzipBytes() {
        if (this.events.size() == 0) {
            return null;
        }
        // Set before compressing, so even a failed attempt leaves the request closed to new
        // events.
        this.finished = true;
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream localGZIPOutputStream = null;
        try {
            localGZIPOutputStream = new GZIPOutputStream(localByteArrayOutputStream);
            writeEvents(localGZIPOutputStream);
            // finish writes the gzip trailer into the byte stream. Without it, toByteArray would
            // return an incomplete archive.
            localGZIPOutputStream.finish();
            return localByteArrayOutputStream.toByteArray();
        } catch (IOException localIOException) {
            DiagnosticLog.error("Upstream.PendingRequest", localIOException.toString());
            DiagnosticLog.error("Upstream.PendingRequest", Log.getStackTraceString(localIOException));
        } finally {
            if (localGZIPOutputStream != null) {
                try {
                    localGZIPOutputStream.close();
                } catch (IOException localIOException1) {
                    DiagnosticLog.error("Upstream.PendingRequest", localIOException1.toString());
                    DiagnosticLog.error("Upstream.PendingRequest", Log.getStackTraceString(localIOException1));
                }
            }
        }
        return null;
    }
}
