/*
 * Writes every value type DataStream offers and reads each back in the same order, then checks the
 * raw bytes. Numbers are big-endian, and each byte array has a two-byte length in front of it.
 */
package base;

import static org.junit.Assert.*;

import org.junit.Test;

public class DataStreamTest {
    @Test
    public void everyWriteReadsBack() {
        DataStream out = new DataStream(4);
        out.writeByte((byte) -2);
        out.writeByte((byte) 200);
        out.writeByte((byte) 1);
        out.writeShort(-3);
        // 0x12345 does not fit in 16 bits, so only 0x2345 comes back at the matching read below.
        out.writeShort(0x12345);
        out.writeInt(-70000);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeString("Zoo Ä Ж");
        out.writeBytes(new byte[]{7, -8});
        // A null array and an empty array are both written as length 0, so each of them reads back
        // as null.
        out.writeBytes(null);
        out.writeBytes(new byte[0]);
        DataStream in = new DataStream(out.toByteArray());
        assertEquals(-2, in.readByte());
        assertEquals(200, in.readUnsignedByte());
        assertEquals(1, in.readFlag());
        assertEquals(-3, in.readInt16());
        assertEquals(0x2345, in.readInt16());
        assertEquals(-70000, in.readInt());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals("Zoo Ä Ж", in.readString());
        assertArrayEquals(new byte[]{7, -8}, in.readBytes());
        assertNull(in.readBytes());
        assertNull(in.readBytes());
        // past the end: zeros, false, null
        assertEquals(0, in.readByte() + in.readInt16() + in.readInt());
        assertFalse(in.readBoolean());
        assertNull(in.readString());
        assertNull(in.readBytes());
    }

    @Test
    public void layoutIsBigEndianWithShortLengths() {
        DataStream out = new DataStream(1);
        out.writeShort(0x0102);
        out.writeInt(0x03040506);
        out.writeBytes(new byte[]{9});
        out.writeBytes(null);
        // Traced: 0x0102 gives 1, 2; the int gives 3, 4, 5, 6; {9} gives length 0, 1 and then 9;
        // null gives length 0, 0.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 0, 1, 9, 0, 0}, out.toByteArray());
    }
}
