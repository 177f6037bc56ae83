package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Tax extends com.zalvotor.model.dto.org.Appendable {

    private Double tax = 0d;

    public Tax() {
    }

    @Override
    public DTOType getType() {
        return DTOType.TAX;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.TAX.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putDouble(tax != null ? tax : 0d);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Read without a presence flag, since serialize always writes a double here.
        tax = buffer.getDouble();
    }

    /**
     * A percentage, e.g. 20 for 20 %; never null.
     */
    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = toDouble(tax, 0d);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tax that = (Tax) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(tax, that.tax);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), tax);
    }
}
