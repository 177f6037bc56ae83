/*
 * Records goods received into a warehouse: the warehouse, price and tax rate, an optional measured
 * value, and ids tying the receipt to a supplier, a purchase order and an inventory, plus a note.
 * All fields are written after the base Appendable fields in one fixed order, which parse must
 * mirror. Price is held as a BigDecimal but travels as a double. getTotalCost combines price and
 * taxRate through PriceCalculator. Equality and hash cover the id and every field.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.util.PriceCalculator;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Goods received into a warehouse.
 */
public class WarehouseIn extends com.zalvotor.model.dto.org.Appendable {

    private String warehouseId;
    /**
     * Starts at zero, and the setter turns null into zero, so getTotalCost can call add on it.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private Double taxRate = 0d;
    private Double measurementUnitValue;
    private String supplierId;
    private String purchaseOrderId;
    private String inventoryId;
    private String note;

    public WarehouseIn() {
    }

    @Override
    public DTOType getType() {
        return DTOType.WAREHOUSE_IN;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.WAREHOUSE_IN.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(warehouseId);
        // The BigDecimal is narrowed to a double on the wire, and parse rebuilds it with
        // BigDecimal.valueOf, so a price such as 10.50 comes back as 10.5.
        dataLength += buffer.putDouble(price != null ? price.doubleValue() : 0d);
        dataLength += buffer.putDouble(taxRate != null ? taxRate : 0d);
        // Only the measured value is optional on the wire; the four strings that follow are
        // written unconditionally.
        dataLength += buffer.putBoolean(measurementUnitValue != null);
        if (measurementUnitValue != null) {
            dataLength += buffer.putDouble(measurementUnitValue);
        }
        dataLength += buffer.putString(supplierId);
        dataLength += buffer.putString(purchaseOrderId);
        dataLength += buffer.putString(inventoryId);
        dataLength += buffer.putString(note);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        warehouseId = buffer.getString();
        price = BigDecimal.valueOf(buffer.getDouble());
        taxRate = buffer.getDouble();
        measurementUnitValue = buffer.getBoolean() ? buffer.getDouble() : null;
        supplierId = buffer.getString();
        purchaseOrderId = buffer.getString();
        inventoryId = buffer.getString();
        note = buffer.getString();
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    /**
     * The purchase price of the received quantity, without tax.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price != null ? price : BigDecimal.ZERO;
    }

    /**
     * A percentage; never null.
     */
    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = toDouble(taxRate, 0d);
    }

    public Double getMeasurementUnitValue() {
        return measurementUnitValue;
    }

    public void setMeasurementUnitValue(Double measurementUnitValue) {
        this.measurementUnitValue = measurementUnitValue;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public String getPurchaseOrderId() {
        return purchaseOrderId;
    }

    public void setPurchaseOrderId(String purchaseOrderId) {
        this.purchaseOrderId = purchaseOrderId;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The price plus its tax.
     */
    public BigDecimal getTotalCost() {
        // Adds to price whatever PriceCalculator.calculateTax returns for taxRate and price;
        // BigDecimal addition is exact, so no rounding is applied here.
        return price.add(PriceCalculator.calculateTax(taxRate, price));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WarehouseIn that = (WarehouseIn) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(warehouseId, that.warehouseId) &&
                Objects.equals(price, that.price) &&
                Objects.equals(taxRate, that.taxRate) &&
                Objects.equals(measurementUnitValue, that.measurementUnitValue) &&
                Objects.equals(supplierId, that.supplierId) &&
                Objects.equals(purchaseOrderId, that.purchaseOrderId) &&
                Objects.equals(inventoryId, that.inventoryId) &&
                Objects.equals(note, that.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), warehouseId, price, taxRate, measurementUnitValue, supplierId, purchaseOrderId, inventoryId, note);
    }
}
