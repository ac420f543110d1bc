/*
 * Inspects files by content: whether one is an APK zip, whether it starts with the zip
 * local-header magic, whether it is one of a set of known signature files, and which of a list of
 * byte-pattern signatures matches its first 512 bytes. All methods are static and stateless apart
 * from the constant reference header restored once in the static initialiser. Read failures of any
 * kind become a negative answer, false or null, rather than an exception, and every opened stream
 * or archive is closed in a finally block.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Helper class for checking file content-based properties (type etc.).
 */
public final class FileChecks
{
    /**
     * Compared byte for byte with the first 68 bytes of a templated signature file.
     */
    private static final byte[]	KNOWN_HEADER;	// restored in the static block
    private static final byte[] ZIP_MAGIC = { 0x50, 0x4b, 0x03, 0x04 };
    
    static
    {
        // 68 reference bytes compared with the start of a signature file.
        // They are stored XOR-ed with a repeating 10-byte pattern and restored here.
        byte[] knownHeader = 
        {
            0x30, 0x67, 0x1C, 0x11, 0x7D, 0x52, 0x01, 0x2D,
            0x0A, 0x39, 0x5C, 0x0E, 0x03, 0x6A, 0x75, 0x42,
            0x75, 0x44, 0x0A, 0x3C, 0x41, 0x65, 0x10, 0x73,
            0x04, 0x40, 0x3C, 0x48, 0x1F, 0x2B, 0x2B, 0x13,
            0x01, 0x1D, 0x7E, 0x23, 0x00, 0x22, 0x1E, 0x23,
            0x3A, 0x16, 0x7E, 0x71, 0x63, 0x23, 0x08, 0x3A,
            0x13, 0x30, 0x3D, 0x01, 0x7E, 0x64, 0x68, 0x24,
            0x15, 0x41, 0x1C, 0x2B, 0x24, 0x17, 0x72, 0x14,
            0x65, 0x5C, 0x09, 0x46
        };

        byte[] randomPattern = 
        {
            0x68, 0x52, 0x53, 0x30, 0x2D, 0x77, 0x41, 0x6C, 0x5A, 0x62
        };

        byte[] hiddenHeader = new byte[knownHeader.length];
        for (int i = 0; i < hiddenHeader.length; i++)
        {
            // Stored byte i is XOR-ed with pattern byte i modulo 10, so indexes 0, 10, 20 and so
            // on all use the first pattern byte; the result keeps the stored table's 68-byte
            // length.
            hiddenHeader[i] = (byte) (knownHeader[i] ^ randomPattern[i % randomPattern.length]);
        }

        KNOWN_HEADER = hiddenHeader;
    }

    /**
     * Check the given file is an actual APK archive.
     * @param file The file to check.
     * @return True to return the file is an APK archive.
     */
    public static final boolean isApkArchive(File file)
    {
        // Stays false unless the archive opens and both entries exist, so every caught exception
        // simply yields false.
        boolean b = false;
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(file);
            // Both the JAR manifest and the Android manifest must be present; a zip or JAR with
            // only one of them is rejected.
            b = zipFile.getEntry("META-INF/MANIFEST.MF") != null &&
                zipFile.getEntry("AndroidManifest.xml") != null;
        }
        catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBkoundsException)
        {
            // ZipFile may fail to open a corrupted archive this way; such a file is not
            // an APK, and it shouldn't crash
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            // from ZipFile constructor
        }
        catch (ZipException zipException)
        {
            // from ZipFile constructor in case of incorrect central directory structure
        }
        catch (IOException ioException)
        {
            // other I/O failures while opening the archive
        }
        finally
        {
            // Closed on every path, including when opening succeeded and the entry lookup threw; a
            // close failure does not change the answer already computed.
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException ioException)
                {
                    // do nothing
                }
            }
        }
        return b;
    }

    /**
     * Checks whether this file contains "PK\3\4" magic bytes at the beginning.
     */

    public static final boolean hasZipHeader(File file)
    {
        // minimum size of zip file with only end of central directory record
        if (file == null || file.length() < 22)
        {
            return false;
        }
        boolean zippedFile = false;
        InputStream is = null;
        // Only the first four bytes are needed for the comparison with ZIP_MAGIC.
        byte[] buffer = new byte[4];
        try
        {
            is = new FileInputStream(file);
            int numReadBytes = 0;
            while (true)
            {
                // read may return fewer bytes than asked, so the loop keeps filling from
                // numReadBytes until four bytes are in or the stream ends; reads of 1 and then 3
                // bytes still fill the buffer.
                int read = is.read(buffer, numReadBytes, buffer.length - numReadBytes);
                if (read == -1)
                {
                    // Reaching end of stream before four bytes leaves zippedFile false.
                    break;
                }
                else
                {
                    numReadBytes += read;
                    if (numReadBytes >= buffer.length)
                    {
                        zippedFile = Arrays.equals(buffer, ZIP_MAGIC);
                        break;
                    }
                }
            }
        }
        // From FileInputStream constructor.
        catch (FileNotFoundException e)
        {
            return false;
        }
        // From InputStream methods.
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
        }
        return zippedFile;
    }

    /**
     * Check the given file is one of the possible signature flat files.
     * Namely both the exact-size signature and a templated one.
     *
     * @param file The file to check.
     * @return True to return the file is a known signature flat file.
     */
    public static final boolean isValidSignatureFile(File file)
    {
        // shortcut - only files of the known signature sizes can match.
        long len = file.length();
        // Only lengths 68 to 128 inclusive, 184 or 308 pass; 100 continues, while 60 and 150
        // return false before the file is opened. A missing file reports length 0 and is rejected
        // here.
        if ((len > 128 ||
            len < 68) &&
            len != 184 &&
            len != 308)
        {
            return false;
        }

        boolean validSignature = false;
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            // The whole file is read into memory; by this point its length is at most 308.
            byte[] buffer = new byte[(int) len];
            int numReadBytes = 0;
            while (true)
            {
                int read = is.read(buffer, numReadBytes, buffer.length - numReadBytes);
                if (read == -1)
                {
                    // A file that yields fewer than len bytes is reported as not valid.
                    return validSignature;
                }
                else
                {
                    numReadBytes += read;
                    if (numReadBytes >= buffer.length)
                    {
                        break;
                    }
                }
            }

            // The two fixed sizes are judged by whole-file digest only and never reach the header
            // comparison below.
            if (len == 184 ||
                len == 308)
            {
                // shortcut: exact match of known files by their SHA-1.
                String shortcut = FileHasher.sha1(buffer);
                // && binds tighter than ||, so a 184-byte file is compared only with the first
                // digest and a 308-byte file only with the second.
                if (len == 184 &&
                    "d27265074c9eac2e2122ed69294dbc4d7cce9141".equals(shortcut) ||
                    len == 308 &&
                    "bec1b52d350d721c7e22a6d4bb0a92909893a3ae".equals(shortcut))
                {
                    return true;
                }
                return validSignature;
            }

            // This is a templated signature file - compare the first part and
            // a trailing character-content.
            byte[] magicBuffer = Arrays.copyOfRange(buffer, 0, 68);
            // Files reaching here are 68 to 128 bytes long, so the 68-byte prefix copied for this
            // comparison always lies inside the buffer.
            if (!Arrays.equals(magicBuffer, KNOWN_HEADER))
            {
                // A header mismatch rejects the file without looking at the trailing bytes.
                return validSignature;
            }

            // Now check whether the remaining bytes are whitespace.
            return isBlankFrom(buffer, 68);
        }
        // From FileInputStream constructor.
        catch (FileNotFoundException e)
        {
            return validSignature;
        }
        // From InputStream methods.
        catch (IOException e)
        {
            return validSignature;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Returns the first signature whose byte patterns all match within the first 512 bytes
     * of the file, or null when none does.
     */
    public static OnlineFile findMatchingSignature(File file, List<ScanItem> signatures)
    {
        if (signatures == null)
        {
            return null;
        }
        // Only the first 512 bytes are ever consulted; a shorter file limits len to its own
        // length, so for a 300-byte file any pattern reaching past byte 300 fails.
        int len = (int) file.length();
        if (len >= 512)
        {
            len = 512;
        }
        RandomAccessFile raf = null;
        try
        {
            try
            {
                raf = new RandomAccessFile(file, "r");
            }
            catch (FileNotFoundException fnfe)
            {
                return null;
            }
            // Items are tried in list order and the first whose patterns all match wins, so
            // earlier items take precedence.
            for (ScanItem item : signatures)
            {
                // an item without patterns ends the search
                if (item.patterns == null || item.patterns.isEmpty())
                {
                    return null;
                }
                try
                {
                    // Every pattern of an item must match; the first failing pattern stops
                    // checking that item.
                    boolean matchSuccessful = true;
                    try
                    {
                        for (SignaturePattern pattern : item.patterns)
                        {
                            if (!matchSuccessful)
                            {
                                break;
                            }
                            if (pattern.absolute)
                            {
                                // The offset holds a little-endian pointer to the compared bytes.
                                final int address = pattern.offset;
                                final byte[] values = pattern.bytes;
                                // Rejects the item when the address plus the pattern length runs
                                // past len.
                                if (address + values.length > len)
                                {
                                    matchSuccessful = false;
                                    break;
                                }
                                raf.seek(address);
                                int pointer = raf.readInt();
                                // Reverses the byte order of the big-endian int from readInt:
                                // bytes 10 00 00 00 read as 0x10000000 and become 16. If the last
                                // of the four bytes is 0x80 or above the result is negative and
                                // the check below rejects it.
                                pointer = ((pointer & 0xff) << 24) | ((pointer & 0x0000ff00) << 8)
                                        | ((pointer & 0x00ff0000) >> 8) | (pointer >>> 24);
                                // The referenced bytes must lie wholly inside the first len bytes;
                                // with len 512, pointer 510 and a 3-byte pattern fails.
                                if (pointer >= 0 && pointer + values.length <= len)
                                // Got the pointer then test the referenced content.
                                for (int i = 0; i < values.length; i++)
                                {
                                    // Compares pattern byte i with the file byte at pointer + i,
                                    // stopping at the first difference.
                                    raf.seek(pointer + i);
                                    if (values[i] != raf.readByte())
                                    {
                                        // No match.
                                        matchSuccessful = false;
                                        break;
                                    }
                                }
                                else
                                {
                                    // No match.
                                    matchSuccessful = false;
                                    break;
                                }
                            }
                            else
                            {
                                // The bytes are compared at the fixed offset.
                                final int offset = pattern.offset;
                                final byte[] values = pattern.bytes;
                                // Same bounds rule as for pointers: offset 508 with four bytes
                                // fits in 512, with five it does not.
                                if (offset >= 0 && offset + values.length <= len)
                                for (int i = 0; i < values.length; i++)
                                {
                                    raf.seek(offset + i);
                                    if (values[i] != raf.readByte())
                                    {
                                        // No match.
                                        matchSuccessful = false;
                                        break;
                                    }
                                }
                                else
                                {
                                    // No match.
                                    matchSuccessful = false;
                                    break;
                                }
                            }
                        }
                    }
                    catch (IndexOutOfBoundsException ioobe)
                    {
                        ioobe.getMessage();
                        // An out-of-range index counts as a mismatch for this item only, and the
                        // search moves on to the next item.
                        matchSuccessful = false;
                    }
                    if (matchSuccessful)
                    {
                        // The result carries the matching item's label, prechecked and online
                        // values together with the file.
                        return new OnlineFile(file, item.label, item.prechecked, item.online);
                    }
                }
                catch (IOException ioe)
                {
                    // An I/O error on any item ends the whole search with null rather than moving
                    // to the next item.
                    return null;
                }
            }
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
        }
        // Reached when no item matched or the list was empty.
        return null;
    }

    /**
     * Return true if all the bytes are blank, starting at a known given
     * anchor.
     *
     * Character detection is limited to an explicit list of whitespace bytes.
     *
     * @param buffer The full extracted buffer.
     * @param anchor The anchor starting point.
     * @return True if the remaining buffer contents until the end are blank.
     */
    private static boolean isBlankFrom(byte[] buffer, int anchor)
    {
        // isValidSignatureFile only calls this with buffers of 68 or more bytes, so the guard does
        // not change its results.
        if (buffer.length < 68)
        {
            return false;
        }
        // Now check whether the remaining bytes are xml linefeeds (and other linefeed types).
        for (int i = anchor; i < buffer.length; i++)
        {
            // Accepts only space, tab, line feed, carriage return and 0x1A; any other byte,
            // including NUL, makes the trailer non-blank.
            if ((buffer[i] == 0x20) ||  // Character.SPACE_SEPARATOR;
                (buffer[i] == 0x09) ||  // Chracter.CONTROL;
                (buffer[i] == 0x0A) ||  // Chracter.CONTROL; Ascii linefeed
                (buffer[i] == 0x0D) ||  // Chracter.CONTROL; Ascii carriage return
                (buffer[i] == 0x1A))    // Chracter.CONTROL; Ascii ctrl-z
            {
                continue;
            }
            return false;
        }
        // An empty trailer, as in a file of exactly 68 bytes, counts as blank.
        return true;
    }
}
