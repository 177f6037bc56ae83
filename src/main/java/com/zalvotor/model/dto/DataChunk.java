/*
 * A file piece whose offset and byte count go as var-ints before the raw bytes, so parse knows how
 * many bytes to take.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * One piece of a file: its offset in the file and its bytes.
 */
public class DataChunk extends AbstractDTO {

    private long offset;
    /**
     * Starts as an empty array rather than null, so serialize on a default instance writes length
     * 0 instead of failing on data.length.
     */
    private byte[] data = new byte[0];

    public DataChunk() {
    }

    public DataChunk(long offset, byte[] data) {
        this.offset = offset;
        this.data = data;
    }

    @Override
    public DTOType getType() {
        return DTOType.DATA_CHUNK;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(offset);
        dataLength += buffer.putVarInt(data.length);
        dataLength += buffer.putBytes(data);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        offset = buffer.getVarInt();
        data = buffer.getBytes((int) buffer.getVarInt());
    }
}
