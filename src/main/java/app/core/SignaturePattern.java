/*
 * Plain holder read by package code; the byte array is kept as passed, not copied.
 */
package app.core;

/**
 * Bytes that a file must hold at an offset of its first 512 bytes; for an absolute pattern the
 * offset holds a little-endian pointer to the bytes instead.
 */
public final class SignaturePattern {
    final boolean absolute;
    final int offset;
    final byte[] bytes;

    public SignaturePattern(boolean absolute, int offset, byte[] bytes) {
        this.absolute = absolute;
        this.offset = offset;
        this.bytes = bytes;
    }
}
