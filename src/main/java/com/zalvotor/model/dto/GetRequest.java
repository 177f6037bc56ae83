/*
 * A query DTO set once through its constructors and read only through getters. Its four fields go
 * in order: timestamp and limit as var-ints, rid as a string and the rid type as a 16-bit code.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * Asks for the items updated after a timestamp, at most limit of them; a rid narrows it to one
 * item, or with a rid type to the items of that owner.
 */
public class GetRequest extends AbstractDTO {

    private long timestamp;
    private int limit;
    private String rid;
    private DTOType ridType;

    public GetRequest() {
    }

    public GetRequest(long timestamp, int limit, String rid) {
        this(timestamp, limit, rid, null);
    }

    public GetRequest(long timestamp, int limit, String rid, DTOType ridType) {
        this.timestamp = timestamp;
        this.limit = limit;
        this.rid = rid;
        this.ridType = ridType;
    }

    @Override
    public DTOType getType() {
        return DTOType.GET_REQUEST;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(timestamp);
        dataLength += buffer.putVarInt(limit);
        dataLength += buffer.putString(rid);
        // 0 can stand for no rid type because no DTOType uses code 0. parse turns 0 back into null
        // and sends any other code through reverse, which throws if the code is unknown.
        dataLength += buffer.put16bits(ridType != null ? ridType.getType() : 0);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        timestamp = buffer.getVarInt();
        limit = (int) buffer.getVarInt();
        rid = buffer.getString();
        short type = (short) buffer.get16bits();
        ridType = type != 0 ? DTOType.reverse(type) : null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLimit() {
        return limit;
    }

    public String getRid() {
        return rid;
    }

    public DTOType getRidType() {
        return ridType;
    }
}
