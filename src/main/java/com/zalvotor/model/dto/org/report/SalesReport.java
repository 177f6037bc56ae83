/*
 * Serializes the per-bundle monthly figures after the AbstractDTO data: the bundle id, the two
 * unit counts, the four money amounts as doubles and the month as one byte, with parse reading
 * them back in the same order. The four BigDecimal amounts start at zero, but bundleId and month
 * have no default, and serialize dereferences month, so it must be set first. Unlike the other
 * DTOs here, equals and hashCode leave out getId(), so two reports with the same figures count as
 * equal whatever their ids.
 */
package com.zalvotor.model.dto.org.report;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.time.Month;
import java.util.Objects;

/**
 * Holds the monthly income, costs and taxes
 * for a bundle.
 */
public class SalesReport extends AbstractDTO {

    private String bundleId;
    private double whiUnit;   //in
    private double whoUnit;   //out
    private BigDecimal cost = BigDecimal.ZERO; //value of all incoming units
    private BigDecimal salesAmount = BigDecimal.ZERO;  //price w/o tax
    private BigDecimal whiTax = BigDecimal.ZERO;  //total taxes (incoming value...) paid over the period
    private BigDecimal whoTax = BigDecimal.ZERO;  //total taxes (outgoing value...) paid over the period
    private Month month;

    @Override
    public DTOType getType() {
        return DTOType.SALES_REPORT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength+=buffer.putString(bundleId);
        dataLength+=buffer.putDouble(whiUnit);
        dataLength+=buffer.putDouble(whoUnit);
        // Each BigDecimal is narrowed to a double, so parse rebuilds it with BigDecimal.valueOf
        // and the scale can differ: a cost of 3.50 comes back as 3.5, which equals treats as a
        // change.
        dataLength+=buffer.putDouble(cost.doubleValue());
        dataLength+=buffer.putDouble(salesAmount.doubleValue());
        dataLength+=buffer.putDouble(whiTax.doubleValue());
        dataLength+=buffer.putDouble(whoTax.doubleValue());
        // Month.getValue is 1 to 12, so the cast to short fits the single byte; month must be
        // non-null here.
        dataLength+=buffer.put8bits((short)month.getValue());
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        bundleId = buffer.getString();
        whiUnit = buffer.getDouble();
        whoUnit = buffer.getDouble();
        cost = BigDecimal.valueOf(buffer.getDouble());
        salesAmount = BigDecimal.valueOf(buffer.getDouble());
        whiTax = BigDecimal.valueOf(buffer.getDouble());
        whoTax = BigDecimal.valueOf(buffer.getDouble());
        // Month.of throws DateTimeException for any byte outside 1 to 12, so a zero or
        // out-of-range month fails the parse instead of leaving the field null.
        month = Month.of(buffer.get8bits());
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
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

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public BigDecimal getSalesAmount() {
        return salesAmount;
    }

    public void setSalesAmount(BigDecimal salesAmount) {
        this.salesAmount = salesAmount;
    }

    public BigDecimal getWhiTax() {
        return whiTax;
    }

    public void setWhiTax(BigDecimal whiTax) {
        this.whiTax = whiTax;
    }

    public BigDecimal getWhoTax() {
        return whoTax;
    }

    public void setWhoTax(BigDecimal whoTax) {
        this.whoTax = whoTax;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalesReport that = (SalesReport) o;
        // The doubles are compared with Double.compare, so NaN equals NaN and 0.0 does not equal
        // -0.0.
        return Double.compare(whiUnit, that.whiUnit) == 0 &&
                Double.compare(whoUnit, that.whoUnit) == 0 &&
                Objects.equals(bundleId, that.bundleId) &&
                Objects.equals(cost, that.cost) &&
                Objects.equals(salesAmount, that.salesAmount) &&
                Objects.equals(whiTax, that.whiTax) &&
                Objects.equals(whoTax, that.whoTax) &&
                month == that.month;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the doubles, and Double.hashCode agrees with the Double.compare test
        // in equals, so equal reports hash alike.
        return Objects.hash(bundleId, whiUnit, whoUnit, cost, salesAmount, whiTax, whoTax, month);
    }
}
