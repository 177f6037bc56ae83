/*
 * A stored contact entry with an extra-info text, an e-mail address and a phone number. Each is
 * written as a string after the DTOWithId fields and read back in the same order. equals and
 * hashCode use the record id together with the three strings, and equals rejects any object of
 * another class, subclasses included.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Contact extends DTOWithId {

    private String additionalInfo;
    private String emailAddress;
    private String phoneNumber;

    public Contact() {
    }

    @Override
    public DTOType getType() {
        return DTOType.CONTACT;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Starts the header and the id block; the three putString results add up in dataLength,
        // which commitSerialization then writes into the reserved length slot.
        super.serialize(buffer);
        dataLength += buffer.putString(additionalInfo);
        dataLength += buffer.putString(emailAddress);
        dataLength += buffer.putString(phoneNumber);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        // Field order must match serialize exactly, since the strings carry no names on the wire.
        super.parse(buffer);
        additionalInfo = buffer.getString();
        emailAddress = buffer.getString();
        phoneNumber = buffer.getString();
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contact that = (Contact) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(additionalInfo, that.additionalInfo) &&
                Objects.equals(emailAddress, that.emailAddress) &&
                Objects.equals(phoneNumber, that.phoneNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), additionalInfo, emailAddress, phoneNumber);
    }
}
