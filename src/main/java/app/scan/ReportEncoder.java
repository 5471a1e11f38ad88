/*
 * Encodes crash-report data in protobuf wire format through a ProtoWriter. Each public write
 * method emits one top-level field; for a nested message it writes the tag, then a byte length
 * computed in advance, then the inner fields. The private sizeOf methods mirror the private write
 * methods field for field, so a length is known before its content is written; writeSession relies
 * on this for its app, execution, thread, frame, exception, image and device messages. Boolean
 * flags go straight into writer.buffer after a flush check on position. Any size that differs from
 * the bytes later written makes a reader misparse everything after it.
 */
package app.scan;

import android.app.ActivityManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public final class ReportEncoder {
  /**
   * Encoded "0", reused for both string fields of the fixed zero record in the execution message.
   */
  private static final ByteData ZERO = ByteData.copyFromUtf8("0");
  /**
   * Written as app field 8, but only when a runtime version is supplied.
   */
  private static final ByteData UNITY = ByteData.copyFromUtf8("Unity");

  /**
   * Writes sessionId as field 1 and os as field 2, then tag 24 (field 3, varint) with the start
   * time; no enclosing tag or length is written here.
   */
  public static void writeSessionStart(ProtoWriter writer, String os, String sessionId, long timeStarted) throws IOException {
    writer.writeBytes(1, ByteData.copyFromUtf8(sessionId));
    writer.writeBytes(2, ByteData.copyFromUtf8(os));
    writer.writeRawVarint32(24);
    writer.writeRawVarint64(timeStarted);
  }

  public static void writeApp(ProtoWriter writer, String platform, String version, String bmid, String tag, int apiVersion, String runtime) throws IOException {
    final ByteData ByteData_platform = ByteData.copyFromUtf8(platform);
    final ByteData ByteData_bmid = ByteData.copyFromUtf8(version);
    final ByteData ByteData_bamid = ByteData.copyFromUtf8(bmid);
    final ByteData ByteData_tag = ByteData.copyFromUtf8(tag);
    final ByteData ByteData_runtimeVersion = runtime == null ? null : ByteData.copyFromUtf8(runtime);

    // Tag 58 is field 7 with wire type 2. The length written next must equal the bytes written
    // below, so any field added to the writes needs the same term added to len.
    writer.writeRawVarint32(58);
    int len = 0;
    // Each string field costs its tag size, the varint of its length, and its bytes: a 7-byte
    // platform name adds 1 + 1 + 7 = 9.
    len += ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(ByteData_platform.bytes.length) + ByteData_platform.bytes.length);
    len += ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(ByteData_bmid.bytes.length) + ByteData_bmid.bytes.length);
    len += ProtoWriter.computeRawVarint32Size(24) + (ProtoWriter.computeRawVarint32Size(ByteData_bamid.bytes.length) + ByteData_bamid.bytes.length);
    len += ProtoWriter.computeRawVarint32Size(48) + (ProtoWriter.computeRawVarint32Size(ByteData_tag.bytes.length) + ByteData_tag.bytes.length);
    // The runtime pair (UNITY as field 8, runtime as field 9) is counted and written only when
    // runtime is non-null.
    if (ByteData_runtimeVersion != null) {
      len += ProtoWriter.computeRawVarint32Size(64) + (ProtoWriter.computeRawVarint32Size(UNITY.bytes.length) + UNITY.bytes.length);
      len += ProtoWriter.computeRawVarint32Size(72) + (ProtoWriter.computeRawVarint32Size(ByteData_runtimeVersion.bytes.length) + ByteData_runtimeVersion.bytes.length);
    }
    // negative values are written as 10-byte varints
    len += ProtoWriter.computeRawVarint32Size(80) + (apiVersion >= 0 ? ProtoWriter.computeRawVarint32Size(apiVersion) : 10);

    writer.writeRawVarint32(len);
    writer.writeBytes(1, ByteData_platform);
    writer.writeBytes(2, ByteData_bmid);
    writer.writeBytes(3, ByteData_bamid);
    writer.writeBytes(6, ByteData_tag);
    if (ByteData_runtimeVersion != null) {
      writer.writeBytes(8, UNITY);
      writer.writeBytes(9, ByteData_runtimeVersion);
    }
    // The early return keeps non-negative values on the varint32 path; negatives take the 64-bit
    // path, so the bytes written match the 10 counted above.
    writer.writeRawVarint32(80);
    if (apiVersion >= 0) {
      writer.writeRawVarint32(apiVersion);
      return;
    }
    writer.writeRawVarint64((long) apiVersion);
  }

  public static void writeOs(ProtoWriter writer, String build, String fingerprint, boolean rooted) throws IOException {
    final ByteData ByteData_build = ByteData.copyFromUtf8(build);
    final ByteData ByteData_fingerprint = ByteData.copyFromUtf8(fingerprint);

    // Tag 66 is field 8, wire type 2: field 1 is the constant 3, then the build and fingerprint
    // strings, then the rooted flag as field 4, counted as one byte because 0 and 1 each fit in a
    // single varint byte.
    writer.writeRawVarint32(66);
    int len = 0;
    len += ProtoWriter.computeRawVarint32Size(8) + ProtoWriter.computeRawVarint32Size(3);
    len += ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(ByteData_build.bytes.length) + ByteData_build.bytes.length);
    len += ProtoWriter.computeRawVarint32Size(24) + (ProtoWriter.computeRawVarint32Size(ByteData_fingerprint.bytes.length) + ByteData_fingerprint.bytes.length);
    len += ProtoWriter.computeRawVarint32Size(32) + 1;

    writer.writeRawVarint32(len);
    writer.writeRawVarint32(8);
    writer.writeRawVarint32(3);
    writer.writeBytes(2, ByteData_build);
    writer.writeBytes(3, ByteData_fingerprint);
    writer.writeRawVarint32(32);
    byte rootedByte = (byte) (rooted ? 1 : 0);
    // single raw byte; the 4096-byte buffer is flushed when full
    if (writer.position == 4096) {
      writer.flushBuffer();
    }
    writer.buffer[writer.position++] = rootedByte;
  }

  public static void writeDevice(ProtoWriter writer, int cpu, String model, int numOfCpus, long sysMemSize, long sysStorageSize, boolean isEmulator, int state, String manufacturer, String modelName) throws IOException {
    // A null model, manufacturer or modelName drops that field from both the length and the
    // output; the manufacturer argument feeds field 13 through ByteData_modelK, and modelName
    // feeds field 14 through ByteData_manufacturer.
    final ByteData ByteData_model = model == null ? null : ByteData.copyFromUtf8(model);
    final ByteData ByteData_manufacturer = modelName == null ? null : ByteData.copyFromUtf8(modelName);
    final ByteData ByteData_modelK = manufacturer == null ? null : ByteData.copyFromUtf8(manufacturer);

    // Tag 74 is field 9, wire type 2, followed by the device message length.
    writer.writeRawVarint32(74);
    int len = 0;
    // A negative cpu is counted as ten bytes to match the 64-bit write below, so cpu -1 adds 1 +
    // 10 = 11 bytes.
    len += ProtoWriter.computeRawVarint32Size(24) + (cpu >= 0 ? ProtoWriter.computeRawVarint32Size(cpu) : 10);
    if (ByteData_model != null) {
      len += ProtoWriter.computeRawVarint32Size(32) + (ProtoWriter.computeRawVarint32Size(ByteData_model.bytes.length) + ByteData_model.bytes.length);
    }
    len += ProtoWriter.computeRawVarint32Size(40) + ProtoWriter.computeRawVarint32Size(numOfCpus);
    // computeUInt64Size counts tag and value together, matching the tag 48 and tag 56 writes with
    // writeRawVarint64 below.
    len += ProtoWriter.computeUInt64Size(6, sysMemSize);
    len += ProtoWriter.computeUInt64Size(7, sysStorageSize);
    len += ProtoWriter.computeRawVarint32Size(80) + 1;
    len += ProtoWriter.computeRawVarint32Size(96) + ProtoWriter.computeRawVarint32Size(state);
    if (ByteData_modelK != null) {
      len += ProtoWriter.computeRawVarint32Size(104) + (ProtoWriter.computeRawVarint32Size(ByteData_modelK.bytes.length) + ByteData_modelK.bytes.length);
    }
    if (ByteData_manufacturer != null) {
      len += ProtoWriter.computeRawVarint32Size(112) + (ProtoWriter.computeRawVarint32Size(ByteData_manufacturer.bytes.length) + ByteData_manufacturer.bytes.length);
    }

    writer.writeRawVarint32(len);
    writer.writeRawVarint32(24);
    if (cpu >= 0) {
      writer.writeRawVarint32(cpu);
    } else {
      writer.writeRawVarint64((long) cpu);
    }
    if (ByteData_model != null) {
      writer.writeBytes(4, ByteData_model);
    }
    writer.writeRawVarint32(40);
    writer.writeRawVarint32(numOfCpus);
    writer.writeRawVarint32(48);
    writer.writeRawVarint64(sysMemSize);
    writer.writeRawVarint32(56);
    writer.writeRawVarint64(sysStorageSize);
    writer.writeRawVarint32(80);
    // Emulator flag is field 10, written as one raw byte after a flush check, matching the single
    // byte counted above.
    byte emulatorByte = (byte) (isEmulator ? 1 : 0);
    if (writer.position == 4096) {
      writer.flushBuffer();
    }
    writer.buffer[writer.position++] = emulatorByte;
    writer.writeRawVarint32(96);
    writer.writeRawVarint32(state);
    if (ByteData_modelK != null) {
      writer.writeBytes(13, ByteData_modelK);
    }
    if (ByteData_manufacturer != null) {
      writer.writeBytes(14, ByteData_manufacturer);
    }
  }

  /**
   * A null identifier becomes empty so field 1 is still emitted; len is then 1 + 1 + 0 = 2.
   */
  public static void writeIdentifier(ProtoWriter writer, String identifier) throws IOException {
    if (identifier == null) {
      identifier = "";
    }
    final ByteData ByteData_value = ByteData.copyFromUtf8(identifier);

    int len = 0;
    len += ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(ByteData_value.bytes.length) + ByteData_value.bytes.length);

    // Tag 50 is field 6, wire type 2.
    writer.writeRawVarint32(50);
    writer.writeRawVarint32(len);
    writer.writeBytes(1, ByteData_value);
  }

  /**
   * Writes the crash session as field 10 (tag 82) holding field 1 timestamp, field 2 sessionId,
   * field 3 the app message, field 5 the device message and, when log is non-null, field 6
   * wrapping the log bytes. threads and threadFrames are paired by index, so threadFrames needs an
   * entry for each thread, in the same order.
   */
  public static void writeSession(ProtoWriter writer, long timestamp, String sessionId, ThreadStack stack, Thread crash,
      StackTraceElement[] frames, Thread[] threads, List<StackTraceElement[]> threadFrames,
      Map<String, String> customAtts, byte[] log, ActivityManager.RunningAppProcessInfo currentProcessInfo, int signal, String sdkVersion,
      String orgId, Float batteryLevel, int orientation, boolean charging, long ramUsed, long diskUsed) throws IOException {
    ByteData versionNameData = ByteData.copyFromUtf8(sdkVersion);
    // Hyphens are removed from orgId before encoding; a null orgId leaves image field 4 out.
    ByteData orgIdData = orgId == null ? null : ByteData.copyFromUtf8(orgId.replace("-", ""));
    ByteData logData = null;
    if (log != null) {
      logData = ByteData.copyFrom(log);
    } else {
      Logger.getLogger();
    }

    writer.writeRawVarint32(82);
    int len = 0;
    len += ProtoWriter.computeUInt64Size(1, timestamp);
    ByteData sessionIdData = ByteData.copyFromUtf8(sessionId);
    len += ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(sessionIdData.bytes.length) + sessionIdData.bytes.length);
    // appSize feeds this total; the app length written below comes from a second sizeOfApp call
    // with the same arguments, which gives the same value.
    int appSize = sizeOfApp(stack, crash, frames, threads, threadFrames, versionNameData, orgIdData, customAtts, currentProcessInfo, signal);
    len += ProtoWriter.computeRawVarint32Size(24) + ProtoWriter.computeRawVarint32Size(appSize) + appSize;
    int deviceSize = sizeOfDevice(batteryLevel, orientation, signal, ramUsed, diskUsed);
    len += ProtoWriter.computeRawVarint32Size(40) + ProtoWriter.computeRawVarint32Size(deviceSize) + deviceSize;
    // Log wrapper size is its inner field 1 (tag, length varint, bytes) plus the tag and length of
    // field 6 itself.
    if (logData != null) {
      int logSize = ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(logData.bytes.length) + logData.bytes.length);
      len += ProtoWriter.computeRawVarint32Size(48) + ProtoWriter.computeRawVarint32Size(logSize) + logSize;
    }

    writer.writeRawVarint32(len);

    writer.writeRawVarint32(8);
    writer.writeRawVarint64(timestamp);
    writer.writeBytes(2, ByteData.copyFromUtf8(sessionId));

    // Tag 26 opens app field 3; the tag 10 below opens its field 1, the execution message, whose
    // length covers the threads, the exception chain, the zero record and the image.
    writer.writeRawVarint32(26);
    writer.writeRawVarint32(sizeOfApp(stack, crash, frames, threads, threadFrames, versionNameData, orgIdData, customAtts, currentProcessInfo, signal));
    writer.writeRawVarint32(10);
    writer.writeRawVarint32(sizeOfThreads(stack, crash, frames, threads, threadFrames, versionNameData, orgIdData));
    {
      // The crashed thread comes first with importance 4 and overflow-marked frames; the other
      // threads follow with importance 0.
      writeThread(writer, crash, frames, 4, true);
      for (int i = 0; i < threads.length; i++) {
        writeThread(writer, threads[i], threadFrames.get(i), 0, false);
      }

      // cause chain: nested up to 8 levels deep, the rest is only counted
      {
        int i = 1;
        ThreadStack current = stack;
        int j = 2;
        while (true) {
          // The first exception is execution field 2 (tag 18) and each cause is field 6 (tag 50).
          // Since sizeOfStack folds every nested cause into its parent's length, a cause written
          // after its parent's frames lands inside that parent.
          writer.writeRawVarint32(j << 3 | 2);
          writer.writeRawVarint32(sizeOfStack(current, i, 8));
          writer.writeBytes(1, ByteData.copyFromUtf8(current.name));
          String thread = current.message;
          if (thread != null) {
            writer.writeBytes(3, ByteData.copyFromUtf8(thread));
          }
          for (StackTraceElement stackTraceElement : current.frames) {
            writeFrame(writer, 4, stackTraceElement, true);
          }
          current = current.cause;
          if (current == null) {
            break;
          }
          // i is the current depth. For a chain of 10 exceptions, 8 levels are written nested and
          // field 7 (tag 56) with count 2 goes inside the eighth.
          if (i < 8) {
            i++;
            j = 6;
            continue;
          }
          int exc = 0;
          while (current != null) {
            current = current.cause;
            exc++;
          }
          writer.writeRawVarint32(56);
          writer.writeRawVarint32(exc);
          break;
        }
      }

      // Fixed zero record as execution field 3: "0" in fields 1 and 2 and varint 0 in field 3,
      // which comes to 3 + 3 + 2 = 8 bytes with one-byte tags and lengths.
      writer.writeRawVarint32(26);
      int zeroSize = ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(ZERO.bytes.length) + ZERO.bytes.length);
      writer.writeRawVarint32(zeroSize + (ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(ZERO.bytes.length) + ZERO.bytes.length)) + ProtoWriter.computeUInt64Size(3, 0L));
      writer.writeBytes(1, ZERO);
      writer.writeBytes(2, ZERO);
      writer.writeRawVarint32(24);
      writer.writeRawVarint64(0L);

      // Image is execution field 4 (tag 34): two zero varints, the SDK version string and, if
      // present, the stripped orgId, with its length from sizeOfImage.
      writer.writeRawVarint32(34);
      writer.writeRawVarint32(sizeOfImage(versionNameData, orgIdData));
      writer.writeRawVarint32(8);
      writer.writeRawVarint64(0L);
      writer.writeRawVarint32(16);
      writer.writeRawVarint64(0L);
      writer.writeBytes(3, versionNameData);
      if (orgIdData != null) {
        writer.writeBytes(4, orgIdData);
      }
    }

    // Each attribute is app field 2 (tag 18) with the key as field 1 and the value as field 2; a
    // null value is written as empty, the same rule sizeOfApp uses, so the lengths agree.
    if (customAtts != null && !customAtts.isEmpty()) {
      for (Map.Entry<String, String> customAttributesEntry : customAtts.entrySet()) {
        writer.writeRawVarint32(18);

        String key = customAttributesEntry.getKey();
        String value = customAttributesEntry.getValue();
        ByteData keyData = ByteData.copyFromUtf8(key);
        int apiss = ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(keyData.bytes.length) + keyData.bytes.length);
        if (value == null) {
          value = "";
        }
        ByteData valueData = ByteData.copyFromUtf8(value);
        writer.writeRawVarint32(apiss + (ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(valueData.bytes.length) + valueData.bytes.length)));
        writer.writeBytes(1, ByteData.copyFromUtf8(customAttributesEntry.getKey()));
        String value2 = customAttributesEntry.getValue();
        if (value2 == null) {
          value2 = "";
        }
        writer.writeBytes(2, ByteData.copyFromUtf8(value2));
      }
    }
    if (currentProcessInfo != null) {
      // Importance 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND, so field 3 is 1 for any
      // process not in the foreground; nothing is written when the info is null.
      int background = currentProcessInfo.importance != 100 ? 1 : 0;
      writer.writeRawVarint32(24);
      byte backgroundByte = (byte) background;
      if (writer.position == 4096) {
        writer.flushBuffer();
      }
      writer.buffer[writer.position++] = backgroundByte;
    }
    // Signal is app field 4 and is written again as device field 4 below.
    writer.writeRawVarint32(32);
    writer.writeRawVarint32(signal);

    // Tag 42 is field 5, the device message, with its length from sizeOfDevice.
    writer.writeRawVarint32(42);
    writer.writeRawVarint32(sizeOfDevice(batteryLevel, orientation, signal, ramUsed, diskUsed));
    {
      if (batteryLevel != null) {
        float floatValue = batteryLevel.floatValue();
        writer.writeRawVarint32(13);
        // fixed32, little-endian
        int floatToRawIntBits = Float.floatToRawIntBits(floatValue);
        // Each of the four bytes gets its own flush check, since the buffer can fill between any
        // two of them.
        byte b0 = (byte) floatToRawIntBits;
        if (writer.position == 4096) {
          writer.flushBuffer();
        }
        writer.buffer[writer.position++] = b0;
        byte b1 = (byte) (floatToRawIntBits >> 8);
        if (writer.position == 4096) {
          writer.flushBuffer();
        }
        writer.buffer[writer.position++] = b1;
        byte b2 = (byte) (floatToRawIntBits >> 16);
        if (writer.position == 4096) {
          writer.flushBuffer();
        }
        writer.buffer[writer.position++] = b2;
        byte b3 = (byte) (floatToRawIntBits >>> 24);
        if (writer.position == 4096) {
          writer.flushBuffer();
        }
        writer.buffer[writer.position++] = b3;
      }
      // zigzag-encoded
      writer.writeRawVarint32(16);
      // Small signed values stay small: orientation 1 becomes 2 and -1 becomes 1; sizeOfDevice
      // computes the same value with the XOR operands swapped.
      writer.writeRawVarint32(orientation << 1 ^ orientation >> 31);
      writer.writeRawVarint32(24);
      byte chargingByte = (byte) (charging ? 1 : 0);
      if (writer.position == 4096) {
        writer.flushBuffer();
      }
      writer.buffer[writer.position++] = chargingByte;
      writer.writeRawVarint32(32);
      writer.writeRawVarint32(signal);
      // RAM and disk usage are fields 5 and 6 as 64-bit varints, matching the computeUInt64Size
      // terms in sizeOfDevice.
      writer.writeRawVarint32(40);
      writer.writeRawVarint64(ramUsed);
      writer.writeRawVarint32(48);
      writer.writeRawVarint64(diskUsed);
    }
    if (logData != null) {
      // Log is field 6 (tag 50), and its payload field 1 holds the raw bytes.
      writer.writeRawVarint32(50);
      writer.writeRawVarint32(ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(logData.bytes.length) + logData.bytes.length));
      {
        writer.writeBytes(1, logData);
      }
    }
  }

  /**
   * Writes two nested messages: field 7 (tag 58) containing field 5 (tag 42) containing index as
   * field 2. For index "3", len is 1 + 1 + 1 = 3 and the outer length is 1 + 1 + 3 = 5.
   */
  public static void writeEvent(ProtoWriter writer, String index) throws IOException {
    final ByteData ByteData_index = ByteData.copyFromUtf8(index);

    writer.writeRawVarint32(58);
    int len = 0;
    len += ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(ByteData_index.bytes.length) + ByteData_index.bytes.length);

    writer.writeRawVarint32(ProtoWriter.computeRawVarint32Size(40) + ProtoWriter.computeRawVarint32Size(len) + len);
    writer.writeRawVarint32(42);
    writer.writeRawVarint32(len);
    writer.writeBytes(2, ByteData_index);
  }

  /**
   * Emits one thread as field 1 (tag 10) of its parent: name as field 1, importance as field 2 and
   * each frame as field 3, with the length from sizeOfThread given the same arguments.
   */
  private static void writeThread(ProtoWriter object, Thread thread, StackTraceElement[] exceptionStack, int importance, boolean critical) throws IOException {
    object.writeRawVarint32(10);
    object.writeRawVarint32(sizeOfThread(thread, exceptionStack, importance, critical));
    object.writeBytes(1, ByteData.copyFromUtf8(thread.getName()));
    object.writeRawVarint32(16);
    object.writeRawVarint32(importance);
    for (StackTraceElement stackTraceElement : exceptionStack) {
      writeFrame(object, 3, stackTraceElement, critical);
    }
  }

  /**
   * Field 1 holds the clamped line number for native frames and 0 otherwise, field 2
   * "Class.method", field 3 the file name when known, then the line number for non-native frames
   * with a positive line, then the importance, 4 when stackOverflow is set and 0 otherwise.
   */
  private static void writeFrame(ProtoWriter writer, int index, StackTraceElement stackTraceElement, boolean stackOverflow) throws IOException {
    writer.writeRawVarint32(index << 3 | 2);
    writer.writeRawVarint32(sizeOfFrame(stackTraceElement, stackOverflow));
    {
      if (stackTraceElement.isNativeMethod()) {
        // StackTraceElement gives native frames a negative line number, so the clamp yields 0 for
        // them.
        long max = Math.max(stackTraceElement.getLineNumber(), 0);
        writer.writeRawVarint32(8);
        writer.writeRawVarint64(max);
      }
      else {
        writer.writeRawVarint32(8);
        writer.writeRawVarint64(0L);
      }
      writer.writeBytes(2, ByteData.copyFromUtf8(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName()));
      if (stackTraceElement.getFileName() != null) {
        writer.writeBytes(3, ByteData.copyFromUtf8(stackTraceElement.getFileName()));
      }
      if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
        writer.writeLineNumber((long) stackTraceElement.getLineNumber());
      }
      writer.writeImportance(stackOverflow ? 4 : 0);
    }
  }

  /**
   * Mirrors the image write in writeSession: two zero varints, the version string as field 3, and
   * orgId as field 4 when non-null.
   */
  private static int sizeOfImage(ByteData versionNameData, ByteData orgIdData) {
    int i = ProtoWriter.computeUInt64Size(1, 0L) + ProtoWriter.computeUInt64Size(2, 0L)
        + (ProtoWriter.computeRawVarint32Size(24) + (ProtoWriter.computeRawVarint32Size(versionNameData.bytes.length) + versionNameData.bytes.length));
    return orgIdData != null
        ? i + (ProtoWriter.computeRawVarint32Size(32) + (ProtoWriter.computeRawVarint32Size(orgIdData.bytes.length) + orgIdData.bytes.length))
        : i;
  }

  /**
   * Sums the app message in write order: the execution message, one entry per custom attribute,
   * the one-byte background flag when process info is present, and the signal. A non-null empty
   * map adds nothing, just as the write side skips empty maps.
   */
  private static int sizeOfApp(ThreadStack stack, Thread crash, StackTraceElement[] frames, Thread[] threads,
      List<StackTraceElement[]> threadFrames, ByteData versionNameData, ByteData orgIdData, Map<String, String> customAtts,
      ActivityManager.RunningAppProcessInfo currentProcessInfo, int signal) {
    int threadsSize = sizeOfThreads(stack, crash, frames, threads, threadFrames, versionNameData, orgIdData);
    int i = ProtoWriter.computeRawVarint32Size(8) + ProtoWriter.computeRawVarint32Size(threadsSize) + threadsSize;
    if (customAtts != null) {
      for (Map.Entry<String, String> customAttributesEntry : customAtts.entrySet()) {
        String key = customAttributesEntry.getKey();
        String value = customAttributesEntry.getValue();
        ByteData keyData = ByteData.copyFromUtf8(key);
        int apiss = ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(keyData.bytes.length) + keyData.bytes.length);
        if (value == null) {
          value = "";
        }
        ByteData valueData = ByteData.copyFromUtf8(value);
        int entrySize = apiss + (ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(valueData.bytes.length) + valueData.bytes.length));
        i += ProtoWriter.computeRawVarint32Size(16) + ProtoWriter.computeRawVarint32Size(entrySize) + entrySize;
      }
    }
    if (currentProcessInfo != null) {
      int importance = currentProcessInfo.importance;
      i += ProtoWriter.computeRawVarint32Size(24) + 1;
    }
    return i + (ProtoWriter.computeRawVarint32Size(32) + ProtoWriter.computeRawVarint32Size(signal));
  }

  /**
   * Sums the execution message: the crashed thread (importance 4, overflow frames), each other
   * thread, the exception chain from depth 1 with limit 8, the 8-byte zero record and the image.
   */
  private static int sizeOfThreads(ThreadStack stack, Thread crash, StackTraceElement[] frames, Thread[] thread,
      List<StackTraceElement[]> threadFrames, ByteData versionNameData, ByteData orgIdData) {
    int crashSize = sizeOfThread(crash, frames, 4, true);
    int i = ProtoWriter.computeRawVarint32Size(8) + ProtoWriter.computeRawVarint32Size(crashSize) + crashSize;
    int j = 0;
    while (j < thread.length) {
      int threadSize = sizeOfThread(thread[j], threadFrames.get(j), 0, false);
      i += ProtoWriter.computeRawVarint32Size(8) + ProtoWriter.computeRawVarint32Size(threadSize) + threadSize;
      j++;
    }

    int threadStateSize = sizeOfStack(stack, 1, 8);
    i += ProtoWriter.computeRawVarint32Size(16) + ProtoWriter.computeRawVarint32Size(threadStateSize) + threadStateSize;

    int zeroSize = ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(ZERO.bytes.length) + ZERO.bytes.length);
    zeroSize += ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(ZERO.bytes.length) + ZERO.bytes.length) + ProtoWriter.computeUInt64Size(3, 0L);
    i += ProtoWriter.computeRawVarint32Size(24) + ProtoWriter.computeRawVarint32Size(zeroSize) + zeroSize;

    int imageSize = sizeOfImage(versionNameData, orgIdData);
    return i + (ProtoWriter.computeRawVarint32Size(24) + ProtoWriter.computeRawVarint32Size(imageSize) + imageSize);
  }

  /**
   * Sums the device message: the optional 4-byte battery level, the zigzag of the value passed as
   * battery, the charging byte, the value passed as frames, and the two 64-bit values as fields 5
   * and 6.
   */
  private static int sizeOfDevice(Float charge, int battery, int frames, long threadFrames, long mainThreadOnly) {
    int i = 0;
    if (charge != null) {
      i = i + ProtoWriter.computeRawVarint32Size(8) + 4;
    }
    i += ProtoWriter.computeRawVarint32Size(16) + ProtoWriter.computeRawVarint32Size(battery >> 31 ^ battery << 1);
    i += ProtoWriter.computeRawVarint32Size(24) + 1;
    i += ProtoWriter.computeRawVarint32Size(32) + ProtoWriter.computeRawVarint32Size(frames);
    i += ProtoWriter.computeUInt64Size(5, threadFrames);
    i += ProtoWriter.computeUInt64Size(6, mainThreadOnly);
    return i;
  }

  /**
   * Recursively sizes one exception: name, optional message and each frame, then either its nested
   * cause while depth is below maxDepth or, at maxDepth, a count of every remaining cause.
   * writeSession starts at depth 1 with maxDepth 8, so this agrees with its loop.
   */
  private static int sizeOfStack(ThreadStack stack, int depth, int maxDepth) {
    int i = 0;
    ByteData nameData = ByteData.copyFromUtf8(stack.name);
    i += ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(nameData.bytes.length) + nameData.bytes.length);
    if (stack.message != null) {
      ByteData messageData = ByteData.copyFromUtf8(stack.message);
      i += ProtoWriter.computeRawVarint32Size(24) + (ProtoWriter.computeRawVarint32Size(messageData.bytes.length) + messageData.bytes.length);
    }
    for (StackTraceElement sizeOfFrame : stack.frames) {
      int frameSize = sizeOfFrame(sizeOfFrame, true);
      i += ProtoWriter.computeRawVarint32Size(32) + ProtoWriter.computeRawVarint32Size(frameSize) + frameSize;
    }
    ThreadStack next = stack.cause;
    if (next == null) {
      return i;
    }
    if (depth < maxDepth) {
      int nextSize = sizeOfStack(next, depth + 1, maxDepth);
      i += ProtoWriter.computeRawVarint32Size(48) + ProtoWriter.computeRawVarint32Size(nextSize) + nextSize;
    } else {
      int numClipped = 0;
      while (next != null) {
        next = next.cause;
        numClipped++;
      }
      i += ProtoWriter.computeRawVarint32Size(56) + ProtoWriter.computeRawVarint32Size(numClipped);
    }
    return i;
  }

  /**
   * Must track writeFrame field for field: field 1, the symbol, the optional file name, the
   * positive non-native line number counted as field 4, and the importance counted as a one-byte
   * field 5.
   */
  private static int sizeOfFrame(StackTraceElement stackTraceElement, boolean stackOverflow) {
    int i = stackTraceElement.isNativeMethod()
        ? ProtoWriter.computeUInt64Size(1, Math.max(stackTraceElement.getLineNumber(), 0))
        : ProtoWriter.computeUInt64Size(1, 0L);
    ByteData symbolData = ByteData.copyFromUtf8(stackTraceElement.getClassName() + "." + stackTraceElement
        .getMethodName());
    i += ProtoWriter.computeRawVarint32Size(16) + (ProtoWriter.computeRawVarint32Size(symbolData.bytes.length) + symbolData.bytes.length);
    if (stackTraceElement.getFileName() != null) {
      ByteData fileData = ByteData.copyFromUtf8(stackTraceElement.getFileName());
      i += ProtoWriter.computeRawVarint32Size(24) + (ProtoWriter.computeRawVarint32Size(fileData.bytes.length) + fileData.bytes.length);
    }
    if (!stackTraceElement.isNativeMethod() && stackTraceElement.getLineNumber() > 0) {
      i += ProtoWriter.computeUInt64Size(4, stackTraceElement.getLineNumber());
    }
    return i + ProtoWriter.computeRawVarint32Size(40) + ProtoWriter.computeRawVarint32Size(stackOverflow ? 2 : 0);
  }

  /**
   * Sizes a thread as writeThread emits it; each frame adds its tag, its length varint and its own
   * size.
   */
  private static int sizeOfThread(Thread thread, StackTraceElement[] exceptionStack, int importance, boolean stackOverflow) {
    int i = 0;

    ByteData nameData = ByteData.copyFromUtf8(thread.getName());
    i += ProtoWriter.computeRawVarint32Size(8) + (ProtoWriter.computeRawVarint32Size(nameData.bytes.length) + nameData.bytes.length);

    i += ProtoWriter.computeRawVarint32Size(16) + ProtoWriter.computeRawVarint32Size(importance);

    int j = 0;
    while (j < exceptionStack.length) {
      int frameSize = sizeOfFrame(exceptionStack[j], stackOverflow);
      i += ProtoWriter.computeRawVarint32Size(24) + ProtoWriter.computeRawVarint32Size(frameSize) + frameSize;
      j++;
    }
    return i;
  }
}
