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
        viewModel.selectedSalesOrderProperty().bind(salesOrderTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedWarehouseOutProperty().bind(warehouseOutTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedSalesOrderProperty().addListener((observable, old, order) -> {
            if (order != null) {
                getWarehouseOut(new GetRequest(0L, getQueryLimit(), order.getId(), order.getType()));
            }
        });
        initTables();
    }

    private void initTables() {
        TableColumn<SalesOrder, Integer> numberC = new TableColumn<>(MvvmFX.i18n("SalesOrderView.orderNumber"));
        numberC.setMinWidth(90);
        numberC.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));
        TableColumn<SalesOrder, String> createdC = new TableColumn<>(MvvmFX.i18n("DTOWithId.createdAt"));
        createdC.setMinWidth(150);
        createdC.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt())));
        TableColumn<SalesOrder, String> customerC = new TableColumn<>(MvvmFX.i18n("ReservationOrderView.customer"));
        customerC.setMinWidth(150);
        customerC.setCellValueFactory(param -> {
            Customer customer = param.getValue().getCustomerId() != null ? viewModel.org().getCustomer(param.getValue().getCustomerId()) : null;
            return customer != null ? new ReadOnlyObjectWrapper<>(customer.getName()) : null;
        });
        TableColumn<SalesOrder, String> cashierC = new TableColumn<>(MvvmFX.i18n("SalesOrderView.cashier"));
        cashierC.setMinWidth(120);
        cashierC.setCellValueFactory(param -> {
            Member member = viewModel.org().getMemberForUser(param.getValue().getCreatedBy());
            return member != null ? new ReadOnlyObjectWrapper<>(member.getFirstName()) : null;
        });
        TableColumn<SalesOrder, BigDecimal> totalC = new TableColumn<>(MvvmFX.i18n("SalesOrderView.totalAmount"));
        totalC.setMinWidth(120);
        totalC.setCellValueFactory(new PropertyValueFactory<>("totalAmount"));
        totalC.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<SalesOrder, BigDecimal> paidC = new TableColumn<>(MvvmFX.i18n("SalesOrderView.paidAmount"));
        paidC.setMinWidth(120);
        paidC.setCellValueFactory(new PropertyValueFactory<>("paidAmount"));
        paidC.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<SalesOrder, BigDecimal> taxC = new TableColumn<>(MvvmFX.i18n("SalesOrderView.tax"));
        taxC.setMinWidth(90);
        taxC.setCellValueFactory(new PropertyValueFactory<>("tax"));
        taxC.setCellFactory(column -> new CurrencyTableCell<>());
        salesOrderTable.getColumns().add(numberC);
        salesOrderTable.getColumns().add(createdC);
        salesOrderTable.getColumns().add(customerC);
        salesOrderTable.getColumns().add(cashierC);
        salesOrderTable.getColumns().add(totalC);
        salesOrderTable.getColumns().add(paidC);
        salesOrderTable.getColumns().add(taxC);
        SortedList<SalesOrder> sortedOrders = new SortedList<>(viewModel.getFilterableSalesOrderList());
        sortedOrders.comparatorProperty().bind(salesOrderTable.comparatorProperty());
        salesOrderTable.setItems(sortedOrders);

        TableColumn<WarehouseOut, String> titleC = new TableColumn<>(MvvmFX.i18n("ReservationOrderView.bundleTitle"));
        titleC.setMinWidth(180);
        titleC.setCellValueFactory(param -> {
            Bundle bundle = viewModel.org().getBundle(param.getValue().getBundleId());
            return bundle != null ? new ReadOnlyObjectWrapper<>(bundle.name()) : null;
        });
        TableColumn<WarehouseOut, BigDecimal> priceC = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.price"));
        priceC.setMinWidth(120);
        priceC.setCellValueFactory(new PropertyValueFactory<>("price"));
        priceC.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<WarehouseOut, BigDecimal> discountC = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.discount"));
        discountC.setMinWidth(90);
        discountC.setCellValueFactory(new PropertyValueFactory<>("discount"));
        discountC.setCellFactory(column -> new CurrencyTableCell<>());
        TableColumn<WarehouseOut, Double> unitC = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.measurementUnitValue"));
        unitC.setMinWidth(90);
        unitC.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));
        TableColumn<WarehouseOut, WarehouseOut.Reason> reasonC = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.reason"));
        reasonC.setMinWidth(90);
        reasonC.setCellValueFactory(new PropertyValueFactory<>("reason"));
        TableColumn<WarehouseOut, String> warehouseC = new TableColumn<>(MvvmFX.i18n("WarehouseOutView.warehouse"));
        warehouseC.setMinWidth(120);
        warehouseC.setCellValueFactory(param -> {
            Warehouse warehouse = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
            return warehouse != null ? new ReadOnlyObjectWrapper<>(warehouse.getName()) : null;
        });
        warehouseOutTable.getColumns().add(titleC);
        warehouseOutTable.getColumns().add(priceC);
        warehouseOutTable.getColumns().add(discountC);
        warehouseOutTable.getColumns().add(unitC);
        warehouseOutTable.getColumns().add(reasonC);
        warehouseOutTable.getColumns().add(warehouseC);
        warehouseOutTable.setItems(viewModel.getFilterableWarehouseOutList());
    }

    /**
     * Streams the goods-out entries of an order into the list, replacing those it holds by id.
     */
    private void getWarehouseOut(GetRequest request) {
        uiModule().processingProperty().set(true);
        Callback<WarehouseOut> callback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                    Platform.runLater(() -> uiModule().processingProperty().set(false));
                } else if (responseInfo.getMessage() != ResponseMessage.RID_CONTAINER.getId()) {
                    WarehouseOut value = (WarehouseOut) message.dtoMap().get(DTOType.WAREHOUSE_OUT);
                    Platform.runLater(() -> {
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
        salesOrderTable.getSelectionModel().clearSelection();
    }

    @Override
    public void onItemDeleted(SalesOrder item) {
        viewModel.getWarehouseOutList().removeIf(who -> item.getId().equals(who.getSalesOrderId()));
    }
}
