package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * A DTO on the wire is [type u16][payload length u16][payload]. serialize writes the type and
 * reserves the length, the leaf class adds its fields to dataLength and calls
 * commitSerialization, which writes the length back; parse reads the same header.
 */
public abstract class AbstractDTO {

    protected int dataLength;
    private int lengthPosition;

    public abstract DTOType getType();

    public void serialize(ByteBuffer buffer) throws Exception {
        // Reset so that serializing the same DTO twice does not add to the old count.
        dataLength = 0;
        buffer.put16bits(getType().getType());
        // The length slot is remembered and zero-filled because the payload size is known only
        // after the leaf writes its fields.
        lengthPosition = buffer.getPosition();
        buffer.put16bits((short) 0);
    }

    public void parse(ByteBuffer buffer) throws Exception {
        // The type already chose this class, so it is skipped. dataLength then holds the payload
        // size, without the 4 header bytes.
        buffer.get16bits();
        dataLength = buffer.get16bits();
    }

    protected void commitSerialization(ByteBuffer buffer) {
        int end = buffer.getPosition();
        // Jump back to patch the length, then return to the end so the next write follows this
        // DTO.
        buffer.setPosition(lengthPosition);
        buffer.put16bits((short) dataLength);
        buffer.setPosition(end);
    }

    protected static boolean toBoolean(Boolean value, boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    protected static Double toDouble(Double value, double defaultValue) {
        return value != null ? value : defaultValue;
    }

    protected static Byte toByte(Byte value, byte defaultValue) {
        return value != null ? value : defaultValue;
    }
}
