/*
 * Represents one report made of several files under a caller-supplied identifier, always tagged as
 * a Java report. The first array element serves as the primary file and supplies the file name,
 * and every instance carries the invalid-report keys.
 */
package app.core;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ArrayReportFiles implements Report {
    private final File[] files;
    private final String identifier;
    private final Map<String, String> customKeys;

    /**
     * The array must have at least one element, because both the file name and the primary file
     * read index zero.
     */
    public ArrayReportFiles(String identifier, File[] files) {
        this.files = files;
        this.customKeys = new HashMap<>(ReportKeys.INVALID_REPORT_KEYS);
        this.identifier = identifier;
    }

    @Override
    public final String getFileName() {
        return files[0].getName();
    }

    @Override
    public final String getIdentifier() {
        return identifier;
    }

    @Override
    public final File getFile() {
        return files[0];
    }

    @Override
    public final File[] getFiles() {
        return files;
    }

    @Override
    public final Map<String, String> getCustomKeys() {
        return Collections.unmodifiableMap(customKeys);
    }

    @Override
    public final void remove() {
        for (File file : files) {
            Assertions.getLogger();
            file.getPath();
            file.delete();
        }
    }

    @Override
    public final ReportType getType() {
        return ReportType.JAVA;
    }
}
