/*
 * Edits genders from the parameter module's list. The selected entry's name and description fill
 * the code and name form properties, edits are written back into that entry, and new genders are
 * built from the form and sent through the network module tagged PARAMETER. `initializeData` must
 * run once before selection changes reach the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Gender;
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

public class GenderVM implements ViewModel, DTOListVM<Gender> {

    private final StringProperty genderCode = new SimpleStringProperty();
    private final StringProperty genderName = new SimpleStringProperty();
    private final ObjectProperty<Gender> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty genderCodeProperty() {
        return genderCode;
    }

    public StringProperty genderNameProperty() {
        return genderName;
    }

    public ObjectProperty<Gender> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // The code field maps to the DTO's name and the name field to its description.
                // `updateAndGetSelectedItem` and `create` use the same pairing, so both directions
                // stay consistent.
                genderCode.setValue(newValue.getName());
                genderName.setValue(newValue.getDescription());
            }
        });
    }

    @Override
    public ObservableList<Gender> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getGenderList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.GENDER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Gender getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public Gender updateAndGetSelectedItem() {
        // Writes both fields into the selected entry in place and returns it, or returns null when
        // nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setName(genderCode.getValue());
            selectedListItem.getValue().setDescription(genderName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Gender> callback) {
        Gender gender = new Gender();
        gender.setName(genderCode.getValue());
        gender.setDescription(genderName.getValue());
        ZalvoTorApp.context().getNetworkModule().create(gender, getTag(), callback);
        // The fields are copied before the reset, so the request keeps the entered values.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        genderCode.setValue("");
        genderName.setValue("");
    }
}
