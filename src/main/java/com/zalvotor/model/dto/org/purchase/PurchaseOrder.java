/*
 * Holds a purchase order's status, service-assigned order number, invoice number and supplier id
 * after the OrganizationObject base fields. Status and order number are optional, and each is
 * written behind a presence boolean. The status goes out as its enum ordinal in 8 bits and the
 * number as a variable-length integer, and parse reads the fields in the same order. Equality and
 * hash use the id and all four fields.
 */
package com.zalvotor.model.dto.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class PurchaseOrder extends OrganizationObject {

    /**
     * Stored by ordinal (OPEN 0, ORDERED 1, FULFILLED 2, CANCELED 3), so the constant order must
     * stay fixed for stored data to decode the same way.
     */
    public enum OrderStatus {
        OPEN,
        ORDERED,
        FULFILLED,
        CANCELED
    }

    private OrderStatus status;
    private Integer orderNumber;
    private String invoiceNumber;
    private String supplierId;

    public PurchaseOrder() {
    }

    @Override
    public DTOType getType() {
        return DTOType.PURCHASE_ORDER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putBoolean(status != null);
        if (status != null) {
            dataLength += buffer.put8bits((short) status.ordinal());
        }
        dataLength += buffer.putBoolean(orderNumber != null);
        if (orderNumber != null) {
            dataLength += buffer.putVarInt(orderNumber);
        }
        dataLength += buffer.putString(invoiceNumber);
        dataLength += buffer.putString(supplierId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        status = buffer.getBoolean() ? OrderStatus.values()[buffer.get8bits()] : null;
        // The cast narrows the variable-length value back to an Integer, and a false flag keeps an
        // unassigned number null.
        orderNumber = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
        invoiceNumber = buffer.getString();
        supplierId = buffer.getString();
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    /**
     * Given by the service; null until the order is created.
     */
    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(String supplierId) {
        this.supplierId = supplierId;
    }

    public boolean isFulfilled() {
        // Returns false for a null status as well as for every other state.
        return status == OrderStatus.FULFILLED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PurchaseOrder that = (PurchaseOrder) o;
        return Objects.equals(getId(), that.getId()) &&
                status == that.status &&
                Objects.equals(orderNumber, that.orderNumber) &&
                Objects.equals(invoiceNumber, that.invoiceNumber) &&
                Objects.equals(supplierId, that.supplierId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), status, orderNumber, invoiceNumber, supplierId);
    }
}
