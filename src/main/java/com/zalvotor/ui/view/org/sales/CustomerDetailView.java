/*
 * Shows one customer's name and amounts in labels bound to CustomerDetailVM, and embeds a
 * SalesOrderView for that customer's orders. The toolbar hides create, update and delete and shows
 * only back. The customer flows one way from this view model into the embedded order view model
 * through a binding. Each change to a non-null customer refreshes the embedded orders, and reset
 * and refresh are passed on to that embedded view.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

/**
 * One customer's balance and orders (with what was paid on each), opened from the customer list;
 * its back button returns there.
 */
public class CustomerDetailView extends ToolBarView implements FxmlView<CustomerDetailVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private Label name;
    @FXML
    private Label totalAmount;
    @FXML
    private Label paidAmount;
    @FXML
    private VBox detailBox;

    private SalesOrderView salesOrderView;

    @InjectViewModel
    private CustomerDetailVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Binding managed to visible makes hidden buttons give up their toolbar space as well.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        backButton().setVisible(true);

        ViewTuple<SalesOrderView, SalesOrderVM> orderTuple = FluentViewLoader.fxmlView(SalesOrderView.class).load();
        salesOrderView = orderTuple.getCodeBehind();
        detailBox.getChildren().add(orderTuple.getView());
        orderTuple.getViewModel().customerOnlyProperty().set(true);
        // The embedded view's customer follows this view's customer through a binding, so only
        // this view model's property should be set.
        orderTuple.getViewModel().selectedCustomerProperty().bind(viewModel.selectedCustomerProperty());

        BigDecimalFormattedStringConverter converter = new BigDecimalFormattedStringConverter();
        name.textProperty().bind(viewModel.nameProperty());
        // The string binding recomputes whenever the amount property changes and formats the value
        // through the converter.
        totalAmount.textProperty().bind(Bindings.createStringBinding(() -> converter.toString(viewModel.totalAmountProperty().get()), viewModel.totalAmountProperty()));
        paidAmount.textProperty().bind(Bindings.createStringBinding(() -> converter.toString(viewModel.paidAmountProperty().get()), viewModel.paidAmountProperty()));
        viewModel.initializeData();
        // The customer's orders are fetched with any others newer than those held.
        viewModel.selectedCustomerProperty().addListener((observable, old, customer) -> {
            // A cleared customer triggers no reload.
            if (customer != null) {
                salesOrderView.refresh();
            }
        });
    }

    /**
     * These stay empty because the matching buttons are hidden.
     */
    @Override
    protected void onActionCreate() {
    }

    @Override
    protected void onActionUpdate() {
    }

    @Override
    protected void onActionReset() {
        // Reset and refresh act on the embedded order list.
        salesOrderView.resetForm();
    }

    @Override
    protected void onActionRefresh() {
        salesOrderView.refresh();
    }

    @Override
    protected void onActionDelete() {
    }
}
