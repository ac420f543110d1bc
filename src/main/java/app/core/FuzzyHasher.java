/*
 * Computes a piecewise hash of one zip entry by streaming its bytes through a rolling hash over a
 * seven-byte window. Whenever the rolling value hits the trigger for the current block size, a
 * character from a running per-block hash is emitted, giving one signature at the block size and
 * one at double it. If the first signature has fewer than 32 characters, the block size is halved
 * and the entry is read again from a fresh stream. A null entry, a null stream or an I/O failure
 * yields an empty string.
 */
package app.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FuzzyHasher {
    /**
     * Table of 64 characters; each emitted character is picked by a hash value modulo 64.
     */
    private static byte[] alphabet = new byte["ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length()];

    static {
        for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length(); i++) {
            alphabet[i] = (byte) "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(i);
        }
    }

    /**
     * Builds a string from the first count bytes, one char per byte; if the array is shorter than
     * count the result is empty.
     */
    private static String toChars(byte[] bytes, int count) {
        String str = "";
        if (bytes.length >= count) {
            for (int i = 0; i < count; i++) {
                str = str + ((char) bytes[i]);
            }
        }
        return str;
    }

    // Piecewise hash of the entry in the form "blocksize:signature:signature".
    public static String fuzzyHash(ZipFile zipFile, ZipEntry zipEntry) {
        if (zipEntry == null) {
            return "";
        }
        // The caps below keep the indexes at most 63 and 31, so both arrays have room for the
        // trailing character added after the stream ends.
        byte[] signature = new byte[65];
        byte[] doubleSignature = new byte[33];
        // The block size doubles until 64 blocks cover the entry: for 1000 bytes it goes 3, 6, 12,
        // 24 and stops, since 24 × 64 = 1536 is not below 1000. A size of -1 leaves it at 3.
        long blockSize = 3;
        int sigLength = 0;
        int doubleSigLength = 0;
        try {
            long size = zipEntry.getSize();
            while ((blockSize << 6) < size) {
                blockSize <<= 1;
            }
            byte[] buffer = new byte[8192];
            long rollingHash = 0;
            long doubleHash = 671226215;
            long blockHash = 671226215;
            int[] lastBytes = new int[7];
            long position = 0;
            long byteSum = 0;
            long weightedSum = 0;
            long shiftHash = 0;
            boolean done = false;
            while (!done) {
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                if (inputStream == null) {
                    return "";
                }
                long totalRead = 0;
                while (totalRead <= size) {
                    int read = inputStream.read(buffer, 0, 8192);
                    if (read <= 0) {
                        break;
                    }
                    totalRead += read;
                    for (int index = 0; index < read; index++) {
                        int value = buffer[index] & 255;
                        // All sums are kept to 32 bits; byteSum is the sum of the last seven
                        // bytes, with lastBytes used as a circular buffer indexed by position % 7.
                        weightedSum = 0xffffffffL & (weightedSum - byteSum & 0xffffffffL) + (value * 7 & 0xffffffffL);
                        byteSum = (value + byteSum & 0xffffffffL) - lastBytes[(int) (position % 7)] & 0xffffffffL;
                        lastBytes[(int) (position % 7)] = value;
                        shiftHash = (shiftHash << 5 & 0xffffffffL ^ value) & 0xffffffffL;
                        rollingHash = byteSum + weightedSum + shiftHash & 0xffffffffL;
                        blockHash = 0xffffffffL & (16777619L * blockHash & 0xffffffffL ^ value);
                        doubleHash = (16777619L * doubleHash & 0xffffffffL ^ value) & 0xffffffffL;
                        // Once sigLength reaches 63 the index stops advancing, so later triggers
                        // overwrite the last character instead of lengthening the signature.
                        if (rollingHash % blockSize == blockSize - 1) {
                            signature[sigLength] = alphabet[(int) (blockHash % 64)];
                            if (sigLength < 63) {
                                blockHash = 671226215;
                                sigLength++;
                            }
                        }
                        if (rollingHash % (blockSize << 1) == (blockSize << 1) - 1) {
                            doubleSignature[doubleSigLength] = alphabet[(int) (doubleHash % 64)];
                            if (doubleSigLength < 31) {
                                doubleHash = 671226215;
                                doubleSigLength++;
                            }
                        }
                        position++;
                    }
                }
                int nextDoubleSigLength;
                // A trailing character is added only when the rolling hash ends non-zero. The
                // double signature's extra character is counted only if this pass is kept.
                if (rollingHash != 0) {
                    signature[sigLength] = alphabet[(int) (blockHash % 64)];
                    nextDoubleSigLength = doubleSigLength + 1;
                    doubleSignature[doubleSigLength] = alphabet[(int) (doubleHash % 64)];
                    sigLength++;
                } else {
                    nextDoubleSigLength = doubleSigLength;
                }
                // Every accumulator is reset because the entry is re-read from its start with the
                // halved size.
                if (blockSize > 3 && sigLength < 32) {
                    // signature too short: retry with half the block size
                    blockSize /= 2;
                    rollingHash = 0;
                    blockHash = 671226215;
                    lastBytes = new int[7];
                    shiftHash = 0;
                    weightedSum = 0;
                    byteSum = 0;
                    position = 0;
                    doubleHash = 671226215;
                    doubleSigLength = 0;
                    sigLength = 0;
                } else {
                    done = true;
                    doubleSigLength = nextDoubleSigLength;
                }
            }
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
        return "" + blockSize + ":" + toChars(signature, sigLength) + ":" + toChars(doubleSignature, doubleSigLength);
    }
}
