/*
 * An ApkFile that is always flagged and carries the SHA-1, SHA-256 and size given by the caller.
 */
package app.core;

import java.io.File;

public final class ArchiveFile extends ApkFile {
    public String hash;
    public String sha256;
    public long size;

    public ArchiveFile(File file, String sha1, String sha256, long fileSize) {
        super(file);
        this.flagged = true;
        this.hash = sha1;
        this.sha256 = sha256;
        this.size = fileSize;
    }
}
