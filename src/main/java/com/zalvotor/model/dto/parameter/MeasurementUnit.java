/*
 * Reference data for a unit of measure, a name and a description, kept as an object with an id
 * that reports DTOType.UNIT as its type and writes itself to a ByteBuffer. parse reads the same
 * two strings in the order serialize writes them.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class MeasurementUnit extends DTOWithId {

    private String name;
    private String description;

    public MeasurementUnit() {
    }

    @Override
    public DTOType getType() {
        return DTOType.UNIT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // name goes out before description, matching the read order in parse.
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeasurementUnit that = (MeasurementUnit) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description);
    }

    @Override
    public String toString() {
        // Shows just the name, so a unit printed in a list or label reads as its name, or as null
        // when no name is set.
        return name;
    }
}
