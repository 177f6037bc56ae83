/*
 * Keeps the length, width, height and measurement unit that a user edits for a bundle's
 * dimensions. initializeData must run first so that selecting a dimension copies its values into
 * these properties. updateAndGetSelectedItem writes them back into that same dimension, and create
 * builds a new one for the selected bundle and hands it to the network module.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Dimension;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DimensionVM extends AppendableVM<Dimension> implements ViewModel {

    private final ObjectProperty<Double>                length = new SimpleObjectProperty<>();
    private final ObjectProperty<Double>                width = new SimpleObjectProperty<>();
    private final ObjectProperty<Double>                height = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit>       selectedMeasurementUnit  = new SimpleObjectProperty<>();

    public ObjectProperty<Double> lengthProperty() {
        return length;
    }

    public ObjectProperty<Double> widthProperty() {
        return width;
    }

    public ObjectProperty<Double> heightProperty() {
        return height;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Only non-null selections are copied, so deselecting keeps the form as it was; the unit
        // id is resolved to a MeasurementUnit through the inherited lookup.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                length.set(newValue.getLength());
                width.set(newValue.getWidth());
                height.set(newValue.getHeight());
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DIMENSION;
    }

    @Override
    public SignalingType.Tag getTag() { return SignalingType.Tag.ORG; }

    @Override
    public Dimension updateAndGetSelectedItem() {

        // Edits the selected dimension in place, writing null sizes as they are. The unit changes
        // only when one is chosen, and null is returned when nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setLength(length.get());
            selectedListItem.get().setWidth(width.get());
            selectedListItem.get().setHeight(height.get());
            if (selectedMeasurementUnit.isNotNull().get()) selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Dimension> callback) {

        // Needs both a selected bundle and a selected measurement unit, since their ids are read
        // without checks.
        Dimension dimension = new Dimension();
        dimension.setBundleId(this.selectedBundle.get().getId());
        dimension.setLength(length.get());
        dimension.setWidth(width.get());
        dimension.setHeight(height.get());
        dimension.setMeasurementUnitId(selectedMeasurementUnit.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(dimension, getTag(), callback);
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        // Sizes become null rather than zero, so the form fields are emptied; the measurement unit
        // is kept for the next entry.
        length.set(null);
        width.set(null);
        height.set(null);
    }
}
