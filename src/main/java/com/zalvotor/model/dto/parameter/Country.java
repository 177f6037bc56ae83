/*
 * Reference data for a country, a code plus a name, kept as an object with an id that serializes
 * into a ByteBuffer. The inherited part is written first, then code and name, and parse reads them
 * back in the same order.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Country extends DTOWithId {

    private String countryCode;
    private String countryName;

    public Country() {
    }

    @Override
    public DTOType getType() {
        return DTOType.COUNTRY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // Order matters here: parse reads countryCode before countryName, so these two writes must
        // stay in this sequence.
        dataLength += buffer.putString(countryCode);
        dataLength += buffer.putString(countryName);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        countryCode = buffer.getString();
        countryName = buffer.getString();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country that = (Country) o;
        // Equality needs id, code and name all to match, and hashCode uses the same three values
        // so that equal objects hash alike.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(countryCode, that.countryCode) &&
                Objects.equals(countryName, that.countryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), countryCode, countryName);
    }
}
