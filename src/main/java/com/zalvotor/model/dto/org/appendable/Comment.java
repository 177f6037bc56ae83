/*
 * Attaches a text description and a member id as an Appendable of type COMMENT. serialize writes
 * the inherited part, then the description and then the member id, and parse reads them back in
 * that order. Equality and hashing use the inherited id and both strings.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Comment extends com.zalvotor.model.dto.org.Appendable {

    private String description;
    private String memberId;

    public Comment() {
    }

    @Override
    public DTOType getType() {
        return DTOType.COMMENT;
    }

    /**
     * Returns the numeric id of Appendable.Type.COMMENT, a value distinct from the DTOType
     * returned by getType.
     */
    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.COMMENT.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Both fields are strings, so swapping these two writes would not fail; it would only
        // exchange description and memberId when parsed.
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(memberId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        description = buffer.getString();
        memberId = buffer.getString();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Comment that = (Comment) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(description, that.description) &&
                Objects.equals(memberId, that.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), description, memberId);
    }
}
