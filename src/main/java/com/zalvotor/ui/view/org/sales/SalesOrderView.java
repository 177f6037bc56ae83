/*
 * Shows two tables: sales orders, sortable over the view model's filterable list, and the
 * goods-out entries of the selected order. Selecting a non-null order requests its entries, and
 * each streamed entry replaces any held entry with the same id. returnWarehouseOut sends a return
 * request and swaps the returned entry in the same way. onItemDeleted drops the entries of a
 * deleted order. Name columns resolve the customer, cashier, bundle and warehouse from the
 * organisation data and leave the cell empty when nothing matches.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.model.dto.org.sales.SalesOrder;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.DTOListView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Sales orders, embedded in the sales history and the customer detail: selecting an order loads
 * its goods-out entries, one of which can be returned.
 */
public class SalesOrderView implements FxmlView<SalesOrderVM>, DTOListView<SalesOrder> {

    @FXML
    private TableView<SalesOrder> salesOrderTable;
    @FXML
    private TableView<WarehouseOut> warehouseOutTable;

    @InjectViewModel
    private SalesOrderVM viewModel;

    @FXML
    public void initialize() {
        viewModel.initializeData();
        // Both selections are one-way bindings, so the view model sees whatever the tables select.
        viewModel.selectedSalesOrderProperty().bind(salesOrderTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedWarehouseOutProperty().bind(warehouseOutTable.getSelectionModel().selectedItemProperty());
        // Entries are not cleared when the order changes; held entries change only through replace
        // and onItemDeleted.
        viewModel.selectedSalesOrderProperty().addListener((observable, old, order) -> {
            if (order != null) {
                // The request is keyed by the order's id and type and uses getQueryLimit().
                getWarehouseOut(new GetRequest(0L, getQueryLimit(), order.getId(), order.getType()));
            }
        });
        initTables();
    }

    private void initTables() {
        TableColumn<SalesOrder, Integer> numberColumn = new TableColumn<>(MvvmFX.i18n("SalesOrderView.orderNumber"));
        numberColumn.setMinWidth(90);
        numberColumn.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));
        TableColumn<SalesOrder, String> createdColumn = new TableColumn<>(MvvmFX.i18n("DTOWithId.createdAt"));
        createdColumn.setMinWidth(150);
        createdColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt())));
        TableColumn<SalesOrder, String> customerColumn = new TableColumn<>(MvvmFX.i18n("ReservationOrderView.customer"));
        customerColumn.setMinWidth(150);
        customerColumn.setCellValueFactory(param -> {
            // An order without a customer id, or with a customer not found in the organisation
            // data, shows an empty cell.
            Customer customer = param.getValue().getCustomerId() != null ? viewModel.org().getCustomer(param.getValue().getCustomerId()) : null;
            return customer != null ? new ReadOnlyObjectWrapper<>(customer.getName()) : null;
        });
        TableColumn<SalesOrder, String> cashierColumn = new TableColumn<>(MvvmFX.i18n("SalesOrderView.cashier"));
        cashierColumn.setMinWidth(120);
        cashierColumn.setCellValueFactory(param -> {
            // The cashier is the member linked to the user who created the order, shown by first
            // name only.
            Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());
            return member != null ? new ReadOnlyObjectWrapper<>(member.getFirstName()) : null;
        });
        TableColumn<SalesOrder, BigDecimal> totalColumn = new TableColumn<>(MvvmFX.i18n("SalesOrderView.totalAmount"));
        totalColumn.setMinWidth(120);
        totalColumn.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        totalColumn.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<SalesOrder, BigDecimal> paidColumn = new TableColumn<>(MvvmFX.i18n("SalesOrderView.paidAmount"));
        paidColumn.setMinWidth(120);
        paidColumn.setCellValueFactory(new PropertyValueFactory<>("paidAmount"));
        paidColumn.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<SalesOrder, BigDecimal> taxColumn = new TableColumn<>(MvvmFX.i18n("SalesOrderView.tax"));
        taxColumn.setMinWidth(90);
        taxColumn.setCellValueFactory(new PropertyValueFactory<>("tax"));
        taxColumn.setCellFactory(column -> new CurrencyTableCell<>());
        salesOrderTable.getColumns().add(numberColumn);
        salesOrderTable.getColumns().add(createdColumn);
        salesOrderTable.getColumns().add(customerColumn);
        salesOrderTable.getColumns().add(cashierColumn);
        salesOrderTable.getColumns().add(totalColumn);
        salesOrderTable.getColumns().add(paidColumn);
        salesOrderTable.getColumns().add(taxColumn);
        // Wrapping the list in a SortedList bound to the table's comparator lets header clicks
        // sort the rows without reordering the underlying list.
        SortedList<SalesOrder> sortedOrders = new SortedList<>(viewModel.getFilterableSalesOrderList());
        sortedOrders.comparatorProperty().bind(salesOrderTable.comparatorProperty());
        salesOrderTable.setItems(sortedOrders);

        TableColumn<WarehouseOut, String> titleColumn = new TableColumn<>(MvvmFX.i18n("ReservationOrderView.bundleTitle"));
        titleColumn.setMinWidth(180);
        titleColumn.setCellValueFactory(param -> {
            Bundle bundle = viewModel.org().getBundle(param.getValue().getBundleId());
            return bundle != null ? new ReadOnlyObjectWrapper<>(bundle.name()) : null;
        });
        TableColumn<WarehouseOut, BigDecimal> priceColumn = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.price"));
        priceColumn.setMinWidth(120);
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        priceColumn.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<WarehouseOut, BigDecimal> discountColumn = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.discount"));
        discountColumn.setMinWidth(90);
        discountColumn.setCellValueFactory(new PropertyValueFactory<>("discount"));
        discountColumn.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<WarehouseOut, Double> unitColumn = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.measurementUnitValue"));
        unitColumn.setMinWidth(90);
        unitColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));
        TableColumn<WarehouseOut, WarehouseOut.Reason> reasonColumn = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.reason"));
        reasonColumn.setMinWidth(90);
        reasonColumn.setCellValueFactory(new PropertyValueFactory<>("reason"));
        TableColumn<WarehouseOut, String> warehouseColumn = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.warehouse"));
        warehouseColumn.setMinWidth(120);
        warehouseColumn.setCellValueFactory(param -> {
            Warehouse warehouse = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
            return warehouse != null ? new ReadOnlyObjectWrapper<>(warehouse.getName()) : null;
        });
        warehouseOutTable.getColumns().add(titleColumn);
        warehouseOutTable.getColumns().add(priceColumn);
        warehouseOutTable.getColumns().add(discountColumn);
        warehouseOutTable.getColumns().add(unitColumn);
        warehouseOutTable.getColumns().add(reasonColumn);
        warehouseOutTable.getColumns().add(warehouseColumn);
        // The table shows the filterable list, while replace and onItemDeleted edit the underlying
        // warehouse-out list.
        warehouseOutTable.setItems(viewModel.getFilterableWarehouseOutList());
    }

    /**
     * Streams the goods-out entries of an order into the list, replacing those it holds by id.
     */
    private void getWarehouseOut(GetRequest request) {
        // The flag goes off on END_OF_STREAM, on DONE once its entry is stored, or when a message
        // has no response info.
        uiModule().processingProperty().set(true);
        Callback<WarehouseOut> callback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                // RID_CONTAINER messages are skipped and keep the flag on.
                if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                    Platform.runLater(() -> uiModule().processingProperty().set(false));
                } else if (responseInfo.getMessage() != ResponseMessage.RID_CONTAINER.getId()) {
                    // Every other message carries one entry; a missing one is null, and replace
                    // ignores it.
                    WarehouseOut value = (WarehouseOut) message.dtoMap().get(DTOType.WAREHOUSE_OUT);
                    Platform.runLater(() -> {
                        // The entry is stored before DONE clears the flag, both on the FX thread.
                        replace(value);
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
            }
        };
        setOrgService(callback);
        viewModel.getWarehouseOut(callback, request);
    }

    /**
     * Marks the selected goods-out entry as returned: its units count as stock again.
     */
    public void returnWarehouseOut() {
        uiModule().processingProperty().set(true);
        Callback<WarehouseOut> callback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                WarehouseOut value = (WarehouseOut) message.dtoMap().get(DTOType.WAREHOUSE_OUT);
                Platform.runLater(() -> {
                    // The returned entry replaces the held one, and only then is the flag cleared.
                    replace(value);
                    uiModule().processingProperty().set(false);
                });
            }

            @Override
            public void onError(String message) {
                Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
            }
        };
        setOrgService(callback);
        viewModel.returnWarehouseOut(callback);
    }

    private void replace(WarehouseOut value) {
        if (value != null) {
            // Every held entry with the same id is removed and the new one is appended, so for
            // example [A1, B2] with an updated A1 becomes [B2, A1]; each held entry needs a
            // non-null id.
            viewModel.getWarehouseOutList().removeIf(who -> who.getId().equals(value.getId()));
            viewModel.getWarehouseOutList().add(value);
        }
    }

    @Override
    public SalesOrderVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The bound selected order becomes null, which the listener ignores, so the loaded entries
        // stay.
        salesOrderTable.getSelectionModel().clearSelection();
    }

    @Override
    public void onItemDeleted(SalesOrder item) {
        // The deleted order's id is compared against each entry's sales order id, so entries
        // without one are kept.
        viewModel.getWarehouseOutList().removeIf(who -> item.getId().equals(who.getSalesOrderId()));
    }
}
