/*
 * Represents a named, described team that can sit under a parent in a tree. serialize writes the
 * inherited part, then name, description and parentId, and commitSerialization ends the record.
 * parse reads the fields back in the same order. Equality and hashing cover the inherited id and
 * all three fields.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Team extends OrganizationObject implements Treeable {

  private String name;
  private String description;
  private String parentId;

  public Team() {
  }

  @Override
  public DTOType getType() {
    return DTOType.TEAM;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putString(name);
    dataLength += buffer.putString(description);
    // Here parentId comes third, after name and description, while in Member it is the first
    // field, so each parse must follow its own class's write order.
    dataLength += buffer.putString(parentId);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    name = buffer.getString();
    description = buffer.getString();
    parentId = buffer.getString();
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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Team that = (Team) o;
    // Two teams with the same id but different parents are not equal, so moving a team in the tree
    // also changes its hash.
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(name, that.name) &&
        Objects.equals(description, that.description) &&
        Objects.equals(parentId, that.parentId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), name, description, parentId);
  }
}
