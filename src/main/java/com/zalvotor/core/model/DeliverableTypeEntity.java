/*
 * Stores one deliverable type as a persistent row and converts it both ways. The constructor
 * copies the transfer object's identity through the base class, then its own fields, and
 * toDeliverableType builds a new transfer object from those fields.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.DeliverableType;

import javax.persistence.Entity;

/**
 * Deliverable type reference data. Converts to and from the DeliverableType transfer object.
 */
@Entity
public class DeliverableTypeEntity extends AbstractEntity {

    private String name;
    private String description;
    private String parentId;
    private Integer sortOrder;
    private boolean autoAdd;

    public DeliverableTypeEntity() {
    }

    /**
     * A null auto-add flag is stored as false.
     */
    public DeliverableTypeEntity(final DeliverableType type) {
        super(type);
        this.name = type.getName();
        this.description = type.getDescription();
        this.parentId = type.getParentId();
        this.sortOrder = type.getSortOrder();
        // A type that went in with a null flag therefore comes back from toDeliverableType with
        // false, not null.
        this.autoAdd = Boolean.TRUE.equals(type.isAutoAdd());
    }

    public DeliverableType toDeliverableType() {
        DeliverableType type = new DeliverableType();
        // Identity goes through the base class, so the new object's id is the stored rid and never
        // the local numeric key.
        setDTOWithIdData(type);
        type.setName(name);
        type.setDescription(description);
        type.setParentId(parentId);
        type.setSortOrder(sortOrder);
        type.setAutoAdd(autoAdd);
        return type;
    }
}
