/*
 * Holds a conversion rate between two currencies, referenced by their ids, as an
 * organization-scoped object that round-trips through a ByteBuffer. serialize appends the two
 * currency ids and the rate after the inherited fields, and parse reads them back in the same
 * order. equals and hashCode also take the inherited id into account.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class ExchangeRate extends OrganizationObject {

    private String fromCurrencyId;
    private String toCurrencyId;
    private BigDecimal rate;

    public ExchangeRate() {
    }

    @Override
    public DTOType getType() {
        return DTOType.EXCHANGE_RATE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(fromCurrencyId);
        dataLength += buffer.putString(toCurrencyId);
        // A presence flag comes before the rate so that a null rate can be written: null writes
        // just false, while a rate of 1.25 writes true followed by the double 1.25.
        dataLength += buffer.putBoolean(rate != null);
        if (rate != null) {
            dataLength += buffer.putDouble(rate.doubleValue());
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        fromCurrencyId = buffer.getString();
        toCurrencyId = buffer.getString();
        // The flag is read first and the double only when the flag is true, so this order must
        // mirror serialize; a false flag restores null.
        rate = buffer.getBoolean() ? BigDecimal.valueOf(buffer.getDouble()) : null;
    }

    public String getFromCurrencyId() {
        return fromCurrencyId;
    }

    public void setFromCurrencyId(String fromCurrencyId) {
        this.fromCurrencyId = fromCurrencyId;
    }

    public String getToCurrencyId() {
        return toCurrencyId;
    }

    public void setToCurrencyId(String toCurrencyId) {
        this.toCurrencyId = toCurrencyId;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeRate that = (ExchangeRate) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(fromCurrencyId, that.fromCurrencyId) &&
                Objects.equals(toCurrencyId, that.toCurrencyId) &&
                Objects.equals(rate, that.rate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), fromCurrencyId, toCurrencyId, rate);
    }
}
