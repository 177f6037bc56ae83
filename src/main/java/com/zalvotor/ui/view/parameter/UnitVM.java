/*
 * Holds the state of the measurement unit form: two text properties for the fields and an object
 * property for the selected unit. initializeData adds a listener that copies a newly selected
 * unit's name and description into the fields. updateAndGetSelectedItem writes the fields back
 * into that same object, and create builds a new unit from them and sends it through the network
 * module with the parameter tag.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * View model for measurement units: name and description fields follow the selected list item and
 * are written back only on update.
 */
public class UnitVM implements ViewModel, DTOListVM<MeasurementUnit> {

    private final StringProperty unitName = new SimpleStringProperty();
    private final StringProperty unitDescription = new SimpleStringProperty();
    private final ObjectProperty<MeasurementUnit> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty unitNameProperty() {
        return unitName;
    }

    public StringProperty unitDescriptionProperty() {
        return unitDescription;
    }

    public ObjectProperty<MeasurementUnit> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Each call adds one more listener, and each listener does the same copy.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // A null selection is ignored, so clearing the selection leaves the fields as they
            // were; clearFormData is what blanks them.
            if (newValue != null) {
                unitName.setValue(newValue.getName());
                unitDescription.setValue(newValue.getDescription());
            }
        });
    }

    @Override
    public ObservableList<MeasurementUnit> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getUnitList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.UNIT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public MeasurementUnit getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public MeasurementUnit updateAndGetSelectedItem() {
        // With nothing selected, nothing is written and null is returned; otherwise the selected
        // object itself is changed.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setName(unitName.getValue());
            selectedListItem.getValue().setDescription(unitDescription.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<MeasurementUnit> callback) {
        MeasurementUnit unit = new MeasurementUnit();
        unit.setName(unitName.getValue());
        unit.setDescription(unitDescription.getValue());
        ZalvoTorApp.context().getNetworkModule().create(unit, getTag(), callback);
        // The unit already holds the field values, so clearing the fields after the send does not
        // change what was sent.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        unitName.setValue("");
        unitDescription.setValue("");
    }
}
