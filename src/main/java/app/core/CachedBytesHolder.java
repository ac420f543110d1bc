/*
 * Lazily computes a subclass's byte array and holds it only weakly, so it can be collected and is
 * recomputed on a later getBytes call.
 */
package app.core;

import java.lang.ref.WeakReference;

abstract class CachedBytesHolder extends ProtoLite.BytesBase {
  private static final WeakReference<byte[]> NULL_REF = new WeakReference<byte[]>(null);
  private WeakReference<byte[]> cachedBytes = NULL_REF;

  CachedBytesHolder(byte[] value) {
    super(value);
  }

  @Override
  final byte[] getBytes() {
    // The lock stops two threads from computing and storing separate copies at once.
    synchronized (this) {
      byte[] data = cachedBytes.get();
      if (data == null) {
        data = computeBytes();
        cachedBytes = new WeakReference<byte[]>(data);
      }
      return data;
    }
  }

  protected abstract byte[] computeBytes();
}
