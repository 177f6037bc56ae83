/*
 * Holds a customer record, backed either by an organization or by a user as the two flags say,
 * with a name and an agent id, and round-trips it through a ByteBuffer after the superclass part.
 * serialize writes the name, the agent id, the two numeric ids as var-ints and then the two flags,
 * and parse reads them back in that same order. Any new field must go to the same spot in both
 * methods. equals and hashCode span the id from getId() and all six own fields.
 */
package com.zalvotor.model.dto.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Customer extends OrganizationObject {

    private String name;
    private String ccAgentId; // Call center agent Id.

    /**
     * Both ids default to 0, so serialize has a value to write even when the matching link is
     * absent. Both are written on every call whatever the organization flag says, and the one not
     * in use stays 0 unless a setter changes it.
     */
    private Long customerOrganizationId =0L; // If customer is organization
    private Long userId = 0L; // If customer is a user

    private boolean organization; // if true, customer is represented by an organization otherwise is a user
    private boolean linked; // if true, the reference to a customer organization or a user is defined otherwise not.

    @Override
    public DTOType getType() {
        return DTOType.CUSTOMER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(ccAgentId);
        dataLength += buffer.putVarInt(customerOrganizationId);
        dataLength += buffer.putVarInt(userId);
        // The flags go last, one boolean put each, and parse reads them only after both var-int
        // ids.
        dataLength += buffer.putBoolean(organization);
        dataLength += buffer.putBoolean(linked);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        ccAgentId = buffer.getString();
        // getVarInt's result is stored straight into the Long fields, in the same id order that
        // serialize used.
        customerOrganizationId = buffer.getVarInt();
        userId = buffer.getVarInt();
        organization = buffer.getBoolean();
        linked = buffer.getBoolean();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCcAgentId() {
        return ccAgentId;
    }

    public void setCcAgentId(String ccAgentId) {
        this.ccAgentId = ccAgentId;
    }

    public boolean isOrganization() {
        return organization;
    }

    public void setOrganization(boolean organization) {
        this.organization = organization;
    }

    public Long getCustomerOrganizationId() {
        return customerOrganizationId;
    }

    public void setCustomerOrganizationId(Long customerOrganizationId) {
        this.customerOrganizationId = customerOrganizationId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    /**
     * The identity check runs first, then an exact class match, so an instance of a subclass never
     * equals a plain Customer.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Customer customer = (Customer) o;
        return Objects.equals(getId(), customer.getId()) && linked == customer.linked && organization == customer.organization && Objects.equals(name, customer.name) && Objects.equals(ccAgentId, customer.ccAgentId) && Objects.equals(customerOrganizationId, customer.customerOrganizationId) && Objects.equals(userId, customer.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, ccAgentId, customerOrganizationId, userId, organization, linked);
    }
}
