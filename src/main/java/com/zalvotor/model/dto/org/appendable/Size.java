/*
 * Holds a size label with an optional measured value and a measurement unit id, written after the
 * base Appendable fields in a fixed order that parse reads back the same way. The measured value
 * travels behind a presence flag, while the label and the unit id are written directly as strings.
 * Equality and hash take in the id and all three fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * A size of a bundle: a label such as "XL", optionally measured by a value in a measurement unit.
 */
public class Size extends com.zalvotor.model.dto.org.Appendable {

    private String size;
    private Double measurementUnitValue;
    private String measurementUnitId;

    public Size() {
    }

    @Override
    public DTOType getType() {
        return DTOType.SIZE;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.SIZE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(size);
        // A false flag means no double follows, so parse restores null instead of reading a value.
        dataLength += buffer.putBoolean(measurementUnitValue != null);
        if (measurementUnitValue != null) {
            dataLength += buffer.putDouble(measurementUnitValue);
        }
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        size = buffer.getString();
        // The flag is read before the double, matching the write order in serialize, and the unit
        // id string comes right after either way.
        measurementUnitValue = buffer.getBoolean() ? buffer.getDouble() : null;
        measurementUnitId = buffer.getString();
    }

    /**
     * The size label, e.g. "XL" or "42".
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Double getMeasurementUnitValue() {
        return measurementUnitValue;
    }

    public void setMeasurementUnitValue(Double measurementUnitValue) {
        this.measurementUnitValue = measurementUnitValue;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Size that = (Size) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(size, that.size) &&
                Objects.equals(measurementUnitValue, that.measurementUnitValue) &&
                Objects.equals(measurementUnitId, that.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), size, measurementUnitValue, measurementUnitId);
    }
}
