/*
 * Holds a reservation order, with its status, total, tax, optional expiration, customer id and
 * note, and writes and reads it through a ByteBuffer after the superclass part. serialize and
 * parse walk the fields in the same order: status as one 8-bit ordinal, the two amounts as
 * doubles, expiration as 64-bit epoch milliseconds, then the two strings. The nested
 * ReservationStatus constant order and this field order together make up the wire layout. equals
 * and hashCode cover the id from getId() plus every own field.
 */
package com.zalvotor.model.dto.org.reservation;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Objects;

public class ReservationOrder extends OrganizationObject {

    /**
     * The constant order is the wire value, because serialize writes ordinal(); inserting or
     * reordering constants changes what already stored bytes mean.
     */
    public enum ReservationStatus {
        ACTIVE,
        READY_FOR_DELIVERY,
        FULFILLED,
        CANCELED;

        /**
         * Maps a read byte back to a status with explicit cases rather than indexing values().
         * Null and anything outside 0 to 2 land on CANCELED, so 7 becomes CANCELED instead of
         * throwing.
         */
        public static ReservationStatus fromOrdinal(Short ordinal) {
            if (ordinal == null) {
                return CANCELED;
            }

            if (ordinal == 0) {
                return ACTIVE;
            }
            if (ordinal == 1) {
                return READY_FOR_DELIVERY;
            }
            if (ordinal == 2) {
                return FULFILLED;
            }

            return CANCELED;
        }
    }

    private ReservationStatus status = ReservationStatus.ACTIVE;
    private BigDecimal totalAmount;
    private BigDecimal tax = BigDecimal.valueOf(0.0);

    private Instant expiration;

    private String customerId;
    private String note;

    @Override
    public DTOType getType() {
        return DTOType.RESERVATION_ORDER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.put8bits((short) status.ordinal());
        dataLength += buffer.putDouble(totalAmount.doubleValue());
        dataLength += buffer.putDouble(tax.doubleValue());
        // A missing expiration is written as 0, since the layout has no separate null marker for
        // this field.
        dataLength += buffer.put64bits(expiration != null ? expiration.toEpochMilli() : 0L);
        dataLength += buffer.putString(customerId);
        dataLength += buffer.putString(note);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        status = ReservationStatus.fromOrdinal(buffer.get8bits());
        // Amounts come back through BigDecimal.valueOf(double), so their scale follows
        // Double.toString; 5 becomes 5.0. That matters to equals, because BigDecimal.equals
        // compares scale as well as value.
        totalAmount = BigDecimal.valueOf(buffer.getDouble());
        tax = BigDecimal.valueOf(buffer.getDouble());
        long expirationMillis = buffer.get64bits();

        // Any stored value up to 9999 ms reads as no expiration, which covers the 0 written for
        // null. A stored 10000 becomes an Instant ten seconds after the epoch.
        expiration = expirationMillis > 9999L ? Instant.ofEpochMilli(expirationMillis) : null;
        customerId = buffer.getString();
        note = buffer.getString();
    }

    public ReservationStatus getStatus() {
        return status;
    }

    public void setStatus(ReservationStatus status) {
        this.status = status;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public Instant getExpiration() {
        return expiration;
    }

    public void setExpiration(Instant expiration) {
        this.expiration = expiration;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ReservationOrder that = (ReservationOrder) o;
        return Objects.equals(getId(), that.getId()) && status == that.status && Objects.equals(totalAmount, that.totalAmount) && Objects.equals(tax, that.tax) && Objects.equals(expiration, that.expiration) && Objects.equals(customerId, that.customerId) && Objects.equals(note, that.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), status, totalAmount, tax, expiration, customerId, note);
    }
}
