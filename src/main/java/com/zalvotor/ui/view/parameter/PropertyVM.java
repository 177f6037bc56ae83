/*
 * Edits key/value Property entries shown in a flat list. Selecting an entry copies its key and
 * value into two string properties, update writes them back into the selected object, and create
 * sends a new Property built from them through the network module. initializeData has to run first
 * so that selection changes reach the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Property;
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

public class PropertyVM implements ViewModel, DTOListVM<Property> {

    private final StringProperty propertyKey = new SimpleStringProperty();
    private final StringProperty propertyValue = new SimpleStringProperty();

    private final ObjectProperty<Property> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty propertyKeyProperty() {
        return propertyKey;
    }

    public StringProperty propertyValueProperty() {
        return propertyValue;
    }

    public ObjectProperty<Property> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Only a non-null selection loads the form; clearing the selection leaves the last key and
        // value in place.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                propertyKey.setValue(newValue.getKey());
                propertyValue.setValue(newValue.getValue());
            }
        });
    }

    @Override
    public ObservableList<Property> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getPropertyList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PROPERTY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Property getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public Property updateAndGetSelectedItem() {
        // With no selection nothing is written and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setKey(propertyKey.getValue());
            selectedListItem.getValue().setValue(propertyValue.getValue());
        }

        return selectedListItem.getValue();
    }

    @Override
    public void create(final Callback<Property> callback) {
        // The form values are read before clearFormData resets them, so the copy must stay above
        // that call.
        final Property type = new Property();
        type.setKey(propertyKey.getValue());
        type.setValue(propertyValue.getValue());

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        // after creation
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Empty strings rather than null, so bound text fields show blank.
        propertyKey.setValue("");
        propertyValue.setValue("");
    }
}
