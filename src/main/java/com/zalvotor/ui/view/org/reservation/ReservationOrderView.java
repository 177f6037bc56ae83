/*
 * A JavaFX screen for reservation orders, with a toolbar, form fields bound two-way to the view
 * model, a table of orders and a table of the selected order's reservations. Selecting an order
 * sends a peer request whose streamed replies fill the reservation list. Create turns the selected
 * order into a sales order through a second peer request, and each request registers its callback
 * with setOrgService before sending. The extra cart button copies reservations into a sales
 * point's order items, so setSalesPointView must be called before that button is used.
 */
package com.zalvotor.ui.view.org.reservation;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.reservation.Reservation;
import com.zalvotor.model.dto.org.reservation.ReservationOrder;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.sales.SalesPointVM;
import com.zalvotor.ui.view.org.sales.SalesPointView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Implements the toolbar actions inherited from ToolBarView, and serves as the mvvmFX view of
 * ReservationOrderVM.
 */
public class ReservationOrderView extends ToolBarView implements FxmlView<ReservationOrderVM>,
        DTOListView<ReservationOrder> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private ComboBox<ReservationOrder.ReservationStatus> status;

    @FXML
    private DatePicker expiration;

    @FXML
    private TextArea note;

    @FXML
    private TableView<ReservationOrder> reservationOrderTable;

    @FXML
    private TableView<Reservation> reservationTable;

    /**
     * Reached only by onActionAddToCart to get the sales point's view model, which holds the
     * selected warehouse and the target list of sales order items.
     */
    private SalesPointView salesPointView;

    /**
     * Every binding in initialize reads this field, so it must already be injected when initialize
     * runs.
     */
    @InjectViewModel
    private ReservationOrderVM viewModel;

    @FXML
    public void initialize() {
        // Runs the override below first, which gives the create button its transform icon and
        // appends the cart button.
        initToolBar(toolBar);

        // Create, update and delete stay disabled until a row in the order table is selected.
        createButton().disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        updateButton().disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());
        // The back button is made visible on this screen.
        backButton().setVisible(true);

        expiration.valueProperty().bindBidirectional(viewModel.expirationProperty());
        note.textProperty().bindBidirectional(viewModel.noteProperty());

        // The status box shows enum values through EnumStringConverter, and its value is kept in
        // sync with the view model.
        status.valueProperty().bindBidirectional(viewModel.selectedStatusProperty());
        status.setItems(viewModel.getReservationStatusList());
        status.setConverter(new EnumStringConverter<>(ReservationOrder.ReservationStatus.class));

        // The selected order now mirrors the table selection one-way, so it cannot be set
        // directly; resetForm clears the table selection instead.
        viewModel.selectedReservationOrderProperty().bind(reservationOrderTable.getSelectionModel().selectedItemProperty());
        // Each new non-null selection sends a reservation request built from offset 0, the query
        // limit and the order's id and type. Clearing the selection sends nothing.
        viewModel.selectedReservationOrderProperty().addListener((observable, old, newVal) -> {
            if (newVal != null) {
                getReservation(new GetRequest(0L, getQueryLimit(), newVal.getId(), newVal.getType()));
            }
        });

        // Loads view model data before initTables hands the view model's lists to both tables.
        viewModel.initializeData();

        initTables();
    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        super.initToolBar(toolBar);

        // The create button gets a transform icon because here "create" converts the selected
        // reservation order into a sales order.
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-transform");
        createButton().setGraphic(icon);

        // The cart button's tooltip appears after 500 milliseconds.
        Duration duration = new Duration(500D);
        Button toCartButton = new Button();
        Tooltip tooltip = new Tooltip("Add to cart");
        tooltip.setShowDelay(duration);
        toCartButton.setTooltip(tooltip);

        icon = new FontIcon();
        icon.setIconLiteral("gmi-assignment-return");
        toCartButton.setGraphic(icon);

        toCartButton.setOnAction(event -> onActionAddToCart());
        // Like create, adding to the cart needs a selected order.
        toCartButton.disableProperty().bind(viewModel.selectedReservationOrderProperty().isNull());

        toolBar.getItems().add(toCartButton);
    }

    /**
     * Copies reservations into the sales point's cart, limited to those whose warehouse id equals
     * the selected warehouse's id; the rest are skipped. For example, with three reservations of
     * which two are in the selected warehouse, two items are appended. Items are appended each
     * time with no duplicate check, and the success alert is shown even when nothing matched.
     */
    private void onActionAddToCart() {
        SalesPointVM vm = salesPointView.getViewModel();
        // Without a selected warehouse nothing is copied and the user is asked to pick one first.
        Warehouse wh = vm.selectedWarehouseProperty().get();

        if (wh != null) {
            viewModel.getFilterableReservationList().stream()
                    .filter(res -> wh.getId().equals(res.getWarehouseId()))
                    .map(this::createSalesOrderItem)
                    .forEach(item -> vm.getSalesOrderItemList().add(item));

            AlertUtil.alertReservationAddedToCart(wh, getOwner());
        } else {
            AlertUtil.alertSelectWarehouseFirst(getOwner());
        }
    }

    /**
     * Builds a new sales order item from five fields: bundle id, warehouse id, measurement unit
     * value, price and discount. Other reservation fields, such as the title and id, are not
     * carried over.
     */
    private SalesOrderItem createSalesOrderItem(Reservation reservation) {
        SalesOrderItem item = new SalesOrderItem();

        item.setBundleId(reservation.getBundleId());
        item.setWarehouseId(reservation.getWarehouseId());
        item.setMeasurementUnitValue(reservation.getMeasurementUnitValue());
        item.setPrice(reservation.getPrice());
        item.setDiscount(reservation.getDiscount());

        return item;
    }

    private void initTables() {
        // reservation order table
        String totalAmount = MvvmFX.i18n("ReservationOrderView.totalAmount");
        // PropertyValueFactory finds the totalAmount value by reflection on ReservationOrder, and
        // CurrencyTableCell formats it as money.
        TableColumn<ReservationOrder, BigDecimal> totalAmountColumn = new TableColumn<>(totalAmount);
        totalAmountColumn.setMinWidth(120);
        totalAmountColumn.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        totalAmountColumn.setCellFactory(column -> new CurrencyTableCell<>());
        String status = MvvmFX.i18n("ReservationOrderView.status");
        TableColumn<ReservationOrder, ReservationOrder.ReservationStatus> statusColumn = new TableColumn<>(status);
        statusColumn.setMinWidth(120);
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
        String expiration = MvvmFX.i18n("ReservationOrderView.expiration");
        TableColumn<ReservationOrder, String> expirationColumn = new TableColumn<>(expiration);
        expirationColumn.setMinWidth(150);
        // Formats the expiration with TimeUtil.dateTime. Returning null for a missing row leaves
        // the cell empty.
        expirationColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getExpiration()));
            }
            return null;
        });
        String customerCN = MvvmFX.i18n("ReservationOrderView.customer");
        TableColumn<ReservationOrder, String> customerColumn = new TableColumn<>(customerCN);
        customerColumn.setMinWidth(150);
        // Resolves the customer id to a name through the organisation data each time the cell is
        // built. A missing id or an unknown customer gives an empty cell.
        customerColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getCustomerId() != null) {
                Customer customer = viewModel.org().getCustomer(param.getValue().getCustomerId());
                if (customer != null) {
                    return new ReadOnlyObjectWrapper<>(customer.getName());
                }
            }
            return null;
        });
        String memberCN = MvvmFX.i18n("ReservationOrderView.member");
        TableColumn<ReservationOrder, String> memberColumn = new TableColumn<>(memberCN);
        memberColumn.setMinWidth(120);
        // Looks up the member by the order's createdBy value and shows only the first name.
        memberColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());
                if (member != null) {
                    return new ReadOnlyObjectWrapper<>(member.getFirstName());
                }
            }
            return null;
        });
        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<ReservationOrder, String> createdAtColumn = new TableColumn<>(createdAt);
        createdAtColumn.setMinWidth(150);
        createdAtColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
            }
            return null;
        });

        reservationOrderTable.getColumns().add(totalAmountColumn);
        reservationOrderTable.getColumns().add(statusColumn);
        reservationOrderTable.getColumns().add(expirationColumn);
        reservationOrderTable.getColumns().add(customerColumn);
        reservationOrderTable.getColumns().add(memberColumn);
        reservationOrderTable.getColumns().add(createdAtColumn);

        // The table shares the view model's data list, so removing an order in createSalesOrder's
        // callback removes its row.
        reservationOrderTable.setItems(viewModel.getDataList());

        // reservation table
        String bundleTitle = MvvmFX.i18n("ReservationOrderView.bundleTitle");
        TableColumn<Reservation, String> titleColumn = new TableColumn<>(bundleTitle);
        titleColumn.setMinWidth(180);
        // The title, price, discount and measurement unit value columns read Reservation
        // properties by reflection.
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));
        String price = MvvmFX.i18n("WarehouseOutView.price");
        TableColumn<Reservation, BigDecimal> priceColumn = new TableColumn<>(price);
        priceColumn.setMinWidth(120);
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        priceColumn.setCellFactory(column -> new CurrencyTableCell<>());
        String discount = MvvmFX.i18n("WarehouseOutView.discount");
        TableColumn<Reservation, BigDecimal> discountColumn = new TableColumn<>(discount);
        discountColumn.setMinWidth(120);
        discountColumn.setCellValueFactory(new PropertyValueFactory<>("discount"));
        discountColumn.setCellFactory(column -> new CurrencyTableCell<>());
        String measurementUnitValue = MvvmFX.i18n("WarehouseOutView.measurementUnitValue");
        TableColumn<Reservation, Double> unitColumn = new TableColumn<>(measurementUnitValue);
        unitColumn.setMinWidth(120);
        unitColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));
        String warehouse = MvvmFX.i18n("WarehouseOutView.warehouse");
        TableColumn<Reservation, String> warehouseColumn = new TableColumn<>(warehouse);
        warehouseColumn.setMinWidth(120);
        // Resolves the warehouse id to a warehouse name, and leaves the cell blank when the id is
        // null or no warehouse is found.
        warehouseColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse wh = viewModel.org().getWarehouse(param.getValue().getWarehouseId());

                if (wh != null) {
                    return new ReadOnlyObjectWrapper<>(wh.getName());
                }
            }
            return null;
        });

        reservationTable.getColumns().add(titleColumn);
        reservationTable.getColumns().add(priceColumn);
        reservationTable.getColumns().add(discountColumn);
        reservationTable.getColumns().add(unitColumn);
        reservationTable.getColumns().add(warehouseColumn);

        // The table shows the filterable list, the same list onActionAddToCart reads, so the cart
        // is filled from exactly these rows.
        reservationTable.setItems(viewModel.getFilterableReservationList());
    }

    private void createSalesOrder() {

        try {
            // Marks the UI as busy; on success the callback clears this flag on the FX thread, and
            // on failure the error alert clears it.
            uiModule().processingProperty().set(true);

            // The order is captured here, so the callback removes this order even if the selection
            // changes before the reply arrives.
            final ReservationOrder reservationOrder = viewModel.getSelectedItem();

            Callback<SalesOrder> callback = new Callback<SalesOrder>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The created sales order is looked up under the signal's target key, not a
                    // fixed DTO type; a null result leaves the list untouched and only clears the
                    // busy indicator.
                    final SalesOrder value = (SalesOrder) message.dtoMap().get(message.signal().getTarget());

                    if (value != null) {
                        Platform.runLater(() -> {
                            // Drops any sales order with the same id before adding the new one, so
                            // a repeated reply does not duplicate the order, and removes the
                            // converted reservation order from the table.
                            viewModel.org().getSalesOrderList().removeIf(dtoWithId -> dtoWithId.getId().equals(value.getId()));
                            viewModel.getDataList().remove(reservationOrder);
                            viewModel.org().getSalesOrderList().add(value);
                            uiModule().processingProperty().set(false);
                        });
                    } else {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                    }
                }

                @Override
                public void onError(final String message) {
                    // The alert also clears the processing flag.
                    Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
                }
            };

            // set callback for the receiver
            setOrgService(callback);

            // send creation order request to peers
            viewModel.createSalesOrder(callback);

        } catch (Exception e) {
            // A failure while sending is shown, and the alert clears the processing flag.
            e.printStackTrace();
            AlertUtil.alertErrorOnCreateItem(e.getMessage(), getOwner());
        }
    }

    /**
     * Handles a stream of replies, each carrying a ResponseInfo, and merges the reservations they
     * carry into the view model's reservation list.
     */
    private void getReservation(GetRequest request) {

        try {
            uiModule().processingProperty().set(true);

            Callback<Reservation> callback = new Callback<Reservation>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // A reply without ResponseInfo is treated like END_OF_STREAM: it only clears
                    // the busy flag and leaves the list unchanged.
                    final ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);

                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                    } else if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        // RID container responses are ignored
                    } else {
                        // Any other reply carries one reservation, which replaces the entry with
                        // the same id, or is added if none exists. The busy flag is cleared only
                        // on DONE, so other replies leave it set while more data arrives.
                        final Reservation value = (Reservation) message.dtoMap().get(DTOType.RESERVATION);

                        Platform.runLater(() -> {
                            viewModel.getReservationList().removeIf(dtoWithId -> dtoWithId.getId().equals(value.getId()));
                            viewModel.getReservationList().add(value);
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    }
                }

                @Override
                public void onError(final String message) {
                    // Load errors are shown as an alert on the FX thread.
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

            // set callback for the receiver
            setOrgService(callback);

            // send reservation request to peers
            viewModel.getReservation(callback, request);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while sending the request is shown the same way as a reply error.
            AlertUtil.alertErrorOnLoadingData(e.getMessage(), getOwner());
        }
    }

    @Override
    public ReservationOrderVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the table selection nulls the selected order through the binding, which
        // disables the order buttons, before the form fields are cleared.
        reservationOrderTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        // The create action builds a sales order from the selected reservation order rather than a
        // new reservation order.
        createSalesOrder();
    }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        // Refreshing the table rebuilds its cells, so the customer, member and warehouse lookups
        // run again and pick up changed organisation data.
        refresh();
        reservationOrderTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    public void setSalesPointView(SalesPointView salesPointView) {
        // Must be set before the cart button is pressed, because onActionAddToCart reads the sales
        // point's view model through this field.
        this.salesPointView = salesPointView;
    }
}
