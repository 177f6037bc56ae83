package com.zalvotor.core.model;

import com.zalvotor.model.dto.DTOWithId;

import java.time.Instant;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of every stored entity: a local numeric key plus the identity of the DTO it mirrors (its
 * remote record id, creation time and creator, last update time in epoch millis).
 */
@MappedSuperclass
public abstract class AbstractEntity {

    /**
     * Local key assigned when the entity is stored; it is separate from the rid.
     */
    @Id
    @GeneratedValue
    private Long id;

    private String rid;
    private Instant createdAt;
    /**
     * Creation time is an Instant, but the update time is a plain long in epoch millis.
     */
    private long createdBy;
    private long updatedAt;

    public AbstractEntity() {
    }

    /**
     * Copies the DTO's identity; the numeric id stays null until the entity is stored.
     */
    public AbstractEntity(final DTOWithId dto) {
        // The dto must not be null.
        this.rid = dto.getId();
        this.createdAt = dto.getCreatedAt();
        this.createdBy = dto.getCreatedBy();
        this.updatedAt = dto.getUpdatedAt();
    }

    /**
     * Writes the identity back into a DTO: the rid becomes its id.
     */
    public void setDTOWithIdData(final DTOWithId dto) {
        // The local id is not written. DTO → entity → DTO gives back the same id, times and
        // creator.
        dto.setId(rid);
        dto.setCreatedAt(createdAt);
        dto.setCreatedBy(createdBy);
        dto.setUpdatedAt(updatedAt);
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long theId) {
        this.id = theId;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(final String theRid) {
        this.rid = theRid;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(final Instant theCreatedAt) {
        this.createdAt = theCreatedAt;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(final long theCreatedBy) {
        this.createdBy = theCreatedBy;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(final long theUpdatedAt) {
        this.updatedAt = theUpdatedAt;
    }
}
