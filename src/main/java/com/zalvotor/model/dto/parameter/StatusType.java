/*
 * A status type record that can sit in a tree through its parent id and may carry a number of
 * points. serialize writes the base fields first, then name, description, parent id and the
 * optional points; parse reads them back in exactly that order. equals and hashCode compare the id
 * and every field.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class StatusType extends DTOWithId implements Treeable {

    private String name;
    private String description;
    private String parentId;
    private Integer points;

    public StatusType() {
    }

    @Override
    public DTOType getType() {
        return DTOType.STATUS_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // The base fields go first, and parse reads them first too, so these calls must stay in
        // step with the reads below.
        super.serialize(buffer);
        // dataLength adds up the byte counts that each put returns, and commitSerialization runs
        // only after the last field is written.
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(parentId);
        // Points are optional: a presence flag comes first, then the varint only when it is
        // present. For example, 7 is written as true then varint 7, and null is written as false
        // alone.
        dataLength += buffer.putBoolean(points != null);
        if (points != null) {
            dataLength += buffer.putVarInt(points);
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        parentId = buffer.getString();
        // Reads the flag first and reads a varint only when the flag is true, so a null written by
        // serialize comes back as null.
        points = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals a StatusType, even with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;
        StatusType that = (StatusType) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(points, that.points);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal objects hash alike.
        return Objects.hash(getId(), name, description, parentId, points);
    }
}
