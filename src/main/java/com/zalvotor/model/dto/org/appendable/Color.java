/*
 * Attaches a named color, with a description and a color code, as an Appendable, and reports COLOR
 * both as its DTO type and as its appendable type id. serialize writes the inherited part and then
 * the three strings, and parse reads them back in the same order. Equality and hashing use the
 * inherited id and the three strings.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Color extends com.zalvotor.model.dto.org.Appendable {

    private String name;
    private String description;
    private String colorCode;

    public Color() {
    }

    @Override
    public DTOType getType() {
        return DTOType.COLOR;
    }

    /**
     * Returns the numeric id held by the Appendable.Type constant, which is a separate value from
     * the DTOType that getType returns.
     */
    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.COLOR.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // These three strings are read back purely by position, so their order here must match
        // parse exactly.
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(colorCode);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        colorCode = buffer.getString();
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

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Color that = (Color) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(colorCode, that.colorCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description, colorCode);
    }
}
