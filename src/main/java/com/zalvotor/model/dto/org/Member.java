/*
 * Describes an organization member that sits under a parent in a tree, with names, contact
 * details, daily working hours, a linked user id and a disabled flag. serialize writes the
 * inherited part and then each field in declaration order, and commitSerialization ends the
 * record. parse must read the fields in exactly that order. The optional workingHoursPerDay
 * travels as a presence flag, followed by the double only when present. Equality and hashing cover
 * the inherited id and all eight fields, while toString shows only the two names.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Member extends OrganizationObject implements Treeable {

  private String parentId;
  private String firstName;
  private String lastName;
  private String telNumber;
  private String email;
  /**
   * Null means not set, and it stays null through a round trip because of the presence flag.
   */
  private Double workingHoursPerDay;
  /**
   * Normalised as in setUserId: a null is stored and written as 0.
   */
  private Long userId = 0L;
  private boolean disabled;

  public Member() {
  }

  @Override
  public DTOType getType() {
    return DTOType.MEMBER;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putString(parentId);
    dataLength += buffer.putString(firstName);
    dataLength += buffer.putString(lastName);
    dataLength += buffer.putString(telNumber);
    dataLength += buffer.putString(email);
    // For 7.5 hours this writes true and then 7.5. For null it writes false and nothing else, and
    // parse mirrors both cases.
    dataLength += buffer.putBoolean(workingHoursPerDay != null);
    if (workingHoursPerDay != null) {
      dataLength += buffer.putDouble(workingHoursPerDay);
    }
    dataLength += buffer.putVarInt(userId != null ? userId : 0L);
    dataLength += buffer.putBoolean(disabled);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    parentId = buffer.getString();
    firstName = buffer.getString();
    lastName = buffer.getString();
    telNumber = buffer.getString();
    email = buffer.getString();
    // The double is read only after a true flag, so the fields that follow stay aligned when the
    // hours were absent.
    workingHoursPerDay = buffer.getBoolean() ? buffer.getDouble() : null;
    userId = buffer.getVarInt();
    disabled = buffer.getBoolean();
  }

  @Override
  public String getParentId() {
    return parentId;
  }

  @Override
  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getTelNumber() {
    return telNumber;
  }

  public void setTelNumber(String telNumber) {
    this.telNumber = telNumber;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Double getWorkingHoursPerDay() {
    return workingHoursPerDay;
  }

  public void setWorkingHoursPerDay(Double workingHoursPerDay) {
    this.workingHoursPerDay = workingHoursPerDay;
  }

  /**
   * 0 until the member is linked to a user account.
   */
  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId != null ? userId : 0L;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Member that = (Member) o;
    return Objects.equals(getId(), that.getId()) &&
        Objects.equals(parentId, that.parentId) &&
        Objects.equals(firstName, that.firstName) &&
        Objects.equals(lastName, that.lastName) &&
        Objects.equals(telNumber, that.telNumber) &&
        Objects.equals(email, that.email) &&
        Objects.equals(workingHoursPerDay, that.workingHoursPerDay) &&
        Objects.equals(userId, that.userId) &&
        disabled == that.disabled;
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), parentId, firstName, lastName, telNumber, email, workingHoursPerDay, userId, disabled);
  }

  @Override
  public String toString() {
    // An unnamed member prints as "null null", because both parts are concatenated as they are.
    return firstName + " " + lastName;
  }
}
