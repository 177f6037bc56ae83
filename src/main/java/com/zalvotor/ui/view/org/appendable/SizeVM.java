/*
 * Holds the size form's label, optional value and unit. It copies them from the selected row and
 * writes them back into that row in updateAndGetSelectedItem. In create it builds a new Size for
 * the selected bundle, sends it through the network module and empties the form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Size;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * View model for the sizes of a bundle: a size label such as "XL", optionally measured by a value
 * in a measurement unit.
 */
public class SizeVM extends AppendableVM<Size> implements ViewModel {

    private final StringProperty                        size = new SimpleStringProperty();
    /**
     * Null means no measured value; SizeView enables create with a non-null value only when a unit
     * is also chosen.
     */
    private final ObjectProperty<Double>                measurementUnitValue = new SimpleObjectProperty<>();
    private final ObjectProperty<MeasurementUnit>       selectedMeasurementUnit  = new SimpleObjectProperty<>();

    public StringProperty sizeProperty() {
        return size;
    }

    public ObjectProperty<Double> measurementUnitValueProperty() {
        return measurementUnitValue;
    }

    public ObjectProperty<MeasurementUnit> selectedMeasurementUnitProperty() {
        return selectedMeasurementUnit;
    }

    @Override
    public void initializeData() {
        super.initializeData();

        // Each call adds one more listener, and a null selection (deselecting) leaves the form
        // values as they were.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                size.set(newValue.getSize());
                measurementUnitValue.set(newValue.getMeasurementUnitValue());
                // The row stores a unit id, which the base lookup turns back into a unit object
                // for the combo box.
                selectedMeasurementUnit.set(getMeasurementUnit(newValue.getMeasurementUnitId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SIZE;
    }

    @Override
    public SignalingType.Tag getTag() { return SignalingType.Tag.ORG; }

    @Override
    public Size updateAndGetSelectedItem() {

        // Writes the form into the selected item in place and returns that same object; with no
        // selection nothing changes and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setSize(size.get());
            selectedListItem.get().setMeasurementUnitValue(measurementUnitValue.get());
            // A cleared unit keeps the item's old unit id, while the label and value are always
            // overwritten, even with null.
            if (selectedMeasurementUnit.isNotNull().get()) selectedListItem.get().setMeasurementUnitId(selectedMeasurementUnit.get().getId());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Size> callback) {

        Size newSize = new Size();
        // Throws a NullPointerException when no bundle is selected; SizeView disables create in
        // that case.
        newSize.setBundleId(this.selectedBundle.get().getId());
        newSize.setSize(size.get());
        newSize.setMeasurementUnitValue(measurementUnitValue.get());
        // The unit is optional for a plain size label.
        if (selectedMeasurementUnit.isNotNull().get()) newSize.setMeasurementUnitId(selectedMeasurementUnit.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(newSize, getTag(), callback);
        // The form is emptied right after the request is handed over, not in the callback, and the
        // chosen unit stays selected.
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        // An empty label keeps SizeView's create button disabled, because isEmpty counts both null
        // and the empty string as empty.
        size.set("");
        measurementUnitValue.set(null);
    }
}
