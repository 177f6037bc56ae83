/*
 * A stored postal address with optional coordinates, written and read as a DTO payload after the
 * DTOWithId fields. serialize and parse must visit the fields in the same order: six strings, then
 * latitude and longitude, each as a presence flag followed by a double only when present. equals
 * and hashCode compare the record id and all eight fields, so two instances with the same id but a
 * different city are not equal.
 */
package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Address extends DTOWithId {

    private String street;
    private String streetNumber;
    private String additionalInfo;
    private String zipCode;
    private String city;
    private String countryId;
    private Double latitude;
    private Double longitude;

    public Address() {
    }

    @Override
    public DTOType getType() {
        return DTOType.ADDRESS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        // Writes the header and the DTOWithId fields first and resets dataLength, so each line
        // below adds only this class's bytes; commitSerialization at the end writes the total back
        // into the header.
        super.serialize(buffer);
        dataLength += buffer.putString(street);
        dataLength += buffer.putString(streetNumber);
        dataLength += buffer.putString(additionalInfo);
        dataLength += buffer.putString(zipCode);
        dataLength += buffer.putString(city);
        dataLength += buffer.putString(countryId);
        // A flag comes before each coordinate because null cannot be written as a double; a
        // missing latitude costs only the flag, and parse uses the flag to decide whether a double
        // follows.
        dataLength += buffer.putBoolean(latitude != null);
        if (latitude != null) {
            dataLength += buffer.putDouble(latitude);
        }
        dataLength += buffer.putBoolean(longitude != null);
        if (longitude != null) {
            dataLength += buffer.putDouble(longitude);
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        street = buffer.getString();
        streetNumber = buffer.getString();
        additionalInfo = buffer.getString();
        zipCode = buffer.getString();
        city = buffer.getString();
        countryId = buffer.getString();
        // Reads the flag first, then a double only when it was true, mirroring serialize; reading
        // longitude before latitude here would swap the two coordinates.
        latitude = buffer.getBoolean() ? buffer.getDouble() : null;
        longitude = buffer.getBoolean() ? buffer.getDouble() : null;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Address.
        if (o == null || getClass() != o.getClass()) return false;
        Address that = (Address) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(street, that.street) &&
                Objects.equals(streetNumber, that.streetNumber) &&
                Objects.equals(additionalInfo, that.additionalInfo) &&
                Objects.equals(zipCode, that.zipCode) &&
                Objects.equals(city, that.city) &&
                Objects.equals(countryId, that.countryId) &&
                Objects.equals(latitude, that.latitude) &&
                Objects.equals(longitude, that.longitude);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), street, streetNumber, additionalInfo, zipCode, city, countryId, latitude, longitude);
    }
}
