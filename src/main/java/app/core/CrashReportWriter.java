/*
 * Serializes crash reports and related records into a ProtoWriter as protobuf-style wire data,
 * where each tag is the field number shifted left three bits OR'ed with the wire type. Every
 * length-delimited message is preceded by its byte length. So each writer first totals its fields
 * with ProtoWriter.varintSize, uint64FieldSize and the sizeOf helpers, writes that length, then
 * writes the same fields. The sizeOf helpers mirror writeThread, writeStackFrame and the
 * cause-chain loop, so any change to what one writes must be matched in its size counterpart.
 * Single-byte booleans and fixed32 floats go straight into the writer's buffer, flushing when
 * position reaches 4096. All methods are static and share only the two constant strings.
 */
package app.core;

import android.app.ActivityManager;

import com.telteno.common.FileUtility;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Low-level serialization of crash and related reports into a stream of {@link ProtoWriter}.
 * <p>
 * This class manages the structural details of the report data structure.
 * </p>
 */
final class CrashReportWriter {
    /**
     * Fixed payload "0" written twice into the constant zero block of every crash report, and
     * counted the same way in sizeOfThreadSection.
     */
    private static final ByteString zeroId = ByteString.encodeUtf8("0");
    /**
     * Constant label written as field 8 of the app record whenever a Unity version is supplied.
     */
    private static final ByteString unityName = ByteString.encodeUtf8("Unity");

    /**
     * Writes three top-level fields with no enclosing length: the session id as field 1, the app
     * id as field 2 and the timestamp as field 3, so the argument order differs from the field
     * order.
     */
    public static void writeIdAndTime(ProtoWriter out, String appId, String sessionId, long timeMillis)
            throws IOException {
        out.writeBytesField(1, ByteString.encodeUtf8(sessionId));
        out.writeBytesField(2, ByteString.encodeUtf8(appId));
        // 24 is (3 << 3) | 0, the tag of field 3 as a varint; writeVarint64 is used so millisecond
        // times beyond the 32-bit range are written whole.
        out.writeVarint32(24);
        out.writeVarint64(timeMillis);
    }

    /**
     * Writes field 7 as a nested message describing the app: app id, version code, package name, a
     * nested version-name message, process name, an optional Unity label and version, and the pid.
     * Only unityVersion is checked for null here.
     */
    public static void writeAppCrash(ProtoWriter out, String appId, String versionName, String versionCode,
            String packageName, String processName, int pid, String unityVersion)
            throws IOException {
        ByteString appIdBytes = ByteString.encodeUtf8(appId);
        ByteString versionNameBytes = ByteString.encodeUtf8(versionName);
        ByteString versionCodeBytes = ByteString.encodeUtf8(versionCode);
        ByteString packageNameBytes = ByteString.encodeUtf8(packageName);
        ByteString processNameBytes = ByteString.encodeUtf8(processName);
        ByteString unityVersionBytes = null;
        if (unityVersion != null) {
            unityVersionBytes = ByteString.encodeUtf8(unityVersion);
        }
        
        // 58 is (7 << 3) | 2: field 7 as a length-delimited message, whose byte length must follow
        // before any of its content.
        out.writeVarint32(58);
        // Sum of every field written below, each as tag bytes plus length prefix plus payload;
        // only the byte count of a tag matters and every tag here is under 128, so each costs one
        // byte. Example: app id "abc" adds 1 + 1 + 3 = 5 bytes.
        int packageSize = 0;
        packageSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(appIdBytes.data.length) + appIdBytes.data.length;
        packageSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(versionCodeBytes.data.length) + versionCodeBytes.data.length;
        packageSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(packageNameBytes.data.length) + packageNameBytes.data.length;
        int versionSize = ProtoWriter.varintSize(8) + ProtoWriter.varintSize(versionNameBytes.data.length) + versionNameBytes.data.length;
        // The version name sits in its own message, so it is counted twice over: once inside
        // versionSize, then as a tag, the length of versionSize and versionSize itself.
        packageSize += ProtoWriter.varintSize(40) + ProtoWriter.varintSize(versionSize) + versionSize;  // nested version message
        packageSize += ProtoWriter.varintSize(48) + ProtoWriter.varintSize(processNameBytes.data.length) + processNameBytes.data.length;
        if (unityVersion != null) {
            packageSize += ProtoWriter.varintSize(64) + ProtoWriter.varintSize(unityName.data.length) + unityName.data.length;
            packageSize += ProtoWriter.varintSize(72) + ProtoWriter.varintSize(unityVersionBytes.data.length) + unityVersionBytes.data.length;
        }
        // A negative pid is sign-extended to 64 bits on the wire and takes ten varint bytes, so
        // its size is fixed at 10 instead of being asked of varintSize.
        packageSize += ProtoWriter.varintSize(80) + (pid >= 0 ? ProtoWriter.varintSize(pid) : 10);
        // This length must equal exactly the bytes produced by the writes below; any difference
        // would shift every later field for a reader.
        out.writeVarint32(packageSize);
        out.writeBytesField(1, appIdBytes);
        out.writeBytesField(2, versionCodeBytes);
        out.writeBytesField(3, packageNameBytes);

        // 42 is (5 << 3) | 2, opening the nested version message counted as versionSize above.
        out.writeVarint32(42);
        // Recomputed to the same value as versionSize; packageSize is reused as scratch because
        // the outer length has already been written.
        packageSize = 0;
        packageSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(versionNameBytes.data.length) + versionNameBytes.data.length;
        out.writeVarint32(packageSize);
        out.writeBytesField(1, versionNameBytes);

        out.writeBytesField(6, processNameBytes);
        if (unityVersion != null) {
            out.writeBytesField(8, unityName);
            out.writeBytesField(9, unityVersionBytes);
        }
        // 80 is (10 << 3) | 0, the pid as a varint field.
        out.writeVarint32(80);
        if (pid >= 0) {
            out.writeVarint32(pid);
        } else {
            // negative values take the full ten bytes of a 64-bit varint
            out.writeVarint64(pid);
        }
    }

    /**
     * Writes field 8 (tag 66 = (8 << 3) | 2) as a message holding the constant 3 in field 1, the
     * name and value strings in fields 2 and 3, and the public flag as a one-byte boolean in field
     * 4.
     */
    public static void writeFlagRecord(ProtoWriter out, String name, String value, boolean isPublic)
            throws IOException {
        ByteString nameBytes = ByteString.encodeUtf8(name);
        ByteString valueBytes = ByteString.encodeUtf8(value);
        out.writeVarint32(66);
        int packageSize = 0;
        // The constant 3 fits in one byte, so field 1 costs one tag byte plus one value byte.
        packageSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(3);
        packageSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(nameBytes.data.length) + nameBytes.data.length;
        packageSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(valueBytes.data.length) + valueBytes.data.length;
        // A boolean varint is always exactly one byte, 0 or 1.
        packageSize += ProtoWriter.varintSize(32) + 1;
        out.writeVarint32(packageSize);
        out.writeVarint32((1 << 3) | 0);
        out.writeVarint32(3);
        out.writeBytesField(2, nameBytes);
        out.writeBytesField(3, valueBytes);
        out.writeVarint32((4 << 3) | 0);
        byte publicByte = (byte) (isPublic ? 1 : 0);
        // single raw byte, flushing first when the 4096-byte buffer is full
        if (out.position == 4096) {
            out.flushBuffer();
        }
        // Stored directly into the buffer after the full-buffer check, then position moves past it
        // so the next write continues after it.
        out.buffer[out.position++] = publicByte;
    }

    /**
     * Writes field 9 (tag 74 = (9 << 3) | 2) describing the running process: importance, optional
     * package name, pid, uptime, session time, a foreground flag, one entry per session id, the
     * session state, and an optional screen summary and Unity version. The size pass and the write
     * pass each walk sessionIds, so the map must not change between them.
     */
    public static void writeProcessDetails(ProtoWriter out, int importance, String packageName, int pid,
            long uptime, long sessionTime, boolean isForeground, Map<Identifiers.FrameKey, String> sessionIds,
            int sessionState, String screenSummary, String unityVersion)
            throws IOException {
        ByteString packageNameBytes = null;
        if (packageName != null) {
            packageNameBytes = ByteString.encodeUtf8(packageName);
        }
        ByteString unityVersionBytes = null;
        if (unityVersion != null) {
            unityVersionBytes = ByteString.encodeUtf8(unityVersion);
        }
        ByteString screenSummaryBytes = null;
        if (screenSummary != null) {
            screenSummaryBytes = ByteString.encodeUtf8(screenSummary);
        }

        out.writeVarint32(74);
        int packageSize = 0;
        // Negative importance values cost ten bytes, matching the writeVarint64 branch below.
        packageSize += ProtoWriter.varintSize(24) + (importance >= 0 ? ProtoWriter.varintSize(importance) : 10);
        if (packageName != null) {
            packageSize += ProtoWriter.varintSize(32) + ProtoWriter.varintSize(packageNameBytes.data.length) + packageNameBytes.data.length;
        }
        packageSize += ProtoWriter.varintSize(40) + ProtoWriter.varintSize(pid);
        // uint64FieldSize counts the tag and the 64-bit varint together, matching the
        // tag-plus-writeVarint64 pairs written for fields 6 and 7.
        packageSize += ProtoWriter.uint64FieldSize(6, uptime);
        packageSize += ProtoWriter.uint64FieldSize(7, sessionTime);
        // Field 10 is the foreground boolean: one tag byte and one value byte.
        packageSize += ProtoWriter.varintSize(80) + 1;
        if (sessionIds != null) {
            // Each session id becomes a nested entry at field 11, with the key's numeric id in
            // field 1 and the id string in field 2. The sum does not depend on order, so only the
            // set of entries has to match the later write loop.
            for (Map.Entry<Identifiers.FrameKey, String> e : sessionIds.entrySet()) {
                Identifiers.FrameKey key = e.getKey();
                String id = e.getValue();
                int itemenSize = 0;
                int labelKey = key.id;
                // A negative key id again costs ten bytes; for example id 5 costs 1 + 1 = 2 bytes
                // and id -1 costs 1 + 10 = 11.
                itemenSize += ProtoWriter.varintSize(8) + (labelKey >= 0 ? ProtoWriter.varintSize(labelKey) : 10);
                ByteString idBytes = ByteString.encodeUtf8(id);
                itemenSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(idBytes.data.length) + idBytes.data.length;
                packageSize += ProtoWriter.varintSize(88) + ProtoWriter.varintSize(itemenSize) + itemenSize;
            }
        }
        packageSize += ProtoWriter.varintSize(96) + ProtoWriter.varintSize(sessionState);
        if (screenSummary != null) {
            packageSize += ProtoWriter.varintSize(104) + ProtoWriter.varintSize(screenSummaryBytes.data.length) + screenSummaryBytes.data.length;
        }
        if (unityVersion != null) {
            packageSize += ProtoWriter.varintSize(112) + ProtoWriter.varintSize(unityVersionBytes.data.length) + unityVersionBytes.data.length;
        }
        out.writeVarint32(packageSize);

        // Field 3 as a varint; for negatives, writeVarint64 emits the ten-byte form counted above.
        out.writeVarint32((3 << 3) | 0);
        if (importance >= 0) {
            out.writeVarint32(importance);
        } else {
            out.writeVarint64(importance);
        }
        if (packageName != null) {
            out.writeBytesField(4, packageNameBytes);
        }
        out.writeVarint32((5 << 3) | 0);
        out.writeVarint32(pid);
        out.writeVarint32((6 << 3) | 0);
        out.writeVarint64(uptime);
        out.writeVarint32((7 << 3) | 0);
        out.writeVarint64(sessionTime);
        out.writeVarint32((10 << 3) | 0);
        byte foregroundByte = (byte) (isForeground ? 1 : 0);
        // Same flush-then-store pattern as the boolean in writeFlagRecord.
        if (out.position == 4096) {
            out.flushBuffer();
        }
        out.buffer[out.position++] = foregroundByte;
        if (sessionIds != null)
        for (Map.Entry<Identifiers.FrameKey, String> e : sessionIds.entrySet()) {
            // 90 is (11 << 3) | 2; the entry size is recomputed here from the same key and value,
            // so the written length matches what was summed into packageSize.
            out.writeVarint32(90);
            Identifiers.FrameKey key = e.getKey();
            String id = e.getValue();
            int itemenSize = 0;
            int labelKey = key.id;
            itemenSize += ProtoWriter.varintSize(8) + (labelKey >= 0 ? ProtoWriter.varintSize(labelKey) : 10);
            ByteString idBytes = ByteString.encodeUtf8(id);
            itemenSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(idBytes.data.length) + idBytes.data.length;
            out.writeVarint32(itemenSize);
            // labelKey is read again from the same entry, so it equals the value used in the size
            // just written.
            labelKey = e.getKey().id;
            out.writeVarint32((1 << 3) | 0);
            if (labelKey >= 0) {
                out.writeVarint32(labelKey);
            } else {
                out.writeVarint64(labelKey);
            }
            out.writeBytesField(2, ByteString.encodeUtf8(e.getValue()));
        }
        // Field 12, with sessionState written as a 32-bit varint and sized by
        // varintSize(sessionState) above.
        out.writeVarint32((12 << 3) | 0);
        out.writeVarint32(sessionState);
        if (screenSummary != null) {
            out.writeBytesField(13, screenSummaryBytes);
        }
        if (unityVersion != null) {
            out.writeBytesField(14, unityVersionBytes);
        }
    }

    /**
     * Writes field 6 (tag (6 << 3) | 2 = 50) as a message of a name, an optional value and an
     * optional data string. A null name is written as an empty string, so field 1 is always
     * present. A null value or data leaves its field out of both the size and the output.
     */
    public static void writeNamedEntry(ProtoWriter out, String name, String value, String data)
            throws IOException {
        ByteString nameBytes = ByteString.encodeUtf8(name == null ? "" : name);
        ByteString valueBytes = null;
        if (value != null) {
            valueBytes = ByteString.encodeUtf8(value);
        }
        ByteString dataBytes = null;
        if (data != null) {
            dataBytes = ByteString.encodeUtf8(data);
        }

        // The size is summed before any byte is written because the length prefix comes before the
        // content.
        int packageSize = 0;
        packageSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(nameBytes.data.length) + nameBytes.data.length;
        if (value != null) {
            packageSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(valueBytes.data.length) + valueBytes.data.length;
        }
        if (data != null) {
            packageSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(dataBytes.data.length) + dataBytes.data.length;
        }

        out.writeVarint32((6 << 3) | 2);
        out.writeVarint32(packageSize);
        out.writeBytesField(1, nameBytes);
        if (value != null) {
            out.writeBytesField(2, valueBytes);  // only write if non-null
        }
        if (data != null) {
            out.writeBytesField(3, dataBytes);  // only write if non-null
        }
    }

    /**
     * Write the data from the specified crash record into the passed-in {@link ProtoWriter}.
     */
    public static void writeCrashReport(ProtoWriter out,
            long timeMillis, String appId, FileUtility stackTrace, Thread mainThread,
            StackTraceElement[] mainThreadInception, Thread[] threads,
            List<StackTraceElement[]> threadInceptions, Map<String, String> logData,
            ReportLog exceptionDescription, ActivityManager.RunningAppProcessInfo processState,
            int importance, String packageName, String unityVersion,
            Float batteryLevel, int batteryStatus, boolean orientationLandscape,
            long freeSpace, long availSpace)
            throws IOException {
        // Encoded once and shared by the size helpers and the package-info writes, so the name is
        // counted and written from the same bytes.
        ByteString packageNameBytes = ByteString.encodeUtf8(packageName);
        ByteString unityVersionBytes = null;
        if (unityVersion != null) {
            // Hyphens are removed before encoding, e.g. "1-2" becomes "12"; sizeOfPackageInfo
            // counts these stripped bytes.
            unityVersionBytes = ByteString.encodeUtf8(unityVersion.replace("-", ""));
        }
        // The exception bytes are taken before the store is cleared, so every later step uses only
        // jvmStackTraceBytes.
        ByteString jvmStackTraceBytes = exceptionDescription.store.toBytes();
        // ReportChecks.fail is called on null; the later null checks on jvmStackTraceBytes decide
        // whether field 6 is sized and written.
        if (jvmStackTraceBytes == null) {
            ReportChecks.fail();
        }
        exceptionDescription.store.clear();

        // Outer report message: field 10, length-delimited, holding the time (1), app id (2),
        // header (3), metadata (5) and exception bytes (6).
        out.writeVarint32((10 << 3) | 2);
        int packageSize = 0;
        // The time is a 64-bit varint field, written below as tag 8 followed by writeVarint64.
        packageSize += ProtoWriter.uint64FieldSize(1, timeMillis);
        ByteString sessionIdBytes = ByteString.encodeUtf8(appId);
        packageSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(sessionIdBytes.data.length) + sessionIdBytes.data.length;
        // The header covers threads, the exception chain, constant blocks, log entries, the
        // background flag and importance. Its size is computed here and again when its length is
        // written, so all its inputs must stay unchanged for the whole call.
        int uncompressedThreads = sizeOfHeader(stackTrace, mainThread, mainThreadInception, threads,
                    threadInceptions, packageNameBytes, unityVersionBytes, logData, processState,
                    importance);
        packageSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(uncompressedThreads)
                + uncompressedThreads;
        int metadata = sizeOfReportMetadata(batteryLevel, batteryStatus, importance, freeSpace, availSpace);
        packageSize += ProtoWriter.varintSize(40) + ProtoWriter.varintSize(metadata)
                + metadata;
        // Counted only when exception bytes exist, matching the guarded write at the end.
        int exception = 0;
        if (jvmStackTraceBytes != null) {
            exception += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(jvmStackTraceBytes.data.length) + jvmStackTraceBytes.data.length;
            packageSize += ProtoWriter.varintSize(48) + ProtoWriter.varintSize(exception) + exception;
        }
        out.writeVarint32(packageSize);

        out.writeVarint32((1 << 3) | 0);
        out.writeVarint64(timeMillis);
        out.writeBytesField(2, ByteString.encodeUtf8(appId));
        out.writeVarint32((3 << 3) | 2);
        // Header length, recomputed from the same arguments as uncompressedThreads.
        out.writeVarint32(sizeOfHeader(stackTrace, mainThread, mainThreadInception, threads, threadInceptions, packageNameBytes, unityVersionBytes, logData, processState, importance));
        out.writeVarint32((1 << 3) | 2);
        // Thread section length: main thread, other threads, exception chain, zero block and
        // package info.
        out.writeVarint32(sizeOfThreadSection(stackTrace, mainThread, mainThreadInception, threads, threadInceptions, packageNameBytes, unityVersionBytes));
        // Main stack frames
        writeThread(out, mainThread, mainThreadInception, 4, true);
        // Secondary threads
        for (int i = 0, n = threads.length; i < n; ++i) {
            // threads and threadInceptions are parallel lists: the thread at index i is written
            // with the frames at the same index, so threadInceptions needs at least threads.length
            // elements.
            writeThread(out, threads[i], threadInceptions.get(i), 0, false);
        }
        // The exception and up to eight levels of causes; deeper causes are only counted
        FileUtility current = stackTrace;
        // i counts depth starting at 1. The top exception goes under field 2 and every later cause
        // under field 6. Each entry's length comes from sizeOfStackChain at the same depth, with a
        // limit of 8.
        for (int i = 1, tag = 2; ; ++i, tag = 6) {
            out.writeVarint32((tag << 3) | 2);
            out.writeVarint32(sizeOfStackChain(current, i, 8));
            out.writeBytesField(1, ByteString.encodeUtf8(current.className));
            if (current.message != null) {
                out.writeBytesField(3, ByteString.encodeUtf8(current.message));
            }
            // Every exception frame is written as verified, just as sizeOfStackChain sizes them.
            for (StackTraceElement frame : current.frames) {
                writeStackFrame(out, 4, frame, true);
            }
            current = current.cause;
            if (current == null) {
                break;
            }
            // Up to depth 8, the loop goes on to write the next cause.
            if (i < 8) {
                continue;
            }
            // Counts the causes left past the eighth. For a chain of ten, at i = 8 the ninth and
            // tenth remain, so field 7 carries 2, the same count sizeOfStackChain uses at its
            // depth limit.
            int remainingCauses = 0;
            while (current != null) {
                current = current.cause;
                ++remainingCauses;
            }
            out.writeVarint32((7 << 3) | 0);
            out.writeVarint32(remainingCauses);
            break;
        }
        // Constant block under field 3: "0" in fields 1 and 2 and a zero 64-bit varint in field 3,
        // sized the same way in sizeOfThreadSection.
        out.writeVarint32((3 << 3) | 2);
        int zeroBlockSize = ProtoWriter.varintSize(8) + ProtoWriter.varintSize(zeroId.data.length) + zeroId.data.length
                + ProtoWriter.varintSize(16) + ProtoWriter.varintSize(zeroId.data.length) + zeroId.data.length
                + ProtoWriter.uint64FieldSize(3, 0L);
        out.writeVarint32(zeroBlockSize);
        out.writeBytesField(1, zeroId);
        out.writeBytesField(2, zeroId);
        out.writeVarint32((3 << 3) | 0);
        out.writeVarint64(0L);
        // Package info under field 4: two zero 64-bit varints, the package name and, when present,
        // the stripped Unity version, as sized by sizeOfPackageInfo.
        out.writeVarint32((4 << 3) | 2);
        out.writeVarint32(sizeOfPackageInfo(packageNameBytes, unityVersionBytes));
        out.writeVarint32((1 << 3) | 0);
        out.writeVarint64(0L);
        out.writeVarint32((2 << 3) | 0);
        out.writeVarint64(0L);
        out.writeBytesField(3, packageNameBytes);
        if (unityVersionBytes != null) {
            out.writeBytesField(4, unityVersionBytes);
        }

        // Each log entry is a field 2 message of key and value; a null value becomes an empty
        // string in both the size and the write.
        if (logData != null && !logData.isEmpty()) {
            for (Map.Entry<String, String> e : logData.entrySet()) {
                out.writeVarint32((2 << 3) | 2);
                String key = e.getKey();
                String value = e.getValue();
                int entrySize = 0;
                ByteString keyBytes = ByteString.encodeUtf8(key);
                entrySize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(keyBytes.data.length) + keyBytes.data.length;
                if (value == null) {
                    value = "";
                }
                ByteString valueBytes = ByteString.encodeUtf8(value);
                entrySize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(valueBytes.data.length) + valueBytes.data.length;
                out.writeVarint32(entrySize);
                out.writeBytesField(1, ByteString.encodeUtf8(e.getKey()));
                // The value is read from the entry again, so the null-to-empty replacement is
                // repeated to match the size just written.
                value = e.getValue();
                if (value == null) {
                    value = "";
                }
                out.writeBytesField(2, ByteString.encodeUtf8(value));
            }
        }

        // Field 3 boolean, set when the process importance is anything other than
        // IMPORTANCE_FOREGROUND. It is left out entirely when processState is null, as in
        // sizeOfHeader.
        if (processState != null) {
            boolean isBackground = processState.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            out.writeVarint32(24);
            byte backgroundByte = (byte) (isBackground ? 1 : 0);
            if (out.position == 4096) {
                out.flushBuffer();
            }
            out.buffer[out.position++] = backgroundByte;
        }
        // Field 4 holds importance as a varint; the same value is written again in the metadata
        // below.
        out.writeVarint32(32);
        out.writeVarint32(importance);
        // Metadata
        out.writeVarint32((5 << 3) | 2);
        // Metadata length, computed from the same arguments passed to sizeOfReportMetadata
        // earlier, with importance in the powerState position.
        out.writeVarint32(sizeOfReportMetadata(batteryLevel, batteryStatus,importance, freeSpace, availSpace));
        // A known battery level is field 1 with wire type 5 (tag 13 = (1 << 3) | 5), a fixed
        // 32-bit value.
        if (batteryLevel != null) {
            float numberValue = batteryLevel;
            out.writeVarint32(13);
            // The raw IEEE 754 bits are written little-endian; for example 0.5f has bits
            // 0x3F000000 and is stored as bytes 00 00 00 3F.
            int value32 = Float.floatToRawIntBits(numberValue);
            // four little-endian bytes
            byte byte0 = (byte) value32;
            // The full-buffer check before each byte lets the four bytes be split across a flush.
            if (out.position == 4096) {
                out.flushBuffer();
            }
            out.buffer[out.position++] = byte0;
            byte byte1 = (byte) (value32 >> 8);
            if (out.position == 4096) {
                out.flushBuffer();
            }
            out.buffer[out.position++] = byte1;
            byte byte2 = (byte) (value32 >> 16);
            if (out.position == 4096) {
                out.flushBuffer();
            }
            out.buffer[out.position++] = byte2;
            byte byte3 = (byte) (value32 >>> 24);
            if (out.position == 4096) {
                out.flushBuffer();
            }
            out.buffer[out.position++] = byte3;
        }
        // Field 2 holds batteryStatus zigzag-encoded, so small negatives stay short: -1 becomes 1,
        // 1 becomes 2 and -2 becomes 3.
        int networkType = batteryStatus;
        out.writeVarint32(16);
        out.writeVarint32(networkType << 1 ^ networkType >> 31);
        // Field 3 is the orientation boolean, stored as one raw byte.
        out.writeVarint32(24);
        byte orientationByte = (byte) (orientationLandscape ? 1 : 0);
        if (out.position == 4096) {
            out.flushBuffer();
        }
        out.buffer[out.position++] = orientationByte;
        out.writeVarint32(32);
        out.writeVarint32(importance);
        // Fields 5 and 6 are free and available space as 64-bit varints, sized through
        // uint64FieldSize.
        out.writeVarint32(40);
        out.writeVarint64(freeSpace);
        out.writeVarint32(48);
        out.writeVarint64(availSpace);
        // Exception message under field 6, with the stored bytes in its field 1; both its length
        // and its content come from jvmStackTraceBytes.
        if (jvmStackTraceBytes != null) {
            out.writeVarint32((6 << 3) | 2);
            out.writeVarint32(ProtoWriter.varintSize(8) + ProtoWriter.varintSize(jvmStackTraceBytes.data.length) + jvmStackTraceBytes.data.length);
            out.writeBytesField(1, jvmStackTraceBytes);
        }
    }

    /**
     * Writes one thread entry under field 1: the name in field 1, the tag argument as a varint in
     * field 2 (4 for the main thread, 0 for the others in writeCrashReport) and every frame under
     * field 3. The length written first comes from sizeOfThread with the same arguments.
     */
    private static void writeThread(ProtoWriter out, Thread thread,
            StackTraceElement[] traversals, int tag, boolean suspended)
            throws IOException {
        out.writeVarint32((1 << 3) | 2);
        out.writeVarint32(sizeOfThread(thread, traversals, tag, suspended));
        out.writeBytesField(1, ByteString.encodeUtf8(thread.getName()));
        out.writeVarint32((2 << 3) | 0);
        out.writeVarint32(tag);
        for (StackTraceElement traversal : traversals) {
            writeStackFrame(out, 3, traversal, suspended);
        }
    }

    /**
     * Writes one frame message under the given field number. Field 1 is a 64-bit varint holding
     * the clamped line number for native frames and 0 otherwise. Field 2 is "Class.method" and
     * field 3 the file name when known. Non-native frames with a positive line number get a
     * writeLineNumber field, and field 5 comes from the verified flag.
     */
    private static void writeStackFrame(ProtoWriter out, int tag, StackTraceElement frame,
            boolean verified) throws IOException {
        out.writeVarint32((tag << 3) | 2);
        out.writeVarint32(sizeOfStackFrame(frame, verified));
        if (frame.isNativeMethod()) {
            out.writeVarint32(8);
            // Math.max turns negative line numbers into 0, e.g. -2 becomes 0.
            out.writeVarint64(Math.max(frame.getLineNumber(), 0));
        } else {
            out.writeVarint32(8);
            out.writeVarint64(0L);
        }
        out.writeBytesField(2, ByteString.encodeUtf8(frame.getClassName() + '.' + frame.getMethodName()));
        if (frame.getFileName() != null) {
            out.writeBytesField(3, ByteString.encodeUtf8(frame.getFileName()));
        }
        if (!frame.isNativeMethod()) {
            if (frame.getLineNumber() > 0) {
                out.writeLineNumber(frame.getLineNumber());
            }
        }
        out.writeUInt32Field(5, verified ? 4 : 0);
    }

    /**
     * Byte length of the package info message written in writeCrashReport: two zero 64-bit fields
     * of one tag byte and one value byte each, the package name, and the Unity version only when
     * its bytes are non-null.
     */
    private static int sizeOfPackageInfo(ByteString packageNameBytes, ByteString unityVersionBytes) {
        int packageSize = 0;
        packageSize += ProtoWriter.uint64FieldSize(1, 0L);
        packageSize += ProtoWriter.uint64FieldSize(2, 0L);
        packageSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(packageNameBytes.data.length) + packageNameBytes.data.length;
        if (unityVersionBytes != null) {
            packageSize += ProtoWriter.varintSize(32) + ProtoWriter.varintSize(unityVersionBytes.data.length) + unityVersionBytes.data.length;
        }
        return packageSize;
    }

    /**
     * Sums the header message: the thread section under field 1, one field 2 entry per log pair, a
     * one-byte boolean when processState is set, and importance. A null logData adds nothing, like
     * an empty map, and the write side skips both.
     */
    private static int sizeOfHeader(
            FileUtility stackTrace, Thread mainThread, StackTraceElement[] mainThreadInception,
            Thread[] threads, List<StackTraceElement[]> threadInceptions,
            ByteString packageNameBytes, ByteString unityVersionBytes, Map<String, String> logData,
            ActivityManager.RunningAppProcessInfo processState, int importance) {
        int headerSize = 0;
        int threadsSize = sizeOfThreadSection(stackTrace, mainThread, mainThreadInception, threads, threadInceptions, packageNameBytes, unityVersionBytes);
        headerSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(threadsSize) + threadsSize;
        if (logData != null) {
            for (Map.Entry<String, String> e : logData.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                int entrySize = 0;
                ByteString keyBytes = ByteString.encodeUtf8(key);
                entrySize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(keyBytes.data.length) + keyBytes.data.length;
                if (value == null) {
                    value = "";
                }
                ByteString valueBytes = ByteString.encodeUtf8(value);
                entrySize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(valueBytes.data.length) + valueBytes.data.length;
                headerSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(entrySize) + entrySize;
            }
        }
        if (processState != null) {
            int importance2 = processState.importance;
            headerSize += ProtoWriter.varintSize(24) + 1;
        }
        // Importance is sized as a 32-bit varint, and the write uses writeVarint32 for it too.
        headerSize += ProtoWriter.varintSize(32) + ProtoWriter.varintSize(importance);
        return headerSize;
    }

    /**
     * Byte length of the section holding the main thread (type 4, verified frames), each other
     * thread (type 0, unverified), the exception chain to depth 8, the constant zero block and the
     * package info. Each is counted as tag, length prefix and body.
     */
    private static int sizeOfThreadSection(FileUtility stackTrace, Thread mainThread,
            StackTraceElement[] mainThreadInception, Thread[] threads,
            List<StackTraceElement[]> threadInceptions, ByteString packageNameBytes, ByteString unityVersionBytes) {
        int threadsSize = 0;
        int inceptionSize = sizeOfThread(mainThread, mainThreadInception, 4, true);
        threadsSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(inceptionSize) + inceptionSize;
        for (int i = 0, n = threads.length; i < n; ++i) {
            int entrySize = sizeOfThread(threads[i], threadInceptions.get(i), 0, false);
            threadsSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(entrySize) + entrySize;
        }
        int stackTraceSize = sizeOfStackChain(stackTrace, 1, 8);
        threadsSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(stackTraceSize) + stackTraceSize;

        int zeroBlockSize = ProtoWriter.varintSize(8) + ProtoWriter.varintSize(zeroId.data.length) + zeroId.data.length
                + ProtoWriter.varintSize(16) + ProtoWriter.varintSize(zeroId.data.length) + zeroId.data.length
                + ProtoWriter.uint64FieldSize(3, 0L);
        threadsSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(zeroBlockSize) + zeroBlockSize;
        int packageInfoSize = sizeOfPackageInfo(packageNameBytes, unityVersionBytes);
        threadsSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(packageInfoSize) + packageInfoSize;
        return threadsSize;
    }

    /**
     * Byte length of the metadata message: a tag and four fixed bytes for a known battery level,
     * the zigzagged status, a one-byte boolean, powerState and the two space values. A null
     * batteryLevel drops field 1 only.
     */
    private static int sizeOfReportMetadata(Float batteryLevel, int batteryStatus,
            int powerState, long freeSpace, long availSpace) {
        int size = 0;
        if (batteryLevel != null) {
            size += ProtoWriter.varintSize(8) + 4;
        }
        size += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(batteryStatus << 1 ^ batteryStatus >> 31);  // zigzag-encoded
        size += ProtoWriter.varintSize(24) + 1;
        size += ProtoWriter.varintSize(32) + ProtoWriter.varintSize(powerState);
        size += ProtoWriter.uint64FieldSize(5, freeSpace);
        size += ProtoWriter.uint64FieldSize(6, availSpace);
        return size;
    }

    /**
     * Recursively sizes an exception and its causes: class name, optional message and every frame
     * as verified. Then comes either the next cause, nested at depth + 1 while depth is below
     * maxDepth, or, at the limit, a varint count of the causes left. Recursion stops at maxDepth,
     * so called with 1 and 8 it nests at most eight levels.
     */
    private static int sizeOfStackChain(FileUtility chain, int depth, int maxDepth) {
        int stackTraceSize = 0;
        ByteString classNameBytes = ByteString.encodeUtf8(chain.className);
        stackTraceSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(classNameBytes.data.length) + classNameBytes.data.length;
        if (chain.message != null) {
            ByteString messageBytes = ByteString.encodeUtf8(chain.message);
            stackTraceSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(messageBytes.data.length) + messageBytes.data.length;
        }
        for (StackTraceElement frame : chain.frames) {
            int frameSize = sizeOfStackFrame(frame, true);
            stackTraceSize += ProtoWriter.varintSize(32) + ProtoWriter.varintSize(frameSize) + frameSize;
        }
        FileUtility next = chain.cause;
        if (next != null) {
            if (depth < maxDepth) {
                int inceptionSize = sizeOfStackChain(next, depth + 1, maxDepth);
                stackTraceSize += ProtoWriter.varintSize(48) + ProtoWriter.varintSize(inceptionSize) + inceptionSize;
            } else {
                // Beyond the depth limit only the number of remaining causes is counted
                int inceptionDepth = 0;
                for (; next != null; ++inceptionDepth) {
                    next = next.cause;
                }
                stackTraceSize += ProtoWriter.varintSize(56) + ProtoWriter.varintSize(inceptionDepth);
            }
        }
        return stackTraceSize;
    }

    /**
     * Size counterpart of writeStackFrame, computed field by field under the same conditions for
     * native frames, file names and positive line numbers.
     */
    private static int sizeOfStackFrame(StackTraceElement frame, boolean verified) {
        int frameSize = 0;
        if (frame.isNativeMethod()) {
            frameSize += ProtoWriter.uint64FieldSize(1, Math.max(frame.getLineNumber(), 0));
        } else {
            frameSize += ProtoWriter.uint64FieldSize(1, 0L);
        }
        ByteString symbolBytes = ByteString.encodeUtf8(frame.getClassName() + '.' + frame.getMethodName());
        frameSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(symbolBytes.data.length) + symbolBytes.data.length;
        if (frame.getFileName() != null) {
            ByteString fileNameBytes = ByteString.encodeUtf8(frame.getFileName());
            frameSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(fileNameBytes.data.length) + fileNameBytes.data.length;
        }
        if (!frame.isNativeMethod()) {
            if (frame.getLineNumber() > 0) {
                frameSize += ProtoWriter.uint64FieldSize(4, frame.getLineNumber());
            }
        }
        frameSize += ProtoWriter.varintSize(40) + ProtoWriter.varintSize(verified ? 2 : 0);
        return frameSize;
    }

    /**
     * Size counterpart of writeThread: the name, the type varint, and each frame with its tag and
     * length prefix. For example, a thread named "main" with type 4 and no frames needs 1 + 1 + 4
     * + 1 + 1 = 8 bytes.
     */
    private static int sizeOfThread(final Thread thread, final StackTraceElement[] traversals, int type, boolean verified) {
        int threadSize = 0;
        ByteString nameBytes = ByteString.encodeUtf8(thread.getName());
        threadSize += ProtoWriter.varintSize(8) + ProtoWriter.varintSize(nameBytes.data.length) + nameBytes.data.length;
        threadSize += ProtoWriter.varintSize(16) + ProtoWriter.varintSize(type);
        for (StackTraceElement traversal : traversals) {
            int frameSize = sizeOfStackFrame(traversal, verified);
            threadSize += ProtoWriter.varintSize(24) + ProtoWriter.varintSize(frameSize) + frameSize;
        }
        return threadSize;
    }
}
