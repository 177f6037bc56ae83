/*
 * Supplies sales orders and their warehouse-out entries to a view, filtered two ways: orders can
 * be narrowed to one customer, and warehouse outs are narrowed to the selected order. The
 * predicates are bound in initializeData, so the filters do nothing before it is called. The
 * fiscal year decides whether list requests carry a FiscalYear DTO, and a selected warehouse out
 * can be sent back as a return.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class SalesOrderVM implements ViewModel, DTOListVM<SalesOrder> {

    /**
     * Starts at 2020, which is the threshold used in get and getWarehouseOut, so by default no
     * FiscalYear is attached to requests.
     */
    private final IntegerProperty fiscalYear = new SimpleIntegerProperty(2020);
    private final BooleanProperty customerOnly = new SimpleBooleanProperty(false);
    private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>(null);
    private final ObjectProperty<SalesOrder> selectedSalesOrder = new SimpleObjectProperty<>();
    private final ObjectProperty<WarehouseOut> selectedWarehouseOut = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> customerPredicate = new SimpleObjectProperty<>();

    private final ObservableList<WarehouseOut> warehouseOutList = FXCollections.observableArrayList();
    /**
     * Wraps the organization's sales order list during construction. With no predicate set yet, it
     * passes every order.
     */
    private final FilteredList<SalesOrder> filterableSalesOrderList = new FilteredList<>(getDataList());
    private final FilteredList<WarehouseOut> filterableWarehouseOutList = new FilteredList<>(warehouseOutList);



    @Override
    public void initializeData() {
        // Rebuilt whenever selectedCustomer or customerOnly changes. With customerOnly false every
        // order passes; with it true and no customer selected, none pass; with it true and a
        // customer selected, only orders whose customerId equals that customer's id pass.
        customerPredicate.bind(Bindings.createObjectBinding(() -> salesOrder ->
                        customerOnly.not().get() || (selectedCustomer.isNotNull().get()
                                && selectedCustomer.get().getId().equals(salesOrder.getCustomerId())),
                selectedCustomer, customerOnly));
        filterableSalesOrderList.predicateProperty().bind(customerPredicate);
        ObjectProperty<Predicate<WarehouseOut>> whoFilter = new SimpleObjectProperty<>();
        // With no sales order selected the warehouse-out list shows nothing. The filter is
        // recomputed on each selection change.
        whoFilter.bind(Bindings.createObjectBinding(() -> warehouseOut -> selectedSalesOrder.isNotNull().get()
                && selectedSalesOrder.get().getId().equals(warehouseOut.getSalesOrderId()), selectedSalesOrder));
        filterableWarehouseOutList.predicateProperty().bind(whoFilter);
        // A newly selected organization empties the warehouse outs so that entries loaded earlier
        // are not left listed. A null selection keeps them.
        org().selectedOrganizationProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                warehouseOutList.clear();
            }
        });
    }


    @Override
    public ObservableList<SalesOrder> getDataList() {
        return org().getSalesOrderList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SALES_ORDER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public SalesOrder getSelectedItem() {
        return selectedSalesOrder.get();
    }

    @Override
    public SalesOrder updateAndGetSelectedItem() {
        return selectedSalesOrder.get();
    }

    @Override
    public void create(Callback<SalesOrder> callback) {

    }

    @Override
    public void get(Callback<SalesOrder> callback, GetRequest request, AbstractDTO... dtoList) {
        // Above 2020 the caller's dtoList is replaced, not extended, by one FiscalYear: with 2023
        // the request carries only FiscalYear(2023). At 2020 or below, dtoList is passed through
        // as given.
        if (fiscalYear.greaterThan(2020).get()) {
            DTOListVM.super.get(callback, request, new FiscalYear(fiscalYear.get()));
        } else {
            DTOListVM.super.get(callback, request, dtoList);
        }
    }

    @Override
    public void clearFormData() {

    }

    void getWarehouseOut(Callback<WarehouseOut> callback, GetRequest request) {
        // Applies the same fiscal-year rule as get, for the WAREHOUSE_OUT type.
        if (fiscalYear.greaterThan(2020).get()) {
            network().get(DTOType.WAREHOUSE_OUT, getTag(), request
                    , callback, new FiscalYear(fiscalYear.get()));
        } else {
            network().get(DTOType.WAREHOUSE_OUT, getTag(), request, callback);
        }
    }

    void returnWarehouseOut(Callback<WarehouseOut> callback){
        // Without a selection the callback gets an error and nothing is sent.
        if(selectedWarehouseOut.isNull().get()){
            callback.onError("Please select an item!");
            return;
        }
        WarehouseOut who = selectedWarehouseOut.get();
        // The reason is set on the selected object itself before sending, so the local entry shows
        // RETURN whatever the outcome of the update.
        who.setReason(WarehouseOut.Reason.RETURN);
        network().update(who, getTag(), callback);
    }



    //<editor-fold defaultstate="collapsed" desc="Getters and Property Accessors">

    public IntegerProperty fiscalYearProperty() {
        return fiscalYear;
    }

    public BooleanProperty customerOnlyProperty() {
        return customerOnly;
    }

    public ObjectProperty<Customer> selectedCustomerProperty() {
        return selectedCustomer;
    }

    public ObjectProperty<SalesOrder> selectedSalesOrderProperty() {
        return selectedSalesOrder;
    }

    public ObjectProperty<WarehouseOut> selectedWarehouseOutProperty() {
        return selectedWarehouseOut;
    }

    public ObjectProperty<Predicate<SalesOrder>> customerPredicateProperty() {
        return customerPredicate;
    }

    public ObservableList<WarehouseOut> getWarehouseOutList() {
        return warehouseOutList;
    }

    public FilteredList<SalesOrder> getFilterableSalesOrderList() {
        return filterableSalesOrderList;
    }

    public FilteredList<WarehouseOut> getFilterableWarehouseOutList() {
        return filterableWarehouseOutList;
    }
//</editor-fold >



}
