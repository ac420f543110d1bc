/*
 * Produces a reduced copy of a zip archive on its own thread and streams it through a pipe. The
 * constructor parses a JSON filter, opens the source zip and keeps only entries matched by file or
 * directory rules. The thread starts only if setup succeeded with at least one entry; otherwise
 * the constructor closes what it opened and throws with an ErrorCode. run then writes each kept
 * entry, cut to its preview length and zero-padded to its original size, followed by the filter's
 * added files, into a ZipOutputStream on the pipe. A consumer must read pipeIn while run writes,
 * because the pipe buffer is bounded.
 */
package app.core;

import android.util.Base64;

import com.telteno.ufo.util.skeletonapk.SkeletonApkException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SkeletonApkBuilder extends Thread {
    private ZipOutputStream zipOut;
    private Vector<ZipEntry> outputEntries = new Vector<>();
    private Vector<IncludedEntry> includedEntries = new Vector<>();
    private Map<String, PreviewFilter> fileFilters = new HashMap<>();
    private Map<String, PreviewFilter> dirFilters = new HashMap<>();
    private Map<String, byte[]> addedFiles = new HashMap<>();
    /**
     * Closing this in run ends the stream seen by readers of pipeIn.
     */
    private PipedOutputStream pipeOut = null;
    public PipedInputStream pipeIn = null;
    private ZipFile sourceZip = null;
    /**
     * Set to a failure code by the constructor during setup, or by run when writing fails.
     */
    public ErrorCode status = ErrorCode.NONE;

    /**
     * Each constant carries a numeric code: 0 for success and a distinct negative value for each
     * failure kind.
     */
    public enum ErrorCode {
        NONE(0),
        FILE_NOT_FOUND(-5001),
        ZIPFILE(-5002),
        IO(-5003),
        FILTER(-5004),
        EMPTY_SKELETON(-5005);

        private int code;

        ErrorCode(int code) {
            this.code = code;
        }
    }

    /**
     * Writes length zero bytes into the current entry in chunks of up to 64000: 150000 goes out as
     * 64000, 64000 and 22000, and a length of zero or less writes nothing.
     */
    private long writeZeroPadding(long length) throws IOException {
        long written = 0;
        byte[] zeros = new byte[64000];
        while (written < length) {
            int min = (int) Math.min(length - written, 64000L);
            this.zipOut.write(zeros, 0, min);
            written += min;
        }
        return written;
    }

    final class PreviewFilter {
        /**
         * Maximum number of bytes copied from an entry before zero padding starts; 0 copies the
         * whole entry.
         */
        public int previewLevel = 0;

        public PreviewFilter(int previewLevel) {
            this.previewLevel = previewLevel;
        }
    }

    public SkeletonApkBuilder(File file, String filter) throws SkeletonApkException {
        setName("SkeletonApkWorker/" + getName());
        this.status = ErrorCode.NONE;
        try {
            this.pipeOut = new PipedOutputStream();
            // The pipe buffer holds 128000 bytes, so writes in run block until the reader drains
            // it.
            this.pipeIn = new PipedInputStream(this.pipeOut, 128000);
            applyFilter(filter);
            // FileNotFoundException and ZipException are both IOExceptions, so their handlers must
            // stay ahead of the IOException one to keep their own codes.
            this.sourceZip = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = this.sourceZip.entries();
            while (entries.hasMoreElements()) {
                IncludedEntry included = matchEntry(entries.nextElement());
                if (included != null) {
                    this.includedEntries.add(included);
                }
            }
        } catch (FileNotFoundException e) {
            this.status = ErrorCode.FILE_NOT_FOUND;
        } catch (ZipException e) {
            this.status = ErrorCode.ZIPFILE;
        } catch (IOException e) {
            this.status = ErrorCode.IO;
        } catch (JSONException e) {
            this.status = ErrorCode.FILTER;
        }
        // A filter that parses but matches no entry also fails, with EMPTY_SKELETON.
        if (this.status == ErrorCode.NONE && this.includedEntries.size() == 0) {
            this.status = ErrorCode.EMPTY_SKELETON;
        }
        if (this.status != ErrorCode.NONE) {
            ZipOutputStream zipOutputStream = this.zipOut;
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            PipedOutputStream pipedOutputStream = this.pipeOut;
            if (pipedOutputStream != null) {
                try {
                    pipedOutputStream.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            ZipFile zipFile = this.sourceZip;
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            throw new SkeletonApkException(this.status, "SkeletonAPK init failed");
        }
        // The thread starts inside the constructor, so run can begin before the caller holds the
        // object.
        start();
    }

    /**
     * Expects an "APK" object whose "include" array holds items with "file" (exact entry name) or
     * "dir" (prefix, lower-cased), each with an optional "preview" byte count, and whose "add"
     * array holds "file" names with base64 "content". An item with both keys counts as a file
     * rule.
     */
    private void applyFilter(String filter) throws JSONException {
        JSONObject root = new JSONObject(filter);
        if (root.has("APK")) {
            JSONObject apk = root.getJSONObject("APK");
            if (apk.has("include")) {
                JSONArray includes = apk.getJSONArray("include");
                for (int i = 0; i < includes.length(); i++) {
                    JSONObject include = includes.getJSONObject(i);
                    if (include.has("file")) {
                        this.fileFilters.put(include.getString("file"), new PreviewFilter(include.optInt("preview", 0)));
                    } else if (include.has("dir")) {
                        String lowerCase = include.getString("dir").toLowerCase();
                        this.dirFilters.put(lowerCase, new PreviewFilter(include.optInt("preview", 0)));
                    }
                }
            }
            if (apk.has("add")) {
                JSONArray additions = apk.getJSONArray("add");
                for (int i = 0; i < additions.length(); i++) {
                    JSONObject addition = additions.getJSONObject(i);
                    if (addition.has("file")) {
                        // Without "content" the fixed default string is decoded; flag 0 selects
                        // default base64 decoding. A repeated name keeps its last content.
                        this.addedFiles.put(addition.getString("file"), Base64.decode(addition.optString("content", "ZWNmNDBiMTRhNDI4MDY5NzkyZWE2ZWQ5NTViYjM2MjhjMWM2YWUyYg=="), 0));
                    }
                }
            }
        }
        // At least one include rule is required; added files alone make the constructor report
        // FILTER.
        if (this.dirFilters.size() == 0 && this.fileFilters.size() == 0) {
            throw new JSONException("badly formed skeleton apk filter");
        }
    }

    /**
     * An exact, case-sensitive file rule is checked first. Otherwise the lower-cased name is
     * tested against each directory prefix, and when several match, the first reached in HashMap
     * iteration order wins. Returns null when nothing matches.
     */
    private IncludedEntry matchEntry(ZipEntry zipEntry) {
        String name = zipEntry.getName();
        if (this.fileFilters.containsKey(zipEntry.getName())) {
            return new IncludedEntry(this.fileFilters.get(name), zipEntry);
        }
        for (String dir : this.dirFilters.keySet()) {
            if (name.toLowerCase().startsWith(dir)) {
                return new IncludedEntry(this.dirFilters.get(dir), zipEntry);
            }
        }
        return null;
    }

    @Override
    public final void run() {
        try {
            byte[] buffer = new byte[64000];
            // every entry gets the same fixed timestamp
            Calendar calendar = new GregorianCalendar(2000, 1, 1, 1, 1, 1);
            this.zipOut = new ZipOutputStream(this.pipeOut);
            for (IncludedEntry included : this.includedEntries) {
                included.entry.getName();
                ZipEntry source = included.entry;
                // Only the name and time are set on the new entry, so no other attributes of the
                // source entry are written.
                ZipEntry target = new ZipEntry(source.getName());
                target.setTime(calendar.getTimeInMillis());
                this.zipOut.putNextEntry(target);
                InputStream inputStream = this.sourceZip.getInputStream(source);
                int previewLimit = included.preview.previewLevel;
                int written = 0;
                boolean truncated = false;
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read < 0 || truncated) {
                        break;
                    }
                    // Example: with a preview of 100 and a 5000-byte entry, the first read is cut
                    // to 100 bytes and 4900 zero bytes follow; the next pass reads once more and
                    // then stops.
                    if (previewLimit > 0) {
                        read = Math.min(read, previewLimit - written);
                    }
                    this.zipOut.write(buffer, 0, read);
                    written += read;
                    if (previewLimit > 0 && written >= previewLimit) {
                        // the rest of the entry is replaced by zeros of the original size
                        truncated = true;
                        writeZeroPadding(source.getSize() - written);
                    }
                }
                this.zipOut.closeEntry();
                this.outputEntries.add(target);
            }
            // Added files follow all copied entries, in HashMap iteration order.
            for (String name : this.addedFiles.keySet()) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(calendar.getTimeInMillis());
                this.zipOut.putNextEntry(entry);
                byte[] content = this.addedFiles.get(name);
                this.zipOut.write(content, 0, content.length);
                this.zipOut.closeEntry();
                this.outputEntries.add(entry);
            }
            // finish writes the zip's closing directory; closing pipeOut afterwards signals end of
            // stream to the reader.
            this.zipOut.finish();
        } catch (IOException e) {
            this.status = ErrorCode.IO;
            // streams are closed below
        } finally {
            ZipOutputStream zipOutputStream = this.zipOut;
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            PipedOutputStream pipedOutputStream = this.pipeOut;
            if (pipedOutputStream != null) {
                try {
                    pipedOutputStream.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            ZipFile zipFile = this.sourceZip;
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Pairs a source entry with the preview rule that selected it.
     */
    final class IncludedEntry {
        final PreviewFilter preview;
        final ZipEntry entry;

        IncludedEntry(PreviewFilter previewFilter, ZipEntry zipEntry) {
            this.preview = previewFilter;
            this.entry = zipEntry;
        }
    }
}
