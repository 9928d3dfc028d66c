/*
 * Wraps Java's data streams over an in-memory byte array so callers get typed writes and reads
 * without handling IOException. Each instance is either a writer (capacity constructor) or a
 * reader (array constructor), and the other stream field stays null. Values must be read back in
 * the same order and types they were written.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Big-endian record buffer for RMS saves: writes into a growing array, or reads one back. A read
 * past the end gives 0 (false, null). Byte arrays carry a short length; null is stored as length 0
 * and read back as null.
 */
public class DataStream {
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public DataStream(int capacity) {
        // The capacity only sizes the first buffer; the stream grows past it as needed.
        bytes = new ByteArrayOutputStream(capacity);
        out = new DataOutputStream(bytes);
    }

    public DataStream(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public void writeByte(byte value) {
        try {
            out.writeByte(value);
        } catch (IOException e) {
        }
    }

    public void writeShort(int value) {
        try {
            out.writeShort(value);
        } catch (IOException e) {
        }
    }

    public void writeInt(int value) {
        try {
            out.writeInt(value);
        } catch (IOException e) {
        }
    }

    public void writeBoolean(boolean value) {
        try {
            out.writeBoolean(value);
        } catch (IOException e) {
        }
    }

    public void writeString(String value) {
        try {
            // Uses a two-byte length prefix; if a string encodes to more than 65535 bytes, the
            // exception is swallowed and nothing is written.
            out.writeUTF(value);
        } catch (IOException e) {
        }
    }

    public void writeBytes(byte[] value) {
        try {
            if (value == null) {
                out.writeShort(0);
                return;
            }
            // Only the low 16 bits are kept. A length of 40000 is written as 0x9C40, and readBytes
            // gets it back through its 0xffff mask. An empty non-null array reads back as null.
            out.writeShort(value.length);
            out.write(value, 0, value.length);
        } catch (IOException e) {
        }
    }

    public byte[] toByteArray() {
        // Returns a copy of everything written so far.
        return bytes.toByteArray();
    }

    public byte readByte() {
        try {
            return in.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public byte readFlag() {
        return readByte();
    }

    public int readUnsignedByte() {
        // The mask turns the signed byte into 0..255, so byte -1 gives 255.
        return readByte() & 0xff;
    }

    public short readInt16() {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public int readInt() {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public boolean readBoolean() {
        // Any nonzero byte reads as true.
        return readByte() != 0;
    }

    public String readString() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] readBytes() {
        int length = readInt16() & 0xffff;
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        try {
            // If the data ends early, the tail of the array stays zero and the full length is
            // still returned.
            in.readFully(data);
        } catch (IOException e) {
        }
        return data;
    }
}
