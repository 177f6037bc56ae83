/*
 * Carries a status report made of three strings, a status type id, a member id and a description,
 * written after the base Appendable fields. serialize and parse handle them in the same order:
 * statusTypeId, memberId, description. Because all three are strings, swapping the order on one
 * side would put each value into the wrong field without raising any error. Equality and hash use
 * the id plus the three strings.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * A status reported on a bundle: a parameter StatusType, the reporting member and a description.
 */
public class StatusReport extends com.zalvotor.model.dto.org.Appendable {

    private String statusTypeId;
    private String memberId;
    private String description;

    public StatusReport() {
    }

    @Override
    public DTOType getType() {
        return DTOType.STATUS_REPORT;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.STATUS_REPORT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(statusTypeId);
        dataLength += buffer.putString(memberId);
        dataLength += buffer.putString(description);
        // Runs once all three strings are counted into dataLength.
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        statusTypeId = buffer.getString();
        memberId = buffer.getString();
        description = buffer.getString();
    }

    public String getStatusTypeId() {
        return statusTypeId;
    }

    public void setStatusTypeId(String statusTypeId) {
        this.statusTypeId = statusTypeId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatusReport that = (StatusReport) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(statusTypeId, that.statusTypeId) &&
                Objects.equals(memberId, that.memberId) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), statusTypeId, memberId, description);
    }
}
