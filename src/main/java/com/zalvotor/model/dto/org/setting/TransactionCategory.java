/*
 * Describes a named transaction category with two yes/no markers, one for non-operational expense
 * and one for VAT transfer, and writes itself to a ByteBuffer after the inherited organization
 * fields. parse reads name, description and the two flags back in exactly the order serialize
 * wrote them, so adding or moving a field means changing both methods together. equals and
 * hashCode cover the inherited id plus all four fields.
 */
package com.zalvotor.model.dto.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class TransactionCategory extends OrganizationObject {

    private String name;
    private String description;
    private boolean nonOperationalExpense;
    private boolean vatTransfer;

    public TransactionCategory() {
    }

    @Override
    public DTOType getType() {
        return DTOType.TRANSACTION_CATEGORY;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        // The two booleans carry no presence flag because primitives cannot be null. Swapping
        // these two lines without swapping the matching reads in parse would exchange the flags on
        // the receiving side.
        dataLength += buffer.putBoolean(nonOperationalExpense);
        dataLength += buffer.putBoolean(vatTransfer);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        nonOperationalExpense = buffer.getBoolean();
        vatTransfer = buffer.getBoolean();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNonOperationalExpense() {
        return nonOperationalExpense;
    }

    public void setNonOperationalExpense(boolean nonOperationalExpense) {
        this.nonOperationalExpense = nonOperationalExpense;
    }

    public boolean isVatTransfer() {
        return vatTransfer;
    }

    public void setVatTransfer(boolean vatTransfer) {
        this.vatTransfer = vatTransfer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransactionCategory that = (TransactionCategory) o;
        // Equality includes both flags, so two categories with the same id and name but a
        // different VAT marker are not equal.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                nonOperationalExpense == that.nonOperationalExpense &&
                vatTransfer == that.vatTransfer;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description, nonOperationalExpense, vatTransfer);
    }
}
