/*
 * Persisted country parameter holding a required code and an optional name; it is converted from a
 * Country DTO in the constructor and back again with toCountry.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.parameter.Country;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class CountryEntity extends AbstractEntity {

    @Column(nullable = false)
    private String countryCode;
    private String countryName;

    public CountryEntity() {
    }

    /**
     * Passes the DTO to AbstractEntity's constructor before copying the code and name.
     */
    public CountryEntity(final Country country) {
        super(country);
        this.countryCode = country.getCountryCode();
        this.countryName = country.getCountryName();
    }

    public Country toCountry() {
        Country country = new Country();
        setDTOWithIdData(country);
        country.setCountryCode(countryCode);
        country.setCountryName(countryName);
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(final String theCountryCode) {
        this.countryCode = theCountryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(final String theCountryName) {
        this.countryName = theCountryName;
    }

    /**
     * Two countries are equal when rid, code and name all match, with nulls counting as equal. The
     * id is not compared, and hashCode uses the same three values.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final CountryEntity that = (CountryEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(countryCode, that.countryCode) &&
                Objects.equals(countryName, that.countryName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRid(), countryCode, countryName);
    }
}
