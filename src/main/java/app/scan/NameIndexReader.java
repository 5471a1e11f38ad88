/*
 * Maps a JSON member name read from a stream back to an integer index in 0..49, the same range
 * ConstantNameWriter.write accepts. The static initializer decodes fifty names from a byte table
 * and stores each with its index in nameToIndex. Its decode takes the arguments in a different
 * order and uses a different length rule from ConstantNameWriter's. read takes the next name from
 * the JsonReader and looks it up. Unknown names yield -1 rather than an exception, so callers must
 * check for -1 before using the result as an index.
 */
package app.scan;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.stream.JsonReader;

public final class NameIndexReader implements IndexReader {
    /**
     * Serves the same role as ConstantNameWriter's table, but runs here start at entry offset + 5.
     * As there, it and seed must stay above the static block, because static initializers run in
     * textual order.
     */
    private static final byte[] encodedData = {63, -100, 28, 57, -25, -33, -19, -20, -38, -4, -26, -39, -17, -34, -35, -24, -27,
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
     * Mixed into bases and offsets below: seed & 0xb is 3, seed & 0xa is 2, seed << 1 is 206 and
     * seed + 5 is 108.
     */
    private static int seed = 0x67;
    /**
     * The static block puts fifty entries whose values cover each of 0..49 exactly once. If two
     * calls decoded the same name, the later put would replace the earlier index and that index
     * could never be returned.
     */
    private static final Map<String, Integer> nameToIndex;

    // Decodes a string from the byte table; each character is derived from the previous one.
    private static String decode(byte base, byte size, short offset)
    {
        // The first table read is at offset + 5 because index is incremented before use; offset 73
        // starts reading at entry 78.
        int index = offset + 4;
        // Length is 17 - size, the reverse of ConstantNameWriter's size + 3, so a larger size
        // gives a shorter name; a size of 14 would give three characters.
        int length = 17 - size;
        byte[] data = encodedData;
        // The first character's code is 119 - base. Later characters follow the same rule as in
        // ConstantNameWriter: subtract the next entry and 24 from the previous value.
        int value = 119 - base;
        byte[] out = new byte[length];
        int pos;
        if (data == null) {
            value = value - index - 24;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            int next = pos + 1;
            // Only the low eight bits are stored, and String(bytes, 0) turns each into a char
            // 0..255.
            out[pos] = (byte) value;
            index++;
            // The length check comes before the table read, so a name of length L reads L - 1
            // table entries.
            if (next == length) {
                return new String(out, 0);
            }
            value = value - data[index] - 24;
            pos = next;
        }
    }
    @Override
    public final int read(JsonReader reader) throws IOException {
        // JsonReader.nextName throws if the next token is not a member name, so the reader must be
        // positioned inside an object at a name.
        String name = reader.nextName();
        Integer index = nameToIndex.get(name);
        // The null check comes before unboxing, so a name missing from the map returns -1 instead
        // of throwing a NullPointerException.
        if (index == null) return -1;
        return index;
    }
    static {
        // Lookups do not depend on insertion order, so the puts below can appear in any order as
        // long as each index appears once.
        AbstractMap<String, Integer> map = new HashMap<>();
        map.put(decode((byte) encodedData[208], (byte) -encodedData[18], (short) (encodedData[50] - 1)), 19);
        map.put(decode((byte) encodedData[221], (byte) -encodedData[83], (short) encodedData[263]), 0);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[42], (short) -encodedData[57]), 23);
        map.put(decode((byte) encodedData[221], (byte) -encodedData[111], (short) -encodedData[10]), 28);
        map.put(decode((byte) -encodedData[18], (byte) -encodedData[136], (short) -encodedData[13]), 43);
        map.put(decode((byte) -encodedData[12], (byte) -encodedData[20], (short) -encodedData[8]), 22);
        map.put(decode((byte) encodedData[221], (byte) -encodedData[9], (short) encodedData[129]), 24);
        map.put(decode((byte) -encodedData[9], (byte) -encodedData[136], (short) -encodedData[125]), 16);
        map.put(decode((byte) -encodedData[70], (byte) -encodedData[83], (short) encodedData[3]), 8);
        map.put(decode((byte) -encodedData[70], (byte) -encodedData[32], (short) encodedData[0]), 47);
        // seed & 0x1dc gives offset 68, so this run starts at table entry 73.
        map.put(decode((byte) -encodedData[9], (byte) -encodedData[32], (short) (seed & 0x1dc)), 14);
        map.put(decode((byte) -encodedData[32], (byte) -encodedData[83], (short) 73), 3);
        byte base36 = (byte) -encodedData[9];
        byte size36 = (byte) encodedData[263];
        map.put(decode(base36, size36, (short) (size36 | 0x46)), 36);
        map.put(decode((byte) -encodedData[23], (byte) -encodedData[83], (short) 86), 4);
        map.put(decode((byte) -encodedData[42], (byte) -encodedData[32], (short) 92), 32);
        map.put(decode((byte) -encodedData[83], (byte) -encodedData[42], (short) (seed & 0x1f9)), 1);
        map.put(decode((byte) -encodedData[12], (byte) -encodedData[32], (short) (seed + 5)), 26);
        map.put(decode((byte) -encodedData[9], (byte) -encodedData[70], (short) 113), 45);
        map.put(decode((byte) encodedData[208], (byte) -encodedData[20], (short) 122), 37);
        byte size9 = (byte) -encodedData[136];
        map.put(decode((byte) (seed & 0xb), size9, (short) (size9 | 0x71)), 9);
        map.put(decode((byte) encodedData[184], (byte) -encodedData[32], (short) 129), 40);
        map.put(decode((byte) encodedData[184], (byte) -encodedData[83], (short) 134), 33);
        map.put(decode((byte) -encodedData[23], (byte) -encodedData[83], (short) 140), 30);
        map.put(decode((byte) encodedData[208], (byte) encodedData[263], (short) 146), 27);
        map.put(decode((byte) encodedData[221], (byte) -encodedData[42], (short) 153), 13);
        map.put(decode((byte) encodedData[184], (byte) -encodedData[32], (short) 164), 29);
        map.put(decode((byte) -encodedData[32], (byte) -encodedData[42], (short) 169), 38);
        map.put(decode((byte) encodedData[50], (byte) -encodedData[111], (short) 180), 34);
        map.put(decode((byte) -encodedData[12], (byte) -encodedData[32], (short) 188), 10);
        map.put(decode((byte) -encodedData[32], (byte) -encodedData[42], (short) 193), 25);
        map.put(decode((byte) -encodedData[83], (byte) -encodedData[65], (short) 204), 35);
        // seed << 1 gives offset 206, so the first read is at entry 211.
        map.put(decode((byte) -encodedData[32], (byte) -encodedData[42], (short) (seed << 1)), 5);
        map.put(decode((byte) -encodedData[83], (byte) -encodedData[32], (short) 217), 12);
        map.put(decode((byte) -encodedData[32], (byte) -encodedData[42], (short) 222), 18);
        map.put(decode((byte) -encodedData[57], (byte) -encodedData[83], (short) 233), 17);
        byte size31 = (byte) encodedData[263];
        map.put(decode((byte) (seed & 0xb), size31, (short) (size31 | 0xe6)), 31);
        map.put(decode((byte) encodedData[184], (byte) -encodedData[83], (short) 246), 6);
        byte base2 = (byte) encodedData[221];
        byte size2 = (byte) encodedData[50];
        // The offset is size2 | 0xfc, so size2 must be read from the table before this call.
        map.put(decode(base2, size2, (short) (size2 | 0xfc)), 2);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[65], (short) 268), 15);
        byte size41 = (byte) -encodedData[65];
        map.put(decode((byte) (seed & 0xa), size41, (short) (size41 | 0x100)), 41);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[32], (short) 272), 39);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[32], (short) 277), 49);
        byte size11 = (byte) -encodedData[83];
        map.put(decode((byte) (seed & 0xb), size11, (short) (size11 | 0x110)), 11);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[32], (short) 288), 21);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[32], (short) 293), 44);
        byte base7 = (byte) -encodedData[9];
        byte size7 = (byte) -encodedData[83];
        map.put(decode(base7, size7, (short) (size7 | 0x120)), 7);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[32], (short) 304), 46);
        map.put(decode((byte) (seed & 0xa), (byte) -encodedData[136], (short) 309), 42);
        map.put(decode((byte) (seed & 0xb), (byte) -encodedData[20], (short) 313), 48);
        map.put(decode((byte) encodedData[221], (byte) -encodedData[42], (short) 316), 20);
        // The final field is assigned once, after all fifty puts.
        nameToIndex = map;
    }
}
