/*
 * Finds an activation key by matching file names against a case-insensitive pattern in three
 * places: the licence search paths, the external storage root (mounted or read-only), and the
 * public Downloads folder. All matches are pooled and sorted newest first. The first capture group
 * that passes DeviceCodeChecker is returned normalized; null means no file matched or no key was
 * valid.
 */
package com.telteno.ms.activation;

import android.os.Environment;

import app.core.DeviceCodeChecker;
import app.core.LicenceSearchPath;
import app.core.StorageContext;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationKeyFetcher {

    /** Tries to fetch valid activation code based on fetchRegex parameter.
     *  @param fetchRegex regular expression 
     */
    public static String findActivationKey(String fetchRegex) {
        // An empty pattern returns null at once; a null argument throws here.
        if (fetchRegex.isEmpty())
            return null;

        List<File> files = new ArrayList<File>();
        final Pattern pattern = Pattern.compile(fetchRegex, Pattern.CASE_INSENSITIVE);

        // Search in the licence search paths
        for (LicenceSearchPath p : LicenceSearchPath.getSearchPaths(MobileSecurityApplication.getAppContext())) {
            // listFiles returns null for a missing or unreadable directory, so each result is
            // checked before it is added.
            File[] files_ = p.directory.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return pattern.matcher(name).matches();
                }
            });
            files.addAll(files_ != null ? Arrays.asList(files_) : new LinkedList<File>());
        }

        // Search in external storage
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            File sdcard = new File(StorageContext.getExternalStoragePath());

            // list matching files under sdcard
            File[] files_ = sdcard.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return pattern.matcher(name).matches();
                }
            });
            files.addAll(files_ != null ? Arrays.asList(files_) : new LinkedList<File>());
        }

        // Search in download dir
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloads != null && downloads.exists()) {
            File[] files_ = downloads.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return pattern.matcher(filename).matches();
                }
            });
            files.addAll(files_ != null ? Arrays.asList(files_) : new LinkedList<File>());
        }

        // Order the files by when they have been at last modified
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // The arguments are swapped, so the order is by descending modification time and
                // the most recently changed file is tried first.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        for (File f : files) {
            // Group 1 of each match is tried in turn; a pattern without a capture group 1 makes
            // group(1) throw IndexOutOfBoundsException.
            Matcher m = pattern.matcher(f.getName());
            while (m.find()) {
                String key = m.group(1);
                if (DeviceCodeChecker.isValidCode(key))
                    return DeviceCodeChecker.normalize(key);
            }
        }

        return null;
    }
}
