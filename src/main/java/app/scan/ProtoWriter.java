/*
 * Encodes protobuf varints, tags and length-delimited fields into a 4096-byte buffer. The buffer
 * goes to the stream only when it is full or when flushBuffer is called. After the last write the
 * owner must call flushBuffer itself, or up to 4096 bytes stay unwritten. The static size methods
 * return the byte counts the writers produce, so message lengths can be computed before writing.
 */
package app.scan;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Protobuf wire-format writer for ReportEncoder. Bytes gather in a 4096-byte buffer that is
 * written to the stream whenever it is full; ReportEncoder also puts single bytes into it itself.
 */
public final class ProtoWriter {
    private final OutputStream output;
    final byte[] buffer = new byte[4096];
    int position;

    public ProtoWriter(OutputStream output) {
        this.output = output;
    }

    /** Writes out the buffered bytes and empties the buffer. */
    public void flushBuffer() throws IOException {
        output.write(buffer, 0, position);
        position = 0;
    }

    private void writeRawByte(int value) throws IOException {
        // Flushes only when the buffer is full, so bytes that ReportEncoder puts directly into
        // buffer at position count the same as bytes written here.
        if (position == buffer.length) {
            flushBuffer();
        }
        buffer[position++] = (byte) value;
    }

    /** The value as an unsigned 32-bit varint; a negative one takes 5 bytes. */
    public void writeRawVarint32(int value) throws IOException {
        // Masking keeps a negative int from sign-extending to ten bytes. For example, -1 becomes
        // 0xFFFFFFFF and is written as five bytes.
        writeRawVarint64(value & 0xFFFFFFFFL);
    }

    public void writeRawVarint64(long value) throws IOException {
        // Writes 7 bits at a time, least significant first, with the top bit set while more
        // follow. For example, 300 gives 0xAC then 0x02. The unsigned shift lets negative longs
        // end after ten bytes.
        while ((value & ~0x7FL) != 0) {
            writeRawByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    /** Field fieldNumber, length-delimited: tag, length, then the bytes. */
    public void writeBytes(int fieldNumber, ByteData data) throws IOException {
        // The tag is the field number shifted left by three, OR wire type 2. For example, field 1
        // gives 0x0A. The bytes go one by one through writeRawByte, so data longer than the buffer
        // is flushed part by part.
        writeRawVarint32(fieldNumber << 3 | 2);
        writeRawVarint32(data.bytes.length);
        for (byte b : data.bytes) {
            writeRawByte(b);
        }
    }

    /** Field 4 of a frame, a varint. */
    public void writeLineNumber(long lineNumber) throws IOException {
        // 32 is field 4 with wire type 0.
        writeRawVarint32(32);
        writeRawVarint64(lineNumber);
    }

    /** Field 5 of a frame, a varint. */
    public void writeImportance(int importance) throws IOException {
        // 40 is field 5 with wire type 0. A negative importance takes five bytes through
        // writeRawVarint32.
        writeRawVarint32(40);
        writeRawVarint32(importance);
    }

    /** Bytes of writeRawVarint32(value). */
    public static int computeRawVarint32Size(int value) {
        int size = 1;
        // The unsigned shift makes a negative value count as 5 bytes, matching what
        // writeRawVarint32 writes for it.
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    /** Bytes of a varint field: its tag (wire type 0) plus the value. */
    public static int computeUInt64Size(int fieldNumber, long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        // Tag size plus value size. For example, field 4 with value 300 gives 1 byte of tag and 2
        // bytes of value, 3 in all.
        return computeRawVarint32Size(fieldNumber << 3) + size;
    }
}
