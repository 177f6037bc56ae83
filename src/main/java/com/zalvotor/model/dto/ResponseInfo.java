/*
 * Pairs a ResponseMessage with an optional description. The enum is stored as its short id rather
 * than the constant, so getMessage returns the raw code. Callers compare that code with
 * ResponseMessage.getId().
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * The status of a reply: a ResponseMessage id and, for errors, a description.
 */
public class ResponseInfo extends AbstractDTO {

    private short message;
    private String description;

    public ResponseInfo() {
    }

    public ResponseInfo(ResponseMessage message, String description) {
        // Calls getId on message, so a null message throws NullPointerException here.
        this.message = message.getId();
        this.description = description;
    }

    @Override
    public DTOType getType() {
        return DTOType.RESPONSE_INFO;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.put16bits(message);
        dataLength += buffer.putString(description);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        message = (short) buffer.get16bits();
        description = buffer.getString();
    }

    public short getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }
}
