/*
 * Speaks the ICAP protocol over a plain or TLS socket to send OPTIONS probes and RESPMOD scans of
 * a local file, recording the reply for the caller. Each send method resets the reply fields and
 * connects. It then wraps the socket streams in counting streams and writes the request line and
 * headers. Finally it reads the status line and headers into shared fields: statusCode,
 * responseHeaders, body, byte counts and elapsed time. RESPMOD streams the file as chunked data,
 * optionally as a preview that waits for a 100 Continue before the rest is sent. cancelled is
 * volatile, and close takes the instance lock that connect also holds, so a call from another
 * thread can close the socket mid-exchange; the send methods then return CANCELLED when the flag
 * is set.
 */
package app.core;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.MalformedChunkCodingException;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

public final class IcapClient {

    /**
     * Outcome of a send. The numeric codes run from 1 to 10 in declaration order and are kept in
     * code.
     */
    public static enum Status {
        OK(1),
        CANCELLED(2),
        CANT_CONNECT(3),
        SERVER_NOT_TRUSTED(4),
        NO_CONTENT(5),
        UNEXPECTED_100(6),
        UNEXPECTED_CLOSE(7),
        MALFORMED_REPLY(8),
        READ_TIMEOUT(9),
        SKELETON_APK_REQUIRED(10);

        Status(int code) {
            this.code = code;
        }

        final int code;
    }

    /**
     * Cleared at the start of each send, so it only affects a call already in progress. It is
     * checked by connect before opening a socket and by both send methods before they return.
     */
    public volatile boolean cancelled;
    /**
     * Copied from the counting output stream when a send finishes, and set back to zero by reset.
     */
    long bytesWritten;
    /**
     * Decoded chunked body of an OPTIONS reply. It is null until readBody runs, and also holds
     * partial data when decoding fails.
     */
    byte[] body;
    /**
     * Status code of the last parsed reply line. It is -1 before one is parsed or when the line is
     * malformed.
     */
    int statusCode;
    /**
     * Keys are case-insensitive, so lookups such as Encapsulated match whatever casing the server
     * uses. A repeated header keeps only its last value.
     */
    final Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Insertion-ordered, so Host is written first. addRequestHeaders rebuilds it for every
     * request.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    long bytesRead;
    boolean secure;
    private URI uri;
    /**
     * Only assigned and closed under the instance lock. It is volatile so the send methods see the
     * null that close leaves behind.
     */
    private volatile Socket socket;
    /**
     * Every status code read is appended, including -1 for malformed lines. reset never clears it,
     * so it spans all calls on this instance.
     */
    List<Integer> codes = new ArrayList<>();
    long elapsedMillis;
    /**
     * Set only when a preview reply other than 100 ends a RESPMOD early.
     */
    boolean finished;

    String userAgent;
    /**
     * Written after the standard headers on every request. Unlike pendingHeaders, it is never
     * cleared.
     */
    Map<String, String> extraHeaders = new LinkedHashMap<>();
    /**
     * When true, the RESPMOD Allow header lists 204 and 399 instead of 204 alone.
     */
    boolean allowContinue;
    /**
     * A negative value sends the whole file without a preview. Zero or more is the preview size in
     * bytes.
     */
    int previewLength = -1;






    /**
     * Clears the per-call reply state. codes, cancelled and the request header maps are left
     * alone.
     */
    private void reset() {
        statusCode = -1;
        responseHeaders.clear();
        body = null;
        bytesWritten = 0;
        bytesRead = 0;
        elapsedMillis = 0;
        finished = false;
    }

    public final Status sendOptions(URI uri) {
        cancelled = false;
        reset();
        Status status = connect(uri);
        CountingOutputStream out = null;
        CountingInputStream in = null;
        BufferedInputStream reader = null;
        // A socket nulled by a concurrent close surfaces here as a NullPointerException and is
        // treated like a closed stream.
        if (status == Status.OK) {
            try {
                out = new CountingOutputStream(socket.getOutputStream());
                in = new CountingInputStream(socket.getInputStream());
                reader = new BufferedInputStream(in);
            } catch (IOException io) {
                status = Status.UNEXPECTED_CLOSE;
            } catch (NullPointerException npe) {
                status = Status.UNEXPECTED_CLOSE;
            }
        }

        if (status == Status.OK) {
            addRequestHeaders();
            // OPTIONS carries no encapsulated message, so the only section is an empty body at
            // offset zero.
            requestHeaders.put("Encapsulated", "null-body=0");
            status = writeRequest(out, Method.ICAP_REQUEST_OPTIONS);
        }

        if (status == Status.OK) {
            // Leaves the reader just past the header block, which is where the opt-body offset is
            // counted from.
            status = readHeaders(reader);
        }

        if (status == Status.OK) {
            // The value lists section=offset pairs. For example, opt-body=0 gives offset 0, which
            // readBody skips before decoding chunks. A missing or unparseable opt-body leaves body
            // null.
            String encaps = responseHeaders.get("Encapsulated");
            if (encaps != null) {
                String[] parts = encaps.split(",");
                for (String part : parts) {
                    int eqIx = part.indexOf('=');
                    // A pair without '=', or one that starts with it, is ignored.
                    if (eqIx > 0 && eqIx < part.length()) {
                        String key = part.substring(0, eqIx);
                        String val = part.substring(eqIx + 1, part.length());
                        if (key.equals("opt-body")) {
                            int length = -1;
                            try {
                                length = Integer.parseInt(val);
                            } catch (NumberFormatException ignored) {
                                length = -1;
                            }
                            if (length >= 0) {
                                status = readBody(reader, length);
                                break;
                            }
                        }
                    }
                }
            }
        }

        close();

        // Counters are copied before each stream is closed. Close failures are ignored because the
        // exchange is already over.
        if (out != null) {
            try {
                bytesWritten = out.bytesWritten;
                out.close();
            } catch (IOException ignored) {

            }
        }
        if (in != null) {
            try {
                bytesRead = in.bytesRead;
                in.close();
            } catch (IOException ignored) {

            }
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {

            }
        }

        // Cleared again because a failed connect never reaches writeRequest, which would otherwise
        // consume these one-shot headers.
        pendingHeaders.clear();

        // A cancellation during the exchange overrides whatever failure status it caused.
        if (cancelled) {
            return Status.CANCELLED;
        }

        return status;
    }




    /**
     * Scans a file with RESPMOD. A missing or unreadable file gives NO_CONTENT without connecting.
     */
    public final Status sendRespmod(URI uri, File attachment) {
        cancelled = false;

        // The preview size is read once. Both the preview and the remainder offset below are
        // computed from this copy.
        int shortContent = previewLength;
        attachment.getAbsolutePath();

        reset();

        Status status = Status.OK;
        if (!attachment.exists() || !attachment.isFile() || !attachment.canRead()) {
            attachment.getAbsolutePath();
            status = Status.NO_CONTENT;
        } else {
            status = connect(uri);
            CountingOutputStream out = null;
            CountingInputStream in = null;
            BufferedInputStream reader = null;
            if (status == Status.OK) {
                try {
                    out = new CountingOutputStream(socket.getOutputStream());
                    in = new CountingInputStream(socket.getInputStream());
                    reader = new BufferedInputStream(in);
                } catch (IOException io) {
                    status = Status.UNEXPECTED_CLOSE;
                } catch (NullPointerException npe) {
                    status = Status.UNEXPECTED_CLOSE;
                }
            }

            // Elapsed time is measured from here, after the connection and streams are set up.
            long start = System.currentTimeMillis();

            if (status == Status.OK) {
                addRequestHeaders();
                if (allowContinue) {
                    requestHeaders.put("Allow", "204, 399");
                } else {
                    requestHeaders.put("Allow", "204");
                }
                requestHeaders.put("Encapsulated", "res-body=0");

                // With a preview, the server is told how many bytes arrive before it must answer.
                if (shortContent >= 0) {
                    requestHeaders.put("Preview", Integer.toString(shortContent));
                }

                status = writeRequest(out, Method.ICAP_REQUEST_RESPMOD);
            }

            boolean shortCircuit = false;
            long submissionLength = attachment.length();
            if (status == Status.OK && shortContent >= 0) {
                // Send the preview first; any reply other than 100 Continue ends the exchange.
                shortCircuit = submissionLength <= shortContent;
                // With a larger file the preview writes exactly shortContent bytes followed by a
                // plain zero chunk. For example, it writes the first 4096 bytes of a 10000-byte
                // file.
                status = writeFile(out, attachment, shortContent, 0, shortCircuit);
                if (status == Status.OK) {
                    status = readHeaders(reader);
                    if (status == Status.OK) {
                        // A 100 after a partial preview means the rest of the file must follow,
                        // which happens below.
                        if (statusCode == 100) {
                            if (shortCircuit) {

                                status = Status.UNEXPECTED_100;
                            }
                        } else {

                            // Any final reply to the preview, such as 204, ends the exchange here
                            // with finished set. The rest of the file is never sent.
                            close();

                            if (out != null) {
                                try {
                                    bytesWritten = out.bytesWritten;
                                    out.close();
                                } catch (IOException ignored) {

                                }
                            }
                            if (in != null) {
                                try {
                                    bytesRead = in.bytesRead;
                                    in.close();
                                } catch (IOException ignored) {

                                }
                            }
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException ignored) {

                                }
                            }


                            finished = true;

                            elapsedMillis = Math.max(0, System.currentTimeMillis() - start);

                            if (cancelled) {
                                return Status.CANCELLED;
                            }
                            return status;
                        }
                    }
                }
            } else {
                // Without a preview, the full file is sent from offset zero below.
                shortContent = 0;
            }

            if (status == Status.OK) {
                // For a 10000-byte file with a 4096-byte preview, this sends 5904 bytes from
                // offset 4096: chunks of 5000 and 904, then the zero chunk.
                status = writeFile(out, attachment, submissionLength - shortContent, shortContent, false);
            }

            if (status == Status.OK) {
                // Only the headers of the final reply are read. Any encapsulated body that follows
                // is not consumed.
                status = readHeaders(reader);
            }

            elapsedMillis = Math.max(0, System.currentTimeMillis() - start);

            close();

            if (out != null) {
                try {
                    bytesWritten = out.bytesWritten;
                    out.close();
                } catch (IOException ignored) {

                }
            }
            if (in != null) {
                try {
                    bytesRead = in.bytesRead;
                    in.close();
                } catch (IOException ignored) {

                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {

                }
            }

            pendingHeaders.clear();

            if (cancelled) {
                return Status.CANCELLED;
            }
        }

        return status;
    }







    /**
     * Gets the status code from the first line of a reply.
     */
    private static int parseStatusCode(String line) {
        // For "ICAP/1.0 204 No Content" this yields 204. Any other protocol token, a missing
        // second word or a non-numeric code leaves -1. Splitting on single spaces means a doubled
        // space also gives -1.
        int rc = -1;
        String[] parts = line.split(" ");
        try {
            if ("ICAP/1.0".equals(parts[0].trim())) {
                rc = Integer.parseInt(parts[1]);
            }
        } catch (NumberFormatException nfe) {

        } catch (ArrayIndexOutOfBoundsException aioobe) {

        }
        return rc;
    }




    /**
     * Returns false only for an empty line, which marks the end of the header block. A non-empty
     * line without a colon is skipped but still returns true, so reading continues. The name ends
     * at the first colon, and the remaining pieces are rejoined into the value.
     */
    private boolean parseHeader(String line) {
        boolean rc = false;
        if ("".equals(line)) {
            return false;
        }
        String[] parts = line.split(":");
        int length = parts.length;
        if (length > 1) {
            StringBuilder val = new StringBuilder();
            val.append(parts[1]);
            // The value contains a colon (e.g. Date: Mon, 27 Jul 2009 12:28:53 GMT)
            for (int ix = 2; ix < length; ix++) {
                val.append(":");
                val.append(parts[ix]);
            }
            responseHeaders.put(parts[0].trim(), val.toString().trim());
        }
        rc = true;

        return rc;
    }

    /**
     * Reads byte by byte, treating CR, LF, CRLF or LFCR as one line break. The first line is the
     * status line, and later lines go to responseHeaders until an empty line or end of stream. It
     * returns MALFORMED_REPLY if the status line is unparseable or the stream ends before any line
     * break.
     */
    private Status readHeaders(BufferedInputStream reader) {
        boolean valid = false;

        StringBuilder line = new StringBuilder();
        try {
            int lastc = -1;
            while (true) {
                int c = reader.read();
                if (c >= 0) {
                    if (c != '\n' && c != '\r') {
                        line.append((char) c);
                        lastc = c;
                        continue;
                    }
                    // Second half of a CRLF or LFCR pair
                    if ((lastc == '\r' || lastc == '\n') && c != lastc) {
                        // Resetting lastc lets the next CR or LF count as a new line break, so
                        // CRLF CRLF yields the empty line that ends the headers.
                        lastc = -1;
                        continue;
                    }
                    String cur = line.toString();
                    if (!valid) {
                        statusCode = parseStatusCode(cur.trim());
                        codes.add(statusCode);
                        valid = true;
                        if (statusCode == -1) {
                            return Status.MALFORMED_REPLY;
                        }
                        line.setLength(0);
                        lastc = c;
                        continue;
                    }
                    // An empty line makes parseHeader return false, which falls through to the
                    // end-of-headers handling below.
                    if (parseHeader(cur.trim())) {
                        line.setLength(0);
                        lastc = c;
                        continue;
                    }
                }
                // End of stream or the empty line after the headers; consume the rest of the line break
                reader.mark(1);
                int next = reader.read();
                reader.reset();
                if (next != '\r' && next != '\n') {
                    break;
                }
                reader.read(); // consume it
                break;
            }
        } catch (SocketTimeoutException ste) {
            return Status.READ_TIMEOUT;
        } catch (NullPointerException e) {
            if (cancelled) {
                return Status.CANCELLED;
            }
        } catch (IOException io) {
            // An I/O error caused by cancellation is not reported here, because the send method
            // turns the flag into CANCELLED.
            if (!cancelled) {
                return Status.UNEXPECTED_CLOSE;
            }
        }

        return valid ? Status.OK : Status.MALFORMED_REPLY;
    }







    /**
     * Skips target bytes (the opt-body offset), then decodes chunked data into body until the
     * zero-length last chunk. Data decoded before a failure is still stored in body.
     */
    private Status readBody(InputStream reader, int target) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Status status = Status.OK;
        try {
            if (target > 0) {
                int completed = 0;
                do {
                    // skip may return fewer bytes than asked, so it repeats until the offset is
                    // reached.
                    completed += reader.skip(target - completed);
                } while (completed < target);
            }
            while (copyChunk(reader, out) > 0) {

            }
        } catch (SocketTimeoutException ste) {
            status = Status.READ_TIMEOUT;
        } catch (MalformedChunkCodingException mcce) {
            status = Status.MALFORMED_REPLY;
        } catch (IOException ioe) {
            status = Status.UNEXPECTED_CLOSE;
        } catch (NumberFormatException nfe) {
            status = Status.MALFORMED_REPLY;
        }

        body = out.toByteArray();
        return status;
    }

    /**
     * Decodes one chunk of chunked encoding. The hex size line, with any ;extension dropped, must
     * end in CRLF; exactly that many bytes are then copied, and a trailing CRLF is required. For
     * "1a;x" the size is 26. Returns the size, so 0 marks the last chunk. An empty size line
     * throws NumberFormatException.
     */
    private static int copyChunk(InputStream in, OutputStream out) throws IOException {
        String line;
        StringBuffer buffLine = new StringBuffer();
        int c = -1;
        int len = -1;
        // Chunk size line, terminated by CRLF
        while (c != '\r') {
            c = in.read();
            if (c == -1) {
                throw new EOFException("Unexpected end of stream");
            }
            if (c == '\r') {
                line = buffLine.toString().trim();
                int semicolonIx = line.indexOf(';');
                if (semicolonIx > 0) {
                    line = line.substring(0, semicolonIx);
                }
                len = Integer.parseInt(line, 16);
                if (in.read() != '\n') {
                    throw new MalformedChunkCodingException("Newline expected");
                }
            } else {
                buffLine.append((char) c);
            }
        }

        // A signed hex size such as -5 parses without error, so negative sizes are rejected
        // explicitly.
        if (len < 0) {
            throw new MalformedChunkCodingException("Invalid chunk size");
        }

        // Copies through a buffer of at most 8192 bytes, so a large chunk size does not allocate
        // the whole chunk.
        byte[] buff = new byte[Math.min(len, 8192)];
        int remaining = len;
        while (remaining > 0) {
            int count = in.read(buff, 0, Math.min(remaining, buff.length));
            if (count == -1) {
                throw new EOFException("Unexpected end of stream");
            }
            out.write(buff, 0, count);
            remaining -= count;
        }

        if (in.read() != '\r') {
            throw new MalformedChunkCodingException("Newline expected");
        }
        if (in.read() != '\n') {
            throw new MalformedChunkCodingException("Newline expected");
        }
        return len;
    }

    /**
     * Holds the same lock as connect, so a close from another thread cannot interleave with socket
     * creation. The field is set to null only when the close succeeds.
     */
    public final void close() {
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * Host comes from the URI stored by connect, so this must run after connect.
     */
    private void addRequestHeaders() {
        requestHeaders.clear();
        requestHeaders.put("Host", uri.getHost());
        if (!TextUtils.isEmpty(userAgent)) {
            requestHeaders.put("User-Agent", userAgent);
        }
    }

    /**
     * Headers for the next request only. writeRequest sends them after the others and then empties
     * the map.
     */
    final Map<String, String> pendingHeaders = new LinkedHashMap<String, String>();

    /**
     * Throws IllegalArgumentException for a non-icap scheme or a missing host, and the send
     * methods do not catch it. The status stays CANT_CONNECT unless a socket is opened here;
     * unresolvable hosts, I/O errors and key setup errors all end that way.
     */
    private Status connect(URI uri) {
        Status status = Status.CANT_CONNECT;
        this.uri = uri;
        if (!"icap".equals(this.uri.getScheme())) {
            throw new IllegalArgumentException("Wrong scheme in URI.");
        }
        if (this.uri.getHost() == null) {
            throw new IllegalArgumentException("No host in URI.");
        }

        synchronized (this) {
            if (cancelled) {
                return Status.CANCELLED;
            }
            if (socket == null || !socket.isConnected()) {
                try {
                    int port = this.uri.getPort();
                    // Without an explicit port, the ICAP default of 1344 is used.
                    if (port == -1) {
                        port = 1344;
                    }
                    if (secure) {
                        SSLSocket sslSocket = (SSLSocket) MacFilter.getSslFactory().createSocket();
                        InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(this.uri.getHost()), port);
                        // Connecting waits at most 5 seconds. Reads time out after 60 seconds,
                        // which surfaces as READ_TIMEOUT.
                        sslSocket.connect(isa, 5000);
                        sslSocket.setSoTimeout(60000);
                        sslSocket.startHandshake();
                        SSLSession session = sslSocket.getSession();
                        String hostname = this.uri.getHost();
                        // The handshake alone does not check the name, so the peer certificate is
                        // strictly matched against the URI host. A mismatch is reported as
                        // SERVER_NOT_TRUSTED.
                        boolean verified = new StrictHostnameVerifier().verify(hostname, session);
                        if (!verified)
                            throw new SSLHandshakeException("hostname verification failed");
                        socket = sslSocket;
                    } else {
                        Socket plainSocket = new Socket();
                        InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(this.uri.getHost()), port);
                        plainSocket.connect(isa, 5000);
                        socket = plainSocket;
                    }
                    socket.setSoTimeout(60000);
                    status = Status.OK;
                } catch (SSLHandshakeException e) {
                    e.printStackTrace();
                    status = Status.SERVER_NOT_TRUSTED;
                } catch (UnknownHostException ignored) {

                } catch (KeyManagementException e) {

                } catch (KeyStoreException e) {

                } catch (NoSuchAlgorithmException e) {

                } catch (IOException ignored) {

                }
            }
        }
        return status;
    }

    private Status writeRequest(OutputStream out, Method method) {
        StringBuilder request = new StringBuilder();
        switch (method) {
            case ICAP_REQUEST_OPTIONS:
                request.append("OPTIONS");
                break;
            case ICAP_REQUEST_RESPMOD:
                request.append("RESPMOD");
                break;
        }
        // request line
        request.append(" icap:").append(uri.getSchemeSpecificPart());
        request.append(' ').append("ICAP/1.0");
        request.append("\r\n");

        StringBuilder builder = appendHeaders(request, requestHeaders);
        builder = appendHeaders(builder, extraHeaders);
        builder = appendHeaders(builder, pendingHeaders);
        pendingHeaders.clear();

        builder.append("\r\n");
        request = builder;

        Status status = Status.OK;
        try {
            byte[] bytes = request.toString().getBytes("UTF-8");
            out.write(bytes);
            out.flush();
        } catch (IOException io) {
            status = Status.UNEXPECTED_CLOSE;
        }

        return status;
    }

    /**
     * Sends submissionLength bytes of the file from offset startFrom as chunks of at most 5000
     * bytes, ending with a zero-length chunk. Open or read failures give NO_CONTENT, and write
     * failures give UNEXPECTED_CLOSE.
     */
    private static Status writeFile(OutputStream out, File file, long submissionLength, long startFrom, boolean isPreview) {
        Status status = Status.OK;
        // An empty body is sent as a single zero-length chunk.
        if (submissionLength != 0) {
            InputStream fis = null;
            InputStream reader = null;
            byte[] buff;
            try {
                fis = new FileInputStream(file);
                reader = new BufferedInputStream(fis);
                // skip may return fewer bytes than asked, so it repeats until startFrom is
                // reached.
                if (startFrom > 0) {
                    int completed = 0;
                    do {
                        completed += reader.skip(startFrom - completed);
                    } while (completed < startFrom);
                }
            } catch (IOException nsfe) {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {

                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {

                    }
                }
                status = Status.NO_CONTENT;
                return status;
            }
            int bytesRead = 0;
            long totalRead = 0;
            // The buffer never exceeds 5000 bytes, so the cast only applies to smaller lengths.
            buff = new byte[submissionLength > 5000 ? 5000 : (int) submissionLength];
            do {
                try {
                    long remaining = submissionLength - totalRead;
                    // Reads never go past submissionLength, so a preview stops at its size even
                    // when the file is longer. Once that size is reached, the read asks for 0
                    // bytes, returns 0, and the zero chunk is written.
                    int numToRead = buff.length > remaining ? (int) remaining : buff.length;
                    bytesRead = reader.read(buff, 0, numToRead);
                    totalRead += bytesRead;
                    // End of file is treated like reaching the requested length and leads to the
                    // zero chunk.
                    if (bytesRead == -1) {
                        bytesRead = 0;
                    }
                } catch (IOException ioe) {
                    status = Status.NO_CONTENT;
                    break;
                }
                try {
                    // A zero-length chunk ends the body
                    writeChunk(buff, bytesRead, out, isPreview);
                } catch (IOException for_write) {
                    status = Status.UNEXPECTED_CLOSE;
                    break;
                }
            } while (bytesRead > 0);

            try {
                reader.close();
            } catch (IOException ignored) {

            }
        } else {
            byte[] buff = new byte[1];

            try {
                writeChunk(buff, 0, out, isPreview);
            } catch (IOException for_write) {
                status = Status.UNEXPECTED_CLOSE;
            }
        }
        return status;
    }

    /**
     * Writes the hex size, CRLF, the data and CRLF, so a 5000-byte chunk begins with 1388. The
     * zero chunk of a preview carries the ieof extension, telling the server the whole body was in
     * the preview.
     */
    private static final void writeChunk(byte[] chunk, int length, OutputStream out, boolean isPreview) throws IOException {
        out.write(Integer.toHexString(length).getBytes("UTF-8"));
        if (isPreview && length == 0) {
            out.write("; ieof".getBytes("UTF-8"));
        }
        out.write("\r\n".getBytes("UTF-8"));
        if (length > 0) {
            out.write(chunk, 0, length);
        }
        out.write("\r\n".getBytes("UTF-8"));
        out.flush();
    }



    /**
     * Writes each entry as "Name: value" plus CRLF, in the map's iteration order. A null map adds
     * nothing, and the same builder is returned.
     */
    private static StringBuilder appendHeaders(StringBuilder request, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.append(header.getKey());
                request.append(":");
                request.append(' ');
                request.append(header.getValue());
                request.append("\r\n");
            }
        }
        return request;
    }


    /**
     * Returns true for a null or empty item. Otherwise every character must lie strictly between
     * begin and end and must not appear in forbidden. For example, with begin 32 and end 127, a
     * space or a DEL character makes it false.
     */
    static boolean isValidToken(String item, int begin, int end, String forbidden) {
        boolean rc = true;
        if (!TextUtils.isEmpty(item)) {
            int length = item.length();
            for (int i = 0; i < length; i++) {
                char c = item.charAt(i);
                if (c <= begin || c >= end || forbidden.indexOf(c) != -1) {
                    rc = false;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Selects the request word that writeRequest puts on the request line.
     */
    enum Method {
        ICAP_REQUEST_OPTIONS,
        ICAP_REQUEST_RESPMOD
    }

}
