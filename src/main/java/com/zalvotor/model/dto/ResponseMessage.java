package com.zalvotor.model.dto;

/**
 * What a reply says: DATA rows of a stream end with DONE, an empty stream is one END_OF_STREAM,
 * RID_CONTAINER lists the ids a service holds, and ERROR comes with a description.
 */
public enum ResponseMessage {
    OK(1),
    DATA(2),
    DONE(3),
    END_OF_STREAM(4),
    RID_CONTAINER(5),
    ERROR(6);

    /**
     * These ids go on the wire through ResponseInfo, so existing values must not change.
     */
    private final short id;

    ResponseMessage(int id) {
        this.id = (short) id;
    }

    public short getId() {
        return id;
    }
}
