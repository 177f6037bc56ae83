/*
 * Holds the supplier form's state: the edited name, the selected supplier and a cache of payment
 * statuses. The view binds the selection to its table, and the listener set up in initializeData
 * copies each newly selected supplier's name into the name property. create builds a new active
 * supplier from that name, sends it through the app context's network module under the ORG tag and
 * then clears the name. updateAndGetSelectedItem instead writes the name back into the selected
 * object. getPaymentStatus requests payment statuses with a caller-supplied request and callback.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * Form state for one supplier; the name field mirrors the selected table row, and payment statuses
 * are cached by supplier id.
 */
public class SupplierVM implements ViewModel, DTOListVM<Supplier> {

    /**
     * The view binds this two-way to its name text field; create and updateAndGetSelectedItem read
     * it.
     */
    private final StringProperty name = new SimpleStringProperty();
    /**
     * The view binds this to the table's selected row, so it is null whenever no row is selected.
     */
    private final ObjectProperty<Supplier> selectedListItem = new SimpleObjectProperty<>();

    private final Map<String, PaymentStatus> paymentStatusMap = new HashMap<>();

    @Override
    public void initializeData() {
        // A null selection leaves the typed name unchanged, so clearing the form needs
        // clearFormData as well.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
            }
        });
    }

    @Override
    public ObservableList<Supplier> getDataList() {
        return org().getSupplierList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.SUPPLIER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Supplier getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public Supplier updateAndGetSelectedItem() {
        // This changes the selected object itself, the same instance the table holds; with no
        // selection nothing is written and null is returned.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Supplier> callback) {
        Supplier supplier = new Supplier();
        supplier.setName(name.get());
        // New suppliers always start active.
        supplier.setActive(true);
        ZalvoTorApp.context().getNetworkModule().create(supplier, getTag(), callback);
        // This runs as soon as the create call returns, not from the callback, so the field is
        // empty whatever the outcome.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        name.set(null);
    }

    /**
     * Package-private; SupplierView calls it with a callback that stores the returned statuses in
     * the map.
     */
    void getPaymentStatus(Callback<PaymentStatus> callback, GetRequest request) {
        ZalvoTorApp.context().getNetworkModule().get(DTOType.PAYMENT_STATUS, getTag(), request, callback);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<Supplier> selectedListItemProperty() {
        return selectedListItem;
    }

    /**
     * Keyed by supplier id (the PaymentStatus owner id); SupplierView fills it and reads it for the
     * amount columns.
     */
    public Map<String, PaymentStatus> getPaymentStatusMap() {
        return paymentStatusMap;
    }
}
