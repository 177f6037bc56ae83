/*
 * Attaches a length, a width and a height, with a measurement unit id, as an Appendable. Each
 * measurement is optional: it travels as a presence flag followed by the double only when present,
 * and the unit id follows as a string. parse reads the three flag-and-value pairs and then the
 * string, in the same order. Equality and hashing use the inherited id and all four fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Dimension extends com.zalvotor.model.dto.org.Appendable {

    /**
     * Null means not measured, and it stays null, not 0.0, after a round trip.
     */
    private Double length;
    private Double width;
    private Double height;
    private String measurementUnitId;

    public Dimension() {
    }

    @Override
    public DTOType getType() {
        return DTOType.DIMENSION;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.DIMENSION.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // With length 2.0, width null and height 1.5, the stream receives true, 2.0, false, true,
        // 1.5, and then the unit id.
        dataLength += buffer.putBoolean(length != null);
        if (length != null) {
            dataLength += buffer.putDouble(length);
        }
        dataLength += buffer.putBoolean(width != null);
        if (width != null) {
            dataLength += buffer.putDouble(width);
        }
        dataLength += buffer.putBoolean(height != null);
        if (height != null) {
            dataLength += buffer.putDouble(height);
        }
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Each double is read only after its flag is true, so a missing width does not shift the
        // height into its place.
        length = buffer.getBoolean() ? buffer.getDouble() : null;
        width = buffer.getBoolean() ? buffer.getDouble() : null;
        height = buffer.getBoolean() ? buffer.getDouble() : null;
        measurementUnitId = buffer.getString();
    }

    public Double getLength() {
        return length;
    }

    public void setLength(Double length) {
        this.length = length;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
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
        Dimension that = (Dimension) o;
        // Doubles are compared through Double.equals, so NaN equals NaN, while 0.0 and -0.0 are
        // not equal.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(length, that.length) &&
                Objects.equals(width, that.width) &&
                Objects.equals(height, that.height) &&
                Objects.equals(measurementUnitId, that.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), length, width, height, measurementUnitId);
    }
}
