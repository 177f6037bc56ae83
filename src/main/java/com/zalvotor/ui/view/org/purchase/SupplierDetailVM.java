/*
 * Keeps warehouse-in entries filtered by a selected supplier and, optionally, a selected purchase
 * order. The entry list is held here and filtered by two predicates, one for each selection. These
 * are combined into the list's predicate, so a change to either selection re-filters. Choosing a
 * supplier also copies its name into the name property. initializeData sets up the listener and
 * the filters.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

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

public class SupplierDetailVM implements ViewModel, DTOListVM<WarehouseIn> {

    private final StringProperty name = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>(); 
    private final ObjectProperty<BigDecimal> paidAmount = new SimpleObjectProperty<>();

    private final ObjectProperty<Supplier> selectedSupplier = new SimpleObjectProperty<>();
    private final ObjectProperty<PurchaseOrder> selectedPurchaseOrder = new SimpleObjectProperty<>();

    /**
     * Owned by this view model and empty at first; entries arrive only through getDataList, which
     * returns this same list, and the filtered list below reflects each change.
     */
    private final ObservableList<WarehouseIn> warehouseInList = FXCollections.observableArrayList();

    private final FilteredList<WarehouseIn> filterableWarehouseInList = new FilteredList<>(warehouseInList);

    @Override
    public void initializeData() {
        // A null supplier keeps the previous name.
        selectedSupplier.addListener((observable, oldValue, newValue) -> {
            if(newValue != null) {
                name.set(newValue.getName());
            }
        });

        ObjectProperty<Predicate<WarehouseIn>> orderFilter = new SimpleObjectProperty<>();
        // With no purchase order selected this predicate passes every entry, so only the supplier
        // filter applies.
        orderFilter.bind(Bindings.createObjectBinding(() -> whi ->
                selectedPurchaseOrder.isNull().get() || selectedPurchaseOrder.get().getId().equals(whi.getPurchaseOrderId()), selectedPurchaseOrder));
        ObjectProperty<Predicate<WarehouseIn>> supplierFilter = new SimpleObjectProperty<>();
        // Unlike the order filter, a null supplier rejects every entry, so the list stays empty
        // until a supplier is chosen.
        supplierFilter.bind(Bindings.createObjectBinding(() -> whi ->
                selectedSupplier.isNotNull().get() && selectedSupplier.get().getId().equals(whi.getSupplierId()), selectedSupplier));
        // Rebinds the list predicate whenever either filter changes. For example, supplier id 7
        // with order id 3 keeps only entries whose supplier id is 7 and purchase order id is 3.
        // Clearing the order then shows all of supplier 7's entries.
        filterableWarehouseInList.predicateProperty().bind(Bindings.createObjectBinding(() -> orderFilter.get().and(supplierFilter.get()), orderFilter, supplierFilter));
    }

    @Override
    public ObservableList<WarehouseIn> getDataList() {
        return warehouseInList;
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
    public WarehouseIn getSelectedItem() {
        return null;
    }

    @Override
    public WarehouseIn updateAndGetSelectedItem() {
        return null;
    }

    @Override
    public void create(Callback<WarehouseIn> callback) {

    }

    @Override
    public void clearFormData() {

    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<BigDecimal> totalAmountProperty() {
        return totalAmount;
    }
    
    public ObjectProperty<BigDecimal> paidAmountProperty() {
        return paidAmount;
    }

    public ObjectProperty<Supplier> selectedSupplierProperty() {
        return selectedSupplier;
    }

    public ObjectProperty<PurchaseOrder> selectedPurchaseOrderProperty() {
        return selectedPurchaseOrder;
    }

    public FilteredList<WarehouseIn> getFilterableWarehouseInList() {
        return filterableWarehouseInList;
    }
}
