/*
 * Holds the goods-receipt form and keeps its pickers consistent. Selecting a row copies every
 * field into the form, choosing a purchase order fills in its supplier when none is chosen, and
 * the purchase order list is filtered to the chosen supplier. updateAndGetSelectedItem writes the
 * form back into the selected receipt. create builds a new receipt for the selected bundle, sends
 * it through the network module and clears the per-receipt fields. getOpenInventoryList gives the
 * open stocktakes, narrowed to the chosen warehouse.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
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
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

/**
 * View model for goods received into a warehouse: quantity in bundle units, purchase price and tax
 * rate, and optionally the supplier, purchase order and open stocktake it belongs to.
 */
public class WarehouseInVM extends AppendableVM<WarehouseIn> implements ViewModel {

    /**
     * create needs this value, and clearFormData keeps it across creates.
     */
    private final ObjectProperty<Warehouse>       selectedWarehouse       = new SimpleObjectProperty<>();
    /**
     * Quantity in bundle units; null means nothing was entered.
     */
    private final ObjectProperty<Double>          measurementUnitValue    = new SimpleObjectProperty<>();
    /**
     * BigDecimal keeps the purchase price exact.
     */
    private final ObjectProperty<BigDecimal>      price                   = new SimpleObjectProperty<>();
    private final ObjectProperty<Double>          taxRate                 = new SimpleObjectProperty<>();
    /**
     * Also narrows the purchase order list through the filter set up in initializeData.
     */
    private final ObjectProperty<Supplier>        selectedSupplier        = new SimpleObjectProperty<>();
    private final ObjectProperty<PurchaseOrder>   selectedPurchaseOrder   = new SimpleObjectProperty<>();
    /**
     * Chosen from getOpenInventoryList, which offers only open stocktakes.
     */
    private final ObjectProperty<Inventory>       selectedInventory       = new SimpleObjectProperty<>();
    private final StringProperty                  note                    = new SimpleStringProperty();

    /**
     * The purchase orders of the chosen supplier, or all of them while no supplier is chosen.
     */
    private final FilteredList<PurchaseOrder> filterablePurchaseOrderList =
            new FilteredList<>(org().getPurchaseOrderList());

    @Override
    public void initializeData() {
        // Each call adds another set of listeners and binds the filter again.
        super.initializeData();

        // A null selection leaves the form untouched.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedWarehouse.set(org().getWarehouse(newValue.getWarehouseId()));
                measurementUnitValue.set(newValue.getMeasurementUnitValue());
                price.set(newValue.getPrice());
                taxRate.set(newValue.getTaxRate());
                // The supplier is set before the purchase order, so for a row with a supplier the
                // purchase-order listener below finds one chosen and leaves it alone.
                selectedSupplier.set(org().getSupplier(newValue.getSupplierId()));
                // The order and the stocktake are resolved by id, through the lookup in this class
                // and the one in the base class.
                selectedPurchaseOrder.set(getPurchaseOrder(newValue.getPurchaseOrderId()));
                selectedInventory.set(getInventory(newValue.getInventoryId()));
                note.set(newValue.getNote());
            }
        });

        // Choosing a purchase order with no supplier chosen takes the order's supplier.
        selectedPurchaseOrder.addListener((observable, oldValue, newValue) -> {
            // An order without a supplier id, or a supplier that is already chosen, changes
            // nothing. For example, choosing an order of supplier S1 with no supplier chosen sets
            // S1, which narrows the order list to S1's orders, still including the chosen one.
            if (newValue != null && selectedSupplier.isNull().get() && newValue.getSupplierId() != null) {
                selectedSupplier.set(org().getSupplier(newValue.getSupplierId()));
            }
        });

        ObjectProperty<Predicate<PurchaseOrder>> orderFilter = new SimpleObjectProperty<>();
        // The binding builds a new predicate each time selectedSupplier changes, and FilteredList
        // filters again whenever its predicate is replaced; orders without a supplier id are
        // hidden while a supplier is chosen.
        orderFilter.bind(Bindings.createObjectBinding(() -> order ->
                        selectedSupplier.isNull().get()
                                || selectedSupplier.get().getId().equals(order.getSupplierId()),
                selectedSupplier));
        // Bound rather than set once, so the order list tracks later supplier changes.
        filterablePurchaseOrderList.predicateProperty().bind(orderFilter);
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WAREHOUSE_IN;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public WarehouseIn updateAndGetSelectedItem() {

        if (selectedListItem.isNotNull().get()) {
            // The selected receipt is changed in place and the same object is returned; with no
            // selection null is returned.
            WarehouseIn whi = selectedListItem.get();
            // A cleared warehouse keeps the item's warehouse; the optional links follow the form.
            if (selectedWarehouse.isNotNull().get()) whi.setWarehouseId(selectedWarehouse.get().getId());
            // Quantity, price and tax rate are always copied, even when null.
            whi.setMeasurementUnitValue(measurementUnitValue.get());
            whi.setPrice(price.get());
            whi.setTaxRate(taxRate.get());
            // A cleared supplier, order or stocktake writes null, which removes that link from the
            // receipt.
            whi.setSupplierId(selectedSupplier.isNotNull().get() ? selectedSupplier.get().getId() : null);
            whi.setPurchaseOrderId(selectedPurchaseOrder.isNotNull().get() ? selectedPurchaseOrder.get().getId() : null);
            whi.setInventoryId(selectedInventory.isNotNull().get() ? selectedInventory.get().getId() : null);
            whi.setNote(note.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<WarehouseIn> callback) {

        WarehouseIn warehouseIn = new WarehouseIn();
        // The form fields are copied into a fresh receipt.
        warehouseIn.setBundleId(this.selectedBundle.get().getId());
        // Requires a selected warehouse and bundle; either being null throws here before any
        // request is sent.
        warehouseIn.setWarehouseId(selectedWarehouse.get().getId());
        warehouseIn.setMeasurementUnitValue(measurementUnitValue.get());
        warehouseIn.setPrice(price.get());
        warehouseIn.setTaxRate(taxRate.get());
        // Optional links are set only when chosen; otherwise they keep the new object's defaults.
        if (selectedSupplier.isNotNull().get()) warehouseIn.setSupplierId(selectedSupplier.get().getId());
        if (selectedPurchaseOrder.isNotNull().get()) warehouseIn.setPurchaseOrderId(selectedPurchaseOrder.get().getId());
        if (selectedInventory.isNotNull().get()) warehouseIn.setInventoryId(selectedInventory.get().getId());
        warehouseIn.setNote(note.get());

        ZalvoTorApp.context().getNetworkModule().create(warehouseIn, getTag(), callback);
        // Cleared right after the request is handed over, not in the callback.
        clearFormData();
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////// FORM DATA //////////////////////////////
    //////////////////////////////////////////////////////////////////////

    @Override
    public void clearFormData() {
        // Warehouse, supplier and tax rate are kept for the next receipt.
        measurementUnitValue.set(null);
        price.set(null);
        // Clearing the order does not clear the supplier, so the order list stays filtered to that
        // supplier.
        selectedPurchaseOrder.set(null);
        selectedInventory.set(null);
        note.set("");
    }

    /**
     * The open stocktakes of the chosen warehouse (of any warehouse while none is chosen), over the
     * inventory pane's live list; null while the bundle view has no inventory pane.
     */
    public ObservableList<Inventory> getOpenInventoryList() {
        // Every call builds a new FilteredList with its own predicate binding over the same source
        // list.
        ObservableList<Inventory> inventoryList = getInventoryList();
        // Without an inventory pane there is no list to filter.
        if (inventoryList == null) return null;
        FilteredList<Inventory> filteredList = new FilteredList<>(inventoryList);
        // Closed stocktakes are always hidden. With warehouse W1 chosen, only open stocktakes
        // whose warehouse id is W1's remain, and with no warehouse chosen all open ones show; the
        // predicate is rebuilt when selectedWarehouse changes.
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> (Predicate<Inventory>) inventory ->
                        !inventory.isClosed()
                                && (selectedWarehouse.isNull().get()
                                || selectedWarehouse.get().getId().equals(inventory.getWarehouseId())),
                selectedWarehouse));
        return filteredList;
    }

    public PurchaseOrder getPurchaseOrder(String id) {
        // A null id returns null without scanning.
        if (id == null) return null;
        // Searches the organization's full order list, not the supplier-filtered one, so a row's
        // order is found even when another supplier is chosen; the first matching id wins.
        return org().getPurchaseOrderList().stream()
                .filter(order -> id.equals(order.getId()))
                .findFirst().orElse(null);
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

    public ObjectProperty<Double> taxRateProperty() {
        return taxRate;
    }

    public ObjectProperty<Supplier> selectedSupplierProperty() {
        return selectedSupplier;
    }

    public ObjectProperty<PurchaseOrder> selectedPurchaseOrderProperty() {
        return selectedPurchaseOrder;
    }

    public ObjectProperty<Inventory> selectedInventoryProperty() {
        return selectedInventory;
    }

    public StringProperty noteProperty() {
        return note;
    }

    public ObservableList<Warehouse> getWarehouseList() {
        return org().getWarehouseList();
    }

    public ObservableList<Supplier> getSupplierList() {
        return org().getSupplierList();
    }

    /**
     * Returns the single filtered list built with this view model, unlike getOpenInventoryList,
     * which builds a new one on each call.
     */
    public FilteredList<PurchaseOrder> getFilterablePurchaseOrderList() {
        return filterablePurchaseOrderList;
    }
}
