/*
 * Turns an integer index into a JSON member name. The static initializer decodes fifty strings
 * from a shared byte table into NAMES, and write passes the selected one to JsonWriter.name. All
 * decoding happens during class initialization, so the table, seed and decode must be ready before
 * the static block runs. After that, write only reads the array. The class implements NameWriter,
 * so callers can swap in another name source.
 */
package app.scan;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Holds 50 names built once when the class loads. write only looks up the name for an index and
 * hands it to writer.name.
 */
public final class ConstantNameWriter implements NameWriter {
    /**
     * Java runs static initializers in textual order. This field and seed must therefore stay
     * declared above the static block, or decode would see a null table and seed would still be
     * zero.
     */
    private static final byte[] encodedData = {127, 73, -69, 26, -25, -33, -19, -20, -38, -4, -26, -39, -17, -34, -35, -24, -27,
            -32, -6, -23, -13, -28, -16, -18, -37, -21, -28, -20, -35, -9, -23, -37, -11, -35, -37, -19, -13, -18, -40,
            -28, -18, -29, -5, -36, -21, -22, -35, -24, -27, -32, 0, -46, -17, -21, -27, -25, -32, -15, -25, -5, -43,
            -9, -9, -26, -32, -14, -30, -22, -9, -41, -7, -36, -30, -26, -17, -14, -21, -48, -21, -18, -26, -33, -29,
            -10, -6, -43, -25, -21, -10, -21, -48, -43, -16, -17, -33, -11, -38, -7, -37, -17, -22, -38, -16, -37, -13,
            -22, -23, -10, -35, -35, -33, -8, -38, -33, -24, -29, -9, -37, -10, -37, -28, -11, -18, -26, -8, -53, -18,
            -29, -34, 41, -13, -35, -16, -17, -42, -21, -12, -23, -42, -36, -23, -30, -9, -33, -30, -33, -11, -25, -34,
            -17, -23, -41, -21, -7, -43, -13, -30, -23, -35, -24, -27, -32, -6, -23, -19, -26, -39, -17, -34, -36, -22,
            -24, -26, -23, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18, 20, -6, -23, -34, -15, -38, -9, -21, -48,
            -36, -15, -19, -21, -48, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18, 19, -12, -39, -17, -20, -41, -20,
            -9, -38, -26, -27, -11, -18, 22, -26, -23, -14, -21, -48, -17, -20, -41, -20, -9, -38, -26, -27, -11, -18,
            21, -21, -20, -27, -25, -37, -25, -12, -37, -21, -25, -9, -21, -48, -36, -23, -30, -22, -21, -21, -35, -24,
            -27, -32, -6, -23, 9, -54, -43, -9, -26, -32, -27, -15, -20, -38, -24, -16, -21, -18, -12, -25, -34, 55,
            -39, -12, -25, -34, 55, -38, -25, -8, -38, -9, -21, -48, -12, -25, -34, 55, -40, -12, -25, -34, 55, -37,
            -10, -37, -28, -11, -18, -26, -12, -25, -34, 55, -36, -17, -30, -13, -27, -13, -28, -16, -39, -24, -20, -21,
            -18, -22, -43, -13, -30, -23, -29};
    /**
     * Only the static block reads it, masking it or adding to it to form offsets. With 0xBA, seed
     * + 1 is 187 and seed & 0x3f4 is 176.
     */
    private static int seed = 0xBA;
    private static final String[] NAMES;

    // Decodes a string from the byte table; each character is derived from the previous one.
    private static String decode(byte base, short offset, byte size)
    {
        byte[] data = encodedData;
        int value = 119 - base;
        // The output length is size + 3, so a size of 3 gives six characters and a size of 1 gives
        // four.
        int length = size + 3;
        // index is incremented before every read, so the first table entry used is 320 - offset +
        // 1. A smaller offset therefore reads further toward the end of the table.
        int index = 320 - offset;
        byte[] out = new byte[length];
        int pos = -1;
        int last = length - 1;
        if (data == null) {
            value = index - value - 24;
        }
        while (true) {
            pos++;
            index++;
            // value is an int and may leave byte range between steps; only its low eight bits are
            // stored.
            out[pos] = (byte) value;
            if (pos == last) {
                // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to a
                // char 0..255 with the same unsigned value, with no charset involved.
                return new String(out, 0);
            }
            // Each later character is the previous value minus the next table entry minus 24, so
            // every character depends on all earlier entries in its run.
            value = value - data[index] - 24;
        }
    }
    @Override
    public final void write(JsonWriter writer, int index) throws IOException {
        // An index outside 0..49 throws ArrayIndexOutOfBoundsException. Every slot is filled, so name
        // never receives null.
        writer.name(NAMES[index]);
    }
    static {
        // Slots are filled out of order, and the arguments mix literals, table entries and values
        // derived from seed. Changing one table byte can therefore change both the arguments of
        // some calls and the characters of names whose runs cover it.
        String[] names = new String[50];
        names[28] = decode((byte) encodedData[208], (short) 317, (byte) -encodedData[111]);
        names[11] = decode((byte) encodedData[221], (short) 307, (byte) -encodedData[9]);
        names[18] = decode((byte) 3, (short) 301, (byte) encodedData[263]);
        names[16] = decode((byte) encodedData[221], (short) 290, (byte) -encodedData[18]);
        names[9] = decode((byte) -encodedData[18], (short) 282, (byte) 2);
        names[47] = decode((byte) -encodedData[12], (short) 278, (byte) (encodedData[50] + 1));
        names[17] = decode((byte) encodedData[221], (short) 275, (byte) -encodedData[83]);
        byte base13 = (byte) -encodedData[9];
        short offset13 = (short) (base13 | 0x103);
        // offset13 comes from base13 and the size comes from offset13, so these three values must
        // be computed in this order.
        names[13] = decode(base13, offset13, (byte) (offset13 & 0xa));
        names[49] = decode((byte) -encodedData[70], (short) 259, (byte) -encodedData[9]);
        names[0] = decode((byte) -encodedData[70], (short) 253, (byte) 3);
        names[24] = decode((byte) -encodedData[9], (short) 248, (byte) 3);
        names[41] = decode((byte) -encodedData[32], (short) 243, (byte) -encodedData[9]);
        byte base39 = (byte) -encodedData[9];
        names[39] = decode(base39, (short) (base39 | 0xe9), (byte) -encodedData[42]);
        names[33] = decode((byte) -encodedData[23], (short) 230, (byte) -encodedData[9]);
        names[42] = decode((byte) -encodedData[42], (short) 224, (byte) 3);
        byte base15 = (byte) -encodedData[83];
        names[15] = decode(base15, (short) (base15 | 0xd1), (byte) encodedData[263]);
        names[35] = decode((byte) -encodedData[12], (short) 208, (byte) 3);
        names[21] = decode((byte) -encodedData[9], (short) 203, (byte) -encodedData[70]);
        names[14] = decode((byte) encodedData[208], (short) 194, (byte) (encodedData[50] + 1));
        names[34] = decode((byte) 3, (short) 191, (byte) 2);
        byte base38 = (byte) encodedData[184];
        short offset38 = (short) (seed + 1);
        // With seed 0xBA, offset38 is 187 and its low three bits give size 3. The name has six
        // characters, built from entries 134 through 138.
        names[38] = decode(base38, offset38, (byte) (offset38 & 7));
        byte base22 = (byte) encodedData[184];
        names[22] = decode(base22, (short) (base22 | 0xa2), (byte) -encodedData[9]);
        // seed & 0x3f4 gives offset 176, so reading starts at entry 145.
        names[40] = decode((byte) -encodedData[23], (short) (seed & 0x3f4), (byte) -encodedData[9]);
        names[10] = decode((byte) encodedData[208], (short) (seed & 0x3ef), (byte) -encodedData[42]);
        names[44] = decode((byte) encodedData[221], (short) 163, (byte) encodedData[263]);
        names[19] = decode((byte) encodedData[184], (short) (seed & 0x3dc), (byte) 3);
        names[46] = decode((byte) -encodedData[32], (short) 147, (byte) encodedData[263]);
        byte base2 = (byte) encodedData[50];
        names[2] = decode(base2, (short) (base2 | 0x88), (byte) -encodedData[18]);
        names[37] = decode((byte) -encodedData[12], (short) (seed & 0x3c0), (byte) 3);
        byte base43 = (byte) -encodedData[32];
        names[43] = decode(base43, (short) (base43 | 0x70), (byte) encodedData[263]);
        names[45] = decode((byte) -encodedData[83], (short) 112, (byte) encodedData[50]);
        names[12] = decode((byte) -encodedData[32], (short) 110, (byte) encodedData[263]);
        names[8] = decode((byte) -encodedData[83], (short) 99, (byte) 3);
        names[32] = decode((byte) -encodedData[32], (short) 94, (byte) encodedData[263]);
        names[6] = decode((byte) -encodedData[57], (short) 83, (byte) -encodedData[9]);
        names[29] = decode((byte) 3, (short) 77, (byte) -encodedData[42]);
        names[26] = decode((byte) encodedData[184], (short) 70, (byte) -encodedData[9]);
        names[30] = decode((byte) encodedData[221], (short) 64, (byte) -encodedData[65]);
        names[36] = decode((byte) 3, (short) -encodedData[77], (byte) encodedData[50]);
        names[1] = decode((byte) (seed & 7), (short) -encodedData[51], (byte) encodedData[50]);
        // All-literal call: size 3 gives length 6, and offset 44 starts the index at 276. Entries
        // 277 through 281 are read, one per character after the first.
        names[23] = decode((byte) 3, (short) 44, (byte) 3);
        short offset31 = (short) -encodedData[11];
        names[31] = decode((byte) 3, offset31, (byte) (offset31 & 0xb));
        names[27] = decode((byte) 3, (short) -encodedData[13], (byte) -encodedData[9]);
        names[5] = decode((byte) 3, (short) -encodedData[21], (byte) 3);
        short offset48 = (short) -encodedData[19];
        names[48] = decode((byte) 3, offset48, (byte) (offset48 & 0xb));
        names[7] = decode((byte) -encodedData[9], (short) -encodedData[23], (byte) -encodedData[9]);
        short offset25 = (short) -encodedData[136];
        names[25] = decode((byte) 3, offset25, (byte) (offset25 >>> 2));
        short offset20 = (short) -encodedData[70];
        names[20] = decode((byte) (seed & 7), offset20, (byte) (offset20 - 5));
        // Size 1 gives four characters, and offset 3 makes the run read entries 318, 319 and 320.
        names[4] = decode((byte) 3, (short) 3, (byte) 1);
        names[3] = decode((byte) encodedData[221], (short) encodedData[50], (byte) encodedData[263]);
        // The final field is assigned once, after all fifty slots are set.
        NAMES = names;
    }
}
