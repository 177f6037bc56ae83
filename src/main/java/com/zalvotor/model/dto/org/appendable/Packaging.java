/*
 * Describes how bundle units are packed: a package unit value, the bundle units inside one package
 * unit, and a measurement unit id, serialized after the base Appendable fields. Each optional
 * Double is written as a presence boolean, followed by the value only when present. parse reads
 * the flag first to decide whether a double follows. The two factors also feed the per-package and
 * package-count calculations.
 */
package com.zalvotor.model.dto.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.util.Objects;

public class Packaging extends com.zalvotor.model.dto.org.Appendable {

    private Double packageUnitValue;
    private Double bundleUnitsInPackageUnit;
    private String measurementUnitId;

    public Packaging() {
    }

    @Override
    public DTOType getType() {
        return DTOType.PACKAGING;
    }

    @Override
    public int getAppendableTypeId() {
        return com.zalvotor.model.dto.org.Appendable.Type.PACKAGING.getId();
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The flag lets a null survive the round trip; without it the reader could not tell
        // whether a double follows, and every later field would shift.
        dataLength += buffer.putBoolean(packageUnitValue != null);
        if (packageUnitValue != null) {
            dataLength += buffer.putDouble(packageUnitValue);
        }
        dataLength += buffer.putBoolean(bundleUnitsInPackageUnit != null);
        if (bundleUnitsInPackageUnit != null) {
            dataLength += buffer.putDouble(bundleUnitsInPackageUnit);
        }
        dataLength += buffer.putString(measurementUnitId);
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        packageUnitValue = buffer.getBoolean() ? buffer.getDouble() : null;
        bundleUnitsInPackageUnit = buffer.getBoolean() ? buffer.getDouble() : null;
        measurementUnitId = buffer.getString();
    }

    public Double getPackageUnitValue() {
        return packageUnitValue;
    }

    public void setPackageUnitValue(Double packageUnitValue) {
        this.packageUnitValue = packageUnitValue;
    }

    public Double getBundleUnitsInPackageUnit() {
        return bundleUnitsInPackageUnit;
    }

    public void setBundleUnitsInPackageUnit(Double bundleUnitsInPackageUnit) {
        this.bundleUnitsInPackageUnit = bundleUnitsInPackageUnit;
    }

    public String getMeasurementUnitId() {
        return measurementUnitId;
    }

    public void setMeasurementUnitId(String measurementUnitId) {
        this.measurementUnitId = measurementUnitId;
    }

    /**
     * Bundle units in one package, or null while either factor is unset.
     */
    public Double getBundleUnitsPerPackage() {
        if (packageUnitValue == null || bundleUnitsInPackageUnit == null) {
            return null;
        }
        // For example, packageUnitValue 12 and bundleUnitsInPackageUnit 2 give 24 bundle units per
        // package.
        return packageUnitValue * bundleUnitsInPackageUnit;
    }

    /**
     * How many packages the given bundle units fill, or null if either is unknown.
     */
    public Double calcPackageCountForBundleUnits(Double units) {
        Double perPackage = getBundleUnitsPerPackage();
        if (units == null || perPackage == null) {
            return null;
        }
        // With 24 per package, 48 units give 2.0 and 30 units give 1.25, since the result is not
        // rounded. A zero per-package value yields Infinity, or NaN for zero units, because Double
        // division does not throw.
        return units / perPackage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Packaging that = (Packaging) o;
        return Objects.equals(getId(), that.getId()) &&
                Objects.equals(packageUnitValue, that.packageUnitValue) &&
                Objects.equals(bundleUnitsInPackageUnit, that.bundleUnitsInPackageUnit) &&
                Objects.equals(measurementUnitId, that.measurementUnitId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), packageUnitValue, bundleUnitsInPackageUnit, measurementUnitId);
    }
}
