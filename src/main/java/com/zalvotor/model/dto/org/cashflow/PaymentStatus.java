/*
 * Holds what an owner has to pay and has paid, extending AbstractDTO directly. Both amounts
 * default to zero, and the setters replace null with zero. On the wire each amount is narrowed to
 * a double after the owner id, and parse rebuilds them with BigDecimal.valueOf. Equality and hash
 * use only the owner id and the two amounts, so two statuses with the same values are equal
 * whatever their base-class state.
 */
package com.zalvotor.model.dto.org.cashflow;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * What a customer or supplier (ownerId) has to pay and has paid.
 */
public class PaymentStatus extends AbstractDTO {

    private String ownerId;
    private BigDecimal payableAmount = BigDecimal.ZERO;
    private BigDecimal paidAmount = BigDecimal.ZERO;

    public PaymentStatus() {
    }

    @Override
    public DTOType getType() {
        return DTOType.PAYMENT_STATUS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(ownerId);
        // A null amount is written as 0 and so reads back as zero rather than null.
        dataLength += buffer.putDouble(payableAmount != null ? payableAmount.doubleValue() : 0d);
        dataLength += buffer.putDouble(paidAmount != null ? paidAmount.doubleValue() : 0d);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        ownerId = buffer.getString();
        payableAmount = BigDecimal.valueOf(buffer.getDouble());
        paidAmount = BigDecimal.valueOf(buffer.getDouble());
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public BigDecimal getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(BigDecimal payableAmount) {
        this.payableAmount = payableAmount != null ? payableAmount : BigDecimal.ZERO;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(BigDecimal paidAmount) {
        this.paidAmount = paidAmount != null ? paidAmount : BigDecimal.ZERO;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentStatus that = (PaymentStatus) o;
        return Objects.equals(ownerId, that.ownerId) &&
                Objects.equals(payableAmount, that.payableAmount) &&
                Objects.equals(paidAmount, that.paidAmount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ownerId, payableAmount, paidAmount);
    }
}
