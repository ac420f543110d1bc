/*
 * Wraps one file for whole-file reads and writes, and turns scan result codes and scan job states
 * into display labels or small status numbers. The byte methods report failure through their
 * return value (null or false) instead of throwing. Each byte method closes its stream in a
 * finally block whatever happens.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileBlob {
    private File file;

    public FileBlob() {
    }

    /**
     * Values 0 and 6 share the "Unknown" label; any value outside 0 to 6 gets "(unknown)".
     */
    public static String describeResult(int result) {
        switch (result) {
            case 0:
            case 6:
                return "Unknown";
            case 1:
                return "Clean";
            case 2:
                return "Infected - Malware";
            case 3:
                return "Infected - PUA";
            case 4:
                return "Cancelled";
            case 5:
                return "Error";
            default:
                return "(unknown)";
        }
    }

    /**
     * IN_PROGRESS gives 1. A COMPLETED job gives 2 when its resultCode is 0, 4 when it is 103 and
     * 3 for any other code; for example, resultCode 7 yields 3. Every other state gives 0.
     */
    public static int scanResultCode(ScanJob scanJob) {
        if (scanJob.state == QueuedTask.State.IN_PROGRESS) {
            return 1;
        }
        return ((scanJob.state == QueuedTask.State.COMPLETED) && scanJob.resultCode != 0) ? scanJob.resultCode == 103 ? 4 : 3 : scanJob.state == QueuedTask.State.COMPLETED ? 2 : 0;
    }

    public FileBlob(File file) {
        this.file = file;
        this.file.getAbsolutePath();
    }

    /**
     * The array is sized from the file length at call time, cast to int, and filled by a single
     * read call; any exception yields null.
     */
    public final byte[] readBytes() {
        InputStream stream = null;
        int length = (int) this.file.length();
        byte[] bytes = new byte[length];
        try {
            stream = new BufferedInputStream(new FileInputStream(this.file));
            stream.read(bytes, 0, length);
            return bytes;
        } catch (Exception e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final boolean writeBytes(byte[] bytes) {
        OutputStream stream = null;
        try {
            // Opening without append mode replaces existing content; true comes back only after
            // write and flush both succeed.
            stream = new FileOutputStream(this.file);
            stream.write(bytes);
            stream.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
