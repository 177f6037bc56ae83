/*
 * Holds a named string value with two flags, published and printable, as one kind of Appendable
 * that is written to and read from a ByteBuffer. serialize lets the superclass write first, then
 * appends name, value, published and printable in that order; parse reads the same four fields in
 * the same order after super.parse, so the two sequences must change together. equals and hashCode
 * cover the id and all four fields.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Attribute extends com.zalvotor.model.dto.org.Appendable {

    private String name;
    private String value;
    private boolean published;
    private boolean printable;

    @Override
    public DTOType getType() {
        return DTOType.ATTRIBUTE;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.ATTRIBUTE.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // Each put returns the number of bytes it wrote, and summing them into dataLength keeps
        // the running size of this object's data until commitSerialization runs after the last
        // field.
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(value);
        dataLength += buffer.putBoolean(published);
        dataLength += buffer.putBoolean(printable);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        name = buffer.getString();
        value = buffer.getString();
        published = buffer.getBoolean();
        printable = buffer.getBoolean();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * Accepts a boxed Boolean and goes through toBoolean with false as the fallback, while the
     * field itself stays a primitive.
     */
    public void setPublished(Boolean published) {
        this.published = toBoolean(published, false);
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(Boolean printable) {
        this.printable = toBoolean(printable, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Attribute attribute = (Attribute) o;
        return Objects.equals(getId(), attribute.getId()) &&
                Objects.equals(name, attribute.name) &&
                Objects.equals(value, attribute.value) &&
                published == attribute.published &&
                printable == attribute.printable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, value, published, printable);
    }
}
