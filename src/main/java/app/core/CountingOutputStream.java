/*
 * Wraps an output stream and counts the bytes written. The count rises only after the wrapped
 * write returns, so a write that throws leaves it unchanged.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
    public long bytesWritten;
    private final OutputStream stream;

    public CountingOutputStream(OutputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void write(int value) throws IOException {
        this.stream.write(value);
        this.bytesWritten++;
    }

    @Override
    public final void write(byte[] data) throws IOException {
        this.stream.write(data);
        this.bytesWritten += data.length;
    }

    @Override
    public final void write(byte[] data, int offset, int length) throws IOException {
        this.stream.write(data, offset, length);
        // Adds the requested length, not data.length. Writing 10 bytes from offset 4 of a 100-byte
        // array adds 10.
        this.bytesWritten += length;
    }

    @Override
    public final void close() throws IOException {
        this.stream.close();
    }

    @Override
    public final void flush() throws IOException {
        this.stream.flush();
    }
}
