/*
 * Shared persisted base for entities that belong to an organization, adding a required
 * organization id on top of AbstractEntity.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.OrganizationObject;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class OrganizationObjectEntity extends AbstractEntity {

    @Column(nullable = false)
    private Long organizationId;

    public OrganizationObjectEntity() {
    }

    public OrganizationObjectEntity(final OrganizationObject organizationObject) {
        super(organizationObject);
        this.organizationId = organizationObject.getOrganizationId();
    }

    /**
     * Subclasses call this first in their DTO conversions; it fills the inherited data through
     * setDTOWithIdData and then sets the organization id.
     */
    public void setOrgData(final OrganizationObject organizationObject) {
        setDTOWithIdData(organizationObject);
        organizationObject.setOrganizationId(organizationId);
    }

    /**
     * Unboxes the stored Long, so it throws NullPointerException while organizationId is still
     * null, as it is after the no-arg constructor.
     */
    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }
}
