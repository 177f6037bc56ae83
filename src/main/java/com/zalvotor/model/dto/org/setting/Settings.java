/*
 * Holds organization-wide settings: base currency ID, default reservation days, and two flags for
 * price adjustment on POS and out-of-stock. serialize writes the inherited fields first and then
 * these four in a fixed order, and parse reads them back in that same order. The setters route
 * nulls through inherited toByte/toBoolean helpers with the same fallbacks the fields start with.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Settings extends OrganizationObject {

    private String baseCurrencyId;

    /**
     * Starts at 3, and setDefaultReservationDays passes that same 3 to toByte as its fallback.
     */
    private Byte defaultReservationDays = 3;

    private Boolean adjustPriceOnPOSAllowed = false;
    private Boolean outOfStockAllowed = false;

    @Override
    public DTOType getType() {
        return DTOType.SETTINGS;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // Each put call returns a count that is added to dataLength. The write order here must
        // match the read order in parse, or every later field is misread.
        dataLength += buffer.putString(baseCurrencyId);
        dataLength += buffer.put8bits(defaultReservationDays);
        dataLength += buffer.putBoolean(adjustPriceOnPOSAllowed);
        dataLength += buffer.putBoolean(outOfStockAllowed);

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        baseCurrencyId = buffer.getString();
        // The cast keeps the low 8 bits, so if get8bits returns a value above 127 it wraps; for
        // example, 200 becomes -56.
        defaultReservationDays = (byte) buffer.get8bits();
        adjustPriceOnPOSAllowed = buffer.getBoolean();
        outOfStockAllowed = buffer.getBoolean();
    }

    public String getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(String baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public Byte getDefaultReservationDays() {
        return defaultReservationDays;
    }

    public void setDefaultReservationDays(Byte reservationDays) {
        this.defaultReservationDays = toByte(reservationDays, (byte)3);
    }

    public Boolean isAdjustPriceOnPOSAllowed() {
        return adjustPriceOnPOSAllowed;
    }

    public void setAdjustPriceOnPOSAllowed(Boolean adjustPriceOnPOSAllowed) {
        this.adjustPriceOnPOSAllowed = toBoolean(adjustPriceOnPOSAllowed, false);
    }

    public Boolean isOutOfStockAllowed() {
        return outOfStockAllowed;
    }

    public void setOutOfStockAllowed(Boolean outOfStockAllowed) {
        this.outOfStockAllowed = toBoolean(outOfStockAllowed, false);
    }

    @Override
    public boolean equals(Object o) {
        // Compares getId() plus the four settings fields, which are the same values hashCode
        // combines, so equal objects hash alike.
        if (o == null ||  getClass() != o.getClass()) return false;
        Settings settings = (Settings) o;
        return Objects.equals(getId(), settings.getId()) &&
               Objects.equals(baseCurrencyId, settings.baseCurrencyId) &&
               Objects.equals(defaultReservationDays, settings.defaultReservationDays) &&
               Objects.equals(adjustPriceOnPOSAllowed, settings.adjustPriceOnPOSAllowed) &&
               Objects.equals(outOfStockAllowed, settings.outOfStockAllowed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), baseCurrencyId, defaultReservationDays, adjustPriceOnPOSAllowed, outOfStockAllowed);
    }
}
