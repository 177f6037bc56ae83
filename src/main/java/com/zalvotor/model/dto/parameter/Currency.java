/*
 * Reference data for a currency with an internal code, an ISO code and a name, carried as an
 * object with an id through a ByteBuffer. serialize appends the three strings after the inherited
 * fields and parse reads them back in the same order, so the two methods must change together.
 * equals and hashCode use the id and all three strings, while toString shows only the internal
 * code.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Currency extends DTOWithId {

    private String currencyCode;
    private String currencyISOCode;
    private String currencyName;

    public Currency() {
    }

    @Override
    public DTOType getType() {
        return DTOType.CURRENCY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Three strings of the same kind follow each other with no tag. Reordering them here
        // without the same change in parse would silently put the ISO code into another field.
        dataLength += buffer.putString(currencyCode);
        dataLength += buffer.putString(currencyISOCode);
        dataLength += buffer.putString(currencyName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        currencyCode = buffer.getString();
        currencyISOCode = buffer.getString();
        currencyName = buffer.getString();
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyISOCode() {
        return currencyISOCode;
    }

    public void setCurrencyISOCode(String currencyISOCode) {
        this.currencyISOCode = currencyISOCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Currency that = (Currency) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(currencyCode, that.currencyCode) &&
                Objects.equals(currencyISOCode, that.currencyISOCode) &&
                Objects.equals(currencyName, that.currencyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), currencyCode, currencyISOCode, currencyName);
    }

    @Override
    public String toString() {
        // Returns only the internal code, so lists or labels that print a Currency show that code;
        // a null code makes this return null.
        return currencyCode;
    }
}
