/*
 * Pairs an organization name with a numeric organization id and encodes them after the inherited
 * part. The name goes out as a string and the id as a varint, and parse reads them back in that
 * order. Equality and hashing combine the inherited id, the name and the organization id.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

/**
 * The name of an organization, sent to the identity service, which answers with the
 * organization id it assigns.
 */
public class OrgIdentity extends DTOWithId {

  private String name;
  /**
   * A primitive, so it is 0 until it is set or parsed, and serialize needs no null check.
   */
  private long organizationId;

  public OrgIdentity() {
  }

  @Override
  public DTOType getType() {
    return DTOType.ORG_IDENTITY;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putString(name);
    dataLength += buffer.putVarInt(organizationId);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    name = buffer.getString();
    organizationId = buffer.getVarInt();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(long organizationId) {
    this.organizationId = organizationId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    OrgIdentity that = (OrgIdentity) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(name, that.name) &&
        organizationId == that.organizationId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), name, organizationId);
  }
}
