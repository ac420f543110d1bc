/*
 * Reads an input stream to its end and returns it as a string.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {
    private StreamUtils() {
    }

    public static final class StreamReader {
        private StreamReader() {
        }

        /**
         * Reads the stream to its end as UTF-8 text; the caller closes the stream.
         */
        public static String read(InputStream in) throws IOException {
            // The whole content is held in memory before decoding, so the stream's length sets the
            // memory used.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps a multi-byte character intact when it is split across
            // two 1024-byte reads.
            return out.toString("UTF-8");
        }
    }
}
