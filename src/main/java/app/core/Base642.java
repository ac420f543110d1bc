/*
 * Encodes bytes into Base64-style text using the alphabet table and a padding byte, and decodes
 * such text back. decode first replaces '@' with the plus sign, then passes the bytes to
 * decodeBytes. decodeBytes strips trailing padding, skips whitespace and rejects bad characters.
 * encode works on its own and turns each three input bytes into four output characters.
 */
package app.core;

public final class Base642 {
  /**
   * Indexed by a 6-bit value from 0 to 63 to give the output byte for that value.
   */
  private static final byte[] alphabet = {
    (byte) 65, (byte) 66, (byte) 67, (byte) 68, (byte) 69, (byte) 70, (byte) 71, (byte) 72,
    (byte) 73, (byte) 74, (byte) 75, (byte) 76, (byte) 77, (byte) 78, (byte) 79, (byte) 80,
    (byte) 81, (byte) 82, (byte) 83, (byte) 84, (byte) 85, (byte) 86, (byte) 87, (byte) 88,
    (byte) 89, (byte) 90, (byte) 97, (byte) 98, (byte) 99, (byte) 100, (byte) 101, (byte) 102,
    (byte) 103, (byte) 104, (byte) 105, (byte) 106, (byte) 107, (byte) 108, (byte) 109,
    (byte) 110, (byte) 111, (byte) 112, (byte) 113, (byte) 114, (byte) 115, (byte) 116,
    (byte) 117, (byte) 118, (byte) 119, (byte) 120, (byte) 121, (byte) 122, (byte) 48,
    (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte) 56,
    (byte) 57, (byte) 43, (byte) 47
  };

  public static String decodeString(String str) {
    byte[] decoded = decode(str);
    return decoded == null ? null : new String(decoded);
  }

  public static byte[] decode(String str) {
    byte[] bytes = null;
    if (str != null) {
      // Input that already holds a plus sign is rejected, so that character reaches decodeBytes
      // only through the '@' replacement.
      if (str.contains("+")) {
        throw new IllegalArgumentException("Invalid Base64 encoded character");
      }
      bytes = decodeBytes(str.replace('@', '+').getBytes());
    }
    return bytes;
  }

  public static String encode(byte[] source) {
    int actualLen = 0;
    // Null or empty input gives null, not an empty string.
    if (!(source == null || source.length == 0)) {
      if (source != null) {
        int i;
        int sourceSize = source.length;
        // Example: 5 bytes leave a remainder of 2, so padSize is 1, actualSize is 6 and b64Size is
        // 8.
        int padSize = sourceSize % 3 == 0 ? 0 : 3 - (sourceSize % 3);
        int actualSize = padSize + sourceSize;
        int b64Size = (actualSize / 3) << 2;
        byte[] b64 = new byte[b64Size];
        if (b64Size > 0) {
          byte[] sixBits = new byte[4];
          for (i = 0; i < sourceSize; ) {
            int sourceIndex = i + 1;
            // Packs up to three bytes into a 24-bit value. Bytes missing at the end stay zero, so
            // the last indexes are built from zero bits.
            int bytes = (source[i] & 255) << 16;
            int remaining = sourceSize - i;
            if (remaining > 1) {
              i = sourceIndex + 1;
              bytes |= (source[sourceIndex] & 255) << 8;
            } else {
              i = sourceIndex;
            }
            if (remaining > 2) {
              int i2 = i + 1;
              bytes |= source[i] & 255;
              i = i2;
            }
            // Splits the 24 bits into four indexes, most significant first. Each index is masked
            // to 0..63, so the alphabet lookup stays in range.
            sixBits[3] = (byte) (63 & (bytes >>> 18));
            sixBits[2] = (byte) (63 & (bytes >>> 12));
            sixBits[1] = (byte) (63 & (bytes >>> 6));
            sixBits[0] = (byte) (bytes & 63);
            sourceIndex = actualLen + 1;
            b64[actualLen] = alphabet[sixBits[3]];
            actualLen = sourceIndex + 1;
            b64[sourceIndex] = alphabet[sixBits[2]];
            sourceIndex = actualLen + 1;
            b64[actualLen] = alphabet[sixBits[1]];
            actualLen = sourceIndex + 1;
            b64[sourceIndex] = alphabet[sixBits[0]];
          }
          // The characters built from the zero-filled missing bytes are overwritten with padding
          // byte 61, one for each missing input byte.
          if (padSize == 2) {
            b64[b64Size - 1] = (byte) 61;
            b64[b64Size - 2] = (byte) 61;
          } else if (padSize == 1) {
            b64[b64Size - 1] = (byte) 61;
          }
        }
        return new String(b64);
      } else {
        return null;
      }
    }
    return null;
  }

  private static byte[] decodeBytes(byte[] source) {
    byte[] decoded;
    int sourceLen;
    byte value;
    if (source == null) {
      decoded = null;
    } else {
      int i;
      int padSize = 0;
      // Counts trailing padding bytes and shortens the length to exclude them, so the loops below
      // never see that padding.
      for (sourceLen = source.length;
          sourceLen > 0 && source[sourceLen - 1] == (byte) 61;
          sourceLen--) {
        padSize++;
      }
      if (padSize > 2) {
        throw new IllegalArgumentException("Padding bytes size exceeds the maximum of 2 bytes");
      }
      // An upper bound on the output. Example: 8 characters with one padding byte give sourceLen 7
      // and room for 5 bytes. Any extra room is trimmed at the end.
      byte[] tempBuf = new byte[((sourceLen * 3) / 4)];
      if (tempBuf.length > 0) {
        int encodedCharPos = 0;
        byte[] sextetBuf = new byte[4];
        int bytesDecoded = 0;
        i = sourceLen;
        // Each pass collects up to four sextets and consumes characters until it has four or
        // reaches sourceLen. i drops by four per pass, which gives enough passes because every
        // pass except the last consumes at least four characters.
        while (i > 0) {
          int encodedByte;
          int sextetBufPos = 0;
          while (sextetBufPos < 4 && encodedCharPos < sourceLen) {
            value = source[encodedCharPos];
            encodedCharPos++;
            // -2 marks whitespace to skip, -1 an invalid character, 65 padding
            encodedByte = -2;
            if (value >= (byte) 65 && value <= (byte) 90) {
              encodedByte = value - 65;
            } else if (value >= (byte) 97 && value <= (byte) 122) {
              encodedByte = (value - 97) + 26;
            } else if (value >= (byte) 48 && value <= (byte) 57) {
              encodedByte = (value - 48) + 52;
            } else if (value == (byte) 43) {
              encodedByte = 62;
            } else if (value == (byte) 47) {
              encodedByte = 63;
            } else if (value == (byte) 61) {
              encodedByte = 65;
            } else if ((value < (byte) 9 || value > (byte) 13)
                && value != (byte) 32
                && value != (byte) 26) {
              encodedByte = -1;
            }
            if (encodedByte == -1) {
              throw new IllegalArgumentException("Invalid Base64 encoded character");
            }
            // Trailing padding was already cut off above, so a padding byte found here lies inside
            // the data.
            if (encodedByte == 65) {
              throw new IllegalArgumentException(
                  "Padding character present before end of the encoded data");
            }
            if (encodedByte != -2) {
              sextetBufPos++;
              sextetBuf[sextetBufPos - 1] = (byte) encodedByte;
            }
          }
          // Two, three or four sextets give one, two or three bytes, and a single leftover sextet
          // is dropped.
          if (sextetBufPos > 1 && sextetBufPos <= 4) {
            encodedByte = bytesDecoded + 1;
            tempBuf[encodedByte - 1] =
                (byte) (sextetBuf[0] << 2 | (sextetBuf[1] & 48) >>> 4);
            if (encodedByte < tempBuf.length) {
              encodedByte++;
              tempBuf[encodedByte - 1] =
                  (byte) ((sextetBuf[1] & 15) << 4 | (sextetBuf[2] & 60) >>> 2);
            }
            if (encodedByte < tempBuf.length) {
              encodedByte++;
              tempBuf[encodedByte - 1] = (byte) ((sextetBuf[2] & 3) << 6 | sextetBuf[3] & 63);
            }
            // Adds sextetBufPos minus one. A short final group may also write bytes taken from
            // sextets the previous group left in sextetBuf, but those lie beyond bytesDecoded and
            // the copy below cuts them off.
            bytesDecoded = (sextetBufPos + bytesDecoded) - 1;
          }
          i -= 4;
        }
        i = bytesDecoded;
      } else {
        // With no room for any byte, for example a single character or nothing but padding, the
        // result is an empty array.
        i = 0;
      }
      decoded = new byte[i];
      System.arraycopy(tempBuf, 0, decoded, 0, i);
    }
    return decoded;
  }
}
