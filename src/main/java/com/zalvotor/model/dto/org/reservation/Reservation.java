/*
 * Holds a reservation entry that points at a bundle, a warehouse, an inventory and a reservation
 * order by RID, together with a title, a price, a discount and a measurement-unit quantity, and
 * moves it to and from a ByteBuffer. serialize writes the superclass part first and then each own
 * field in a fixed order, adding each put's returned count to dataLength before
 * commitSerialization. parse reads the same fields back in that same order, so the two methods
 * must always change together. The four references are held as RID objects but handed to callers
 * as strings.
 */
package com.zalvotor.model.dto.org.reservation;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;

public class Reservation extends OrganizationObject {

    private String title;
    /**
     * Price and discount start at zero and travel as doubles; parse rebuilds them with
     * BigDecimal.valueOf, so a written 12.5 comes back as 12.5, while zero comes back with scale
     * one, as 0.0.
     */
    private BigDecimal price =BigDecimal.ZERO;
    private BigDecimal discount =BigDecimal.ZERO;
    private Double measurementUnitValue;

    private RID bundleId;

    private RID warehouseId;

    private RID inventoryId;

    private RID reservationOrderId;

    @Override
    public DTOType getType() {
        return DTOType.RESERVATION;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(title);
        dataLength += buffer.putDouble(price.doubleValue());
        dataLength += buffer.putDouble(discount.doubleValue());
        dataLength += buffer.putDouble(measurementUnitValue);

        // The four RIDs go out headless in bundle, warehouse, inventory, reservation-order
        // sequence, and nothing on the wire labels them, so parse has to read them in exactly this
        // sequence.
        dataLength += bundleId.serializeHeadless(buffer);
        dataLength += warehouseId.serializeHeadless(buffer);
        dataLength += inventoryId.serializeHeadless(buffer);
        dataLength += reservationOrderId.serializeHeadless(buffer);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        title = buffer.getString();
        price = BigDecimal.valueOf(buffer.getDouble());
        discount = BigDecimal.valueOf(buffer.getDouble());
        measurementUnitValue = buffer.getDouble();

        // Each reference is read into a new RID, and the RID that parseHeadless returns becomes
        // the field.
        bundleId = new RID().parseHeadless(buffer);
        warehouseId = new RID().parseHeadless(buffer);
        inventoryId = new RID().parseHeadless(buffer);
        reservationOrderId = new RID().parseHeadless(buffer);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    /**
     * Callers see each reference as RID.toString() and set it from a string passed to the RID
     * constructor, so the string form is what callers use and the RID form is what gets
     * serialized.
     */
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
        this.warehouseId = new RID(warehouseId);
    }

    public String getInventoryId() {
        return inventoryId.toString();
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = new RID(inventoryId);
    }

    public String getReservationOrderId() {
        return reservationOrderId.toString();
    }

    public void setReservationOrderId(String reservationOrderId) {
        this.reservationOrderId = new RID(reservationOrderId);
    }
}
