/*
 * Walks a folder tree depth first on a pending stack. walk sets the root and seeds the stack.
 * nextFile pops entries until it finds a non-directory, pushing the sorted children of each folder
 * it opens. tally counts the readable files under root on its own stack, so the walk position is
 * left alone. The volatile stopRequested flag makes a stop set from another thread visible, and it
 * ends both loops early.
 */
package app.core;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Walks the files under a root folder depth first, one file per call, and counts them before the
 * scan starts.
 */
public final class FileWalker {
    public volatile boolean stopRequested = false;
    /**
     * Written only by tally. walk resets it to 0.
     */
    public long fileCount = 0;
    public File root;
    private final Deque<File> pending = new ArrayDeque<>();

    /**
     * Starts a walk at start; false when start can't be read.
     */
    public final boolean walk(File start) {
        // Reset even when start is unreadable, so after a failed walk the stack is empty and
        // nextFile returns null at once.
        this.pending.clear();
        this.fileCount = 0;
        if (start == null || !start.exists() || !start.canRead()) {
            return false;
        }
        this.root = start;
        this.pending.push(start);
        return true;
    }

    /**
     * Counts the files under the root, without moving the walk.
     */
    public final void tally() {
        long count = 0;
        Deque<File> folders = new ArrayDeque<>();
        folders.push(this.root);
        // After a stop request fileCount holds the partial count reached so far.
        while (!folders.isEmpty() && !this.stopRequested) {
            File f = folders.pop();
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        folders.push(child);
                    }
                }
            } else if (isValid(f)) {
                count++;
            }
        }
        this.fileCount = count;
    }

    /**
     * Returns the next file of the walk that started at root, or null at the end or after a stop
     * request.
     */
    public final File nextFile(File root) {
        while (!this.pending.isEmpty() && !this.stopRequested) {
            File f = this.pending.pop();
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    // Pushed in reverse so that files come out in name order.
                    Arrays.sort(children);
                    // For children a, b, c the stack gets c, then b, then a, so a is popped first.
                    for (int i = children.length - 1; i >= 0; i--) {
                        this.pending.push(children[i]);
                    }
                }
            } else {
                // Any non-directory is returned, even an unreadable one. Callers filter with
                // isValid.
                return f;
            }
        }
        return null;
    }

    /**
     * A file is scanned when it is a readable regular file.
     */
    public static boolean isValid(File file) {
        return file != null && file.isFile() && file.canRead();
    }
}
