/*
 * Holds the current user's ids, names, a temporary code, a token and a state byte. It has no
 * record id, so it extends AbstractDTO directly and its payload starts right after the header.
 * serialize and parse walk the fields in the same order.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

/**
 * The sign-in state of the current user, as the auth service sends it. state holds an
 * AuthDataEntity.State id (1 NO_AUTH .. 5 LOGGED_OUT).
 */
public class AuthData extends AbstractDTO {

    private long userId;
    private long accessHash;
    private String contactInfo;
    private String firstName;
    private String lastName;
    private String tmpCode;
    private String token;
    private short state;

    public AuthData() {
    }

    @Override
    public DTOType getType() {
        return DTOType.AUTH_DATA;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // userId and accessHash are written as var-ints and must be read back with getVarInt at
        // the same position in parse.
        dataLength += buffer.putVarInt(userId);
        dataLength += buffer.putVarInt(accessHash);
        dataLength += buffer.putString(contactInfo);
        dataLength += buffer.putString(firstName);
        dataLength += buffer.putString(lastName);
        dataLength += buffer.putString(tmpCode);
        dataLength += buffer.putString(token);
        // The state is written last as an 8-bit field and parse reads it last with get8bits. A new
        // field must be added at the same place in both methods.
        dataLength += buffer.put8bits(state);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        // Reads the type and length header; the fields below follow directly, with no id block in
        // between as DTOWithId subclasses have.
        super.parse(buffer);
        userId = buffer.getVarInt();
        accessHash = buffer.getVarInt();
        contactInfo = buffer.getString();
        firstName = buffer.getString();
        lastName = buffer.getString();
        tmpCode = buffer.getString();
        token = buffer.getString();
        state = buffer.get8bits();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(long accessHash) {
        this.accessHash = accessHash;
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

    public String getTmpCode() {
        return tmpCode;
    }

    public void setTmpCode(String tmpCode) {
        this.tmpCode = tmpCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }
}
