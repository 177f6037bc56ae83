/*
 * Carries stock counts for one bundle: units in, units out, units reserved, and an optional
 * purchase unit value. The helper methods derive remaining stock and convert between units and
 * purchase units. serialize and parse move the six fields in the same fixed order after the
 * inherited ones.
 */
package com.zalvotor.model.dto.org.warehouse;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class WarehouseStatus extends AbstractDTO {
    private String bundleId;
    private String purchaseUnitId;
    private double purchaseUnitValue;
    private double whiUnit;
    private double whoUnit;
    private double reservationUnit;

    public WarehouseStatus() {
    }

    /**
     * Builds a status with no purchase unit (null ID, value 0) and nothing reserved, so
     * hasDifferentPurchaseUnit returns false.
     */
    public WarehouseStatus(String bundleId, double whiUnit, double whoUnit) {
        this.bundleId = bundleId;
        this.purchaseUnitId = null;
        this.purchaseUnitValue = 0;

        this.whiUnit = whiUnit;
        this.whoUnit = whoUnit;
        this.reservationUnit = 0;
    }

    @Override
    public DTOType getType() {
        return DTOType.WAREHOUSE_STATUS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // Field order here must stay identical to the reads in parse.
        dataLength += buffer.putString(bundleId);
        dataLength += buffer.putString(purchaseUnitId);
        dataLength += buffer.putDouble(purchaseUnitValue);
        dataLength += buffer.putDouble(whiUnit);
        dataLength += buffer.putDouble(whoUnit);
        dataLength += buffer.putDouble(reservationUnit);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        bundleId = buffer.getString();
        purchaseUnitId = buffer.getString();
        purchaseUnitValue = buffer.getDouble();
        whiUnit = buffer.getDouble();
        whoUnit = buffer.getDouble();
        reservationUnit = buffer.getDouble();
    }

    public Double remainingUnits(){
        // Stock in minus stock out minus reservations; for example, 100 − 30 − 10 = 60.
        return whiUnit - whoUnit - reservationUnit;
    }

    public boolean hasDifferentPurchaseUnit() {
        // A positive purchaseUnitValue marks a separate purchase unit. The ratio methods below
        // divide by it or by whiUnit, and with a zero divisor double division yields infinity or
        // NaN instead of throwing.
        return purchaseUnitValue > 0;
    }

    public Double unitsInPurchaseUnit() {
        // With whiUnit 100 and purchaseUnitValue 20, this gives 5.
        return whiUnit / purchaseUnitValue;
    }

    public Double purchaseUnitsInUnit() {
        return purchaseUnitValue / whiUnit;
    }

    public Double remainingPurchaseUnits(){
        // Equals remaining × purchaseUnitValue ÷ whiUnit; with 60 remaining, 100 in and a value of
        // 20, the result is 60 ÷ 5 = 12.
        return remainingUnits() / unitsInPurchaseUnit();
    }

    public Double calcPurchaseUnitsForUnit(Double unit){
        // A null quantity counts as zero instead of being unboxed.
        if ( unit == null )
            return 0.0;
        // With purchaseUnitValue 20 and whiUnit 100, 50 units become 0.2 × 50 = 10.
        return purchaseUnitsInUnit() * unit;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getPurchaseUnitId() {
        return purchaseUnitId;
    }

    public void setPurchaseUnitId(String purchaseUnitId) {
        this.purchaseUnitId = purchaseUnitId;
    }

    public double getPurchaseUnitValue() {
        return purchaseUnitValue;
    }

    public void setPurchaseUnitValue(double purchaseUnitValue) {
        this.purchaseUnitValue = purchaseUnitValue;
    }

    public double getWhiUnit() {
        return whiUnit;
    }

    public void setWhiUnit(double whiUnit) {
        this.whiUnit = whiUnit;
    }

    public double getWhoUnit() {
        return whoUnit;
    }

    public void setWhoUnit(double whoUnit) {
        this.whoUnit = whoUnit;
    }

    public double getReservationUnit() {
        return reservationUnit;
    }

    public void setReservationUnit(double reservationUnit) {
        this.reservationUnit = reservationUnit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WarehouseStatus that = (WarehouseStatus) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. The
        // same six fields feed hashCode.
        return Double.compare(whiUnit, that.whiUnit) == 0 &&
               Double.compare(whoUnit, that.whoUnit) == 0 &&
               Double.compare(purchaseUnitValue, that.purchaseUnitValue) == 0 &&
               Double.compare(reservationUnit, that.reservationUnit) == 0 &&
               Objects.equals(bundleId, that.bundleId) &&
               Objects.equals(purchaseUnitId, that.purchaseUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundleId, purchaseUnitId, purchaseUnitValue, whiUnit, whoUnit, reservationUnit);
    }

}
