/*
 * Models a money movement with an amount, an optional base-currency amount, a category, an owner
 * and its kind, and two flags for conversion and direction. Fields are written after the
 * OrganizationObject base fields, with the optional exchange amount and owner type each behind a
 * presence boolean. The owner type travels as its enum ordinal in 8 bits, so the order of the
 * OwnerType constants is part of the stored format. Equality and hash cover the id and all seven
 * fields.
 */
package com.zalvotor.model.dto.org.cashflow;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Transaction extends OrganizationObject {

    /**
     * Reordering or inserting constants changes which value an already stored ordinal maps to.
     */
    public enum OwnerType {
        CUSTOMER,
        SUPPLIER
    }

    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal exchangeAmount;
    private String categoryId;
    private String ownerId;
    private OwnerType ownerType;
    private boolean conversion;
    private boolean inflow;

    public Transaction() {
    }

    @Override
    public DTOType getType() {
        return DTOType.TRANSACTION;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putDouble(amount != null ? amount.doubleValue() : 0d);
        dataLength += buffer.putBoolean(exchangeAmount != null);
        if (exchangeAmount != null) {
            dataLength += buffer.putDouble(exchangeAmount.doubleValue());
        }
        dataLength += buffer.putString(categoryId);
        dataLength += buffer.putString(ownerId);
        dataLength += buffer.putBoolean(ownerType != null);
        if (ownerType != null) {
            // Writes the ordinal: 0 for CUSTOMER and 1 for SUPPLIER.
            dataLength += buffer.put8bits((short) ownerType.ordinal());
        }
        dataLength += buffer.putBoolean(conversion);
        dataLength += buffer.putBoolean(inflow);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        amount = BigDecimal.valueOf(buffer.getDouble());
        exchangeAmount = buffer.getBoolean() ? BigDecimal.valueOf(buffer.getDouble()) : null;
        categoryId = buffer.getString();
        ownerId = buffer.getString();
        // Indexes values() with the stored byte, so a byte outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        ownerType = buffer.getBoolean() ? OwnerType.values()[buffer.get8bits()] : null;
        conversion = buffer.getBoolean();
        inflow = buffer.getBoolean();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount != null ? amount : BigDecimal.ZERO;
    }

    /**
     * The amount in the base currency when the transaction is in another one; may be null.
     */
    public BigDecimal getExchangeAmount() {
        return exchangeAmount;
    }

    public void setExchangeAmount(BigDecimal exchangeAmount) {
        this.exchangeAmount = exchangeAmount;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The customer or supplier the transaction belongs to; may be null.
     */
    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public OwnerType getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(OwnerType ownerType) {
        this.ownerType = ownerType;
    }

    /**
     * True for money moved between currencies, which is neither income nor expense.
     */
    public boolean isConversion() {
        return conversion;
    }

    public void setConversion(boolean conversion) {
        this.conversion = conversion;
    }

    public boolean isInflow() {
        return inflow;
    }

    public void setInflow(boolean inflow) {
        this.inflow = inflow;
    }

    public boolean isOutflow() {
        // Derived from inflow alone, so every transaction, conversions included, counts as either
        // inflow or outflow.
        return !inflow;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Transaction that = (Transaction) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(exchangeAmount, that.exchangeAmount) &&
                Objects.equals(categoryId, that.categoryId) &&
                Objects.equals(ownerId, that.ownerId) &&
                ownerType == that.ownerType &&
                conversion == that.conversion &&
                inflow == that.inflow;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), amount, exchangeAmount, categoryId, ownerId, ownerType, conversion, inflow);
    }
}
