/*
 * A key/value pair of strings kept as an object with an id and carried over a ByteBuffer.
 * serialize writes the inherited part, then key, then value, and parse reads them back in the same
 * order.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Property extends DTOWithId {

    private String key;
    private String value;

    public Property() {
    }

    @Override
    public DTOType getType() {
        return DTOType.PROPERTY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Key must stay ahead of value in both serialize and parse, since nothing in the stream
        // tells the two strings apart.
        dataLength += buffer.putString(key);
        dataLength += buffer.putString(value);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        key = buffer.getString();
        value = buffer.getString();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Property that = (Property) o;
        // The id is included, so two properties with the same key and value but different ids are
        // not equal.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(key, that.key) &&
                Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), key, value);
    }
}
