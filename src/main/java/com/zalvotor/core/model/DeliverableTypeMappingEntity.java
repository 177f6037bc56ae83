/*
 * Persisted mapping that links a deliverable type, by its string id, to an appendable type, by its
 * integer id, and marks whether that appendable is mandatory. It is built from a
 * DeliverableTypeMapping DTO and turned back into one by toDeliverableTypeMapping, which fills the
 * inherited data through setDTOWithIdData first.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class DeliverableTypeMappingEntity extends AbstractEntity {

    @Column(nullable = false)
    private String deliverableTypeId;

    /**
     * Boxed Integer: the column forbids null, but the field itself can hold null on an instance
     * built with the no-arg constructor.
     */
    @Column(nullable = false)
    private Integer appendableTypeId;

    /**
     * False on an instance built with the no-arg constructor.
     */
    private boolean mandatory;

    public DeliverableTypeMappingEntity() {
    }

    public DeliverableTypeMappingEntity(final DeliverableTypeMapping dto) {
        super(dto);
        this.deliverableTypeId = dto.getDeliverableTypeId();
        this.appendableTypeId = dto.getAppendableTypeId();
        this.mandatory = dto.isMandatory();
    }

    public DeliverableTypeMapping toDeliverableTypeMapping() {
        DeliverableTypeMapping dto = new DeliverableTypeMapping();
        setDTOWithIdData(dto);
        dto.setDeliverableTypeId(deliverableTypeId);
        dto.setAppendableTypeId(appendableTypeId);
        dto.setMandatory(mandatory);
        return dto;
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(final String theDeliverableTypeId) {
        this.deliverableTypeId = theDeliverableTypeId;
    }

    public Integer getAppendableTypeId() {
        return appendableTypeId;
    }

    public void setAppendableTypeId(final Integer theAppendableTypeId) {
        this.appendableTypeId = theAppendableTypeId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(final boolean theMandatory) {
        this.mandatory = theMandatory;
    }

    /**
     * Uses rid, mandatory and both type ids, with nulls counting as equal; the id is ignored.
     * hashCode hashes the same four values, so equal mappings hash alike.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DeliverableTypeMappingEntity that = (DeliverableTypeMappingEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                mandatory == that.mandatory &&
                Objects.equals(deliverableTypeId, that.deliverableTypeId) &&
                Objects.equals(appendableTypeId, that.appendableTypeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRid(), deliverableTypeId, appendableTypeId, mandatory);
    }
}
