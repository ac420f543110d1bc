/*
 * Wraps one File and moves its whole content in or out in a single call. Reads collect the content
 * in memory in 4096-byte chunks.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the whole content of one file.
 */
final class FileStorage
{
    private final File file;

    FileStorage(File file)
    {
        this.file = file;
    }

    /**
     * Returns null if the file does not exist or cannot be read.
     */
    final byte[] readBytes()
    {
        if (!file.exists())
            return null;
        // Any IOException, including one from a file removed between the exists check and the
        // open, gives null, the same as a missing file.
        try (FileInputStream in = new FileInputStream(file))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    final void writeBytes(byte[] content)
    {
        // FileOutputStream creates or truncates the file, so content replaces what was there. An
        // IOException ends the write without any signal to the caller.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content);
        }
        catch (IOException e)
        {
        }
    }
}
