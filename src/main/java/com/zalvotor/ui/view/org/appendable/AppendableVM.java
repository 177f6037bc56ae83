/*
 * Base view model for the lists of items attached to a bundle. It holds the selected bundle, the
 * observable list of items shown for it and the selected item, and it clears the list whenever a
 * new bundle is chosen. Subclasses add form properties and use the protected lookups to reach
 * sibling view models of other item types through the shared BundleVM map. They reach reference
 * data through the application context's parameter module. setBundleVM must be called before any
 * of the sibling lookups run.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.org.BundleVM;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class AppendableVM<T extends Appendable> implements DTOListVM<T> {

    protected final ObjectProperty<Bundle> selectedBundle = new SimpleObjectProperty<>();
    protected final ObservableList<T> appendableList = FXCollections.observableArrayList();
    protected final ObjectProperty<T> selectedListItem = new SimpleObjectProperty<>();

    protected BundleVM bundleVM;

    @Override
    public void initializeData() {

        // Any non-null bundle clears the list, even when the same bundle is chosen again, so items
        // are reloaded per bundle; a change to null keeps the previous items. Subclasses call
        // super.initializeData() to get this listener, and each further call registers another
        // one.
        selectedBundle.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) appendableList.clear();
        });

    }

    public ObjectProperty<Bundle> selectedBundleProperty() {
        return selectedBundle;
    }

    public ObjectProperty<T> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public ObservableList<T> getDataList() {
        return appendableList;
    }

    @Override
    public T getSelectedItem() {
        return selectedListItem.get();
    }

    public BundleVM getBundleVM() {
        return bundleVM;
    }

    public void setBundleVM(BundleVM bundleVM) {
        this.bundleVM = bundleVM;
    }

    protected Member getMember(String memberId) {
        return org().getFilteredMember(memberId);
    }

    /**
     * Finds the inventory with this id in the InventoryVM registered under
     * Appendable.Type.INVENTORY, by a linear scan using equals. It returns null for a null id,
     * when no such view model is registered, or when nothing matches.
     */
    protected Inventory getInventory(String id) {
        if (id == null) return null;
        InventoryVM inventoryVM = (InventoryVM) getBundleVM()
                .getAppendableVMMap().get(Appendable.Type.INVENTORY);
        if (inventoryVM == null) return null;
        return inventoryVM.appendableList.stream()
                .filter(inventory -> inventory.getId().equals(id))
                .findFirst().orElse(null);
    }

    protected ObservableList<Inventory> getInventoryList() {
        InventoryVM inventoryVM = (InventoryVM) getBundleVM()
                .getAppendableVMMap().get(Appendable.Type.INVENTORY);
        // Hands out the sibling's live list, so callers see its later changes; null when no
        // inventory view model is registered.
        return inventoryVM != null ? inventoryVM.appendableList : null;
    }

    /**
     * Same lookup as getInventory, run against the view model registered under WAREHOUSE_OUT.
     */
    protected WarehouseOut getWarehouseOut(String id) {
        if (id == null) return null;
        WarehouseOutVM warehouseOutVM = (WarehouseOutVM) getBundleVM()
                .getAppendableVMMap().get(Appendable.Type.WAREHOUSE_OUT);
        if (warehouseOutVM == null) return null;
        return warehouseOutVM.appendableList.stream()
                .filter(warehouseOut -> warehouseOut.getId().equals(id))
                .findFirst().orElse(null);
    }

    protected ObservableList<WarehouseOut> getWarehouseOutList() {
        WarehouseOutVM warehouseOutVM = (WarehouseOutVM) getBundleVM()
                .getAppendableVMMap().get(Appendable.Type.WAREHOUSE_OUT);
        return warehouseOutVM != null ? warehouseOutVM.appendableList : null;
    }

    public Bundle getBundle(String id) {
        return org().getBundle(id);
    }

    public Currency getCurrency(String id) {
        return ZalvoTorApp.context().getParameterModule().getCurrency(id);
    }

    public ObservableList<Currency> getCurrencyList() {
        return ZalvoTorApp.context().getParameterModule().getCurrencyList();
    }

    public MeasurementUnit getMeasurementUnit(String id) {
        // A null id returns null without calling the parameter module.
        if (id == null) return null;
        return ZalvoTorApp.context().getParameterModule().getMeasurementUnit(id);
    }

    public ObservableList<MeasurementUnit> getUnitList() {
        return ZalvoTorApp.context().getParameterModule().getUnitList();
    }
}
