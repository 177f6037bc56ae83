/*
 * Drives a point-of-sale screen. The user picks a warehouse, and that warehouse's bundles stream
 * in from the network with their price, tax, packaging and stock status. Bundles go into a cart
 * table by button, by double click or by an exact tech code; the user then edits prices,
 * quantities and discounts and enters the paid amount. The view model owns the shared state
 * (bundle list, cart items, the price, tax, packaging and status maps, and the totals), while this
 * code-behind fills the maps from network callbacks and runs calculateTotal after every cart
 * change. Checkout and reservation send the cart through callbacks that update the organization's
 * order lists, and the displayed label texts are read back to build invoices and delivery notes.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.util.CurrencyUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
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
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.print.DeliveryNote;
import com.zalvotor.ui.print.Invoice;
import com.zalvotor.ui.print.InvoicePrinter;
import com.zalvotor.ui.print.InvoicePrintingPoint;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.NumberKeyboard;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CustomerStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.util.converter.SalesOrderDiscountStringConverter;
import com.zalvotor.ui.util.converter.WarehouseStringConverter;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.appendable.AttributeVM;
import com.zalvotor.ui.view.org.appendable.AttributeView;
import com.zalvotor.ui.view.org.reservation.ReservationOrderVM;
import com.zalvotor.ui.view.org.reservation.ReservationOrderView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.converter.IntegerStringConverter;

/**
 * Serves as the FXML code-behind for SalesPointVM and as a DTOView of sales orders. As an
 * InvoicePrintingPoint it is passed to InvoicePrinter and supplies createInvoice and
 * createDeliveryNote, both built from the figures currently on screen.
 */
public class SalesPointView implements FxmlView<SalesPointVM>, DTOView<SalesOrder>, InvoicePrintingPoint {

    /**
     * Host that swaps the visible screen. setMainView sets it, and the back buttons of both
     * sub-views and the two list buttons use it, so it must be set before any of them is pressed.
     */
    private MainView mainView;
    /**
     * This screen's own root node, which the back buttons of the order list and reservation views
     * show again.
     */
    private Parent ownRootView;
    /**
     * Order list screen, loaded once in bindButtons; its workspace id is bound to this view's
     * workspace id.
     */
    private ViewTuple<SalesPointDetailView, SalesPointDetailVM> detailView;
    /**
     * Reservation list screen, loaded once in bindButtons and given a reference back to this view.
     */
    private ViewTuple<ReservationOrderView, ReservationOrderVM> reservationView;
    /**
     * On-screen keypad created in initialize and placed first among the bottom right box's
     * children.
     */
    private NumberKeyboard numberKeyboard;
    @FXML
    private Button checkoutButton;
    @FXML
    private Button addButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button orderListButton;
    @FXML
    private Button printButton;
    @FXML
    private Button clipboardButton;
    @FXML
    private Button clearButton;
    @FXML
    private Button reserveButton;
    @FXML
    private Button reservationListButton;

    @FXML
    private ComboBox<Warehouse> warehouse;
    @FXML
    private TextField searchField;

    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private TextField customerSearch;

    @FXML
    private TextField techCode;

    /**
     * Grand total including tax, bound both ways to the view model's total amount through a
     * formatting converter.
     */
    @FXML
    private Label totalAmount;
    /**
     * Sum of all priced lines' discounts, which calculateTotal writes with a leading minus sign.
     */
    @FXML
    private Label totalDiscount;
    /**
     * Total before discounts, that is grand total plus discounts, so it includes tax; only
     * calculateTotal writes it.
     */
    @FXML
    private Label sum;
    @FXML
    private Label tax;
    /**
     * The only money field the user types into. Its text feeds the view model's paid amount, which
     * enables checkout and drives the change label.
     */
    @FXML
    private TextField paidAmount;
    /**
     * Paid amount minus grand total, recomputed whenever either value changes and empty while
     * either is null.
     */
    @FXML
    private Label change;
    @FXML
    private Label orderNumber;

    /**
     * Hidden until the view model holds an order number, and it takes no layout space while
     * hidden.
     */
    @FXML
    private HBox orderNumberBox;

    /**
     * Item detail panel, hidden until the workspace lists POS_ITEM_DETAIL and a bundle is
     * selected.
     */
    @FXML
    private HBox itemDetailBox;
    /**
     * Attribute panel, hidden until the workspace lists POS_ITEM_ATTRIBUTE and a bundle is
     * selected.
     */
    @FXML
    private VBox appendableBox;
    @FXML
    private VBox topRightBox;
    @FXML
    private VBox bottomRightBox;

    @FXML
    private Text itemPrice;
    @FXML
    private Text itemPriceInPurchaseUnit;
    @FXML
    private Text remainingUnits;
    @FXML
    private Text remainingUnitsInPurchaseUnit;
    @FXML
    private Text unitsInPurchaseUnit;

    @FXML
    private Text packageUnit;
    @FXML
    private Text unitsInPackageUnit;
    @FXML
    private Text bundleUnitsInPackage;
    @FXML
    private Text purchaseUnitsInPackage;
    @FXML
    private Text remainingPackages;

    /**
     * Bundles available for the selected warehouse; selecting a row drives the add button and the
     * optional detail and attribute panels.
     */
    @FXML
    private TableView<Bundle> bundleTable;
    /**
     * Cart lines; the price, quantity and discount columns are editable, and each commit
     * recalculates the totals.
     */
    @FXML
    private TableView<SalesOrderItem> orderItemTable;
    @InjectViewModel
    private SalesPointVM viewModel;

    @FXML
    public void initialize() {
        // Binding both the min and max width to the bottom box keeps the top right box exactly as
        // wide as the keypad column.
        numberKeyboard = new NumberKeyboard();
        bottomRightBox.getChildren().addFirst(numberKeyboard);
        topRightBox.maxWidthProperty().bind(bottomRightBox.widthProperty());
        topRightBox.minWidthProperty().bind(bottomRightBox.widthProperty());

        // Bidirectional, so a warehouse set in the view model also shows in the combo box and
        // fires the reload listener added in bindButtons.
        viewModel.selectedWarehouseProperty().bindBidirectional(warehouse.valueProperty());
        warehouse.setItems(viewModel.org().getWarehouseList());
        warehouse.setConverter(new WarehouseStringConverter());

        // One-way binding: the view model only reads the chosen customer, and a bound JavaFX
        // property throws if set directly.
        viewModel.selectedCustomerProperty().bind(customer.getSelectionModel().selectedItemProperty());
        customer.setItems(viewModel.getFilterableCustomerList());
        customer.setConverter(new CustomerStringConverter());

        // Caps the bundle search field at the width of the bundle table.
        searchField.maxWidthProperty().bind(bundleTable.widthProperty());
        // Both search texts are pushed one way into the view model.
        viewModel.searchProperty().bind(searchField.textProperty());
        viewModel.customerSearchProperty().bind(customerSearch.textProperty());

        // Every change to the customer search text opens the customer drop-down if it is closed,
        // so the matches show while the user types.
        viewModel.customerSearchProperty().addListener((observable, old, search) -> {
            if (!customer.isShowing()) {
                customer.show();
            }
        });

        // The converters format BigDecimal values for display and parse text back. totalAmount and
        // tax are labels, so in practice only the view model changes them.
        totalAmount.textProperty().bindBidirectional(viewModel.totalAmountProperty(), new BigDecimalFormattedStringConverter());
        tax.textProperty().bindBidirectional(viewModel.taxProperty(), new BigDecimalFormattedStringConverter());
        paidAmount.textProperty().bindBidirectional(viewModel.paidAmountProperty(), new BigDecimalFormattedStringConverter());
        // Integer converter for the order number; the box around it becomes visible once this
        // value is non-null.
        orderNumber.textProperty().bindBidirectional(viewModel.orderNumberProperty(), new IntegerStringConverter());
        // Binding managed to visible makes the hidden box leave no gap in the layout.
        orderNumberBox.managedProperty().bind(orderNumberBox.visibleProperty());
        orderNumberBox.visibleProperty().bind(viewModel.orderNumberProperty().isNotNull());

        // Example: paid 50.00 against a total of 33.60 gives change of 16.40. An underpayment
        // shows a negative amount, not an empty label.
        change.textProperty().bind(Bindings.createStringBinding(() -> {
            if (viewModel.paidAmountProperty().isNull().get() || viewModel.totalAmountProperty().isNull().get()) {
                return "";
            }
            return CurrencyUtil.format(viewModel.paidAmountProperty().get().subtract(viewModel.totalAmountProperty().get()));


        }, viewModel.paidAmountProperty(), viewModel.totalAmountProperty()));

        // Loads the view model's data before the cart listener is attached, so only later cart
        // changes trigger recalculation.
        viewModel.initializeData();
        // Every change of the cart, reservations added to it too, recalculates the totals.
        viewModel.getSalesOrderItemList().addListener((ListChangeListener<SalesOrderItem>) change -> calculateTotal());
        // bindWorkspaceId reacts only to later changes of the workspace id, so an id already
        // present at this point does not reveal the optional panels.
        bindButtons();
        bindTechCode();
        bindWorkspaceId();
        initTables();
        initPrinter();
    }

    private void bindButtons() {
        // Add requires both a selected bundle and a warehouse, which matches the early return in
        // addItemToCart.
        addButton.disableProperty().bind(
                bundleTable.getSelectionModel().selectedItemProperty().isNull().or(
                        warehouse.getSelectionModel().selectedItemProperty().isNull()));
        deleteButton.disableProperty().bind(orderItemTable.getSelectionModel().selectedItemProperty().isNull());
        // Checkout requires at least one cart line and a paid amount. Reserve follows the same
        // rule through its binding to checkout's disabled state.
        checkoutButton.disableProperty().bind(
                Bindings.size(viewModel.getSalesOrderItemList()).lessThan(1).or(
                        viewModel.paidAmountProperty().isNull()));
        reserveButton.disableProperty().bind(checkoutButton.disableProperty());
        // Clear is enabled only once a sales order exists, which a successful checkout sets.
        clearButton.disableProperty().bind(viewModel.salesOrderProperty().isNull());

        addButton.setOnAction(event -> addItemToCart());
        deleteButton.setOnAction(event -> deleteItemFromCart());
        checkoutButton.setOnAction(event -> checkOut());
        reserveButton.setOnAction(actionEvent -> createReservationOrder());
        clearButton.setOnAction(event -> resetForm());

        // Loaded once; its back button returns to ownRootView, so setOwnRootView must run before
        // the user navigates.
        detailView = FluentViewLoader.fxmlView(SalesPointDetailView.class).load();
        detailView.getCodeBehind().backButton().setOnAction(actionEvent -> mainView.showView(ownRootView));
        detailView.getViewModel().workspaceIdProperty().bind(viewModel.workspaceIdProperty());
        orderListButton.setOnAction(event -> showDetailView());

        // The reservation view gets this view as its sales point and returns to ownRootView the
        // same way.
        reservationView = FluentViewLoader.fxmlView(ReservationOrderView.class).load();
        reservationView.getCodeBehind().backButton().setOnAction(actionEvent -> mainView.showView(ownRootView));
        reservationView.getCodeBehind().setSalesPointView(this);
        reservationListButton.setOnAction(event -> showReservationView());

        // A new warehouse empties the bundle list and requests that warehouse's bundles again. A
        // change to null keeps the current list.
        viewModel.selectedWarehouseProperty().addListener((observable, old, newValue) -> {
            if (newValue == null) {
                return;
            }
            viewModel.getBundleList().clear();
            // The request carries 0L, the query limit, and the warehouse id and type; getBundle
            // files each stock status under the request's rid.
            getBundle(new GetRequest(0L, getQueryLimit(), newValue.getId(), newValue.getType()));
        });

        // A double primary click adds the row's bundle exactly as the add button does; a single
        // click only selects it.
        bundleTable.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                addItemToCart();
            }
        });
    }

    private void showDetailView() {
        mainView.showView(detailView.getView());
    }

    private void showReservationView() {
        mainView.showView(reservationView.getView());
    }

    private void bindTechCode() {
        // Works as scanner input: when the field's text equals a bundle's tech code exactly, that
        // bundle is selected and added. The check runs on every text change, so the first exact
        // match wins even while the user is still typing.
        techCode.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null || newValue.isBlank()) {
                return;
            }
            // Only the filterable list shown in bundleTable is searched, and the first match in
            // list order is used.
            viewModel.getFilterableBundleList().stream()
                    .filter(bundle -> newValue.equals(bundle.getTechCode()))
                    .findFirst()
                    .ifPresent(bundle -> {
                        bundleTable.getSelectionModel().select(bundle);
                        addItemToCart();
                        // Clearing is deferred with runLater because the text property is being
                        // changed inside its own listener. The null that follows is ignored by the
                        // blank check above.
                        Platform.runLater(() -> techCode.setText(null));
                    });
        });
    }

    private void bindWorkspaceId() {
        // Both optional panels start hidden and take no space; they appear only after being bound
        // to the bundle selection below.
        itemDetailBox.managedProperty().bind(itemDetailBox.visibleProperty());
        itemDetailBox.setVisible(false);

        appendableBox.managedProperty().bind(appendableBox.visibleProperty());
        appendableBox.setVisible(false);

        // The workspace's component list decides which optional panels are wired. Null or unknown
        // ids are ignored, and every matching change repeats the wiring.
        viewModel.workspaceIdProperty().addListener((observable, old, wsId) -> {
            if (wsId == null) {
                return;
            }
            WorkspaceItem ws = uiModule().getWorkspaceItemMap().get(wsId);
            if (ws == null) {
                return;
            }
            if (ws.getAppendableComponentList().contains(AppendableComponent.POS_ITEM_DETAIL)) {
                bindItemDetailBox();
            }
            if (ws.getAppendableComponentList().contains(AppendableComponent.POS_ITEM_ATTRIBUTE)) {
                bindAppendableBox();
            }
        });
    }

    private void bindAppendableBox() {
        // The attribute panel shows only while a bundle is selected.
        appendableBox.visibleProperty()
                .bind(bundleTable.getSelectionModel().selectedItemProperty().isNotNull());

        // Loaded read-only, because here it only displays the selected bundle's attributes.
        ViewTuple<AttributeView, AttributeVM> attribute = FluentViewLoader.fxmlView(AttributeView.class).load();
        attribute.getViewModel().readOnlyProperty().set(true);
        appendableBox.getChildren().add(attribute.getView());

        // Each new selection gives the attribute view that bundle and refreshes it. Deselection
        // leaves the last bundle loaded while the panel hides.
        bundleTable.getSelectionModel().selectedItemProperty().addListener((observable, old, bundle) -> {
            if (bundle == null) {
                return;
            }
            attribute.getViewModel().selectedBundleProperty().set(bundle);
            attribute.getCodeBehind().refresh();
        });
    }

    private void bindItemDetailBox() {
        itemDetailBox.visibleProperty()
                .bind(bundleTable.getSelectionModel().selectedItemProperty().isNotNull());

        bundleTable.getSelectionModel().selectedItemProperty().addListener((observable, old, bundle) -> {
            // A warehouse is needed because stock status is stored per warehouse id first, then
            // per bundle id.
            if (bundle == null || viewModel.selectedWarehouseProperty().isNull().get()) {
                return;
            }
            Warehouse wh = viewModel.selectedWarehouseProperty().get();
            // getOrDefault with an empty map keeps the outer lookup from returning null when this
            // warehouse has no statuses yet; a missing bundle still gives a null status.
            WarehouseStatus status = viewModel.getStatusMap().getOrDefault(wh.getId(), Map.of()).get(bundle.getId());
            MeasurementUnit bundleUnit = viewModel.parameter().getMeasurementUnit(bundle.getMeasurementUnitId());
            // Stays null unless the status has a separate purchase unit, and every later use of it
            // is guarded by that same check.
            MeasurementUnit purchaseUnit = null;
            if (status != null) {
                // The localized pattern receives the bundle unit and the remaining units.
                remainingUnits.setText(String.format(MvvmFX.i18n("SalesPointView.remainingUnits"),
                        bundleUnit, status.remainingUnits()));
                if (status.hasDifferentPurchaseUnit()) {
                    purchaseUnit = viewModel.parameter().getMeasurementUnit(status.getPurchaseUnitId());
                    remainingUnitsInPurchaseUnit.setText(String.format(MvvmFX.i18n("SalesPointView.remainingUnitsInPurchaseUnit"),
                            purchaseUnit, status.remainingPurchaseUnits()));
                    unitsInPurchaseUnit.setText(String.format(MvvmFX.i18n("SalesPointView.unitInPurchaseUnit"),
                            bundleUnit, purchaseUnit, status.unitsInPurchaseUnit()));
                } else {
                    // With no separate purchase unit, or with no status at all, the purchase lines
                    // are blanked so that a previously selected bundle's values do not linger.
                    cleanItemPurchaseDetails();
                }
            } else {
                cleanItemPurchaseDetails();
            }

            // The price map is keyed by bundle id and filled by getBundle.
            Price price = viewModel.getPriceMap().get(bundle.getId());
            if (price != null) {
                Currency currency = viewModel.parameter().getCurrency(price.getCurrencyId());
                itemPrice.setText(String.format(MvvmFX.i18n("SalesPointView.itemPrice"),
                        currency, bundleUnit, CurrencyUtil.format(price.getPrice())));
                if (status != null && status.hasDifferentPurchaseUnit()) {
                    // The purchase-unit price is the unit price times the units per purchase unit.
                    // For example, 2.50 per unit with 12 units per purchase unit gives 30.00.
                    BigDecimal purchaseUnitPrice = price.getPrice().multiply(
                            BigDecimal.valueOf(status.unitsInPurchaseUnit().doubleValue()));
                    itemPriceInPurchaseUnit.setText(String.format(MvvmFX.i18n("SalesPointView.itemPriceInPurchaseUnit"),
                            currency, purchaseUnit, CurrencyUtil.format(purchaseUnitPrice)));
                }
            } else {
                // Without a price, the line shows a question mark for the currency and 0.00.
                itemPrice.setText(String.format(MvvmFX.i18n("SalesPointView.itemPrice"),
                        "?", bundleUnit, "0.00"));
            }

            // Packaging is optional per bundle; without it, all package lines are blanked.
            Packaging packaging = viewModel.getPackagingMap().get(bundle.getId());
            if (packaging != null) {
                MeasurementUnit packagingUnit = viewModel.parameter().
                        getMeasurementUnit(packaging.getMeasurementUnitId());
                packageUnit.setText(String.format(MvvmFX.i18n("SalesPointView.packageUnit"),
                        packagingUnit, packaging.getPackageUnitValue()));
                unitsInPackageUnit.setText(String.format(MvvmFX.i18n("SalesPointView.unitsInPackageUnit"),
                        bundleUnit, packagingUnit, packaging.getBundleUnitsInPackageUnit()));
                // Total bundle units per package feeds both the text and the conversion into
                // purchase units below.
                Double totalBundleUnits = packaging.getBundleUnitsPerPackage();
                bundleUnitsInPackage.setText(String.format(MvvmFX.i18n("SalesPointView.bundleUnitsInPackage"),
                        bundleUnit, totalBundleUnits));
                if (status != null) {
                    // Remaining stock is converted into a package count through the packaging's
                    // own calculation.
                    remainingPackages.setText(String.format(MvvmFX.i18n("SalesPointView.remainingPackages"),
                            packaging.calcPackageCountForBundleUnits(status.remainingUnits())));
                    if (status.hasDifferentPurchaseUnit()) {
                        purchaseUnitsInPackage.setText(String.format(MvvmFX.i18n("SalesPointView.purchaseUnitsInPackage"),
                                purchaseUnit, status.calcPurchaseUnitsForUnit(totalBundleUnits)));
                    } else {
                        purchaseUnitsInPackage.setText("");
                    }
                } else {
                    // Without a stock status, the package lines that depend on stock are blanked.
                    purchaseUnitsInPackage.setText("");
                    remainingPackages.setText("");
                }
            } else {
                cleanItemPackageDetails();
            }
        });
    }

    /**
     * Blanks the three purchase-unit lines; used when the selected bundle has no status or no
     * separate purchase unit.
     */
    private void cleanItemPurchaseDetails() {
        remainingUnitsInPurchaseUnit.setText("");
        unitsInPurchaseUnit.setText("");
        itemPriceInPurchaseUnit.setText("");
    }

    /**
     * Blanks all five package lines when the selected bundle has no packaging.
     */
    private void cleanItemPackageDetails() {
        packageUnit.setText("");
        unitsInPackageUnit.setText("");
        bundleUnitsInPackage.setText("");
        purchaseUnitsInPackage.setText("");
        remainingPackages.setText("");
    }

    private void initPrinter() {
        printButton.setOnAction(event -> {
            // An empty cart prints nothing.
            if (viewModel.getSalesOrderItemList().isEmpty()) {
                return;
            }
            try {
                // The current workspace item is looked up by id and passed along with this view;
                // an unknown id yields null.
                String wsId = viewModel.workspaceIdProperty().get();
                WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.printInvoice(this, item, getOwner());
            } catch (Exception e) {
                // Errors go to the standard error stream and the screen stays as it is.
                e.printStackTrace();
            }
        });

        // Same flow as printing, but the invoice is copied to the clipboard.
        clipboardButton.setOnAction(event -> {
            if (viewModel.getSalesOrderItemList().isEmpty()) {
                return;
            }
            try {
                String wsId = viewModel.workspaceIdProperty().get();
                WorkspaceItem item = uiModule().getWorkspaceItemMap().get(wsId);
                InvoicePrinter.copyInvoiceToClipboard(this, item, getOwner());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds the invoice from the label texts as displayed, so its figures are the formatted
     * strings that calculateTotal and the bindings wrote, not freshly computed numbers.
     */
    @Override
    public Invoice createInvoice() {
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        return new Invoice(org, member, orderNumber.getText(), sum.getText(), totalAmount.getText(),
                totalDiscount.getText(), paidAmount.getText(), change.getText(), tax.getText(),
                getInvoiceItems());
    }

    /**
     * Same figures and lines as createInvoice, plus the customer selected in the combo box, which
     * may be null when none is chosen.
     */
    @Override
    public DeliveryNote createDeliveryNote() {
        Organization org = viewModel.org().selectedOrganizationProperty().get();
        Member member = viewModel.org().getMemberForUser();
        Customer customer = viewModel.selectedCustomerProperty().get();
        return new DeliveryNote(org, member, customer, orderNumber.getText(), sum.getText(), totalAmount.getText(),
                totalDiscount.getText(), paidAmount.getText(), change.getText(), tax.getText(),
                getInvoiceItems());
    }

    /**
     * Maps each cart line to a title made of bundle name and unit name, with its price, discount
     * and quantity; every line's bundle must be found in the view model.
     */
    private List<Invoice.Item> getInvoiceItems() {
        return viewModel.getSalesOrderItemList().stream().map(item -> {
            Bundle bundle = viewModel.getBundle(item.getBundleId());
            MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(bundle.getMeasurementUnitId());
            // For example, a bundle named Cement sold in kg gets the title "Cement, kg".
            String title = bundle.name() + ", " + unit.getName();
            return new Invoice.Item(title, item.getPrice(), item.getDiscount(), item.getMeasurementUnitValue());
        }).toList();
    }

    private void initTables() {
        // Headers come from i18n keys; the title and price header strings are reused for the cart
        // table.
        String shortCode = MvvmFX.i18n("SalesPointView.table.column.shortCode");
        TableColumn<Bundle, String> shortCodeColumn = new TableColumn<>(shortCode);
        shortCodeColumn.setMinWidth(120);
        // PropertyValueFactory looks up a shortCode property or getter on Bundle reflectively.
        shortCodeColumn.setCellValueFactory(new PropertyValueFactory<>("shortCode"));

        String title = MvvmFX.i18n("SalesPointView.table.column.title");
        TableColumn<Bundle, String> titleColumn = new TableColumn<>(title);
        titleColumn.setMinWidth(180);
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));

        String tcPrice = MvvmFX.i18n("SalesPointView.table.column.price");
        TableColumn<Bundle, BigDecimal> priceColumn = new TableColumn<>(tcPrice);
        priceColumn.setMinWidth(120);
        // Price is not a Bundle field; it is read from the price map by bundle id, and returning
        // null leaves the cell empty.
        priceColumn.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getId() == null) {
                return null;
            }
            Price price = viewModel.getPriceMap().get(param.getValue().getId());
            if (price != null) {
                return new ReadOnlyObjectWrapper<>(price.getPrice());
            } else {
                return null;
            }
        });
        // Currency cells format the BigDecimal price.
        priceColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String tcCurrency = MvvmFX.i18n("SalesPointView.table.column.currency");
        TableColumn<Bundle, String> currencyColumn = new TableColumn<>(tcCurrency);
        currencyColumn.setMinWidth(90);
        // The currency is resolved from the price's currency id; Objects.toString renders an
        // unresolved currency as the text null.
        currencyColumn.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getId() == null) {
                return null;
            }
            Price price = viewModel.getPriceMap().get(param.getValue().getId());
            if (price != null) {
                Currency currency = viewModel.parameter().getCurrency(price.getCurrencyId());
                return new ReadOnlyObjectWrapper<>(Objects.toString(currency));
            } else {
                return null;
            }
        });

        String unitSum = MvvmFX.i18n("SalesPointView.table.column.unitSum");
        TableColumn<Bundle, String> remainingUnitsColumn = new TableColumn<>(unitSum);
        remainingUnitsColumn.setMinWidth(120);
        // Stock is read for the currently selected warehouse and shown as the remaining units
        // followed by the unit, for example 12.5 kg.
        remainingUnitsColumn.setCellValueFactory(param -> {
            Warehouse wh = viewModel.selectedWarehouseProperty().get();
            if (param.getValue() == null || param.getValue().getId() == null || wh == null) {
                return null;
            }
            WarehouseStatus status = viewModel.getStatusMap().getOrDefault(wh.getId(), Map.of()).get(param.getValue().getId());
            if (status != null) {
                MeasurementUnit unit = viewModel.parameter().getMeasurementUnit(param.getValue().getMeasurementUnitId());
                return new ReadOnlyObjectWrapper<>(status.remainingUnits() + " " + unit);
            } else {
                return null;
            }
        });

        String reservation = MvvmFX.i18n("SalesPointView.table.column.reservation");
        TableColumn<Bundle, String> reservationColumn = new TableColumn<>(reservation);
        reservationColumn.setMinWidth(120);
        // Reserved units for the selected warehouse with two decimals, so 3 shows as 3.00.
        reservationColumn.setCellValueFactory(param -> {
            Warehouse wh = viewModel.selectedWarehouseProperty().get();
            if (param.getValue() == null || param.getValue().getId() == null || wh == null) {
                return null;
            }
            WarehouseStatus status = viewModel.getStatusMap().getOrDefault(wh.getId(), Map.of()).get(param.getValue().getId());
            if (status != null) {
                return new ReadOnlyObjectWrapper<>(String.format("%.2f", status.getReservationUnit()));
            } else {
                return null;
            }
        });

        bundleTable.getColumns().add(shortCodeColumn);
        bundleTable.getColumns().add(titleColumn);
        bundleTable.getColumns().add(priceColumn);
        bundleTable.getColumns().add(currencyColumn);
        bundleTable.getColumns().add(remainingUnitsColumn);
        bundleTable.getColumns().add(reservationColumn);
        // The table shows the view model's filterable bundle list.
        bundleTable.setItems(viewModel.getFilterableBundleList());

        // Cart titles show only the bundle name, while invoice lines add the unit name.
        TableColumn<SalesOrderItem, String> itemTitleColumn = new TableColumn<>(title);
        itemTitleColumn.setMinWidth(210);
        itemTitleColumn.setCellValueFactory(param -> {
            if (param.getValue() == null || param.getValue().getBundleId() == null) {
                return null;
            }
            Bundle bundle = viewModel.getBundle(param.getValue().getBundleId());
            if (bundle != null) {
                return new ReadOnlyObjectWrapper<>(bundle.name());
            } else {
                return null;
            }
        });

        TableColumn<SalesOrderItem, BigDecimal> itemPriceColumn = new TableColumn<>(tcPrice);
        itemPriceColumn.setMinWidth(120);
        itemPriceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        // An editable text cell with a formatting converter, so the price can be typed.
        itemPriceColumn.setCellFactory(column -> {
            TextFieldTableCell<SalesOrderItem, BigDecimal> tableCell = new TextFieldTableCell<>();
            tableCell.setConverter(new BigDecimalFormattedStringConverter());
            tableCell.getStyleClass().add("currency-cell");
            return tableCell;
        });
        // Price edits require the organization's adjust-price setting; otherwise an alert is shown
        // and the line keeps its price.
        itemPriceColumn.setOnEditCommit(event -> {
            Organization org = viewModel.org().selectedOrganizationProperty().get();
            if (org.getSettings() == null || !org.getSettings().isAdjustPriceOnPOSAllowed()) {
                AlertUtil.alertAdjustPriceNotAllowed(getOwner());
                return;
            }
            Price price = viewModel.getPriceMap().get(event.getRowValue().getBundleId());
            // Only prices at or above the list price are accepted. With a list price of 10.00,
            // 12.00 is applied and 9.50 is dropped without a message; a missing list price or
            // empty input also leaves the line unchanged.
            if (price == null || event.getNewValue() == null || event.getNewValue().compareTo(price.getPrice()) <= -1) {
                return;
            }
            event.getRowValue().setPrice(event.getNewValue());
            // Changing a field of an item does not change the list itself, so the cart listener
            // does not fire; the totals and the row are refreshed by hand.
            calculateTotal();
            orderItemTable.refresh();
        });

        String unit = MvvmFX.i18n("SalesPointView.table.column.unit");
        TableColumn<SalesOrderItem, Double> itemUnitColumn = new TableColumn<>(unit);
        itemUnitColumn.setMinWidth(120);
        itemUnitColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));
        // The quantity is parsed by SafeDoubleStringConverter, and the commit handler below
        // handles a null result.
        itemUnitColumn.setCellFactory(TextFieldTableCell.forTableColumn(new SafeDoubleStringConverter()));
        // A new quantity changes the row sum shown after the refresh as well as the totals.
        itemUnitColumn.setOnEditCommit(event -> {
            // Text that is no number keeps the cell's value, so the totals never meet a null.
            event.getRowValue().setMeasurementUnitValue(Objects.requireNonNullElse(event.getNewValue(), event.getOldValue()));
            calculateTotal();
            orderItemTable.refresh();
        });

        String discount = MvvmFX.i18n("SalesPointView.table.column.discount");
        TableColumn<SalesOrderItem, BigDecimal> itemDiscountColumn = new TableColumn<>(discount);
        itemDiscountColumn.setMinWidth(90);
        itemDiscountColumn.setCellValueFactory(new PropertyValueFactory<>("discount"));
        itemDiscountColumn.setCellFactory(column -> {
            TextFieldTableCell<SalesOrderItem, BigDecimal> tableCell = new TextFieldTableCell<>();
            // The discount converter receives its own cell and the bundle list.
            tableCell.setConverter(new SalesOrderDiscountStringConverter(tableCell, viewModel.getBundleList()));
            tableCell.getStyleClass().add("currency-cell");
            return tableCell;
        });
        // A discount that fails to parse keeps the old value, as the quantity column does.
        itemDiscountColumn.setOnEditCommit(event -> {
            event.getRowValue().setDiscount(Objects.requireNonNullElse(event.getNewValue(), event.getOldValue()));
            calculateTotal();
            orderItemTable.refresh();
        });

        String tcSum = MvvmFX.i18n("SalesPointView.table.column.sum");
        TableColumn<SalesOrderItem, BigDecimal> itemSumColumn = new TableColumn<>(tcSum);
        itemSumColumn.setMinWidth(120);
        itemSumColumn.setCellValueFactory(param -> {
            // A row sums as the total counts it.
            if (param.getValue() != null) {
                // For example, price 10.00, quantity 3, single unit value 1 and discount 2.00 give
                // a row sum of 28.00.
                BigDecimal sum = calculatePrice(param.getValue(), viewModel.getBundle(param.getValue().getBundleId()));
                return new ReadOnlyObjectWrapper<>(sum);
            } else {
                return null;
            }
        });
        itemSumColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String tcPackage = MvvmFX.i18n("SalesPointView.table.column.package");
        TableColumn<SalesOrderItem, String> itemPackageColumn = new TableColumn<>(tcPackage);
        itemPackageColumn.setMinWidth(90);
        // The number of packages this line's quantity fills, with two decimals.
        itemPackageColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Packaging packaging = viewModel.getPackagingMap().get(param.getValue().getBundleId());
                if (packaging != null) {
                    Double count = packaging.calcPackageCountForBundleUnits(
                            param.getValue().getMeasurementUnitValue());
                    return new ReadOnlyObjectWrapper<>(String.format("%.2f", count));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        });

        String purchaseUnit = MvvmFX.i18n("SalesPointView.table.column.purchaseUnit");
        TableColumn<SalesOrderItem, String> itemPurchaseUnitColumn = new TableColumn<>(purchaseUnit);
        itemPurchaseUnitColumn.setMinWidth(120);
        // Status is read under the line's own warehouse, not the selected one, so lines added from
        // another warehouse still resolve.
        itemPurchaseUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                SalesOrderItem item = param.getValue();
                WarehouseStatus status = viewModel.getStatusMap()
                        .getOrDefault(item.getWarehouseId(), Map.of()).get(item.getBundleId());
                if (status != null && status.hasDifferentPurchaseUnit()) {
                    MeasurementUnit pUnit = viewModel.parameter().getMeasurementUnit(status.getPurchaseUnitId());
                    Double pUnitValue = status.calcPurchaseUnitsForUnit(param.getValue().getMeasurementUnitValue());
                    // Purchase units are shown with four decimals, followed by the unit.
                    return new ReadOnlyObjectWrapper<>(String.format("%.4f %s", pUnitValue, pUnit));
                } else {
                    return null;
                }
            } else {
                return null;
            }
        });

        String warehouse = MvvmFX.i18n("SalesPointView.table.column.warehouse");
        TableColumn<SalesOrderItem, String> itemWarehouseColumn = new TableColumn<>(warehouse);
        itemWarehouseColumn.setMinWidth(120);
        // The warehouse name is resolved through the organization from the line's warehouse id.
        itemWarehouseColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse wh = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (wh != null) {
                    return new ReadOnlyObjectWrapper<>(wh.getName());
                }
            }
            return null;
        });

        // Editing is enabled for the whole table, but only the price, quantity and discount
        // columns use text field cells.
        orderItemTable.setEditable(true);
        orderItemTable.getColumns().add(itemTitleColumn);
        orderItemTable.getColumns().add(itemPriceColumn);
        orderItemTable.getColumns().add(itemUnitColumn);
        orderItemTable.getColumns().add(itemDiscountColumn);
        orderItemTable.getColumns().add(itemSumColumn);
        orderItemTable.getColumns().add(itemPackageColumn);
        orderItemTable.getColumns().add(itemPurchaseUnitColumn);
        orderItemTable.getColumns().add(itemWarehouseColumn);
        orderItemTable.setItems(viewModel.getSalesOrderItemList());
    }

    private void addItemToCart() {
        // Adding stops with an alert once the cart holds 45 or more lines. This check runs first,
        // so it also blocks raising the quantity of an existing line.
        if (viewModel.getSalesOrderItemList().size() > 44) {
            AlertUtil.alertMaxItemSizeReached(getOwner());
            return;
        }
        Bundle bundle = bundleTable.getSelectionModel().selectedItemProperty().get();
        Warehouse wh = viewModel.selectedWarehouseProperty().get();
        if (bundle == null || wh == null) {
            return;
        }
        // Lines are merged per bundle and warehouse, so the same bundle from a second warehouse
        // gets its own line.
        viewModel.getSalesOrderItemList().stream()
                .filter(item -> item.getBundleId().equals(bundle.getId())
                        && item.getWarehouseId().equals(wh.getId()))
                .findFirst()
                .ifPresentOrElse(
                        orderItem -> {
                            // The quantity is raised in place, which the list does not report, so
                            // the table is refreshed by hand and calculateTotal below updates the
                            // totals.
                            orderItem.setMeasurementUnitValue(orderItem.getMeasurementUnitValue() + 1);
                            orderItemTable.refresh();
                        }, () -> {
                            SalesOrderItem item = new SalesOrderItem();
                            item.setBundleId(bundle.getId());
                            item.setWarehouseId(wh.getId());
                            // When the bundle has no price, setPrice is not called; calculateTotal
                            // skips any line whose price is null.
                            Optional<Price> price = Optional.ofNullable(viewModel.getPriceMap().get(bundle.getId()));
                            price.ifPresent(p -> item.setPrice(p.getPrice()));
                            item.setDiscount(BigDecimal.ZERO);
                            item.setMeasurementUnitValue(1d);
                            // Adding fires the cart listener, which runs calculateTotal; the
                            // explicit call below then runs it again with the same result.
                            viewModel.getSalesOrderItemList().add(item);
                        });
        calculateTotal();
    }

    private void deleteItemFromCart() {
        // Removes the selected line; the delete button stays disabled while nothing is selected.
        viewModel.getSalesOrderItemList().remove(
                orderItemTable.getSelectionModel().selectedItemProperty().get());
        calculateTotal();
    }

    private void checkOut() {
        // Checkout sends the cart as a new sales order.
        createSalesOrder();
    }

    private void calculateTotal() {
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // Lines without a price are skipped entirely, including their discount.
        for (SalesOrderItem orderItem : viewModel.getSalesOrderItemList()) {
            if (orderItem.getPrice() == null) {
                continue;
            }
            Bundle bundle = viewModel.getBundle(orderItem.getBundleId());
            BigDecimal sum = calculatePrice(orderItem, bundle);
            total = total.add(sum);
            Tax bundleTax = viewModel.getTaxMap().get(orderItem.getBundleId());
            if (bundleTax != null) {
                // Tax is the line sum divided by 100 at 16 decimals, rounding half up, then
                // multiplied by the tax rate: a sum of 28.00 at a rate of 20 gives 5.60.
                tax = tax.add(sum.divide(BigDecimal.valueOf(100),
                                16, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(bundleTax.getTax().doubleValue())));
            }
            discount = discount.add(orderItem.getDiscount());
        }
        // Example: a single line summing to 28.00, with a 20 tax rate and a 2.00 discount, sets
        // the total to 33.60 and the tax to 5.60.
        viewModel.totalAmountProperty().set(total.add(tax));
        viewModel.taxProperty().set(tax);
        // The sum label reads the grand total back and adds the discounts, so the example shows
        // 35.60, and the discount label shows a minus sign before the formatted 2.00.
        sum.setText(CurrencyUtil.format(viewModel.totalAmountProperty().get().add(discount)));
        totalDiscount.setText("-" + CurrencyUtil.format(discount));
    }

    private BigDecimal calculatePrice(SalesOrderItem orderItem, Bundle bundle) {
        // The quantity is divided by the bundle's single unit value, so the price applies per
        // single unit. Price 5.00, quantity 2 and single unit value 0.5 give 5.00 × 4 = 20.00
        // before the discount; a missing bundle divides by 1.
        double singleUnitValue = bundle == null ? 1 : bundle.getSingleUnitValue().doubleValue();
        return orderItem.getPrice().multiply(BigDecimal.valueOf(
                        orderItem.getMeasurementUnitValue().doubleValue() / singleUnitValue))
                .subtract(orderItem.getDiscount());
    }

    private void createSalesOrder() {
        try {
            // The processing flag stays set until a success callback clears it.
            uiModule().processingProperty().set(true);
            Callback<SalesOrder> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The created order is taken from the message's DTO map under the signal's
                    // target key; when it is missing, only the flag is cleared.
                    SalesOrder value = (SalesOrder) message.dtoMap().get(message.signal().getTarget());
                    if (value == null) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    // State changes are wrapped in runLater so that they run on the JavaFX
                    // application thread.
                    Platform.runLater(() -> {
                        viewModel.salesOrderProperty().set(value);
                        // Removing by id before adding replaces an existing copy of the order
                        // instead of duplicating it.
                        viewModel.org().getSalesOrderList().removeIf(
                                dtoWithId -> dtoWithId.getId().equals(value.getId()));
                        viewModel.org().getSalesOrderList().add(value);
                        // The view model is notified first, then this view's own onItemCreated
                        // runs.
                        viewModel.onItemCreated(value, message);
                        SalesPointView.this.onItemCreated(value);
                        uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() ->
                            AlertUtil.alertErrorOnCreateItem(message, getOwner()));
                }
            };
            // The result of create arrives later through the callback.
            create(callback);
        } catch (Exception e) {
            // A synchronous failure is reported at once; this runs from a button handler on the FX
            // thread.
            e.printStackTrace();
            AlertUtil.alertErrorOnCreateItem(e.getMessage(), getOwner());
        }
    }

    private void createReservationOrder() {
        try {
            uiModule().processingProperty().set(true);
            Callback<ReservationOrder> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ReservationOrder value = (ReservationOrder) message.dtoMap()
                            .get(message.signal().getTarget());
                    if (value == null) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    Platform.runLater(() -> {
                        // Any reservation with the same id is replaced rather than duplicated.
                        viewModel.org().getReservationOrderList().removeIf(
                                dtoWithId -> dtoWithId.getId().equals(value.getId()));
                        viewModel.org().getReservationOrderList().add(value);
                        uiModule().processingProperty().set(false);
                        // After a successful reservation, the screen switches to the reservation
                        // list.
                        showReservationView();
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() ->
                            AlertUtil.alertErrorOnCreateItem(message, getOwner()));
                }
            };
            setOrgService(callback);
            viewModel.createReservationOrder(callback);
        } catch (Exception e) {
            e.printStackTrace();
            AlertUtil.alertErrorOnCreateItem(e.getMessage(), getOwner());
        }
    }

    private void getBundle(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);
            Callback<SalesOrder> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // Each message in the stream carries one bundle with optional packaging,
                    // price, tax and status. A missing response info or END_OF_STREAM ends the
                    // stream, clears the flag and reads nothing further.
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    // Only the bundle is used without a null check; the other four parts are
                    // stored only when present.
                    Bundle bundle = (Bundle) message.dtoMap().get(DTOType.BUNDLE);
                    Packaging packaging = (Packaging) message.dtoMap().get(DTOType.PACKAGING);
                    Price price = (Price) message.dtoMap().get(DTOType.PRICE);
                    Tax tax = (Tax) message.dtoMap().get(DTOType.TAX);
                    WarehouseStatus status = (WarehouseStatus) message.dtoMap().get(DTOType.WAREHOUSE_STATUS);
                    Platform.runLater(() -> {
                        // Removing by id first replaces a bundle sent again instead of listing it
                        // twice.
                        viewModel.getBundleList().removeIf(
                                dtoWithId -> dtoWithId.getId().equals(bundle.getId()));
                        viewModel.getBundleList().add(bundle);
                        if (packaging != null) {
                            viewModel.getPackagingMap().put(bundle.getId(), packaging);
                        }
                        if (price != null) {
                            viewModel.getPriceMap().put(bundle.getId(), price);
                        }
                        if (tax != null) {
                            viewModel.getTaxMap().put(bundle.getId(), tax);
                        }
                        // Statuses are grouped under the request's rid, and the lookups in this
                        // view read this map by warehouse id. Requests here pass the warehouse id
                        // as the third argument.
                        if (status != null) {
                            if (viewModel.getStatusMap().containsKey(request.getRid())) {
                                viewModel.getStatusMap().get(request.getRid()).put(bundle.getId(), status);
                            } else {
                                viewModel.getStatusMap().put(request.getRid(), new HashMap<>());
                                viewModel.getStatusMap().get(request.getRid()).put(bundle.getId(), status);
                            }
                        }
                        // DONE marks the final bundle: it is stored first, and then the processing
                        // flag is cleared.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() ->
                            AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            get(callback, request);
        } catch (Exception e) {
            // Setup errors are only printed; no alert is shown.
            e.printStackTrace();
        }
    }

    public void refreshBundle() {
        // Reloads the selected warehouse's bundles with the same request the warehouse listener
        // builds; without a warehouse, it does nothing.
        Warehouse wh = viewModel.selectedWarehouseProperty().get();
        if (wh == null) {
            return;
        }
        // Clearing first removes bundles that the new response no longer contains.
        viewModel.getBundleList().clear();
        getBundle(new GetRequest(0L, getQueryLimit(), wh.getId(), wh.getType()));
    }

    @Override
    public SalesPointVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The clear button calls this; the view model clears the form data.
        viewModel.clearFormData();
    }

    /**
     * Has no body, so refresh requests leave this view unchanged.
     */
    @Override
    public void refresh() {
    }

    /**
     * Must be called before any navigation, since the back and list buttons all use mainView.
     */
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    /**
     * The root node that the back buttons show again; it must be set before they are used.
     */
    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }

}
