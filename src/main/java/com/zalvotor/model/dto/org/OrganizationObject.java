/*
 * Base for records owned by an organization. It adds a numeric organizationId, written after the
 * DTOWithId fields and read back at that position. It also provides an ownership test and a
 * combined key.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public abstract class OrganizationObject extends DTOWithId {
  private long organizationId;

  public Long getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(long organizationId) {
    this.organizationId = organizationId;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putVarInt(organizationId);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    this.organizationId = buffer.getVarInt();
  }

  /**
   * A null organization owns nothing. Otherwise the two boxed Long ids are compared by value.
   */
  public boolean belongsTo(Organization org) {
    if (org == null) {
      return false;
    }
    return Objects.equals(getOrganizationId(), org.getOrganizationId());
  }

  public String id(){
    // Concatenates the number and the string id: 7 and "x9" give "7x9".
    return getOrganizationId()+getId();
  }
}
