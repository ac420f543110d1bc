/*
 * Holds a log tag and works out once, at construction, the lowest Android log level that is
 * enabled for it.
 */
package app.core;

import android.util.Log;

public final class TaggedLogger {
  private final LogTagValidator sink;
  private final int loggableLevel;
  private final String tag;
  private final String subTag;

  public TaggedLogger(String tag, String... extraTags) {
    this(tag, "");
  }

  private TaggedLogger(String newTag, String newSubTag) {
    this.subTag = newSubTag;
    this.tag = newTag;
    sink = new LogTagValidator(newTag, (byte) 0);
    int level;
    // Lowest level that is loggable for the tag, or one past ASSERT if none is
    for (level = Log.VERBOSE; level <= Log.ASSERT; level++) {
      if (Log.isLoggable(newTag, level)) {
        break;
      }
    }
    this.loggableLevel = level;
  }

  public final void logWarn(String msg, Object... o) {
  }

  public final void logDebug(String msg, Object... o) {
  }
}
