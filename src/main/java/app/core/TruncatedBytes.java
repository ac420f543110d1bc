package app.core;

import java.util.Arrays;

public final class TruncatedBytes extends ProtoLite.BytesBase {

  private final byte[] rawBytes;

  public TruncatedBytes(byte[] bytes) {
    // The base is given only the first 25 bytes; getBytes() returns the whole array.
    super(Arrays.copyOfRange(bytes, 0, 25));
    this.rawBytes = bytes;
  }

  @Override
  final byte[] getBytes() {
    return rawBytes;
  }
}
