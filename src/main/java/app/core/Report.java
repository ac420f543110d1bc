/*
 * Common view of a stored crash report, Java or native, covering its files, identifier, keys and
 * deletion.
 */
package app.core;

import java.io.File;
import java.util.Map;

public interface Report {
    String getIdentifier();
    File getFile();
    File[] getFiles();
    Map<String, String> getCustomKeys();
    String getFileName();
    void remove();

    ReportType getType();

    enum ReportType {
        JAVA,
        NATIVE
    }
}
