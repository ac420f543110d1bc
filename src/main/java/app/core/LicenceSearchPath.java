/*
 * getSearchPaths wraps each folder that the context reports in a LicenceSearchPath and returns
 * them as an array whose order is the search order. The class itself only carries the folder.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder searched for a licence or activation-key file: first the app's own files folder, then
 * its folder on shared storage when that is there.
 */
public final class LicenceSearchPath {
    public final File directory;

    LicenceSearchPath(File directory) {
        this.directory = directory;
    }

    public static LicenceSearchPath[] getSearchPaths(Context context) {
        List<LicenceSearchPath> paths = new ArrayList<>();
        paths.add(new LicenceSearchPath(context.getFilesDir()));
        // getExternalFilesDir returns null when shared storage is not mounted, so the array then
        // holds a single entry.
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            paths.add(new LicenceSearchPath(external));
        }
        return paths.toArray(new LicenceSearchPath[0]);
    }
}
