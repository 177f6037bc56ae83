/*
 * Links a deliverable type, by its string id, to a numeric appendable type id and marks whether
 * that attachment is mandatory, as an object with its own id. serialize writes the inherited part,
 * the deliverable type id, the appendable type id behind a presence flag and then the mandatory
 * flag. parse reads them back in that same order.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * Attaches an appendable type (an Appendable.Type id) to a deliverable type.
 */
public class DeliverableTypeMapping extends DTOWithId {

    private String deliverableTypeId;
    private Integer appendableTypeId;
    /**
     * This is a primitive, so it defaults to false and needs no presence flag on the wire.
     */
    private boolean mandatory;

    public DeliverableTypeMapping() {
    }

    @Override
    public DTOType getType() {
        return DTOType.DELIVERABLE_TYPE_MAPPING;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(deliverableTypeId);
        // When no appendable type is set, only false is written; for id 7 it writes true and then
        // the var-int 7.
        dataLength += buffer.putBoolean(appendableTypeId != null);
        if (appendableTypeId != null) {
            dataLength += buffer.putVarInt(appendableTypeId);
        }
        dataLength += buffer.putBoolean(mandatory);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        deliverableTypeId = buffer.getString();
        // Reads the flag first and the var-int only when the flag is true; the long result is cast
        // to int to fit the Integer field.
        appendableTypeId = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
        mandatory = buffer.getBoolean();
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    public Integer getAppendableTypeId() {
        return appendableTypeId;
    }

    public void setAppendableTypeId(Integer appendableTypeId) {
        this.appendableTypeId = appendableTypeId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliverableTypeMapping that = (DeliverableTypeMapping) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(deliverableTypeId, that.deliverableTypeId) &&
                Objects.equals(appendableTypeId, that.appendableTypeId) &&
                mandatory == that.mandatory;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), deliverableTypeId, appendableTypeId, mandatory);
    }
}
