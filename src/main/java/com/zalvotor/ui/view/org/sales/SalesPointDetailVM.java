/*
 * Holds the filter choices and totals behind a point of sale's order history and turns each filter
 * into a predicate property the view can read. initializeData binds every predicate to its own
 * filter, so each change of a filter yields a new predicate object and listeners on that property
 * see the change; until initializeData is called the four predicate properties stay null. A null
 * filter makes its predicate pass every order, and the four predicates are built independently of
 * each other. The selection, model type and tag methods answer the shared DTO view-model contract.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The sales history filters of a point of sale: from and to date (whole days, in the system's
 * zone), cashier (the member whose user created the order) and call-centre agent (of the order's
 * customer); an empty filter lets every order through. Also the totals of the orders shown.
 */
public class SalesPointDetailVM implements ViewModel, DTOViewModel<SalesOrder> {

    private final StringProperty workspaceId = new SimpleStringProperty();
    private final ObjectProperty<LocalDate> fromDate = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate> toDate = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> cashier = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> ccAgent = new SimpleObjectProperty<>();
    /**
     * totalAmount and tax are only held and exposed here; no method in this class sets them.
     */
    private final ObjectProperty<BigDecimal> totalAmount = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> tax = new SimpleObjectProperty<>();
    private final ObjectProperty<SalesOrder> selectedSalesOrder = new SimpleObjectProperty<>();
    /**
     * Once initializeData binds these four properties, setting one of them directly throws,
     * because JavaFX refuses to set a bound property.
     */
    private final ObjectProperty<Predicate<SalesOrder>> fromDatePredicate = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> toDatePredicate = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> cashierPredicate = new SimpleObjectProperty<>();
    private final ObjectProperty<Predicate<SalesOrder>> ccAgentPredicate = new SimpleObjectProperty<>();

    @Override
    public void initializeData() {
        // The lambda reads fromDate when an order is tested, not when it is made; the binding
        // recreates it only so observers see a change. The start bound is inclusive: from the 10th
        // passes an order created exactly at midnight starting the 10th in the system zone.
        fromDatePredicate.bind(Bindings.createObjectBinding(() -> order -> fromDate.get() == null
                || !order.getCreatedAt().isBefore(fromDate.get().atStartOfDay(ZoneId.systemDefault()).toInstant()), fromDate));
        // The whole to-day counts because orders are compared, exclusively, against the start of
        // the next day: to the 10th passes an order at 23:59 on the 10th and rejects one at
        // midnight starting the 11th. Both bounds use ZoneId.systemDefault, so the same order can
        // fall on different days on machines set to different zones.
        toDatePredicate.bind(Bindings.createObjectBinding(() -> order -> toDate.get() == null
                || order.getCreatedAt().isBefore(toDate.get().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()), toDate));
        // With a cashier chosen whose user id is null, no order passes.
        cashierPredicate.bind(Bindings.createObjectBinding(() -> order -> cashier.get() == null
                || cashier.get().getUserId() != null && cashier.get().getUserId() == order.getCreatedBy(), cashier));
        ccAgentPredicate.bind(Bindings.createObjectBinding(() -> order -> {
            if (ccAgent.get() == null) {
                return true;
            }
            // Once an agent is chosen, an order with no customer id, or whose customer org()
            // cannot find, fails; equals also returns false when the customer has no agent id.
            Customer customer = order.getCustomerId() != null ? org().getCustomer(order.getCustomerId()) : null;
            return customer != null && ccAgent.get().getId().equals(customer.getCcAgentId());
        }, ccAgent));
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

    /**
     * Returns the selection unchanged; no form fields are read into it first.
     */
    @Override
    public SalesOrder updateAndGetSelectedItem() {
        return selectedSalesOrder.get();
    }

    @Override
    public void create(Callback<SalesOrder> callback) {
    }

    @Override
    public void clearFormData() {
    }

    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    public ObjectProperty<LocalDate> fromDateProperty() {
        return fromDate;
    }

    public ObjectProperty<LocalDate> toDateProperty() {
        return toDate;
    }

    public ObjectProperty<Member> cashierProperty() {
        return cashier;
    }

    public ObjectProperty<Member> ccAgentProperty() {
        return ccAgent;
    }

    public ObjectProperty<BigDecimal> totalAmountProperty() {
        return totalAmount;
    }

    public ObjectProperty<BigDecimal> taxProperty() {
        return tax;
    }

    public ObjectProperty<SalesOrder> selectedSalesOrderProperty() {
        return selectedSalesOrder;
    }

    public ObjectProperty<Predicate<SalesOrder>> fromDatePredicateProperty() {
        return fromDatePredicate;
    }

    public ObjectProperty<Predicate<SalesOrder>> toDatePredicateProperty() {
        return toDatePredicate;
    }

    public ObjectProperty<Predicate<SalesOrder>> cashierPredicateProperty() {
        return cashierPredicate;
    }

    public ObjectProperty<Predicate<SalesOrder>> ccAgentPredicateProperty() {
        return ccAgentPredicate;
    }
}
