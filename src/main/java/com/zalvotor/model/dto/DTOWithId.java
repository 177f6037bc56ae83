package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.time.Instant;

/**
 * A DTO that the services store: its record id, when and by which user it was created, and when
 * it was last updated (epoch millis). These fields come first in the payload.
 */
public abstract class DTOWithId extends AbstractDTO {

    private String id;
    private Instant createdAt;
    private long createdBy;
    private long updatedAt;

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // There is no commitSerialization here. The leaf adds its own fields after these and
        // patches the length once.
        super.serialize(buffer);
        dataLength += buffer.putString(id);
        // A null createdAt is sent as 0, and 0 is read back as null. An Instant at exactly epoch 0
        // therefore returns as null.
        dataLength += buffer.putVarInt(createdAt != null ? createdAt.toEpochMilli() : 0L);
        dataLength += buffer.putVarInt(createdBy);
        dataLength += buffer.putVarInt(updatedAt);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        id = buffer.getString();
        long created = buffer.getVarInt();
        createdAt = created != 0L ? Instant.ofEpochMilli(created) : null;
        createdBy = buffer.getVarInt();
        updatedAt = buffer.getVarInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
