/*
 * Wraps one request id, written and read as a single var-int after the header. It has no setter,
 * so the id is fixed by the constructor or by parse.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * Closes every message; a reply carries the id of the request it answers.
 */
public class RequestID extends AbstractDTO {

    private long requestId;

    public RequestID() {
    }

    public RequestID(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public DTOType getType() {
        return DTOType.REQUEST_ID;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(requestId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        requestId = buffer.getVarInt();
    }

    public long getRequestId() {
        return requestId;
    }
}
