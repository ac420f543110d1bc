/*
 * Wraps a File for scanning, with SHA-1 and SHA-256 hashes that are computed through FileHasher on
 * first use and then cached. A failed hash gives null, which is not cached, so the next call reads
 * the file again. Subclasses supply the file type and may set the flagged state.
 */
package app.core;

import java.io.File;

/**
 * Represents simple data for local file handling.
 */
public abstract class ScanTarget {

    protected final File file;

    /**
     * This class never sets it; only subclasses can change it, and isFlagged reports it.
     */
    protected boolean flagged = false;

    // Lazily computed hashes of the file
    private String cachedSha1 = null;
    private String cachedSha256 = null;

    // Special file type tags
    public enum FileType {
        UNKNOWN,
        APK,
        EICAR,

        ONLINE_PRECOGNIZED
    }

    // Stub method for extending types
    public abstract FileType getFileType();

    protected ScanTarget(File filePath) {
        file = filePath;
    }

    // Getters for data
    public final String getSha1() {
        // Checking for null alone means an unreadable file is re-hashed on every call until a hash
        // succeeds.
        if (cachedSha1 == null) {
            cachedSha1 = FileHasher.sha1File(file);
        }
        return cachedSha1;
    }

    public final String getSha256() {
        if (cachedSha256 == null) {
            cachedSha256 = FileHasher.sha256File(file);
        }
        return cachedSha256;
    }



    /**
     * Shares the SHA-1 cache with getSha1. A null argument or a failed hash gives false. The
     * comparison is case-sensitive, so an uppercase hex string never matches.
     */
    protected final boolean matchesSha1(String otherSha1) {
        if (otherSha1 == null) {
            return false;
        }
        if (cachedSha1 == null) {
            cachedSha1 = FileHasher.sha1File(file);
        }
        if (cachedSha1 == null) {
            return false;
        }
        return cachedSha1.equals(otherSha1);
    }

    public final String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public final long getSize() {
        return file.length();
    }

    public final boolean isFlagged() {
        return flagged;
    }

    /**
     * Unlike getAbsolutePath and getSize, this tolerates a null file and returns false for it.
     */
    public final boolean isReadableFile() {
        return (file != null && file.exists() && file.isFile() && file.canRead());
    }
}
