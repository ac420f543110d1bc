/*
 * Stores SessionEvent records in files named sa_<random UUID>_<clock timestamp>.tap. Record-count
 * and size limits come from limits when it is set, and from the superclass otherwise.
 */
package app.core;

import android.content.Context;

import java.util.UUID;

public final class TapLogStore extends FileStore<SessionEvent> {
  StorageSettings limits;

  public TapLogStore(Context context, MetaStore metaStore,
                     RotationPolicy rotation, DataStore ds) {
    super(context, metaStore, rotation, ds);
  }

  @Override public final String createFileName() {
    UUID id = UUID.randomUUID();
    long ts = clock.getTimestamp();
    return new StringBuilder("sa_").append(id.toString()).append("_").append(ts).append(".tap")
        .toString();
  }

  @Override public final int getMaxRecords() {
    // limits is not set by the constructor, so until it is assigned elsewhere the superclass
    // values apply.
    return limits == null ? super.getMaxRecords() : limits.maxRecords;
  }

  @Override public final int getMaxSize() {
    return limits == null ? super.getMaxSize() : limits.maxSize;
  }
}
