/*
 * A node in a tree of deliverable types, linked to its parent by id through the Treeable methods,
 * with an optional sort order and an auto-add flag. serialize writes the inherited part, then
 * name, description and parent id, then the sort order behind a presence flag, and finally the
 * auto-add flag; parse reads the same sequence. equals and hashCode cover the id and every field.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class DeliverableType extends DTOWithId implements Treeable {

    private String name;
    private String description;
    private String parentId;
    private Integer sortOrder;
    private Boolean autoAdd = false;

    public DeliverableType() {
    }

    @Override
    public DTOType getType() {
        return DTOType.DELIVERABLE_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(parentId);
        // The flag lets a null sort order travel: null writes only false, while a sort order of 3
        // writes true and then the var-int 3.
        dataLength += buffer.putBoolean(sortOrder != null);
        if (sortOrder != null) {
            dataLength += buffer.putVarInt(sortOrder);
        }
        dataLength += buffer.putBoolean(toBoolean(autoAdd, false));
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        parentId = buffer.getString();
        // The flag decides whether a var-int follows, so reading it first keeps the stream
        // aligned. False restores null, and true casts the long var-int back to int.
        sortOrder = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
        autoAdd = buffer.getBoolean();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean isAutoAdd() {
        return autoAdd;
    }

    public void setAutoAdd(Boolean autoAdd) {
        this.autoAdd = toBoolean(autoAdd, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliverableType that = (DeliverableType) o;
        // sortOrder and autoAdd are compared with Objects.equals, so a null sort order only
        // matches another null.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(sortOrder, that.sortOrder) &&
                Objects.equals(autoAdd, that.autoAdd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description, parentId, sortOrder, autoAdd);
    }
}
