/*
 * Holds a user's numeric id, contact info, first name and last name, and moves them through a
 * ByteBuffer. serialize writes the inherited part, then userId as a varint and the three strings,
 * and commitSerialization closes the record. parse reads the same fields back in the same order.
 * Equality and hashing cover the inherited id and all four fields.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class User extends DTOWithId {

    /**
     * Never null here: the default, the setter and serialize all turn null into 0, so a null user
     * id never reaches the stream.
     */
    private Long userId = 0L;
    private String contactInfo;
    private String firstName;
    private String lastName;

    public User() {
    }

    @Override
    public DTOType getType() {
        return DTOType.USER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Any new field must be written here and read at the same position in parse, because parse
        // reads fields purely by position.
        dataLength += buffer.putVarInt(userId != null ? userId : 0L);
        dataLength += buffer.putString(contactInfo);
        dataLength += buffer.putString(firstName);
        dataLength += buffer.putString(lastName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        userId = buffer.getVarInt();
        contactInfo = buffer.getString();
        firstName = buffer.getString();
        lastName = buffer.getString();
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId != null ? userId : 0L;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class test means an instance of a subclass never equals a User.
        if (o == null || getClass() != o.getClass()) return false;
        User that = (User) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(userId, that.userId) &&
                Objects.equals(contactInfo, that.contactInfo) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), userId, contactInfo, firstName, lastName);
    }
}
