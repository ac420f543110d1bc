/*
 * Keeps a size-capped event log in a file, with each event stored as one timestamped UTF-8 line
 * appended through a RollingFile. After each append the oldest entries are removed until the total
 * is within 64 KB. Reading concatenates every stored entry into one byte buffer and copies it into
 * a ByteString. Both reading and writing open the shared RollingFile lazily; flush closes it so
 * the next call reopens it, and clear also deletes the file.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class LogFile implements ReportSink {

    public final class Snapshot {

        public final byte[] data;
        public final int length;

        public Snapshot(final byte[] data, final int length) {
            this.data = data;
            this.length = length;
        }

    }

    /**
     * ONE_KB * 64 = 65536 bytes is the cap for the whole log; a single message is cut to a quarter
     * of that, 16384 chars.
     */
    private static final int ONE_KB = 1024,
        SIXTY_FOUR_KB = ONE_KB * 64;

    private final File file;
    private final int maxBytes;

    private RollingFile reader;

    public LogFile(final File file) {
        this.file = file;
        this.maxBytes = SIXTY_FOUR_KB;
    }

    @Override
    public final ByteString getReportWriter() {
        Snapshot snapshot = this.readSnapshot();
        return snapshot == null ?
            null : ByteString.copyFrom(snapshot.data, snapshot.length);
    }

    /**
     * Returns null when the file does not exist or the RollingFile cannot be opened. Otherwise it
     * returns a snapshot whose length counts only the bytes gathered, even if reading stopped
     * early with an IOException.
     */
    private Snapshot readSnapshot() {
        Snapshot result = null;
        if (this.file.exists()) {
            if (this.reader == null) {
                try {
                    this.reader = new RollingFile(this.file);
                } catch (IOException e) {
                    Assertions.report();
                }
            }
            if (this.reader != null) {
                final int[] cursor = new int[] { 0 };
                // The buffer is sized to the reader's reported size. Each visited entry is copied
                // at the running offset kept in the one-element cursor array, because the
                // anonymous visitor cannot update a local int.
                final byte[] buffer = new byte[this.reader.size()];
                try {
                    this.reader.readEntries(new RollingFile.EntryVisitor() {
                        @Override
                        public final void visit(InputStream in, int length)
                            throws IOException {
                            try {
                                in.read(buffer, cursor[0], length);
                                cursor[0] += length;
                            } finally {
                                in.close();
                            }
                        }
                    });
                } catch (IOException e) {
                    Assertions.report();
                }
                result = new Snapshot(buffer, cursor[0]);
            }
        }
        return result;
    }

    @Override
    public final void flush() {
        AndroidIds.closeQuietly(this.reader);
        this.reader = null;
    }

    @Override
    public final void clear() {
        AndroidIds.closeQuietly(this.reader);
        this.reader = null;
        this.file.delete();
    }

    @Override
    public final void logEvent(long when, String message) {
        if (this.reader == null) {
            try {
                this.reader = new RollingFile(this.file);
            } catch (IOException e) {
                Assertions.report();
            }
        }
        if (this.reader != null) {
            try {
                if (message == null) { message = "null"; }
                // Keeps only the tail: a 20000-char message becomes "..." followed by its last
                // 16384 chars.
                if (message.length() > SIXTY_FOUR_KB / 4) {
                    message = "..." + message.substring(
                        message.length() - (SIXTY_FOUR_KB / 4));
                }
                // Carriage returns and newlines become spaces so each event stays on one line,
                // ended by the platform line separator that %n produces.
                message = message
                    .replaceAll("\r", " ")
                    .replaceAll("\n", " ");
                message = String.format(Locale.US, "%d %s%n",
                    when,
                    message);
                final byte[] data = message.getBytes("UTF-8");
                this.reader.append(data, data.length);
                // Drop the oldest entries until the log is back under its size limit
                while (this.reader.size() > this.maxBytes) {
                    this.reader.removeOldest();
                }
            } catch (IOException e) {
                Assertions.report();
            }
        }
    }

}
