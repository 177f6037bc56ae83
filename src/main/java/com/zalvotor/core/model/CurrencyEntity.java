/*
 * Persisted currency parameter with a required internal code and name and an optional ISO code; it
 * is mapped from a Currency DTO and back again with toCurrency.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.Currency;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class CurrencyEntity extends AbstractEntity {

    @Column(nullable = false)
    private String currencyCode;
    /**
     * This column has no constraint, so a currency may be saved without an ISO code.
     */
    private String currencyISOCode;
    @Column(nullable = false)
    private String currencyName;

    public CurrencyEntity() {
    }

    public CurrencyEntity(final Currency currency) {
        super(currency);
        this.currencyCode = currency.getCurrencyCode();
        this.currencyISOCode = currency.getCurrencyISOCode();
        this.currencyName = currency.getCurrencyName();
    }

    /**
     * Creates a new DTO on each call, filling the inherited data through setDTOWithIdData before
     * setting the three currency fields.
     */
    public Currency toCurrency() {
        Currency currency = new Currency();
        setDTOWithIdData(currency);
        currency.setCurrencyCode(currencyCode);
        currency.setCurrencyISOCode(currencyISOCode);
        currency.setCurrencyName(currencyName);
        return currency;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(final String theCurrencyCode) {
        this.currencyCode = theCurrencyCode;
    }

    public String getCurrencyISOCode() {
        return currencyISOCode;
    }

    public void setCurrencyISOCode(final String theCurrencyISOCode) {
        this.currencyISOCode = theCurrencyISOCode;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(final String theCurrencyName) {
        this.currencyName = theCurrencyName;
    }

    /**
     * Matches on rid plus the code, ISO code and name, with nulls counting as equal. The id is
     * left out, and hashCode hashes the same four values, so equal currencies hash alike.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CurrencyEntity that = (CurrencyEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(currencyCode, that.currencyCode) &&
                Objects.equals(currencyISOCode, that.currencyISOCode) &&
                Objects.equals(currencyName, that.currencyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRid(), currencyCode, currencyISOCode, currencyName);
    }
}
