/*
 * A read-only view of one supplier: its name, total and paid amounts, the goods received from it,
 * and a purchase order choice limited to that supplier's orders. Everything is driven by the view
 * model's selected supplier. Changing it re-filters the orders, resets the order choice and
 * reloads the table. The create, update and delete buttons are hidden and their handlers do
 * nothing.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.PurchaseOrderStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * One supplier's deliveries (goods received), optionally narrowed to one purchase order, with
 * what the supplier is owed and was paid.
 */
public class SupplierDetailView extends ToolBarView implements FxmlView<SupplierDetailVM>, DTOListView<WarehouseIn> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private Label name;
    @FXML
    private Label totalAmount;
    @FXML
    private Label paidAmount;
    @FXML
    private ComboBox<PurchaseOrder> purchaseOrder;
    @FXML
    private TableView<WarehouseIn> itemTable;

    @InjectViewModel
    private SupplierDetailVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // managed is bound to visible so the hidden buttons also give up their space in the
        // toolbar layout instead of leaving gaps.
        for (Button button : new Button[]{createButton(), updateButton(), deleteButton()}) {
            button.managedProperty().bind(button.visibleProperty());
            button.setVisible(false);
        }
        backButton().setVisible(true);

        // The name follows the view model one-way. The amount labels are bound both ways through a
        // converter, but labels cannot be typed into, so values flow from the view model to them.
        name.textProperty().bind(viewModel.nameProperty());
        totalAmount.textProperty().bindBidirectional(viewModel.totalAmountProperty(), new BigDecimalFormattedStringConverter());
        paidAmount.textProperty().bindBidirectional(viewModel.paidAmountProperty(), new BigDecimalFormattedStringConverter());

        // Only the supplier's own purchase orders can be chosen.
        FilteredList<PurchaseOrder> orders = new FilteredList<>(viewModel.org().getPurchaseOrderList());
        // The predicate is rebuilt whenever the selected supplier changes, which re-filters the
        // list. With no supplier selected no order passes; otherwise an order passes when its
        // supplier id equals the supplier's id.
        orders.predicateProperty().bind(Bindings.createObjectBinding(() -> order -> viewModel.selectedSupplierProperty().isNotNull().get()
                && viewModel.selectedSupplierProperty().get().getId().equals(order.getSupplierId()), viewModel.selectedSupplierProperty()));
        purchaseOrder.setItems(orders);
        purchaseOrder.setConverter(new PurchaseOrderStringConverter());
        // The chosen order flows into the view model one-way, so clearing the combo box clears it
        // there too.
        viewModel.selectedPurchaseOrderProperty().bind(purchaseOrder.valueProperty());

        viewModel.selectedSupplierProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the order first keeps an order of the previous supplier from staying
            // selected against the new one. A null supplier only clears the order and loads
            // nothing.
            purchaseOrder.setValue(null);
            if (newValue != null) {
                refresh();
            }
        });
        viewModel.initializeData();
        initTable();
    }

    private void initTable() {
        TableColumn<WarehouseIn, String> createdAtColumn = new TableColumn<>(MvvmFX.i18n("DTOWithId.createdAt"));
        createdAtColumn.setMinWidth(150);
        createdAtColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt())));

        TableColumn<WarehouseIn, String> titleColumn = new TableColumn<>(MvvmFX.i18n("BundleView.table.column.title"));
        titleColumn.setMinWidth(180);
        titleColumn.setCellValueFactory(param -> {
            Bundle bundle = viewModel.org().getBundle(param.getValue().getBundleId());
            // A bundle that the lookup does not find shows its raw bundle id instead of a title.
            return new ReadOnlyObjectWrapper<>(bundle != null ? bundle.getTitle() : param.getValue().getBundleId());
        });

        TableColumn<WarehouseIn, Double> measurementUnitValueColumn = new TableColumn<>(MvvmFX.i18n("WarehouseInView.measurementUnitValue"));
        measurementUnitValueColumn.setMinWidth(120);
        measurementUnitValueColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        TableColumn<WarehouseIn, BigDecimal> priceColumn = new TableColumn<>(MvvmFX.i18n("WarehouseInView.price"));
        priceColumn.setMinWidth(120);
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));
        priceColumn.setCellFactory(column -> new CurrencyTableCell<>());

        TableColumn<WarehouseIn, BigDecimal> totalCostColumn = new TableColumn<>(MvvmFX.i18n("SupplierDetailView.totalCost"));
        totalCostColumn.setMinWidth(120);
        totalCostColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getTotalCost()));
        totalCostColumn.setCellFactory(column -> new CurrencyTableCell<>());

        itemTable.getColumns().addAll(List.of(createdAtColumn, titleColumn, measurementUnitValueColumn, priceColumn, totalCostColumn));
        // The table shows the view model's filterable list of goods received, not the plain data
        // list.
        itemTable.setItems(viewModel.getFilterableWarehouseInList());
    }

    @Override
    public DTOListVM<WarehouseIn> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        itemTable.getSelectionModel().clearSelection();
        // Setting the combo box to null also clears the selected purchase order in the view model
        // through the binding.
        purchaseOrder.setValue(null);
    }

    /** Loads the goods received from the selected supplier. */
    @Override
    public void refresh() {
        // Nothing is requested without a supplier. The request starts at offset 0, takes up to
        // getQueryLimit() items, and passes the supplier's id with DTOType.SUPPLIER.
        if (viewModel.selectedSupplierProperty().isNotNull().get()) {
            get(new GetRequest(0L, getQueryLimit(), viewModel.selectedSupplierProperty().get().getId(), DTOType.SUPPLIER));
        }
    }

    /**
     * The create, update and delete buttons are hidden in initialize, so these handlers stay
     * empty.
     */
    @Override
    public void onActionCreate() {
    }

    @Override
    public void onActionUpdate() {
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
    }

    @Override
    public void onActionDelete() {
    }
}
