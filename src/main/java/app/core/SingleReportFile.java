/*
 * Represents a Java report backed by exactly one file, whose name without its last extension is
 * the identifier. Supplied custom keys are copied, and a zero-length file gets the invalid-report
 * keys added on top.
 */
package app.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class SingleReportFile implements Report {
    private final File file;
    private final File[] files;
    private final Map<String, String> customKeys;

    public SingleReportFile(File file) {
        this(file, Collections.<String, String>emptyMap());
    }

    public SingleReportFile(File file, Map<String, String> customKeys) {
        this.file = file;
        this.files = new File[] {file};
        this.customKeys = new HashMap<>(customKeys);
        // putAll overwrites any supplied key with the same name, so for an empty file the
        // invalid-report values win.
        if (this.file.length() == 0) {
            this.customKeys.putAll(ReportKeys.INVALID_REPORT_KEYS);
        }
    }

    @Override
    public final File getFile() {
        return file;
    }

    @Override
    public final File[] getFiles() {
        return files;
    }

    @Override
    public final String getFileName() {
        return file.getName();
    }

    @Override
    public final String getIdentifier() {
        final String fileName = getFileName();
        // For example, report.cls gives report; for a name without a dot, lastIndexOf returns -1
        // and substring throws.
        return fileName.substring(0, fileName.lastIndexOf('.'));
    }

    @Override
    public final Map<String, String> getCustomKeys() {
        return Collections.unmodifiableMap(customKeys);
    }

    @Override
    public final void remove() {
        Assertions.getLogger();
        file.getPath();
        file.delete();
    }

    @Override
    public final ReportType getType() {
        return ReportType.JAVA;
    }
}
