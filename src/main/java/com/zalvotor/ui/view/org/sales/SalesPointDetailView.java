/*
 * Shows the sales orders of a sales point, filtered by date range, cashier and agent, with running
 * sums of amount and tax, and prints or copies an invoice for the selected order. The order table
 * comes from an embedded SalesOrderView, whose view model holds the filtered sales-order and
 * warehouse-out lists that this view reads. initialize links the controls to SalesPointDetailVM,
 * binds the sums to the filtered list, calls initializeData, and then sets the table's predicate
 * from four predicates in this view model. Print and clipboard pass this view to InvoicePrinter as
 * the InvoicePrintingPoint, and it builds the Invoice or DeliveryNote from the selected order and
 * its SELLING warehouse-outs.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.print.DeliveryNote;
import com.zalvotor.ui.print.Invoice;
import com.zalvotor.ui.print.InvoicePrinter;
import com.zalvotor.ui.print.InvoicePrintingPoint;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.time.Year;
import java.util.List;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

@SuppressWarnings("all")
public class SalesPointDetailView extends ToolBarView
        implements FxmlView<SalesPointDetailVM>, InvoicePrintingPoint {

    @FXML
    private ToolBar toolBar;
    @FXML
    private DatePicker fromDate;
    @FXML
    private DatePicker toDate;
    @FXML
    private ComboBox<Number> fiscalYear;
    @FXML
    private ComboBox<Member> cashier;
    @FXML
    private ComboBox<Member> ccAgent;
    @FXML
    private Label totalAmount;
    @FXML
    private Label tax;
    @FXML
    private VBox detailBox;

    private SalesOrderView salesOrderView;

    @InjectViewModel
    private SalesPointDetailVM viewModel;

    @FXML
    public void initialize() {
        // The nested order view is loaded before anything else, because the toolbar and the sum
        // bindings below all read salesOrderView and its view model.
        ViewTuple<SalesOrderView, SalesOrderVM> orderTuple =
                FluentViewLoader.fxmlView(SalesOrderView.class).load();
        salesOrderView = orderTuple.getCodeBehind();
        detailBox.getChildren().add(orderTuple.getView());

        // Must run after salesOrderView is assigned, since the return button added in initToolBar
        // binds to the nested view model's selected warehouse-out.
        initToolBar(toolBar);
        // Binding managed to visible lets the hidden create and update buttons take no room in the
        // toolbar, not just stay invisible.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        deleteButton().disableProperty().bind(viewModel.selectedSalesOrderProperty().isNull());
        backButton().setVisible(true);

        // fiscal year Picker
        SalesOrderVM salesOrderVM = orderTuple.getViewModel();
        // The binding goes both ways, so the combo box and the nested view model always hold the
        // same fiscal year.
        salesOrderVM.fiscalYearProperty().bindBidirectional(fiscalYear.valueProperty());
        // Offers every year from 2022 up to the current year, inclusive; in 2025 the items are
        // 2022, 2023, 2024 and 2025.
        IntStream.rangeClosed(2022, Year.now().getValue())
                .boxed()
                .forEach(fiscalYear.getItems()::add);
        salesOrderVM
                .fiscalYearProperty()
                .addListener(
                        (observable, old, newVal) -> {
                            // A new year empties the loaded orders and warehouse-outs so rows from
                            // the old year are not shown. Clearing the year to null keeps them.
                            if (newVal != null) {
                                salesOrderVM.getDataList().clear();
                                salesOrderVM.getWarehouseOutList().clear();
                            }
                        });
        // From
        viewModel.fromDateProperty().bind(fromDate.valueProperty());
        // To
        viewModel.toDateProperty().bind(toDate.valueProperty());
        // Cashier
        viewModel.cashierProperty().bind(cashier.valueProperty());
        // Cashier and agent choose from the same member list of the organization.
        cashier.setItems(viewModel.org().getFilterableMemberList());
        cashier.setConverter(new MemberStringConverter());
        // ccAgent
        viewModel.ccAgentProperty().bind(ccAgent.valueProperty());
        ccAgent.setItems(viewModel.org().getFilterableMemberList());
        ccAgent.setConverter(new MemberStringConverter());
        // Amount
        totalAmount
                .textProperty()
                .bindBidirectional(
                        viewModel.totalAmountProperty(), new BigDecimalFormattedStringConverter());
        tax.textProperty()
                .bindBidirectional(viewModel.taxProperty(), new BigDecimalFormattedStringConverter());
        // selected sales order
        viewModel
                .selectedSalesOrderProperty()
                .bind(salesOrderView.getViewModel().selectedSalesOrderProperty());
        // The filtered list is the binding's dependency, so the total is summed again whenever
        // filtering or reloading changes the visible rows. Only the rows that pass the filters are
        // counted.
        viewModel
                .totalAmountProperty()
                .bind(
                        Bindings.createObjectBinding(
                                this::getTotalAmountSum,
                                salesOrderView.getViewModel().getFilterableSalesOrderList()));
        viewModel
                .taxProperty()
                .bind(
                        Bindings.createObjectBinding(
                                this::getTaxSum,
                                salesOrderView.getViewModel().getFilterableSalesOrderList()));
        // initialize data
        viewModel.initializeData();
        // Search Filter *
        // unbind the filtered sales order list
        salesOrderVM.getFilterableSalesOrderList().predicateProperty().unbind();
        // The predicate is the AND of the from-date, to-date, cashier and agent predicates,
        // rebuilt when any of them changes. It is bound after initializeData, and each of the four
        // must be non-null when read, because Predicate.and rejects a null argument.
        salesOrderVM
                .getFilterableSalesOrderList()
                .predicateProperty()
                .bind(
                        Bindings.createObjectBinding(
                                () ->
                                        viewModel
                                                .fromDatePredicateProperty()
                                                .get()
                                                .and(viewModel.toDatePredicateProperty().get())
                                                .and(viewModel.cashierPredicateProperty().get())
                                                .and(viewModel.ccAgentPredicateProperty().get()),
                                viewModel.fromDatePredicateProperty(),
                                viewModel.toDatePredicateProperty(),
                                viewModel.cashierPredicateProperty(),
                                viewModel.ccAgentPredicateProperty()));
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        // The print, clipboard and return buttons are appended after the buttons added by the base
        // toolbar.
        super.initToolBar(toolBar);
        Duration duration = new Duration(500);
        Button printButton = new Button();
        Tooltip tooltip = new Tooltip("Print");
        tooltip.setShowDelay(duration);
        printButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-print");
        printButton.setGraphic(icon);
        // Print and clipboard are disabled while no order is selected, and their handlers check
        // the selection again.
        printButton.setOnAction(
                event -> {
                    onActionPrint();
                });
        printButton.disableProperty().bind(viewModel.selectedSalesOrderProperty().isNull());
        toolBar.getItems().add(printButton);
        Button clipboardButton = new Button();
        tooltip = new Tooltip("Clipboard");
        tooltip.setShowDelay(duration);
        clipboardButton.setTooltip(tooltip);
        // Each button gets its own FontIcon because a JavaFX node can have only one parent.
        icon = new FontIcon();
        icon.setIconLiteral("gmi-camera");
        clipboardButton.setGraphic(icon);
        clipboardButton.setOnAction(
                event -> {
                    onActionClipboard();
                });
        clipboardButton.disableProperty().bind(viewModel.selectedSalesOrderProperty().isNull());
        toolBar.getItems().add(clipboardButton);

        Button returnWHOButton = new Button();
        tooltip = new Tooltip("Return WHO");
        tooltip.setShowDelay(duration);
        returnWHOButton.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-assignment-return");
        returnWHOButton.setGraphic(icon);
        returnWHOButton.setOnAction(
                event -> {
                    salesOrderView.returnWarehouseOut();
                });
        // Return is enabled only while a warehouse-out is selected in the nested view, and the
        // return itself is done there.
        returnWHOButton
                .disableProperty()
                .bind(salesOrderView.getViewModel().selectedWarehouseOutProperty().isNull());
        toolBar.getItems().add(returnWHOButton);
    }

    // *****************************************************************************************************************
    //			Properties
    // *****************************************************************************************************************
    public SalesPointDetailVM getViewModel() {
        return viewModel;
    }

    // *****************************************************************************************************************
    //			Invoice  Printing
    // *****************************************************************************************************************
    @Override
    public Invoice createInvoice() {
        // A sales order must be selected. The discount is summed from the listed SELLING
        // warehouse-outs, not read from the order, and the first amount is the order total plus
        // that discount. Example: total 90.00 and discount 10.00 give 100.00, 90.00 and 10.00.
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        SalesOrder salesOrder = viewModel.selectedSalesOrderProperty().get();
        BigDecimal totalDiscount = getInvoiceDiscount();
        BigDecimal totalAmount = salesOrder.getTotalAmount();
        BigDecimal sum = totalAmount.add(totalDiscount);
        return new Invoice(
                org,
                member,
                salesOrder.getOrderNumber().toString(),
                CurrencyUtil.format(sum),
                CurrencyUtil.format(totalAmount),
                CurrencyUtil.format(totalDiscount),
                CurrencyUtil.format(salesOrder.getPaidAmount()),
                "0.00",
                CurrencyUtil.format(salesOrder.getTax()),
                getInvoiceItems());
    }

    @Override
    public DeliveryNote createDeliveryNote() {
        // Uses the same amounts as createInvoice and adds the customer found through the order's
        // customer id.
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        SalesOrder salesOrder = viewModel.selectedSalesOrderProperty().get();
        Customer customer = viewModel.org().getCustomer(salesOrder.getCustomerId());
        BigDecimal totalDiscount = getInvoiceDiscount();
        BigDecimal totalAmount = salesOrder.getTotalAmount();
        BigDecimal sum = totalAmount.add(totalDiscount);
        return new DeliveryNote(
                org,
                member,
                customer,
                salesOrder.getOrderNumber().toString(),
                CurrencyUtil.format(sum),
                CurrencyUtil.format(totalAmount),
                CurrencyUtil.format(totalDiscount),
                CurrencyUtil.format(salesOrder.getPaidAmount()),
                "0.00",
                CurrencyUtil.format(salesOrder.getTax()),
                getInvoiceItems());
    }

    /**
     * Adds up the discount of every listed SELLING warehouse-out, the invoice's lines, starting
     * from zero, so an empty list gives 0.
     */
    private BigDecimal getInvoiceDiscount() {
        return salesOrderView.getViewModel().getFilterableWarehouseOutList().stream()
                .filter(who -> who.getReason() == WarehouseOut.Reason.SELLING)
                .map(WarehouseOut::getDiscount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Adds the total amounts of the filtered orders starting from zero, so an empty table shows 0.
     * Each order needs a non-null total, or BigDecimal::add fails.
     */
    private BigDecimal getTotalAmountSum() {
        return salesOrderView.getViewModel().getFilterableSalesOrderList().stream()
                .map(SalesOrder::getTotalAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sums the tax of the filtered orders in the same way, and each order's tax must be non-null.
     */
    private BigDecimal getTaxSum() {
        return salesOrderView.getViewModel().getFilterableSalesOrderList().stream()
                .map(SalesOrder::getTax)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Makes one invoice line for each listed SELLING warehouse-out, in list order. Its bundle and
     * that bundle's measurement unit must both resolve. The title is the bundle name and unit name
     * joined by a comma, for example "Milk, Litre".
     */
    private List<Invoice.Item> getInvoiceItems() {
        return salesOrderView.getViewModel().getFilterableWarehouseOutList().stream()
                .filter(who -> who.getReason() == WarehouseOut.Reason.SELLING)
                .map(
                        item -> {
                            Bundle bundle =
                                    viewModel.org().getBundle(item.getBundleId());
                            MeasurementUnit unit =
                                    viewModel
                                            .parameter()
                                            .getMeasurementUnit(bundle.getMeasurementUnitId());
                            String title = bundle.name() + ", " + unit.getName();
                            return new Invoice.Item(
                                    title,
                                    item.getPrice(),
                                    item.getDiscount(),
                                    item.getMeasurementUnitValue());
                        })
                .toList();
    }

    /**
     * Nothing is created from this screen, and initialize hides the create button.
     */
    @Override
    public void onActionCreate() {
    }

    /**
     * Nothing is updated from this screen, and initialize hides the update button.
     */
    @Override
    public void onActionUpdate() {
    }

    @Override
    public void onActionReset() {
        // search fields
        fromDate.setValue(null);
        toDate.setValue(null);
        // cashier
        cashier.setValue(null);
        ccAgent.setValue(null);
        salesOrderView.resetForm();
    }

    @Override
    public void onActionRefresh() {
        salesOrderView.refresh();
    }

    @Override
    public void onActionDelete() {
        salesOrderView.delete();
    }

    // *****************************************************************************************************************
    //			Private Impl
    // *****************************************************************************************************************
    // copy invoice to clipboard
    private void onActionClipboard() {
        // Finds the workspace item by this view model's workspace id. Any exception is printed and
        // swallowed, so a copy that fails leaves the screen unchanged.
        if (viewModel.selectedSalesOrderProperty().isNotNull().get()) {
            try {
                String wsId = viewModel.workspaceIdProperty().get();
                WorkspaceItem item =
                                uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.copyInvoiceToClipboard(this, item, getOwner());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // print invoice
    private void onActionPrint() {
        // Uses the same lookup and error handling as the clipboard action, but sends the invoice
        // to print.
        if (viewModel.selectedSalesOrderProperty().isNotNull().get()) {
            try {
                String wsId = viewModel.workspaceIdProperty().get();
                WorkspaceItem item =
                                uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.printInvoice(this, item, getOwner());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Window getOwner() {
        // Dialogs are owned by the window of the application's main scene.
        return ZalvoTorApp.context().getScene().getWindow();
    }

    UIModule uiModule() {
        return ZalvoTorApp.context().getUiModule();
    }
}
