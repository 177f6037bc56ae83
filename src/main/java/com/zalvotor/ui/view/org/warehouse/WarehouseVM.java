/*
 * Backs a list-and-form screen for warehouses. Picking a warehouse copies its name and description
 * into two editable text properties, `updateAndGetSelectedItem` writes those edits back into that
 * same object, and `create` builds a new warehouse from the form and sends it through the network
 * module with the ORG tag. `initializeData` must run before selections matter, because only its
 * listener keeps the form in step with the selection. The list itself comes from the org module,
 * so this class holds only form and selection state.
 */
package com.zalvotor.ui.view.org.warehouse;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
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

public class WarehouseVM implements ViewModel, DTOListVM<Warehouse> {

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final ObjectProperty<Warehouse> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty nameProperty() {
        return name;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public ObjectProperty<Warehouse> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Fires on every selection change. A null selection, for example after the list is
        // cleared, leaves the last warehouse's values in the form instead of blanking it.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
                description.set(newValue.getDescription());
            }
        });
    }

    @Override
    public ObservableList<Warehouse> getDataList() {
        return ZalvoTorApp.context().getOrgModule().getWarehouseList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WAREHOUSE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Warehouse getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public Warehouse updateAndGetSelectedItem() {
        // Edits the selected DTO in place and returns that same reference. With no selection
        // nothing is written and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            selectedListItem.get().setDescription(description.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Warehouse> callback) {
        Warehouse warehouse = new Warehouse();
        warehouse.setName(name.get());
        warehouse.setDescription(description.get());
        ZalvoTorApp.context().getNetworkModule().create(warehouse, getTag(), callback);
        // The values were already copied into the new DTO, so clearing afterwards does not change
        // what is sent. Here the fields reset to null, not to empty text.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        name.set(null);
        description.set(null);
    }
}
