/*
 * Records one outgoing stock movement: the warehouse and inventory it leaves, an optional sales
 * order link, price, discount, tax rate, a measurement unit value, a note and a Reason code.
 * serialize writes, after the superclass data, the four doubles, the reason as one byte, the sales
 * order number as a varint and then the four strings; parse must read them back in exactly that
 * order. reducesInventory combines the Reason with a Bundle's updateInventoryOnSale flag to decide
 * whether the movement lowers the inventory level.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class WarehouseOut extends com.zalvotor.model.dto.org.Appendable {

    /**
     * Each constant carries a one-byte wire code; no constant uses 1, so a 1 read from a buffer
     * comes back as NOT_DEFINED through reverse.
     */
    public enum Reason {
        NOT_DEFINED(0),     //simple subtraction
        COMPONENT(2),       //consume the component
        CONSUME(3),         //consume the product
        RETURN(4),          //i.e. the customer doesn't like the product and gives it back
        SELLING(5),         //when sold, stock decreases
        MISSING(6),
        PRODUCTION(7),      //consume, i.e. bricks when creating a house
        UNUSABLE(8),        //e.g. bricks may break or becomes unusable
        REPLACEMENT(9)
        ;

        private final byte reason;

        Reason(int reason) {
            this.reason = (byte) reason;
        }

        public byte getReason() {
            return reason;
        }

        /**
         * Any unknown code, 0 included, falls back to NOT_DEFINED rather than throwing. A null
         * code throws on unboxing.
         */
        public static Reason reverse(Short code) {
            switch (code) {
                case 2: return COMPONENT;
                case 3: return CONSUME;
                case 4: return RETURN;
                case 5: return SELLING;
                case 6: return MISSING;
                case 7: return PRODUCTION;
                case 8: return UNUSABLE;
                case 9: return REPLACEMENT;
                default: return NOT_DEFINED;
            }
        }
    }

    private String warehouseId;
    private String inventoryId;
    private String salesOrderId;
    /**
     * Starts at 0, and the setter turns null into 0, so putVarInt in serialize always gets a
     * value.
     */
    private Integer salesOrderNumber = 0;
    private String note;
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal discount = BigDecimal.ZERO;
    private Double taxRate = Double.valueOf(0);
    /**
     * Has no default: serialize unboxes it for putDouble, so setMeasurementUnitValue or parse must
     * run first. The same holds for reason, whose getReason call in serialize needs a non-null
     * value.
     */
    private Double measurementUnitValue;
    private Reason reason;

    @Override
    public DTOType getType() {
        return DTOType.WAREHOUSE_OUT;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.WAREHOUSE_OUT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // The fixed-width doubles go first, then the reason byte and the varint, then the strings;
        // parse mirrors this order field for field. price and discount pass through doubleValue,
        // so their BigDecimal scale is not kept.
        dataLength+=buffer.putDouble(price.doubleValue());
        dataLength+=buffer.putDouble(discount.doubleValue());
        dataLength+=buffer.putDouble(taxRate);
        dataLength+=buffer.putDouble(measurementUnitValue);
        dataLength+=buffer.put8bits(reason.getReason());
        dataLength+=buffer.putVarInt(salesOrderNumber);
        dataLength+=buffer.putString(warehouseId);
        dataLength+=buffer.putString(inventoryId);
        dataLength+=buffer.putString(salesOrderId);
        dataLength+=buffer.putString(note);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        price = BigDecimal.valueOf(buffer.getDouble());
        discount = BigDecimal.valueOf(buffer.getDouble());
        taxRate = buffer.getDouble();
        measurementUnitValue = buffer.getDouble();
        reason = Reason.reverse(buffer.get8bits());
        // getVarInt yields a long; Math.toIntExact throws ArithmeticException when it lies outside
        // the int range instead of truncating it.
        salesOrderNumber = Math.toIntExact(buffer.getVarInt());
        warehouseId = buffer.getString();
        inventoryId = buffer.getString();
        salesOrderId = buffer.getString();
        note = buffer.getString();
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public String getSalesOrderId() {
        return salesOrderId;
    }

    public void setSalesOrderId(String salesOrderId) {
        this.salesOrderId = salesOrderId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getSalesOrderNumber() {
        return salesOrderNumber;
    }

    public void setSalesOrderNumber(Integer salesOrderNumber) {
        this.salesOrderNumber = salesOrderNumber == null ? 0: salesOrderNumber;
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

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = toDouble(taxRate,0d);
    }

    public Double getMeasurementUnitValue() {
        return measurementUnitValue;
    }

    public void setMeasurementUnitValue(double measurementUnitValue) {
        this.measurementUnitValue = measurementUnitValue;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    /**
     * Determine if this (inventory) WarehouseOut reduces the Inventory's total value.
     * This is false for returns, and for components when the bundle
     * does not update the inventory on sale.
     *
     * @param bundle a sales object
     * @return true if this reason reduces the inventory level
     */
    public boolean reducesInventory(Bundle bundle) {

        // bundle is dereferenced first, so a null bundle throws even for RETURN. Worked cases:
        // RETURN gives false for any bundle; COMPONENT gives false when the bundle does not update
        // inventory on sale and true when it does; SELLING or any other reason gives true.
        return (  bundle.isUpdateInventoryOnSale() || reason != Reason.COMPONENT ) && reason != Reason.RETURN;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WarehouseOut that = (WarehouseOut) o;
        // price and discount are compared with BigDecimal.equals, which counts scale, so 5.0
        // against 5.00 makes two otherwise identical instances unequal.
        return Objects.equals(getId(), that.getId()) &&
            Objects.equals(warehouseId, that.warehouseId) &&
            Objects.equals(inventoryId, that.inventoryId) &&
            Objects.equals(salesOrderId, that.salesOrderId) &&
            Objects.equals(salesOrderNumber, that.salesOrderNumber) &&
            Objects.equals(note, that.note) &&
            Objects.equals(price, that.price) &&
            Objects.equals(discount, that.discount) &&
            Objects.equals(taxRate, that.taxRate) &&
            Objects.equals(measurementUnitValue, that.measurementUnitValue) &&
            reason == that.reason;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), warehouseId, inventoryId, salesOrderId, salesOrderNumber, note, price, discount, taxRate, measurementUnitValue, reason);
    }
}
