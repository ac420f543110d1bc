/*
 * Computes lowercase hex SHA-1 or SHA-256 digests of byte arrays and files, and re-encodes Base64
 * text as hex. Every entry point goes through digestHex or digestFile, and all of them end in
 * toHex. Each returns null instead of throwing when the input is null, the algorithm is
 * unavailable, the file cannot be read or the Base64 is malformed.
 */
package app.core;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHasher {
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, so index 10 yields 'a' and the output is
     * always lowercase.
     */
    private static final char[] s_hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Returns a SHA-1 hash of some data with null checking.
     *
     * @param data The data to hash
     * @return A hash of the data or null if no data was set.
     */
    public static String sha1(byte[] data) {
        return digestHex(data, "SHA-1");
    }

    /**
     * Hashes the whole array in one update; null data or an unknown algorithm name gives null.
     */
    private static String digestHex(byte[] data, String algorithm) {
        String retVal = null;
        if (data != null) {
            try {
                MessageDigest digester = MessageDigest.getInstance(algorithm);
                digester.update(data);
                retVal = toHex(digester.digest());
            } catch (NoSuchAlgorithmException e) { /* */ }
        }
        return retVal;
    }

    /**
     * Streams the file through the digest in 8 KB chunks, so large files are never held in memory
     * whole. Any IOException part-way through discards the partial digest and returns null.
     */
    private static String digestFile(String filename, String algorithm) {
        String retVal = null;
        if (filename != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filename);
                MessageDigest digester = MessageDigest.getInstance(algorithm);
                byte[] buffer = new byte[8192];
                int count;
                // The loop ends when read returns -1 at end of file, because a read into a
                // non-empty buffer returns at least one byte otherwise.
                while ((count = fis.read(buffer, 0, buffer.length)) > 0) {
                    digester.update(buffer, 0, count);
                }
                fis.close();
                // Nulling the stream after a successful close keeps the finally block from closing
                // it a second time.
                fis = null;
                retVal = toHex(digester.digest());
            } catch (NoSuchAlgorithmException e) { /* */ } catch (IOException e) { /* */ } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
            }
        }
        return retVal;
    }

    protected static String sha1File(File file) {
        if (file == null) return null;
        return digestFile(file.getAbsolutePath(), "SHA-1");
    }

    protected static String sha256File(File file) {
        if (file == null) return null;
        return digestFile(file.getAbsolutePath(), "SHA-256");
    }

    /**
     * Decodes Base64 to raw bytes and hex-encodes them. For example "AQI=" decodes to bytes 0x01
     * 0x02 and gives "0102". Malformed input makes Base64.decode throw IllegalArgumentException,
     * and the result is then null.
     */
    protected static String hexFromBase64(String base64) {
        String hash = null;
        if (base64 != null) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                hash = toHex(bytes);
            } catch (IllegalArgumentException e) { /* */ }
        }
        return hash;
    }

    private static String toHex(byte[]buf) {
        // Each byte becomes two characters, so a 20-byte SHA-1 digest gives 40 hex characters.
        char[] digest = new char[(buf.length << 1)];
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff undoes sign extension. The byte -1 becomes 255, which maps to 'f'
            // and 'f' instead of a negative index.
            int v = buf[i] & 0xff;
            digest[(i << 1)] = s_hexDigits[(v >>> 4)];
            digest[(i << 1) + 1] = s_hexDigits[(v & 0xf)];
        }
        return new String(digest);
    }
}
