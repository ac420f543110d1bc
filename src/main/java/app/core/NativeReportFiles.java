/*
 * Represents a native report as a directory: its name is the identifier and its current children
 * are the report files, while the file name, primary file and custom keys are all null.
 */
package app.core;

import java.io.File;
import java.util.Map;

final class NativeReportFiles implements Report {
    private final File root;

    public NativeReportFiles(File root) {
        this.root = root;
    }

    @Override
    public final File getFile() {
        return null;
    }

    @Override
    public final File[] getFiles() {
        return root.listFiles();
    }

    @Override
    public final String getFileName() {
        return null;
    }

    @Override
    public final Map<String, String> getCustomKeys() {
        return null;
    }

    @Override
    public final String getIdentifier() {
        return root.getName();
    }

    @Override
    public final void remove() {
        // Children are deleted first because File.delete does not remove a non-empty directory,
        // and listFiles returns null unless root is a readable directory.
        for (File file : root.listFiles()) {
            Assertions.getLogger();
            file.getPath();
            file.delete();
        }
        Assertions.getLogger();
        root.delete();
    }

    @Override
    public final ReportType getType() {
        return ReportType.NATIVE;
    }
}
