/*
 * Holds the form and list state for purchase orders. A table selection is copied into the status,
 * supplier and invoice fields, and those fields are written back into the selected order on
 * update, or into a new order on create. The order list comes from the organization data and is
 * narrowed by a predicate that follows the current organization and an optional owner supplier.
 * initializeData must run once, after the view has bound its controls, before filtering and
 * selection copying take effect.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

public class PurchaseOrderVM implements ViewModel, DTOListVM<PurchaseOrder> {

    private final ObjectProperty<PurchaseOrder.OrderStatus> selectedStatus = new SimpleObjectProperty<>();
    /**
     * Supplier chosen in the form; create reads its id, so it must be non-null when create runs.
     */
    private final ObjectProperty<Supplier> selectedSupplier = new SimpleObjectProperty<>(null);
    /**
     * Set from outside through ownerSupplierProperty; it only affects which orders are listed,
     * never the form fields.
     */
    private final ObjectProperty<Supplier> ownerSupplier = new SimpleObjectProperty<>(null);
    private final ObjectProperty<PurchaseOrder> selectedPurchaseOrder = new SimpleObjectProperty<>();

    private final StringProperty invoiceNumber = new SimpleStringProperty();

    private final ObservableList<PurchaseOrder.OrderStatus> orderStatusList = FXCollections.observableArrayList();

    /**
     * Built in the field initializer, so getDataList, and through it org(), is called during
     * construction; until initializeData binds a predicate, the list shows every element.
     */
    private final FilteredList<PurchaseOrder> filterablePurchaseOrderList = new FilteredList<>(getDataList());

    /**
     * Only read by the view, which hides the tool bar and the detail form while it is true.
     */
    private final BooleanProperty readOnly = new SimpleBooleanProperty(false);

    @Override
    public void initializeData() {
        // Fills the status choices with every enum constant in declaration order; a second call to
        // initializeData would list each one twice.
        orderStatusList.addAll(PurchaseOrder.OrderStatus.values());

        selectedPurchaseOrder.addListener((observable, old, newVal) -> {
            // A null selection, such as after the table selection is cleared, leaves the form
            // fields as they were, so the last order's values stay in the form.
            if (newVal != null) {
                selectedStatus.set(newVal.getStatus());
                // The order keeps only a supplier id, so the Supplier object is looked up to match
                // the items offered in the supplier combo box.
                selectedSupplier.set(org().getSupplier(newVal.getSupplierId()));
                invoiceNumber.set(newVal.getInvoiceNumber());
            }
        });

        ObjectProperty<Predicate<PurchaseOrder>> orderFilter = new SimpleObjectProperty<>();
        // The binding rebuilds the predicate whenever ownerSupplier or the organization changes,
        // which makes the FilteredList re-evaluate; only the selected organization's orders pass,
        // and a null owner lets all of them through.
        orderFilter.bind(Bindings.createObjectBinding(() -> (order) -> order.belongsTo(org().selectedOrganizationProperty().get())
                && (ownerSupplier.isNull().get() || ownerSupplier.get().getId().equals(order.getSupplierId())),
                ownerSupplier, org().selectedOrganizationProperty()));
        filterablePurchaseOrderList.predicateProperty().bind(orderFilter);
    }

    @Override
    public ObservableList<PurchaseOrder> getDataList() {
        return org().getPurchaseOrderList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PURCHASE_ORDER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public PurchaseOrder getSelectedItem() {
        return selectedPurchaseOrder.get();
    }

    @Override
    public PurchaseOrder updateAndGetSelectedItem() {
        // Without a selection nothing changes and null is returned.
        if (selectedPurchaseOrder.isNotNull().get()) {
            // A fulfilled order keeps its status, so picking another status for it in the form is
            // ignored; the invoice number below is still copied, including a null from an empty
            // field.
            if (selectedStatus.isNotNull().get() && !selectedPurchaseOrder.get().isFulfilled()) {
                selectedPurchaseOrder.get().setStatus(selectedStatus.get());
            }
            selectedPurchaseOrder.get().setInvoiceNumber(invoiceNumber.get());
        }
        return selectedPurchaseOrder.get();
    }

    @Override
    public void create(Callback<PurchaseOrder> callback) {
        // Builds a fresh order from the form fields only, so the selected table row plays no part;
        // the result is handed to the network module together with the callback.
        PurchaseOrder purchaseOrder = new PurchaseOrder();
        purchaseOrder.setStatus(selectedStatus.get());
        // Throws a NullPointerException when no supplier is chosen; the view keeps the create
        // button disabled in that case.
        purchaseOrder.setSupplierId(selectedSupplier.get().getId());
        purchaseOrder.setInvoiceNumber(invoiceNumber.get());
        ZalvoTorApp.context().getNetworkModule().create(purchaseOrder, getTag(), callback);
    }

    @Override
    public void clearFormData() {
        // Only the invoice number is cleared; status and supplier keep their values.
        invoiceNumber.set(null);
    }

    public ObjectProperty<PurchaseOrder.OrderStatus> selectedStatusProperty() {
        return selectedStatus;
    }

    public ObjectProperty<Supplier> selectedSupplierProperty() {
        return selectedSupplier;
    }

    public ObjectProperty<Supplier> ownerSupplierProperty() {
        return ownerSupplier;
    }

    public ObjectProperty<PurchaseOrder> selectedPurchaseOrderProperty() {
        return selectedPurchaseOrder;
    }

    public StringProperty invoiceNumberProperty() {
        return invoiceNumber;
    }

    public ObservableList<PurchaseOrder.OrderStatus> getOrderStatusList() {
        return orderStatusList;
    }

    public FilteredList<PurchaseOrder> getFilterablePurchaseOrderList() {
        return filterablePurchaseOrderList;
    }

    public BooleanProperty readOnlyProperty() {
        return readOnly;
    }
    
}
