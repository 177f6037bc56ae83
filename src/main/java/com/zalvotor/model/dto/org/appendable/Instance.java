/*
 * Attaches one item instance as an Appendable, with a serial number, an optional warranty period,
 * an expiration time, a note and a warehouse-out id. serialize writes the inherited part and then
 * the fields in declaration order. warrantyPeriod uses a presence flag, while an expiration of 0
 * epoch milliseconds stands for none. parse mirrors this order and turns 0 back into null.
 * Equality and hashing cover the inherited id and all five fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.time.Instant;
import java.util.Objects;

public class Instance extends com.zalvotor.model.dto.org.Appendable {

    private String serialNumber;
    private Integer warrantyPeriod;
    /**
     * Kept only to millisecond precision on the stream, so a round trip drops any finer part of
     * the Instant.
     */
    private Instant expiration;
    private String note;
    private String whoId;

    public Instance() {
    }

    @Override
    public DTOType getType() {
        return DTOType.INSTANCE;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.INSTANCE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(serialNumber);
        dataLength += buffer.putBoolean(warrantyPeriod != null);
        if (warrantyPeriod != null) {
            dataLength += buffer.putVarInt(warrantyPeriod);
        }
        // A null expiration becomes 0. An Instant exactly at the epoch also becomes 0, so it
        // parses back as null. toEpochMilli throws ArithmeticException for instants too far from
        // the epoch to fit in a long.
        dataLength += buffer.putVarInt(expiration != null ? expiration.toEpochMilli() : 0L);
        dataLength += buffer.putString(note);
        dataLength += buffer.putString(whoId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        serialNumber = buffer.getString();
        // The flag is checked first, and the varint that follows it is narrowed to int.
        warrantyPeriod = buffer.getBoolean() ? (int) buffer.getVarInt() : null;
        long expirationMillis = buffer.getVarInt();
        // A 0 read here gives null; any other value becomes the Instant that many milliseconds
        // from the epoch, before it when the value is negative.
        expiration = expirationMillis != 0L ? Instant.ofEpochMilli(expirationMillis) : null;
        note = buffer.getString();
        whoId = buffer.getString();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getWarrantyPeriod() {
        return warrantyPeriod;
    }

    public void setWarrantyPeriod(Integer warrantyPeriod) {
        this.warrantyPeriod = warrantyPeriod;
    }

    public Instant getExpiration() {
        return expiration;
    }

    public void setExpiration(Instant expiration) {
        this.expiration = expiration;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The id of the WarehouseOut that issued this instance.
     */
    public String getWhoId() {
        return whoId;
    }

    public void setWhoId(String whoId) {
        this.whoId = whoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Instance that = (Instance) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(serialNumber, that.serialNumber) &&
                Objects.equals(warrantyPeriod, that.warrantyPeriod) &&
                Objects.equals(expiration, that.expiration) &&
                Objects.equals(note, that.note) &&
                Objects.equals(whoId, that.whoId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), serialNumber, warrantyPeriod, expiration, note, whoId);
    }
}
