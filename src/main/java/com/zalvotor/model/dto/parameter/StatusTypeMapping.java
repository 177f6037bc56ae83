/*
 * A record that allows one status type to change to another, stored as the ids of the two status
 * types. The base fields are written and read first, then the from id and the to id in that fixed
 * order; equality compares the id and both ends.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * Allows a change from one StatusType to another.
 */
public class StatusTypeMapping extends DTOWithId {

    /**
     * Ids of the status types at each end of the allowed change, not the objects themselves.
     */
    private String fromStatusId;
    private String toStatusId;

    public StatusTypeMapping() {
    }

    @Override
    public DTOType getType() {
        return DTOType.STATUS_TYPE_MAPPING;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The from id goes before the to id, and parse must read them in the same order.
        dataLength += buffer.putString(fromStatusId);
        dataLength += buffer.putString(toStatusId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Reads in the order serialize wrote them: base fields, then from, then to.
        fromStatusId = buffer.getString();
        toStatusId = buffer.getString();
    }

    public String getFromStatusId() {
        return fromStatusId;
    }

    public void setFromStatusId(String fromStatusId) {
        this.fromStatusId = fromStatusId;
    }

    public String getToStatusId() {
        return toStatusId;
    }

    public void setToStatusId(String toStatusId) {
        this.toStatusId = toStatusId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check keeps subclasses from comparing equal.
        if (o == null || getClass() != o.getClass()) return false;
        StatusTypeMapping that = (StatusTypeMapping) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(fromStatusId, that.fromStatusId) &&
                Objects.equals(toStatusId, that.toStatusId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including the id.
        return Objects.hash(getId(), fromStatusId, toStatusId);
    }
}
