/*
 * Writes a role and its five permission sets into a ByteBuffer and rebuilds them on parse. After
 * the inherited part and the three strings, each set is written as a var-int count followed by
 * that many 16-bit codes, in the fixed order create, update, delete, get, menu, and parse reads
 * them in that same order. The sets are final and are only ever cleared and refilled, so
 * references handed out by the accessors stay valid across a parse. equals and hashCode compare
 * every field, including the sets.
 */
package com.zalvotor.model.dto.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A member's role. The allow sets hold the DTOType codes the role may create, update, delete
 * and get, and the menus it sees; they are mutable.
 */
public class Role extends DTOWithId implements Treeable {

    private String name;
    private String description;
    private String parentId;
    /**
     * Each set is a LinkedHashSet, so codes keep their insertion order when written out, and a
     * code added twice is stored only once.
     */
    private final Set<Short> allowCreate = new LinkedHashSet<>();
    private final Set<Short> allowUpdate = new LinkedHashSet<>();
    private final Set<Short> allowDelete = new LinkedHashSet<>();
    private final Set<Short> allowGet = new LinkedHashSet<>();
    private final Set<Short> allowMenu = new LinkedHashSet<>();

    public Role() {
    }

    @Override
    public DTOType getType() {
        return DTOType.ROLE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        dataLength += buffer.putString(name);
        dataLength += buffer.putString(description);
        dataLength += buffer.putString(parentId);
        // Each section is a count followed by the codes: a create set holding 3 and 17 writes the
        // var-int 2, then the 16-bit values 3 and 17.
        dataLength += buffer.putVarInt(allowCreate.size());
        for (Short code : allowCreate) {
            dataLength += buffer.put16bits(code);
        }
        dataLength += buffer.putVarInt(allowUpdate.size());
        for (Short code : allowUpdate) {
            dataLength += buffer.put16bits(code);
        }
        dataLength += buffer.putVarInt(allowDelete.size());
        for (Short code : allowDelete) {
            dataLength += buffer.put16bits(code);
        }
        dataLength += buffer.putVarInt(allowGet.size());
        for (Short code : allowGet) {
            dataLength += buffer.put16bits(code);
        }
        dataLength += buffer.putVarInt(allowMenu.size());
        for (Short code : allowMenu) {
            dataLength += buffer.put16bits(code);
        }
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        name = buffer.getString();
        description = buffer.getString();
        parentId = buffer.getString();
        // Clearing before filling makes parse replace the set's contents, so parsing into a reused
        // Role does not merge old and new codes.
        allowCreate.clear();
        long allowCreateSize = buffer.getVarInt();
        for (long j = 0; j < allowCreateSize; j++) {
            // The result of get16bits is narrowed to short to match the element type. A code
            // repeated in the stream leaves the set one element shorter than the count.
            allowCreate.add((short) buffer.get16bits());
        }
        allowUpdate.clear();
        long allowUpdateSize = buffer.getVarInt();
        for (long j = 0; j < allowUpdateSize; j++) {
            allowUpdate.add((short) buffer.get16bits());
        }
        allowDelete.clear();
        long allowDeleteSize = buffer.getVarInt();
        for (long j = 0; j < allowDeleteSize; j++) {
            allowDelete.add((short) buffer.get16bits());
        }
        allowGet.clear();
        long allowGetSize = buffer.getVarInt();
        for (long j = 0; j < allowGetSize; j++) {
            allowGet.add((short) buffer.get16bits());
        }
        allowMenu.clear();
        long allowMenuSize = buffer.getVarInt();
        for (long j = 0; j < allowMenuSize; j++) {
            allowMenu.add((short) buffer.get16bits());
        }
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

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns the live set, not a copy, so callers change the role's permissions by adding or
     * removing codes here.
     */
    public Set<Short> allowCreate() {
        return allowCreate;
    }

    public Set<Short> allowUpdate() {
        return allowUpdate;
    }

    public Set<Short> allowDelete() {
        return allowDelete;
    }

    public Set<Short> allowGet() {
        return allowGet;
    }

    public Set<Short> allowMenu() {
        return allowMenu;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Role that = (Role) o;
        // Set equality ignores order, so two roles holding the same codes added in different
        // orders are equal even though they serialize differently.
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(allowCreate, that.allowCreate) &&
                Objects.equals(allowUpdate, that.allowUpdate) &&
                Objects.equals(allowDelete, that.allowDelete) &&
                Objects.equals(allowGet, that.allowGet) &&
                Objects.equals(allowMenu, that.allowMenu);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name, description, parentId, allowCreate, allowUpdate, allowDelete, allowGet, allowMenu);
    }
}
