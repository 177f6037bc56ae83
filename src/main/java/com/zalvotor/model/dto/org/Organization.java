/*
 * Holds a tenant record with its own numeric organization id, name, tax identifier, disabled and
 * verified flags, and a bundle limit. It builds directly on DTOWithId, not on OrganizationObject.
 * serialize appends the id, limit, name, tax identifier and flags after the inherited fields and
 * calls commitSerialization, and parse reads them back in that order. settings and hostAddress
 * exist only in memory: they are not serialized, not restored and not compared.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Organization extends DTOWithId {
  private long organizationId;
  private String name;
  private String tin;

  private boolean disabled;
  private boolean verified;

  private int maxBundleNumber;

  /**
   * Neither serialize nor parse touches this field, so an organization rebuilt from the buffer has
   * null settings until setSettings is called.
   */
  private Settings settings;
  private String hostAddress;

  public Organization() {
  }

  @Override
  public DTOType getType() {
    return DTOType.ORGANIZATION;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putVarInt(organizationId);
    // maxBundleNumber is written right after organizationId, ahead of the strings. parse must read
    // it at this same position.
    dataLength += buffer.putVarInt(maxBundleNumber);
    dataLength += buffer.putString(name);
    dataLength += buffer.putString(tin);
    dataLength += buffer.putBoolean(disabled);
    dataLength += buffer.putBoolean(verified);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    this.organizationId = buffer.getVarInt();
    // Narrowed to int as read, matching the int field.
    this.maxBundleNumber = (int) buffer.getVarInt();
    this.name = buffer.getString();
    this.tin = buffer.getString();
    this.disabled = buffer.getBoolean();
    this.verified = buffer.getBoolean();
  }

  /**
   * Boxes the primitive field, so the result is never null. It is 0 until set.
   */
  public Long getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(long organizationId) {
    this.organizationId = organizationId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTin() {
    return tin;
  }

  public void setTin(String tin) {
    this.tin = tin;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(Boolean disabled) {
    // A null argument becomes false, the primitive default.
    this.disabled = disabled != null ? disabled : false;
  }

  public boolean isVerified() {
    return verified;
  }

  public void setVerified(Boolean verified) {
    this.verified = verified != null ? verified : false;
  }

  public int getMaxBundleNumber() {
    return maxBundleNumber;
  }

  public void setMaxBundleNumber(int maxBundleNumber) {
    this.maxBundleNumber = maxBundleNumber;
  }

  public Settings getSettings() {
    return settings;
  }

  public void setSettings(Settings settings) {
    this.settings = settings;
  }

  public String getHostAddress() {
    return hostAddress;
  }

  public void setHostAddress(String hostAddress) {
    this.hostAddress = hostAddress;
  }

  public String id(){
    // Adding a Long to the String id concatenates them: organizationId 42 and id "abc" give
    // "42abc".
    return getOrganizationId()+getId();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Organization that = (Organization) o;
    return Objects.equals(getId(), that.getId()) &&
            organizationId == that.organizationId &&
            disabled == that.disabled &&
            verified == that.verified &&
            maxBundleNumber == that.maxBundleNumber &&
            Objects.equals(name, that.name) &&
            Objects.equals(tin, that.tin);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), organizationId, name, tin, disabled, verified, maxBundleNumber);
  }
}
