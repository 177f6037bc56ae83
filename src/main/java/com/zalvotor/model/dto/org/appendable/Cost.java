/*
 * Attaches a cost to an item as an Appendable: an amount, a kind, a currency id, a description and
 * a warehouse-in id. serialize writes the inherited part, then the amount and the kind, each
 * behind a presence flag, and then the three strings. parse reads them back in the same order. The
 * amount crosses the stream as a double, so only the precision a double holds survives. Equality
 * and hashing cover the inherited id and all five fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.math.BigDecimal;
import java.util.Objects;

public class Cost extends com.zalvotor.model.dto.org.Appendable {

    /**
     * Written as its ordinal in 8 bits, so the order of these constants is part of the stored
     * format.
     */
    public enum CostType {
        FIXED,
        /**
         * The cost of goods received, tied to a WarehouseIn by whiId.
         */
        WAREHOUSE_IN
    }

    private BigDecimal cost;
    private CostType costType;
    private String currencyId;
    private String description;
    private String whiId;

    public Cost() {
    }

    @Override
    public DTOType getType() {
        return DTOType.COST;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.COST.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putBoolean(cost != null);
        if (cost != null) {
            // doubleValue keeps only double precision, and digits beyond what a double holds are
            // rounded away.
            dataLength += buffer.putDouble(cost.doubleValue());
        }
        dataLength += buffer.putBoolean(costType != null);
        if (costType != null) {
            dataLength += buffer.put8bits((short) costType.ordinal());
        }
        dataLength += buffer.putString(currencyId);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(whiId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // BigDecimal.valueOf builds the value from the double's canonical string, so 12.50 comes
        // back as 12.5. Because equals compares scale, the parsed Cost then differs from the one
        // that was written.
        cost = buffer.getBoolean() ? BigDecimal.valueOf(buffer.getDouble()) : null;
        // An ordinal with no matching constant makes the array index throw.
        costType = buffer.getBoolean() ? CostType.values()[buffer.get8bits()] : null;
        currencyId = buffer.getString();
        description = buffer.getString();
        whiId = buffer.getString();
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public CostType getCostType() {
        return costType;
    }

    public void setCostType(CostType costType) {
        this.costType = costType;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWhiId() {
        return whiId;
    }

    public void setWhiId(String whiId) {
        this.whiId = whiId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cost that = (Cost) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(cost, that.cost) &&
                costType == that.costType &&
                Objects.equals(currencyId, that.currencyId) &&
                Objects.equals(description, that.description) &&
                Objects.equals(whiId, that.whiId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), cost, costType, currencyId, description, whiId);
    }
}
