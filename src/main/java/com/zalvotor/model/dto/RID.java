package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * A record id such as "#12:345". Other DTOs embed it without a header; alone it travels as a DTO
 * of its own, for example inside a Container of the ids a service holds.
 */
public class RID extends AbstractDTO {

    private String id;

    public RID() {
    }

    public RID(String id) {
        this.id = id;
    }

    @Override
    public DTOType getType() {
        return DTOType.RID;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += serializeHeadless(buffer);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        parseHeadless(buffer);
    }

    /**
     * Returns what it wrote so an embedding DTO can add it to its own dataLength.
     */
    public int serializeHeadless(ByteBuffer buffer) {
        return buffer.putString(id);
    }

    /**
     * Returns this so a read can be chained, as in new RID().parseHeadless(buffer).
     */
    public RID parseHeadless(ByteBuffer buffer) {
        id = buffer.getString();
        return this;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Because this uses instanceof, subclasses compare by id too. Two RIDs with null ids are
        // equal.
        return o instanceof RID rid && Objects.equals(id, rid.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
