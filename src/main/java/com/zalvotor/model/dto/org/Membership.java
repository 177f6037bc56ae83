/*
 * Links a team, a member and a role by their string ids. The three ids are serialized in that
 * order after the inherited part and parsed back in the same order. Equality and hashing take the
 * inherited id and all three ids.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Membership extends OrganizationObject {

  private String teamId;
  private String memberId;
  private String roleId;

  public Membership() {
  }

  @Override
  public DTOType getType() {
    return DTOType.MEMBERSHIP;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    // All three are strings, so swapping any two of these writes would not fail; parse would
    // silently put the ids into the wrong fields.
    dataLength += buffer.putString(teamId);
    dataLength += buffer.putString(memberId);
    dataLength += buffer.putString(roleId);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    teamId = buffer.getString();
    memberId = buffer.getString();
    roleId = buffer.getString();
  }

  public String getTeamId() {
    return teamId;
  }

  public void setTeamId(String teamId) {
    this.teamId = teamId;
  }

  public String getMemberId() {
    return memberId;
  }

  public void setMemberId(String memberId) {
    this.memberId = memberId;
  }

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only another object of exactly the class Membership can be equal.
    if (o == null || getClass() != o.getClass()) return false;
    Membership that = (Membership) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(teamId, that.teamId) &&
        Objects.equals(memberId, that.memberId) &&
        Objects.equals(roleId, that.roleId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), teamId, memberId, roleId);
  }
}
