/*
 * Holds an inventory record for a warehouse: its warehouse id, a closed flag and two running sums.
 * It writes them to a ByteBuffer after the base Appendable fields and reads them back the same
 * way. serialize and parse must handle the fields in the same order, because the stream carries no
 * field names; a null sum is written as 0. Equality and hash cover the id plus all four fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

public class Inventory extends com.zalvotor.model.dto.org.Appendable {

    private String warehouseId;
    private boolean closed;
    private Double whiSum = 0d;
    private Double whoSum = 0d;

    public Inventory() {
    }

    @Override
    public DTOType getType() {
        return DTOType.INVENTORY;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.INVENTORY.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Base fields are written first and parse reads them first, so the subclass fields always
        // follow them in the stream.
        super.serialize(buffer);
        dataLength += buffer.putString(warehouseId);
        dataLength += buffer.putBoolean(closed);
        dataLength += buffer.putDouble(whiSum != null ? whiSum : 0d);
        dataLength += buffer.putDouble(whoSum != null ? whoSum : 0d);
        // Runs only after every field has been counted into dataLength.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        warehouseId = buffer.getString();
        closed = buffer.getBoolean();
        whiSum = buffer.getDouble();
        whoSum = buffer.getDouble();
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Units received during the inventory, summed by the service.
     */
    public Double getWhiSum() {
        return whiSum;
    }

    public void setWhiSum(Double whiSum) {
        this.whiSum = toDouble(whiSum, 0d);
    }

    /**
     * Units issued during the inventory, summed by the service.
     */
    public Double getWhoSum() {
        return whoSum;
    }

    public void setWhoSum(Double whoSum) {
        this.whoSum = toDouble(whoSum, 0d);
    }

    public ZonedDateTime getZonedDateTime() {
        // Converts the creation time into the JVM's default zone, so the same record shows a
        // different local time on machines set to other zones; returns null when no creation time
        // is set.
        return getCreatedAt() != null ? getCreatedAt().atZone(ZoneId.systemDefault()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Inventory that = (Inventory) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(warehouseId, that.warehouseId) &&
                closed == that.closed &&
                Objects.equals(whiSum, that.whiSum) &&
                Objects.equals(whoSum, that.whoSum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), warehouseId, closed, whiSum, whoSum);
    }
}
