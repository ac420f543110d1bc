/*
 * Deletes files from a directory, in the order given by a caller's comparator, until at most a
 * target count remain.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

final class FileTrimmer {

    private static final FilenameFilter acceptAll = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String filename) {
            return true;
        }
    };

    static int trimFiles(File dir, int count, Comparator<File> ordering) {
        return trimFiles(dir, acceptAll, count, ordering);
    }

    /**
     * Files sorted first are deleted first: five files with count 3 deletes the first two and
     * returns 3. A null listing, such as a path that is not a directory, returns 0.
     */
    static int trimFiles(File dir, FilenameFilter ff, int count, Comparator<File> ordering) {
        File[] files = dir.listFiles(ff);
        int remaining = 0;
        if (files != null) {
            remaining = files.length;
            Arrays.sort(files, ordering);
            for (File f : files) {
                if (remaining > count) {
                    f.delete();
                    --remaining;
                } else { break; }
            }
        }
        return remaining;
    }

}
