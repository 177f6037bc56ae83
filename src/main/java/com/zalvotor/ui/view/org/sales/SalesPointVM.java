/*
 * Holds the sales point form: the order items, total, paid amount, tax, customer and warehouse
 * being entered, bundle and customer lists with live name search, and lookup maps for packaging,
 * price, tax and stock. Callers fill the maps and lists, and initializeData must run once to
 * install the order-number listener and both search predicates. create and createReservationOrder
 * both build an order from the current form values. Unless the organization allows out-of-stock
 * sales, each item is checked against statusMap, and then the order is sent with its items in a
 * Container through network(). clearFormData resets the form for the next order.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.Packaging;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.org.warehouse.WarehouseStatus;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

@SuppressWarnings("all")
public class SalesPointVM implements ViewModel, DTOViewModel<SalesOrder> {

    // Form and search fields
    private final StringProperty workspaceId = new SimpleStringProperty();
    private final ObjectProperty<Integer> orderNumber = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> paidAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> tax = new SimpleObjectProperty<>();
    private final ObjectProperty<Warehouse> selectedWarehouse = new SimpleObjectProperty<>();
    private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>();
    private final ObjectProperty<SalesOrder> salesOrder = new SimpleObjectProperty<>();
    private final StringProperty search = new SimpleStringProperty();
    private final StringProperty customerSearch = new SimpleStringProperty();

    // live Data List
    private final ObservableList<Bundle> bundleList = FXCollections.observableArrayList();
    private final ObservableList<SalesOrderItem> salesOrderItemList =
            FXCollections.observableArrayList();

    // filterable Lists
    private final FilteredList<Bundle> filterableBundleList = new FilteredList<>(bundleList);
    /**
     * Wraps the organization's customer list when the object is built, so org() must already work
     * during field initialization.
     */
    private final FilteredList<Customer> filterableCustomerList =
            new FilteredList<>(org().getCustomerList());
    // Maps
    private final Map<String, Packaging> packagingMap = new HashMap<>();
    private final Map<String, Price> priceMap = new HashMap<>();
    private final Map<String, Tax> taxMap = new HashMap<>();
    // status Map: WarehouseId,  (BundleId, WarehouseStatus)
    private final Map<String, Map<String, WarehouseStatus>> statusMap = new HashMap<>();

    // *****************************************************************************************************************
    //	ViewModel Implementation
    // *****************************************************************************************************************
    @Override
    public void initializeData() {
        // set order number
        salesOrder.addListener(
                (observable, oldValue, newValue) -> {
                    // Selecting an existing order copies its number into the form. Setting the
                    // order to null leaves the number alone, so clearFormData clears it itself.
                    if (newValue != null) {
                        // restore order number
                        orderNumber.set(newValue.getOrderNumber());
                    }
                });
        // search filter
        ObjectProperty<Predicate<Bundle>> searchFilter = new SimpleObjectProperty<>();
        // The predicate is rebuilt whenever the search text changes. A null or blank search keeps
        // every bundle; otherwise the match is a case-insensitive substring of the name, so "mil"
        // keeps "Milk 1L".
        searchFilter.bind(
                Bindings.createObjectBinding(
                        () ->
                                        bundle ->
                                                search.isNull().get()
                                                        || search.get().isBlank()
                                                        || bundle.name()
                                                        .toLowerCase()
                                                        .contains(search.get().toLowerCase()),
                        search));
        filterableBundleList
                .predicateProperty()
                .bind(Bindings.createObjectBinding(searchFilter::get, searchFilter));
        // search customer
        ObjectProperty<Predicate<Customer>> customerFilter = new SimpleObjectProperty<>();
        // Filters customers by name the same way bundles are filtered, using the separate
        // customerSearch text.
        customerFilter.bind(
                Bindings.createObjectBinding(
                        () ->
                                        customer ->
                                                customerSearch.isNull().get()
                                                        || customerSearch.get().isBlank()
                                                        || customer.getName()
                                                        .toLowerCase()
                                                        .contains(
                                                                customerSearch
                                                                        .get()
                                                                        .toLowerCase()),
                        customerSearch));
        // Binding the predicate makes the customer list refilter as the search text changes.
        filterableCustomerList.predicateProperty().bind(customerFilter);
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
        return salesOrder.get();
    }

    @Override
    public SalesOrder updateAndGetSelectedItem() {
        // Returns the selected order as it is, without copying form values into it.
        return salesOrder.get();
    }

    @Override
    public void create(Callback<SalesOrder> callback) {
        // Needs a selected organization that has settings; otherwise only the error callback runs.
        Organization org = org().selectedOrganizationProperty().get();
        if (org != null && org.getSettings() != null) {
            SalesOrder salesOrder = new SalesOrder();
            // set Total Amount
            salesOrder.setTotalAmount(totalAmount.get());
            // set paid amount
            if (paidAmount.get().compareTo(totalAmount.get()) >= 0) {
                salesOrder.setPaidAmount(totalAmount.get());
            } else {
                salesOrder.setPaidAmount(paidAmount.get());
            }
            // set tax
            salesOrder.setTax(tax.get());
            // set customer
            if (selectedCustomer.isNotNull().get()) {
                salesOrder.setCustomerId(selectedCustomer.get().getId());
            }
            // create container with sales order items
            Container container = new Container();
            // Every item is checked before sending. The first short item aborts with an error, and
            // no order is sent, even for items already added to the container.
            for (SalesOrderItem orderItem : salesOrderItemList) {
                if (!org.getSettings().isOutOfStockAllowed() && !hasEnoughStock(orderItem)) {
                    // abort
                    callback.onError("Out of stock not allowed!");
                    return;
                }
                container.getDtoList().add(orderItem);
            }
            network().create(salesOrder, getTag(), callback, container);
        } else {
            callback.onError("Org Settings not found!");
        }
    }

    @Override
    public void clearFormData() {
        // Totals and tax go back to zero, while the paid amount becomes null so it has to be
        // entered again.
        salesOrderItemList.clear();
        salesOrder.set(null);
        // clear order number
        orderNumber.set(null);
        // reset Amounts
        totalAmount.set(BigDecimal.ZERO);
        paidAmount.set(null);
        tax.set(BigDecimal.ZERO);
    }

    // *****************************************************************************************************************
    //	Private Impl
    // *****************************************************************************************************************
    // check if there is enough stock for this order item
    private boolean hasEnoughStock(SalesOrderItem orderItem) {
        // A warehouse or bundle missing from statusMap counts as not enough stock. Otherwise the
        // item fits when its units do not exceed the remaining units: with 5 remaining, 5 passes
        // and 6 fails.
        Map<String, WarehouseStatus> bundleStatusMap = statusMap.get(orderItem.getWarehouseId());
        if (bundleStatusMap == null) {
            return false;
        }
        WarehouseStatus status = bundleStatusMap.get(orderItem.getBundleId());
        if (status != null) {
            return orderItem.getMeasurementUnitValue() <= status.remainingUnits();
        }
        return false;
    }

    // creates reservation order for this sales order
    void createReservationOrder(Callback<ReservationOrder> callback) {
        // Builds the order like create, but with no paid amount and with an expiration. The
        // expiration is the last instant of the day that lies the default number of reservation
        // days after today, in the system time zone. With 3 days on the 10th, it expires at the
        // end of the 13th.
        Organization org = org().selectedOrganizationProperty().get();
        if (org != null && org.getSettings() != null) {
            // calculate expiration date
            Instant expiration =
                    LocalDate.now()
                            .plusDays(org.getSettings().getDefaultReservationDays().byteValue())
                            .atTime(LocalTime.MAX)
                            .atZone(ZoneId.systemDefault())
                            .toInstant();
            // create reservation order
            ReservationOrder reservationOrder = new ReservationOrder();
            // set amount
            reservationOrder.setTotalAmount(totalAmount.get());
            // set tax
            reservationOrder.setTax(tax.get());
            // set expiration
            reservationOrder.setExpiration(expiration);
            // set customer
            if (selectedCustomer.isNotNull().get()) {
                reservationOrder.setCustomerId(selectedCustomer.get().getId());
            }
            // create container with sales order items
            Container container = new Container();
            for (SalesOrderItem orderItem : salesOrderItemList) {
                // Uses the same stock check as create, so one item without enough stock stops the
                // whole reservation.
                if (!org.getSettings().isOutOfStockAllowed() && !hasEnoughStock(orderItem)) {
                    // abort
                    callback.onError("Out of stock not allowed!");
                    return;
                }
                container.getDtoList().add(orderItem);
            }
            network().create(reservationOrder, getTag(), callback, container);
        } else {
            callback.onError("Org Settings not found!");
        }
    }

    // find bundle with id
    Bundle getBundle(String id) {
        // Scans the loaded bundles in order and returns the first one with that id, or null if
        // none matches. Each bundle's id must be non-null.
        return bundleList.stream()
                .filter(bundle -> bundle.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    // *****************************************************************************************************************
    //	Properties
    // *****************************************************************************************************************
    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    public ObjectProperty<Integer> orderNumberProperty() {
        return orderNumber;
    }

    public ObjectProperty<BigDecimal> totalAmountProperty() {
        return totalAmount;
    }

    public ObjectProperty<BigDecimal> paidAmountProperty() {
        return paidAmount;
    }

    public ObjectProperty<BigDecimal> taxProperty() {
        return tax;
    }

    public ObjectProperty<Warehouse> selectedWarehouseProperty() {
        return selectedWarehouse;
    }

    public ObjectProperty<Customer> selectedCustomerProperty() {
        return selectedCustomer;
    }

    public ObjectProperty<SalesOrder> salesOrderProperty() {
        return salesOrder;
    }

    public StringProperty searchProperty() {
        return search;
    }

    public StringProperty customerSearchProperty() {
        return customerSearch;
    }

    // *****************************************************************************************************************
    //	Getter
    // *****************************************************************************************************************
    public ObservableList<Bundle> getBundleList() {
        return bundleList;
    }

    public ObservableList<SalesOrderItem> getSalesOrderItemList() {
        return salesOrderItemList;
    }

    public FilteredList<Bundle> getFilterableBundleList() {
        return filterableBundleList;
    }

    public FilteredList<Customer> getFilterableCustomerList() {
        return filterableCustomerList;
    }

    /**
     * The maps are returned directly so callers can fill them. statusMap is keyed by warehouse id
     * and then by bundle id, which is the order hasEnoughStock looks them up.
     */
    public Map<String, Packaging> getPackagingMap() {
        return packagingMap;
    }

    public Map<String, Price> getPriceMap() {
        return priceMap;
    }

    public Map<String, Tax> getTaxMap() {
        return taxMap;
    }

    public Map<String, Map<String, WarehouseStatus>> getStatusMap() {
        return statusMap;
    }
}
