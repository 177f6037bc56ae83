/*
 * Records a component id with an optional count and an optional unit as an Appendable. serialize
 * writes the inherited part and the id, then each optional number as a presence flag followed by
 * the value only when present. parse reads everything in the same order. Equality and hashing use
 * the inherited id and all three fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Component extends com.zalvotor.model.dto.org.Appendable {

    private String componentId;
    /**
     * Null means unset, and the presence flag keeps null distinct from 0 across a round trip.
     */
    private Integer count;
    private Double unit;

    public Component() {
    }

    @Override
    public DTOType getType() {
        return DTOType.COMPONENT;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.COMPONENT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(componentId);
        // With count 3 and unit null, this writes true, 3, false. parse reads each flag first, so
        // it knows which values follow.
        dataLength += buffer.putBoolean(count != null);
        if (count != null) {
            dataLength += buffer.putVarInt(count);
        }
        dataLength += buffer.putBoolean(unit != null);
        if (unit != null) {
            dataLength += buffer.putDouble(unit);
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        componentId = buffer.getString();
        // The count varint is narrowed to int.
        count = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
        unit = buffer.getBoolean() ? buffer.getDouble() : null;
    }

    /**
     * The id of the Bundle used as a component.
     */
    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Double getUnit() {
        return unit;
    }

    public void setUnit(Double unit) {
        this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Component that = (Component) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(componentId, that.componentId) &&
                Objects.equals(count, that.count) &&
                Objects.equals(unit, that.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), componentId, count, unit);
    }
}
