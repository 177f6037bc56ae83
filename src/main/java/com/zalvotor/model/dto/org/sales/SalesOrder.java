/*
 * Holds a sales order header, with an order number, a total, a paid amount, tax and a customer id,
 * and moves it through a ByteBuffer after the superclass part. The order number goes out as a
 * var-int and the three amounts as doubles, written and read in one shared order that serialize
 * and parse must both keep. equals and hashCode cover getId() plus all five own fields.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class SalesOrder extends OrganizationObject {

    private Integer orderNumber = 0;
    private BigDecimal totalAmount;
    private BigDecimal paidAmount;

    /**
     * Tax starts at 0.0, and setTax and setPaidAmount both swap a null argument for 0.0.
     * totalAmount has no default value and no such guard.
     */
    private BigDecimal tax = BigDecimal.valueOf(0.0);

    private String customerId;

    @Override
    public DTOType getType() {
        return DTOType.SALES_ORDER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putVarInt(orderNumber);
        dataLength += buffer.putDouble(totalAmount.doubleValue());
        dataLength += buffer.putDouble(paidAmount.doubleValue());
        dataLength += buffer.putDouble(tax.doubleValue());
        dataLength += buffer.putString(customerId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // getVarInt yields a long, and Math.toIntExact narrows it to the Integer field. It throws
        // ArithmeticException for anything beyond int range, for example 2147483648.
        orderNumber = Math.toIntExact(buffer.getVarInt());
        // Amounts are rebuilt with BigDecimal.valueOf, so a paid amount of 20 comes back as 20.0,
        // and that scale counts in equals.
        totalAmount = BigDecimal.valueOf(buffer.getDouble());
        paidAmount = BigDecimal.valueOf(buffer.getDouble());
        tax = BigDecimal.valueOf(buffer.getDouble());
        customerId = buffer.getString();
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(BigDecimal paidAmount) {
        this.paidAmount = paidAmount == null ? BigDecimal.valueOf(0.0) : paidAmount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax == null ? BigDecimal.valueOf(0.0) : tax;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalesOrder that = (SalesOrder) o;
        return Objects.equals(getId(), that.getId()) && Objects.equals(orderNumber, that.orderNumber) && Objects.equals(totalAmount, that.totalAmount) && Objects.equals(paidAmount, that.paidAmount) && Objects.equals(tax, that.tax) && Objects.equals(customerId, that.customerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), orderNumber, totalAmount, paidAmount, tax, customerId);
    }
}
