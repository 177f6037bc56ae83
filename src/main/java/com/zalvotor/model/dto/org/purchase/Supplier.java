/*
 * Describes a supplier by name, active and linked flags and the id of a supplier organization, as
 * an OrganizationObject that can be serialized into and parsed from a ByteBuffer. serialize
 * appends, after the superclass data, the name, the two flags and the organization id as a varint,
 * summing each write's size into dataLength before commitSerialization; parse reads the same
 * fields in the same order. Equality and hashing cover the id and every field, and toString shows
 * only the name.
 */
package com.zalvotor.model.dto.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Supplier extends OrganizationObject {

    private String name;
    /**
     * Defaults to 0, no organization, rather than null, so serialize can write it without a set
     * call. A null passed to the setter would fail in putVarInt.
     */
    private Long supplierOrganizationId = 0L;
    private boolean active;
    private boolean linked;

    @Override
    public DTOType getType() {
        return DTOType.SUPPLIER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        dataLength += buffer.putString(name);
        dataLength += buffer.putBoolean(active);
        dataLength += buffer.putBoolean(linked);
        // The organization id goes last as a varint, so parse must read it after both booleans; a
        // stored 0 comes back as 0L, not null.
        dataLength += buffer.putVarInt(supplierOrganizationId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        name = buffer.getString();
        active = buffer.getBoolean();
        linked = buffer.getBoolean();
        // The long from getVarInt is boxed into the Long field, so after a parse this field is
        // never null.
        supplierOrganizationId = buffer.getVarInt();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public Long getSupplierOrganizationId() {
        return supplierOrganizationId;
    }

    public void setSupplierOrganizationId(Long supplierOrganizationId) {
        this.supplierOrganizationId = supplierOrganizationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Supplier supplier = (Supplier) o;
        return Objects.equals(getId(), supplier.getId()) &&
                active == supplier.active &&
                linked == supplier.linked &&
                Objects.equals(name, supplier.name) &&
                Objects.equals(supplierOrganizationId, supplier.supplierOrganizationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, active, linked, supplierOrganizationId);
    }

    @Override
    public String toString() {
        // Returns only the name, which stays null until it is set or parsed.
        return name;
    }
}
