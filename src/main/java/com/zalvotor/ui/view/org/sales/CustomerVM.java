/*
 * Holds the customer form state (name and assigned agent) plus the current table selection. A
 * selected customer is copied into the form, and the form is written back into that customer on
 * update or into a new customer on create. Create and payment-status requests go through the app's
 * network module with the ORG tag. The payment-status map is filled by the view and read by its
 * table columns, keyed by customer id.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.sales.Customer;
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

public class CustomerVM implements ViewModel, DTOListVM<Customer> {

    private final StringProperty name = new SimpleStringProperty();
    private final ObjectProperty<Member> ccAgent = new SimpleObjectProperty<>();
    private final ObjectProperty<Customer> selectedListItem = new SimpleObjectProperty<>();

    /**
     * Keyed by the PaymentStatus owner id, which the view matches against Customer.getId(). The
     * map is not observable, so the table has to be refreshed after it changes.
     */
    private final Map<String, PaymentStatus> paymentStatusMap = new HashMap<>();


    @Override
    public void initializeData() {
        // Selecting a customer overwrites both form fields. A null selection leaves them
        // untouched, so emptying the form is left to clearFormData.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
                if (newValue.getCcAgentId() != null) {
                    // The stored agent id is turned back into a Member for the combo box through
                    // the organization's member lookup.
                    ccAgent.set(org().getFilteredMember(newValue.getCcAgentId()));
                } else {
                    ccAgent.set(null);
                }
            }
        });
    }

    @Override
    public ObservableList<Customer> getDataList() {
        return org().getCustomerList();
    }


    @Override
    public DTOType getModelType() {
        return DTOType.CUSTOMER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Customer getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public Customer updateAndGetSelectedItem() {
        // Edits the selected customer in place. The agent id is only overwritten when an agent is
        // chosen, so clearing the combo keeps the old id. Returns null when nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setName(name.get());
            if (ccAgent.isNotNull().get()) {
                selectedListItem.get().setCcAgentId(ccAgent.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Customer> callback) {
        Customer customer = new Customer();
        customer.setName(name.get());
        if (ccAgent.isNotNull().get()) {
            customer.setCcAgentId(ccAgent.get().getId());
        }
        ZalvoTorApp.context().getNetworkModule().create(customer, getTag(), callback);
        // The form is cleared right after sending, before the callback reports success or failure.
        clearFormData();
    }


    @Override
    public void clearFormData() {
        name.set(null);
        ccAgent.set(null);
    }

    void getPaymentStatus(Callback<PaymentStatus> callback, GetRequest request) {
        ZalvoTorApp.context().getNetworkModule().get(DTOType.PAYMENT_STATUS, getTag(), request, callback);
    }


    //<editor-fold defaultstate="collapsed" desc="Getters and Property Accessors">
    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<Member> ccAgentProperty() {
        return ccAgent;
    }

    public ObjectProperty<Customer> selectedListItemProperty() {
        return selectedListItem;
    }


    public Map<String, PaymentStatus> getPaymentStatusMap() {
        return paymentStatusMap;
    }

    //</editor-fold >

}
