/*
 * Holds a deliverable node in a tree linked by parentId through Treeable, with codes, a title, a
 * type reference, a sort position and an external number. serialize writes these after the
 * inherited organization fields and calls commitSerialization, and parse reads them back in the
 * same order. The sort position defaults to 9 and its setter replaces null with 9, so the shown
 * code never leaves it null when serialize unboxes it.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Deliverable extends OrganizationObject implements Treeable {
  private String parentId;
  private String shortCode;
  private String title;
  private String deliverableTypeId;
  /**
   * Must stay equal to the fallback in setSortOrder, so an unset value and a null set through the
   * setter mean the same position.
   */
  private Integer sortOrder = 9;
  private String externalNumber;

  @Override
  public DTOType getType() {
    return DTOType.DELIVERABLE;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putString(parentId);
    dataLength += buffer.putString(shortCode);
    dataLength += buffer.putString(title);
    dataLength += buffer.putString(deliverableTypeId);
    // Auto-unboxes sortOrder. The default, the setter and parse all keep it non-null.
    dataLength += buffer.putVarInt(sortOrder);
    dataLength += buffer.putString(externalNumber);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    parentId = buffer.getString();
    shortCode = buffer.getString();
    title = buffer.getString();
    deliverableTypeId = buffer.getString();
    // The value read is narrowed to int, so a number outside the int range would not come back
    // unchanged.
    sortOrder = (int) buffer.getVarInt();
    externalNumber = buffer.getString();
  }

  @Override
  public String getParentId() {
    return parentId;
  }

  @Override
  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getShortCode() {
    return shortCode;
  }

  public void setShortCode(String shortCode) {
    this.shortCode = shortCode;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDeliverableTypeId() {
    return deliverableTypeId;
  }

  public void setDeliverableTypeId(String deliverableTypeId) {
    this.deliverableTypeId = deliverableTypeId;
  }

  public Integer getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(Integer sortOrder) {
    this.sortOrder = sortOrder != null ? sortOrder : 9;
  }

  public String getExternalNumber() {
    return externalNumber;
  }

  public void setExternalNumber(String externalNumber) {
    this.externalNumber = externalNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Deliverable that = (Deliverable) o;
    // organizationId is left out here and in hashCode, which hashes exactly these fields.
    return Objects.equals(getId(), that.getId()) &&
            Objects.equals(parentId, that.parentId) &&
            Objects.equals(shortCode, that.shortCode) &&
            Objects.equals(title, that.title) &&
            Objects.equals(deliverableTypeId, that.deliverableTypeId) &&
            Objects.equals(sortOrder, that.sortOrder) &&
            Objects.equals(externalNumber, that.externalNumber);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), parentId, shortCode, title, deliverableTypeId, sortOrder, externalNumber);
  }

  @Override
  public String toString() {
    // Returns only the short code, which is null if none was set.
    return shortCode;
  }
}
