/*
 * Wraps an input stream and counts the bytes its read methods hand back. Every other call goes
 * straight to the wrapped stream. Only reads change bytesRead, so skip, mark and reset never alter
 * the count.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
    private final InputStream stream;
    public long bytesRead;

    public CountingInputStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public final int read() throws IOException {
        int val = this.stream.read();
        // A return of -1 marks the end of the stream and is not counted; any other byte adds one.
        if (val != -1) {
            this.bytesRead++;
        }
        return val;
    }

    @Override
    public final int read(byte[] data) throws IOException {
        int count = this.stream.read(data);
        // A zero-length read adds 0. The end marker -1 is excluded so the total is never lowered.
        if (count != -1) {
            this.bytesRead += count;
        }
        return count;
    }

    @Override
    public final int read(byte[] data, int offset, int length) throws IOException {
        int count = this.stream.read(data, offset, length);
        if (count != -1) {
            this.bytesRead += count;
        }
        return count;
    }

    @Override
    public final int available() throws IOException {
        return this.stream.available();
    }

    @Override
    public final void close() throws IOException {
        this.stream.close();
    }

    @Override
    public final void mark(int readlimit) {
        this.stream.mark(readlimit);
    }

    @Override
    public final boolean markSupported() {
        return this.stream.markSupported();
    }

    /**
     * Skipped bytes are not added, so after reading 10 bytes and skipping 5, bytesRead is still
     * 10.
     */
    @Override
    public final long skip(long count) throws IOException {
        return this.stream.skip(count);
    }

    @Override
    public final synchronized void reset() throws IOException {
        this.stream.reset();
    }
}
