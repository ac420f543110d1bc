/*
 * Builds an identifier in the constructor from a 10-byte block: the current seconds, milliseconds,
 * a sequence number and the process id. It joins the hex of that block with a hash of the
 * ReportConstants key and stores the result in a static field that toString returns. Because that
 * field is static, each new instance replaces the value seen through every instance.
 */
package app.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class DeviceIdGenerator {
  private static final AtomicLong sequence = new AtomicLong(0L);
  private static String cachedId;

  public DeviceIdGenerator(ReportConstants ctx) {
    byte[] buffer = new byte[10];
    Date now = new Date();
    long now_s = now.getTime() / 1000;
    long now_ms = now.getTime() % 1000;
    ByteBuffer tmpBuffer = ByteBuffer.allocate(4);
    // ByteBuffer writes big-endian by default, so bytes 0 to 3 hold the seconds, truncated to int,
    // high byte first.
    tmpBuffer.putInt((int) (now_s));
    tmpBuffer.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) tmpBuffer).position(0);
    byte[] tmpArray = tmpBuffer.array();
    buffer[0] = tmpArray[0];
    buffer[1] = tmpArray[1];
    buffer[2] = tmpArray[2];
    buffer[3] = tmpArray[3];

    tmpBuffer = ByteBuffer.allocate(2);
    // Milliseconds range from 0 to 999 and fit in the short stored in bytes 4 and 5.
    tmpBuffer.putShort((short) (now_ms));
    tmpBuffer.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) tmpBuffer).position(0);
    tmpArray = tmpBuffer.array();
    buffer[4] = tmpArray[0];
    buffer[5] = tmpArray[1];

    // The counter is shared by all instances and starts at 1; only its low 16 bits go into bytes 6
    // and 7, so 65536 is written as 0.
    long count = sequence.incrementAndGet();
    tmpBuffer = ByteBuffer.allocate(2);
    tmpBuffer.putShort((short) (count));
    tmpBuffer.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) tmpBuffer).position(0);
    tmpArray = tmpBuffer.array();
    buffer[6] = tmpArray[0];
    buffer[7] = tmpArray[1];

    // Only the low 16 bits of the process id are kept, for bytes 8 and 9.
    long pid = Integer.valueOf(android.os.Process.myPid()).shortValue();
    tmpBuffer = ByteBuffer.allocate(2);
    tmpBuffer.putShort((short) (pid));
    tmpBuffer.order(ByteOrder.BIG_ENDIAN);
    ((Buffer) tmpBuffer).position(0);
    tmpArray = tmpBuffer.array();
    buffer[8] = tmpArray[0];
    buffer[9] = tmpArray[1];

    String snzrKey = AndroidIds.hash(ctx.getKey());
    String baseId = AndroidIds.toHex(buffer);
    // The substrings need baseId to have at least 20 characters and the key hash at least 12; the
    // result is four upper-cased groups of 12, 4, 4 and 12 characters joined by hyphens.
    cachedId = String.format(Locale.US, "%s-%s-%s-%s", baseId.substring(0, 12),
        baseId.substring(12, 16), baseId.subSequence(16, 20),
        snzrKey.substring(0, 12)).toUpperCase(Locale.US);
  }

  @Override public final String toString() {
    return cachedId;
  }
}
