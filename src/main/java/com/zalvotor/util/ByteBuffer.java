/*
 * Packs bytes, shorts, ints, longs, booleans, doubles, zig-zag varints and length-prefixed UTF-8
 * strings into an array, and unpacks them in the same order. The get methods must be called in the
 * order the puts were made, because they share the cursor. To read back what was written, either
 * call setPosition(0) or wrap a copy of the first getPosition() bytes in a new instance. No method
 * checks bounds, so going past the array throws an index exception.
 */
package com.zalvotor.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * A fixed-capacity big-endian byte array with one cursor for writing and reading. Every put returns
 * the number of bytes it wrote, so DTOs can add it to their data length.
 */
public class ByteBuffer {

    private final byte[] buffer;
    private int position;

    public ByteBuffer(int capacity) {
        this.buffer = new byte[capacity];
    }

    public ByteBuffer(byte[] data) {
        // Wraps the given array without copying, so reads and writes go to the caller's array, and
        // the cursor starts at 0.
        this.buffer = data;
    }

    public static long getCRC32Checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        // The CRC32 value is unsigned, so it lies between 0 and 4294967295 and fits a long without
        // sign.
        return crc.getValue();
    }

    public int put8bits(short value) {
        // Keeps only the low eight bits of value; get8bits reads them back as 0 to 255.
        buffer[position++] = (byte) value;
        return 1;
    }

    public int put16bits(short value) {
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
        return 2;
    }

    public int put32bits(int value) {
        put16bits((short) (value >> 16));
        // Writes the high half, then the low half; the 2 from the last call plus 2 gives the 4
        // bytes written.
        return put16bits((short) value) + 2;
    }

    public int put64bits(long value) {
        put32bits((int) (value >> 32));
        return put32bits((int) value) + 4;
    }

    public int putBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
        return bytes.length;
    }

    public int putBoolean(boolean value) {
        return put8bits((short) (value ? 1 : 0));
    }

    public int putDouble(double value) {
        return put64bits(Double.doubleToLongBits(value));
    }

    /**
     * Zig-zag encoded, seven bits a byte, so small values of either sign take one byte.
     */
    public int putVarInt(long value) {
        // Zig-zag maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4; for example -1 becomes 1 and fits one
        // byte, while 64 becomes 128 and needs two.
        long v = (value << 1) ^ (value >> 63);
        int written = 1;
        // Each byte but the last carries seven bits, low group first, with its high bit set to say
        // another byte follows.
        while ((v & ~0x7FL) != 0) {
            buffer[position++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
            written++;
        }
        buffer[position++] = (byte) v;
        return written;
    }

    /**
     * The UTF-8 length plus one goes first as a varint, so null is a single 0 byte.
     */
    public int putString(String value) {
        if (value == null) {
            return putVarInt(0);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // For "abc" the varint of 4 is the zig-zag value 8 in one byte, followed by the three
        // bytes, so 4 is returned.
        return putVarInt(bytes.length + 1L) + putBytes(bytes);
    }

    public short get8bits() {
        // Masking turns the signed byte into 0 to 255, so the shifts in the wider getters never
        // pull in sign bits.
        return (short) (buffer[position++] & 0xFF);
    }

    public int get16bits() {
        return (get8bits() << 8) | get8bits();
    }

    public long get32bits() {
        return ((long) get16bits() << 16) | get16bits();
    }

    public long get64bits() {
        return (get32bits() << 32) | get32bits();
    }

    public byte[] getBytes(int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(buffer, position, bytes, 0, length);
        position += length;
        return bytes;
    }

    public boolean getBoolean() {
        return get8bits() != 0;
    }

    public double getDouble() {
        return Double.longBitsToDouble(get64bits());
    }

    public long getVarInt() {
        long v = 0;
        int shift = 0;
        long b;
        do {
            b = buffer[position++];
            // b keeps the byte's sign, but masking with 0x7F drops it before the seven bits are
            // shifted into place.
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Undoes the zig-zag: v = 1 gives 0 ^ -1 = -1, and v = 2 gives 1 ^ 0 = 1.
        return (v >>> 1) ^ -(v & 1);
    }

    public String getString() {
        int length = (int) getVarInt();
        if (length == 0) {
            return null;
        }
        return new String(getBytes(length - 1), StandardCharsets.UTF_8);
    }

    public byte[] getBuffer() {
        // Returns the whole backing array, bytes past the cursor included; callers copy the first
        // getPosition() bytes to keep just what was written.
        return buffer;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasRemaining() {
        // Compares against the full array length, not the last byte written, so it stays true past
        // the written data when capacity was larger.
        return position < buffer.length;
    }
}
