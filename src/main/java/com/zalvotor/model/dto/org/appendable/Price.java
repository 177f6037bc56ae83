/*
 * Carries an amount and a currency id as an Appendable, serialized after the superclass data as a
 * double followed by a string and parsed back in that order. equals and hashCode use the id, the
 * amount and the currency id.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Price extends com.zalvotor.model.dto.org.Appendable {

    private BigDecimal price;
    private String currencyId;

    @Override
    public DTOType getType() {
        return DTOType.PRICE;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.PRICE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // price must be non-null here. It travels as a double, so a round trip can change the
        // BigDecimal: 10.10 with scale 2 comes back from BigDecimal.valueOf as 10.1 with scale 1,
        // which BigDecimal.equals, and so equals below, treats as different.
        dataLength += buffer.putDouble(price.doubleValue());
        dataLength += buffer.putString(currencyId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        price = BigDecimal.valueOf(buffer.getDouble());
        currencyId = buffer.getString();
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Price p = (Price) o;
        return Objects.equals(getId(), p.getId()) &&
                Objects.equals(price, p.price) &&
                Objects.equals(currencyId, p.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), price, currencyId);
    }
}
