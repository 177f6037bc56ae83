/*
 * Holds a bundle within an organization. serialize writes its codes, title, linked deliverable and
 * measurement unit, per-unit value and three flags after the inherited organization fields, then
 * calls commitSerialization. parse reads them back in exactly that order. Two setters normalize
 * their input, keeping the unit value at 1 or more and the inventory flag non-null, while parse
 * assigns fields directly. Equality and hashing cover the inherited id and every field declared
 * here, but not the organization id.
 */
package com.zalvotor.model.dto.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Bundle extends OrganizationObject {
  private String shortCode;
  private String title;
  private String techCode;
  private String deliverableId;
  private String measurementUnitId;
  /**
   * These defaults equal what the setters substitute for null, so a new bundle already holds 1 and
   * true.
   */
  private Double singleUnitValue = 1d;
  private boolean updateInventoryOnSale = true;
  private boolean disabled;
  private boolean published;

  public Bundle() {
  }

  @Override
  public DTOType getType() {
    return DTOType.BUNDLE;
  }

  @Override
  public void serialize(ByteBuffer buffer) throws Exception {
    super.serialize(buffer);
    dataLength += buffer.putString(shortCode);
    dataLength += buffer.putString(title);
    dataLength += buffer.putString(deliverableId);
    dataLength += buffer.putString(measurementUnitId);
    // techCode is written after measurementUnitId, not in declaration order. parse follows this
    // same sequence, so reordering either side shifts every later field.
    dataLength += buffer.putString(techCode);
    dataLength += buffer.putDouble(singleUnitValue);
    dataLength += buffer.putBoolean(disabled);
    dataLength += buffer.putBoolean(published);
    dataLength += buffer.putBoolean(updateInventoryOnSale);
    commitSerialization(buffer);
  }

  @Override
  public void parse(ByteBuffer buffer) throws Exception {
    super.parse(buffer);
    this.shortCode = buffer.getString();
    this.title = buffer.getString();
    this.deliverableId = buffer.getString();
    this.measurementUnitId = buffer.getString();
    this.techCode = buffer.getString();
    // Assigned directly rather than through setSingleUnitValue, so a stored value below 1 is kept
    // as read.
    this.singleUnitValue = buffer.getDouble();
    this.disabled = buffer.getBoolean();
    this.published = buffer.getBoolean();
    this.updateInventoryOnSale = buffer.getBoolean();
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

  public String getTechCode() {
    return techCode;
  }

  public void setTechCode(String techCode) {
    this.techCode = techCode;
  }

  public String getDeliverableId() {
    return deliverableId;
  }

  public void setDeliverableId(String deliverableId) {
    this.deliverableId = deliverableId;
  }

  public String getMeasurementUnitId() {
    return measurementUnitId;
  }

  public void setMeasurementUnitId(String measurementUnitId) {
    this.measurementUnitId = measurementUnitId;
  }

  public Double getSingleUnitValue() {
    return singleUnitValue;
  }

  public void setSingleUnitValue(Double singleUnitValue) {
    // Null or anything below 1 becomes 1: 0.5 gives 1, and 2.5 stays 2.5.
    this.singleUnitValue = singleUnitValue == null || singleUnitValue < 1d ? 1d :singleUnitValue;
  }

  public boolean isUpdateInventoryOnSale() {
    return updateInventoryOnSale;
  }

  public void setUpdateInventoryOnSale(Boolean updateInventoryOnSale) {
    // A null argument becomes true, matching the field default.
    this.updateInventoryOnSale = updateInventoryOnSale != null ? updateInventoryOnSale : true;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public boolean isPublished() {
    return published;
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  public String name() {
    // Joins the two parts with " - ": shortCode "AB" and title "Bolt" give "AB - Bolt". A null
    // part appears as the text "null".
    return String.join(" - ", shortCode, title);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Bundle bundle = (Bundle) o;
    // organizationId is not compared, so bundles from different organizations with the same id and
    // fields are equal. hashCode uses the same set of fields, which keeps the two consistent.
    return Objects.equals(getId(), bundle.getId()) &&
            disabled == bundle.disabled &&
            published == bundle.published &&
            updateInventoryOnSale == bundle.updateInventoryOnSale &&
            Objects.equals(shortCode, bundle.shortCode) &&
            Objects.equals(title, bundle.title) &&
            Objects.equals(techCode, bundle.techCode) &&
            Objects.equals(deliverableId, bundle.deliverableId) &&
            Objects.equals(measurementUnitId, bundle.measurementUnitId) &&
            Objects.equals(singleUnitValue, bundle.singleUnitValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), shortCode, title, techCode, deliverableId, measurementUnitId, singleUnitValue, disabled, published, updateInventoryOnSale);
  }
}
