/*
 * Round-trip tests for ByteBuffer: each test writes values, rewinds to position 0 and reads them
 * back in the same order, covering null and empty strings, signed variable-length integers and
 * reads of 8- and 16-bit values above the signed range.
 */
package com.zalvotor.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ByteBufferTest {

    @Test
    void stringsKeepNullAndText() {
        ByteBuffer buffer = new ByteBuffer(32);
        // The test expects putString(null) to return 1, and the value to read back as null, kept
        // apart from the empty string that follows.
        assertEquals(1, buffer.putString(null));
        buffer.putString("");
        buffer.putString("Tashkent ş");
        buffer.setPosition(0);
        assertNull(buffer.getString());
        assertEquals("", buffer.getString());
        assertEquals("Tashkent ş", buffer.getString());
    }

    @Test
    void varIntsOfBothSignsComeBack() {
        long[] values = {0, 1, -1, 63, -64, 64, 300, -300, Integer.MAX_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};
        ByteBuffer buffer = new ByteBuffer(200);
        for (long value : values) {
            buffer.putVarInt(value);
        }
        buffer.setPosition(0);
        for (long value : values) {
            assertEquals(value, buffer.getVarInt());
        }
        // The test expects putVarInt(-64) to return 1 on a fresh buffer.
        assertEquals(1, new ByteBuffer(10).putVarInt(-64));
    }

    @Test
    void eightBitValuesAbove127ReadUnsigned() {
        ByteBuffer buffer = new ByteBuffer(3);
        buffer.put8bits((short) 200);
        // The cast wraps 0xFFFE to the short -2, but the read must still give 65534, just as the
        // byte 200 must not come back negative.
        buffer.put16bits((short) 0xFFFE);
        buffer.setPosition(0);
        assertEquals(200, buffer.get8bits());
        assertEquals(0xFFFE, buffer.get16bits());
    }
}
