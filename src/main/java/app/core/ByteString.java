/*
 * Wraps a byte array as a value compared by content, with a hash computed on first use and cached;
 * instances come from copying a leading slice of an array or from a string's UTF-8 bytes.
 */
package app.core;

import java.io.UnsupportedEncodingException;

final class ByteString {
  static {
    new ByteString(new byte[] {});
  }

  final byte[] data;

  /**
   * Zero means the hash has not been computed yet; volatile lets a value stored by one thread be
   * seen by others, and a race only computes the same number twice.
   */
  private volatile int hash = 0;

  private ByteString(byte[] data) {
    this.data = data;
  }

  /**
   * The offset argument is used as the number of leading bytes to copy, so copyFrom(b, 3) keeps
   * b[0..2]; a value above b.length makes arraycopy throw.
   */
  public static ByteString copyFrom(byte[] data, int offset) {
    byte[] copy = new byte[offset];
    System.arraycopy(data, 0, copy, 0, offset);
    return new ByteString(copy);
  }

  public static ByteString encodeUtf8(String input) {
    try {
      byte[] raw = input.getBytes("UTF-8");
      return new ByteString(raw);
    } catch (UnsupportedEncodingException uee) {
      throw new RuntimeException("UTF-8 not supported.", uee);
    }
  }

  @Override public final boolean equals(Object object) {
    boolean retVal = this == object;

    if (!retVal && object instanceof ByteString) {
      ByteString other = (ByteString) object;

      if (data.length == other.data.length) {
        byte[] these = data;
        byte[] those = other.data;

        // retVal is still false here, so the first differing byte ends the comparison with false.
        for (int i = 0, len = these.length; i < len; ++i) {
          if (these[i] != those[i]) {
            return retVal;
          }
        }

        retVal = true;
      }
    }
    return retVal;
  }

  @Override public final int hashCode() {
    int retVal = hash;

    if (retVal == 0) {
      byte[] these = data;
      // The hash is seeded with the length: for bytes {1, 2} it is 2*31+1 = 63, then 63*31+2 =
      // 1955.
      retVal = these.length;

      for (int i = 0, len = these.length; i < len; ++i) {
        retVal = retVal * 31 + these[i];
      }
      // A computed 0 is stored as 1, so the cache never holds 0 and is not recomputed on every
      // call.
      retVal = retVal == 0 ? 1 : retVal;
      hash = retVal;
    }

    return retVal;
  }
}
