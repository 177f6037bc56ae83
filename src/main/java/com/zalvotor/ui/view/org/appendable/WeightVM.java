/*
 * Keeps the weight and unit form fields for a bundle's weight entries in step with the selected
 * table row, and turns them into a new or updated Weight. initializeData registers the listener
 * that copies a selected row into the fields, so it must run before selections are mirrored.
 * create reads the selected bundle and the chosen unit, so both must be set first; the view's
 * create-button binding makes sure of that.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Weight;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * View model for the weight of a bundle in one measurement unit.
 */
public class WeightVM extends AppendableVM<Weight> implements ViewModel {

    private final ObjectProperty<Double>                weight = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit>       selectedMeasurementUnit  = new SimpleObjectProperty<>();

    public ObjectProperty<Double> weightProperty() {
        return weight;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // A null selection leaves the fields as they were. Only a non-null row is copied in, and
        // its unit id is resolved back to a MeasurementUnit.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                weight.set(newValue.getWeight());
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WEIGHT;
    }

    @Override
    public SignalingType.Tag getTag() { return SignalingType.Tag.ORG; }

    @Override
    public Weight updateAndGetSelectedItem() {

        // Edits the selected Weight in place and returns it, or returns null when nothing is
        // selected. The weight is copied even when it is null, but the unit only when one is
        // chosen. Example: a row of 2.5 in kg, with the field edited to 3.0 and the unit left
        // empty, becomes 3.0 and keeps its kg id.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setWeight(weight.get());
            if (selectedMeasurementUnit.isNotNull().get()) selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Weight> callback) {

        Weight newWeight = new Weight();
        newWeight.setBundleId(this.selectedBundle.get().getId());
        newWeight.setWeight(weight.get());
        newWeight.setMeasurementUnitId(selectedMeasurementUnit.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(newWeight, getTag(), callback);
        // Runs right after the request is handed to the network module. Only the weight is
        // cleared, so the chosen unit stays for the next entry.
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        weight.set(null);
    }
}
