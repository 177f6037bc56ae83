/*
 * Persisted form of an organization's Bundle, copied field by field from the DTO and back again
 * through toBundle. It inherits organization scoping from OrganizationObjectEntity, whose
 * setOrgData fills the shared DTO fields before the bundle-specific ones. Equality covers rid and
 * every bundle field, but not the inherited id or organization id.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Bundle;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class BundleEntity extends OrganizationObjectEntity {

    @Column(nullable = false)
    private String shortCode;

    @Column(nullable = false)
    private String title;

    /**
     * techCode is the only text column in this class that may be null.
     */
    @Column
    private String techCode;

    @Column(nullable = false)
    private String deliverableId;

    @Column(nullable = false)
    private String measurementUnitId;

    /**
     * Nullable wrapper: a Bundle with no value stores null here, replacing the default of 1.0.
     */
    private Double singleUnitValue;
    private boolean updateInventoryOnSale;
    private boolean disabled;
    private boolean published;

    /**
     * Defaults for an entity built empty: a single-unit value of 1.0 and inventory updates on sale
     * turned on. disabled and published start false.
     */
    public BundleEntity() {
        this.singleUnitValue = 1.0;
        this.updateInventoryOnSale = true;
    }

    /**
     * Every field, the defaulted ones included, is taken from the DTO, so the no-arg defaults do
     * not apply here.
     */
    public BundleEntity(final Bundle bundle) {
        super(bundle);
        this.shortCode = bundle.getShortCode();
        this.title = bundle.getTitle();
        this.techCode = bundle.getTechCode();
        this.deliverableId = bundle.getDeliverableId();
        this.measurementUnitId = bundle.getMeasurementUnitId();
        this.singleUnitValue = bundle.getSingleUnitValue();
        this.updateInventoryOnSale = bundle.isUpdateInventoryOnSale();
        this.disabled = bundle.isDisabled();
        this.published = bundle.isPublished();
    }

    /**
     * Builds a fresh DTO on each call. setOrgData runs first, so the inherited data and
     * organization id are set before the bundle fields.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        setOrgData(bundle);
        bundle.setShortCode(shortCode);
        bundle.setTitle(title);
        bundle.setTechCode(techCode);
        bundle.setDeliverableId(deliverableId);
        bundle.setMeasurementUnitId(measurementUnitId);
        bundle.setSingleUnitValue(singleUnitValue);
        bundle.setUpdateInventoryOnSale(updateInventoryOnSale);
        bundle.setDisabled(disabled);
        bundle.setPublished(published);
        return bundle;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(final String theShortCode) {
        this.shortCode = theShortCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String theTitle) {
        this.title = theTitle;
    }

    public String getTechCode() {
        return techCode;
    }

    public void setTechCode(final String theTechCode) {
        this.techCode = theTechCode;
    }

    public String getDeliverableId() {
        return deliverableId;
    }

    public void setDeliverableId(final String theDeliverableId) {
        this.deliverableId = theDeliverableId;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(final String theMeasurementUnitId) {
        this.measurementUnitId = theMeasurementUnitId;
    }

    public Double getSingleUnitValue() {
        return singleUnitValue;
    }

    public void setSingleUnitValue(final Double theSingleUnitValue) {
        this.singleUnitValue = theSingleUnitValue;
    }

    public boolean isUpdateInventoryOnSale() {
        return updateInventoryOnSale;
    }

    public void setUpdateInventoryOnSale(final boolean theUpdateInventoryOnSale) {
        this.updateInventoryOnSale = theUpdateInventoryOnSale;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(final boolean theDisabled) {
        this.disabled = theDisabled;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(final boolean thePublished) {
        this.published = thePublished;
    }

    /**
     * Compares getClass, so an instance of a subclass never equals a BundleEntity. singleUnitValue
     * is compared with Objects.equals, so two nulls match.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BundleEntity that = (BundleEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                updateInventoryOnSale == that.updateInventoryOnSale &&
                disabled == that.disabled &&
                published == that.published &&
                Objects.equals(shortCode, that.shortCode) &&
                Objects.equals(title, that.title) &&
                Objects.equals(techCode, that.techCode) &&
                Objects.equals(deliverableId, that.deliverableId) &&
                Objects.equals(measurementUnitId, that.measurementUnitId) &&
                Objects.equals(singleUnitValue, that.singleUnitValue);
    }

    /**
     * Hashes the same fields that equals compares, so equal entities always produce the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getRid(), shortCode, title, techCode, deliverableId, measurementUnitId,
                singleUnitValue, updateInventoryOnSale, disabled, published);
    }
}
