/*
 * Provides the view model for a bundle's packagings, with form properties for package unit value,
 * bundle units per package unit and measurement unit. Selecting a row copies its values into those
 * properties. updateAndGetSelectedItem writes them back onto the same selected object. create
 * builds a new Packaging from the selected bundle and the form, sends it through the network
 * module with the ORG tag, then clears the two numeric fields.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PackageVM extends AppendableVM<Packaging> implements ViewModel {
    private final ObjectProperty<Double> packageUnitValue = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> bundleUnitsInPackageUnit = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit> selectedMeasurementUnit = new SimpleObjectProperty<>();

    @Override
    public void initializeData() {
        super.initializeData();
        // A cleared selection (null) leaves the form values as they were.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                packageUnitValue.set(newValue.getPackageUnitValue());
                bundleUnitsInPackageUnit.set(newValue.getBundleUnitsInPackageUnit());
                // The measurement unit is resolved from the stored id through the inherited
                // getMeasurementUnit lookup.
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PACKAGING;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Packaging updateAndGetSelectedItem() {
        // The selected object in the list is changed in place, and both numeric values are copied
        // even when null.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setPackageUnitValue(packageUnitValue.get());
            selectedListItem.get().setBundleUnitsInPackageUnit(bundleUnitsInPackageUnit.get());
            // With no measurement unit chosen, the item keeps its existing measurement unit id.
            if (selectedMeasurementUnit.isNotNull().get()) {
                selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Packaging> callback) {
        Packaging packaging = new Packaging();
        // Requires a selected bundle and a selected measurement unit, since both ids are read
        // without null checks.
        packaging.setBundleId(selectedBundle.get().getId());
        packaging.setPackageUnitValue(packageUnitValue.get());
        packaging.setBundleUnitsInPackageUnit(bundleUnitsInPackageUnit.get());
        packaging.setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        ZalvoTorApp.context().getNetworkModule().create(packaging, getTag(), callback);

        // The form is cleared right after the create call returns, without waiting for the
        // callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // The measurement unit is not reset, so the next packaging starts with the same unit.
        packageUnitValue.set(null);
        bundleUnitsInPackageUnit.set(null);
    }

    public ObjectProperty<Double> packageUnitValueProperty() {
        return packageUnitValue;
    }

    public ObjectProperty<Double> bundleUnitsInPackageUnitProperty() {
        return bundleUnitsInPackageUnit;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }
}
