/*
 * Holds the form state for goods issued from a warehouse as JavaFX properties that the view binds
 * in both directions. Choosing a table row copies that row's values into the properties.
 * updateAndGetSelectedItem writes them back into the same row object, while create builds a new
 * WarehouseOut from them, hands it to the network module with the ORG tag and clears the form. The
 * selected item, bundle and list data come from AppendableVM. getOpenInventoryList offers open
 * stocktakes filtered by the chosen warehouse. initializeData must run before row selection copies
 * anything.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/**
 * View model for goods issued from (or returned to) a warehouse: quantity in bundle units, price,
 * discount, tax rate, the reason, and optionally the open stocktake it belongs to. Its list is the
 * one InstanceView and the other panes read through AppendableVM.getWarehouseOut.
 */
public class WarehouseOutVM extends AppendableVM<WarehouseOut> implements ViewModel {

    private final ObjectProperty<Warehouse>             selectedWarehouse       = new SimpleObjectProperty<>();
    private final ObjectProperty<Double>                measurementUnitValue    = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal>            price                   = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal>            discount                = new SimpleObjectProperty<>();
    private final ObjectProperty<Double>                taxRate                 = new SimpleObjectProperty<>();
    /**
     * The reason starts at NOT_DEFINED rather than null, so a fresh form does not hold back the
     * view's create button for want of a reason. clearFormData leaves it as is.
     */
    private final ObjectProperty<WarehouseOut.Reason>   reason                  = new SimpleObjectProperty<>(WarehouseOut.Reason.NOT_DEFINED);
    private final ObjectProperty<Inventory>             selectedInventory       = new SimpleObjectProperty<>();
    private final StringProperty                        note                    = new SimpleStringProperty();

    /**
     * Every Reason constant, in declaration order, as the choices for the reason picker.
     */
    private final ObservableList<WarehouseOut.Reason> reasonList =
            FXCollections.observableArrayList(WarehouseOut.Reason.values());

    @Override
    public void initializeData() {
        // The superclass part runs first, then the listener below is added, once per call.
        super.initializeData();

        // Only a non-null row is copied into the form; when the selection is cleared, the fields
        // keep their values.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // The row keeps ids only, so the warehouse and the stocktake are looked up again.
                // An id that is not found leaves that picker empty.
                selectedWarehouse.set(org().getWarehouse(newValue.getWarehouseId()));
                measurementUnitValue.set(newValue.getMeasurementUnitValue());
                price.set(newValue.getPrice());
                discount.set(newValue.getDiscount());
                taxRate.set(newValue.getTaxRate());
                reason.set(newValue.getReason());
                selectedInventory.set(getInventory(newValue.getInventoryId()));
                note.set(newValue.getNote());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WAREHOUSE_OUT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public WarehouseOut updateAndGetSelectedItem() {

        // With no row selected, nothing is changed and null is returned.
        if (selectedListItem.isNotNull().get()) {
            // This is the row object from the table's list, so it is changed in place.
            WarehouseOut who = selectedListItem.get();
            // Cleared warehouse, quantity or reason keep the item's values, since the DTO cannot
            // be sent without them; the sales order link is never changed here.
            if (selectedWarehouse.isNotNull().get()) who.setWarehouseId(selectedWarehouse.get().getId());
            if (measurementUnitValue.isNotNull().get()) who.setMeasurementUnitValue(measurementUnitValue.get());
            // An emptied price or discount field is stored as zero; for example, a blank discount
            // gives BigDecimal.ZERO.
            who.setPrice(price.isNotNull().get() ? price.get() : BigDecimal.ZERO);
            who.setDiscount(discount.isNotNull().get() ? discount.get() : BigDecimal.ZERO);
            // The tax rate is copied as it is, so clearing the field stores null.
            who.setTaxRate(taxRate.get());
            if (reason.isNotNull().get()) who.setReason(reason.get());
            // Unlike the warehouse, an empty stocktake picker removes the row's stocktake link.
            who.setInventoryId(selectedInventory.isNotNull().get() ? selectedInventory.get().getId() : null);
            who.setNote(note.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<WarehouseOut> callback) {

        WarehouseOut warehouseOut = new WarehouseOut();
        // A bundle must be selected as well; with none, get() yields null and this line throws.
        warehouseOut.setBundleId(this.selectedBundle.get().getId());
        // Requires a selected bundle, warehouse, quantity and reason; the view disables create
        // until all are there.
        warehouseOut.setWarehouseId(selectedWarehouse.get().getId());
        warehouseOut.setMeasurementUnitValue(measurementUnitValue.get());
        warehouseOut.setReason(reason.get());
        // Missing amounts go out as zero, which the DTO needs to serialize.
        warehouseOut.setPrice(price.isNotNull().get() ? price.get() : BigDecimal.ZERO);
        warehouseOut.setDiscount(discount.isNotNull().get() ? discount.get() : BigDecimal.ZERO);
        warehouseOut.setTaxRate(taxRate.get());
        // With no stocktake chosen, the inventory id stays unset on the new DTO.
        if (selectedInventory.isNotNull().get()) warehouseOut.setInventoryId(selectedInventory.get().getId());
        warehouseOut.setNote(note.get());

        // The outcome goes to the callback, while the form is emptied here as soon as this call
        // returns.
        ZalvoTorApp.context().getNetworkModule().create(warehouseOut, getTag(), callback);
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        // Warehouse, tax rate and reason are kept for the next entry.
        measurementUnitValue.set(null);
        price.set(null);
        discount.set(null);
        selectedInventory.set(null);
        // The note is set to an empty string rather than null, so the bound text area shows
        // nothing.
        note.set("");
    }

    /**
     * The open stocktakes of the chosen warehouse (of any warehouse while none is chosen), over the
     * inventory pane's live list; null while the bundle view has no inventory pane.
     */
    @SuppressWarnings("Duplicates")
    public ObservableList<Inventory> getOpenInventoryList() {
        ObservableList<Inventory> inventoryList = getInventoryList();
        if (inventoryList == null) return null;
        // Each call wraps the inventory pane's list in a new FilteredList, which follows that
        // list's changes.
        FilteredList<Inventory> filteredList = new FilteredList<>(inventoryList);
        // The predicate is rebuilt whenever selectedWarehouse changes, so the filter follows the
        // picker. With warehouse A chosen, only open stocktakes whose warehouse id equals A's id
        // pass; with none chosen, every open stocktake passes.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> (Predicate<Inventory>) inventory ->
                        !inventory.isClosed()
                                && (selectedWarehouse.isNull().get()
                                || selectedWarehouse.get().getId().equals(inventory.getWarehouseId())),
                selectedWarehouse));
        return filteredList;
    }

    //////////////////////////////////////////////////////////////////////
    //////////////////////////// GETTER & SETTER /////////////////////////
    //////////////////////////////////////////////////////////////////////

    public ObjectProperty<Warehouse> selectedWarehouseProperty() {
        return selectedWarehouse;
    }

    public ObjectProperty<Double> measurementUnitValueProperty() {
        return measurementUnitValue;
    }

    public ObjectProperty<BigDecimal> priceProperty() {
        return price;
    }

    public ObjectProperty<BigDecimal> discountProperty() {
        return discount;
    }

    public ObjectProperty<Double> taxRateProperty() {
        return taxRate;
    }

    public ObjectProperty<WarehouseOut.Reason> reasonProperty() {
        return reason;
    }

    public ObjectProperty<Inventory> selectedInventoryProperty() {
        return selectedInventory;
    }

    public StringProperty noteProperty() {
        return note;
    }

    public ObservableList<WarehouseOut.Reason> getReasonList() {
        return reasonList;
    }

    public ObservableList<Warehouse> getWarehouseList() {
        // The organisation's warehouse list is handed out as it is, for the warehouse picker.
        return org().getWarehouseList();
    }
}
