/*
 * Stores an optional weight value and a measurement unit id after the base Appendable fields. The
 * weight is written behind a presence boolean so that null survives the round trip, and the unit
 * id follows as a string; parse reads them in that same order. Equality and hash use the id, the
 * weight and the unit id.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * The weight of a bundle in one measurement unit.
 */
public class Weight extends com.zalvotor.model.dto.org.Appendable {

    private Double weight;
    private String measurementUnitId;

    public Weight() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WEIGHT;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.WEIGHT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putBoolean(weight != null);
        if (weight != null) {
            dataLength += buffer.putDouble(weight);
        }
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // A false flag leaves weight null without reading a double, which keeps the reader aligned
        // with the unit id string that follows.
        weight = buffer.getBoolean() ? buffer.getDouble() : null;
        measurementUnitId = buffer.getString();
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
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
        Weight that = (Weight) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(weight, that.weight) &&
                Objects.equals(measurementUnitId, that.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), weight, measurementUnitId);
    }
}
