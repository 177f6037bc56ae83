/*
 * Holds a sales order item: bundle and warehouse references plus a price, a discount and a
 * measurement-unit quantity, serialized after the AbstractDTO part. serialize writes the three
 * numbers as doubles and then the two RIDs headless, and parse must read them back in that order.
 * Unlike the organization objects beside it, it extends AbstractDTO. Its equals and hashCode use
 * only its own five fields.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class SalesOrderItem extends AbstractDTO {

    /**
     * Held as RID objects but exposed as strings: the getters convert with toString() and the
     * setters with the RID(String) constructor.
     */
    private RID bundleId;
    private RID warehouseId;
    private BigDecimal price =BigDecimal.ZERO;
    private BigDecimal discount =BigDecimal.ZERO;
    private Double measurementUnitValue;

    @Override
    public DTOType getType() {
        return DTOType.SALES_ORDER_ITEM;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // Price and discount travel as doubles, and parse rebuilds them with BigDecimal.valueOf,
        // so a zero discount comes back as 0.0.
        dataLength += buffer.putDouble(price.doubleValue());
        dataLength += buffer.putDouble(discount.doubleValue());
        dataLength += buffer.putDouble(measurementUnitValue);

        dataLength += bundleId.serializeHeadless(buffer);
        dataLength += warehouseId.serializeHeadless(buffer);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        price = BigDecimal.valueOf(buffer.getDouble());
        discount = BigDecimal.valueOf(buffer.getDouble());
        measurementUnitValue = buffer.getDouble();

        // Each RID is read into a new instance through parseHeadless, and it has to come after the
        // three doubles to match the order serialize uses.
        bundleId = new RID().parseHeadless(buffer);
        warehouseId = new RID().parseHeadless(buffer);

    }

    public String getBundleId() {
        return bundleId.toString();
    }

    public void setBundleId(String bundleId) {
        this.bundleId = new RID(bundleId);
    }

    public String getWarehouseId() {
        return warehouseId.toString();
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId =  new RID(warehouseId);
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public Double getMeasurementUnitValue() {
        return measurementUnitValue;
    }

    public void setMeasurementUnitValue(Double measurementUnitValue) {
        this.measurementUnitValue = measurementUnitValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalesOrderItem that = (SalesOrderItem) o;
        // Two items with the same references and amounts are equal, since no id takes part;
        // amounts compare by scale as well, so 0 and 0.0 differ.
        return Objects.equals(bundleId, that.bundleId) && Objects.equals(warehouseId, that.warehouseId) && Objects.equals(price, that.price) && Objects.equals(discount, that.discount) && Objects.equals(measurementUnitValue, that.measurementUnitValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundleId, warehouseId, price, discount, measurementUnitValue);
    }
}
