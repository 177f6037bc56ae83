package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.org.sales.Customer;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One customer's name, what they have to pay and what they have paid; their orders are listed by
 * the embedded sales order view.
 */
public class CustomerDetailVM implements ViewModel {

    private final StringProperty name = new SimpleStringProperty();
    /**
     * Set by whoever opens the detail; null until then.
     */
    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> paidAmount = new SimpleObjectProperty<>();

    /**
     * The embedded order view binds its customer to this property.
     */
    private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>();

    /**
     * Each call adds another listener, so call it once.
     */
    public void initializeData() {
        // Updates the shown name on a new customer; a null customer keeps the old name.
        selectedCustomer.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                name.set(newValue.getName());
            }
        });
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

    public ObjectProperty<Customer> selectedCustomerProperty() {
        return selectedCustomer;
    }
}
