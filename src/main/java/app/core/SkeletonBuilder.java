/*
 * Drives a SkeletonApkBuilder, copies the stream it produces through pipeIn into the cache file,
 * then joins the builder and checks its status again. A file is returned only after both status
 * checks pass; on a failed final status or an I/O error the partial file is deleted.
 */
package app.core;

import com.telteno.ufo.util.skeletonapk.SkeletonApkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the skeleton of an APK, built by SkeletonApkBuilder from the server's JSON recipe, to
 * the skeleton cache, named by the SHA-1 of the original file.
 */
public final class SkeletonBuilder {

    private SkeletonBuilder() {
    }

    /**
     * Returns the skeleton file, or null when the recipe can't be applied or the file can't be
     * written.
     */
    public static File build(ScanTarget target, String recipe) {
        // Without a SHA-1 there is no cache name, so nothing is built.
        String sha1 = target.getSha1();
        if (sha1 == null) {
            return null;
        }
        File out = null;
        try {
            SkeletonCache cache = SkeletonCache.getInstance();
            SkeletonApkBuilder builder = new SkeletonApkBuilder(target.file, recipe);
            if (builder.status != SkeletonApkBuilder.ErrorCode.NONE) {
                return null;
            }
            // No separator is added, so cacheDirPath must end with one.
            out = new File(cache.cacheDirPath + sha1);
            InputStream in = builder.pipeIn;
            OutputStream os = new FileOutputStream(out);
            try {
                // Copies in 64000-byte chunks until the stream reports its end.
                byte[] buffer = new byte[64000];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                os.close();
                in.close();
            }
            // join waits for the builder to finish, so the status checked next is its final one
            // and a failure found only while writing shows up there.
            builder.join();
            if (builder.status != SkeletonApkBuilder.ErrorCode.NONE) {
                out.delete();
                return null;
            }
            cache.trimCache(out);
            return out;
        } catch (SkeletonApkException e) {
            return null;
        } catch (IOException e) {
            if (out != null) {
                out.delete();
            }
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
