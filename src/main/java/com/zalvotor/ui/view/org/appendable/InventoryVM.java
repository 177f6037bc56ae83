/*
 * Provides the view model for a bundle's inventories, adding a selected warehouse to the shared
 * AppendableVM behaviour. Selecting a row copies that inventory's warehouse into
 * selectedWarehouse. create builds a new Inventory from the selected bundle and warehouse and
 * sends it through the network module with the ORG tag. There are no other editable fields, so
 * update returns the selected item unchanged and clearing the form does nothing.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class InventoryVM extends AppendableVM<Inventory> implements ViewModel {
    private final ObjectProperty<Warehouse> selectedWarehouse = new SimpleObjectProperty<>();

    public ObjectProperty<Warehouse> selectedWarehouseProperty() { return selectedWarehouse; }

    @Override
    public void initializeData() {
        super.initializeData();
        // The listener is added after the base initialization, and a cleared selection (null)
        // keeps the last chosen warehouse.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedWarehouse.set(org().getWarehouse(newValue.getWarehouseId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.INVENTORY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Inventory updateAndGetSelectedItem() {
        // The selected inventory is returned unchanged because its only change, the closed flag,
        // is set directly on the object by the view.
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Inventory> callback) {
        Inventory inventory = new Inventory();
        // Both selectedBundle and selectedWarehouse must be non-null here, and the view disables
        // Create unless they are.
        inventory.setBundleId(selectedBundle.get().getId());

        inventory.setWarehouseId(selectedWarehouse.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(inventory, getTag(), callback);
    }

    @Override
    public void clearFormData() {
    }
}
