/*
 * Binds the goods-received form and table of a bundle to WarehouseInVM. Each input control is tied
 * to a view model property in both directions, and the create, update and delete buttons are
 * enabled from those properties. initialize runs once after FXML injection: it wires the controls,
 * builds the table columns, and only then asks the view model to load its data. Table rows show
 * stored ids resolved to names or numbers through the view model. The stocktake picker gets its
 * items later, in bindBundleVMMap, from the inventory pane's list, and is refilled whenever that
 * pane is registered in the bundle's map.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.InventoryStringConverter;
import com.zalvotor.ui.util.converter.PurchaseOrderStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.util.converter.SupplierStringConverter;
import com.zalvotor.ui.util.converter.WarehouseStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Goods received of a bundle: warehouse, quantity, purchase price and tax rate, with optional
 * supplier, purchase order and open stocktake.
 */
public class WarehouseInView extends AppendableView<WarehouseIn> implements FxmlView<WarehouseInVM> {
    /**
     * Injected by FXMLLoader from the elements whose fx:id equals each field name. They are null
     * until then, so they are only touched from initialize onward.
     */
    @FXML private ToolBar toolBar;
    @FXML private ComboBox<Warehouse> warehouse;
    @FXML private TextField measurementUnitValue;
    @FXML private TextField price;
    @FXML private TextField taxRate;
    @FXML private ComboBox<Supplier> supplier;
    @FXML private ComboBox<PurchaseOrder> purchaseOrder;
    @FXML private ComboBox<Inventory> inventory;
    @FXML private TextArea note;
    @FXML private TableView<WarehouseIn> appendableTable;

    /**
     * Used straight away in initialize, so it must already be injected when FXML calls that
     * method.
     */
    @InjectViewModel
    private WarehouseInVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // The picker offers the organisation's warehouses, and the converter turns each Warehouse
        // into the text shown in the list and the box.
        warehouse.setItems(viewModel.getWarehouseList());
        warehouse.setConverter(new WarehouseStringConverter());
        // Bound in this direction, the view model property first takes the combo box's value,
        // which is null on a fresh form.
        viewModel.selectedWarehouseProperty().bindBidirectional(warehouse.valueProperty());

        // Text that is no number gives null instead of throwing.
        measurementUnitValue.textProperty().bindBidirectional(viewModel.measurementUnitValueProperty(), new SafeDoubleStringConverter());
        // Price text goes through a formatting BigDecimal converter, so the view model holds a
        // BigDecimal rather than a double.
        price.textProperty().bindBidirectional(viewModel.priceProperty(), new BigDecimalFormattedStringConverter());
        // The tax rate is a Double, parsed with the same lenient converter as the quantity.
        taxRate.textProperty().bindBidirectional(viewModel.taxRateProperty(), new SafeDoubleStringConverter());

        supplier.setItems(viewModel.getSupplierList());
        supplier.setConverter(new SupplierStringConverter());
        viewModel.selectedSupplierProperty().bindBidirectional(supplier.valueProperty());

        // Purchase orders come from the view model's own list, and picking one sets
        // selectedPurchaseOrder through the binding below.
        purchaseOrder.setItems(viewModel.getFilterablePurchaseOrderList());
        purchaseOrder.setConverter(new PurchaseOrderStringConverter());
        viewModel.selectedPurchaseOrderProperty().bindBidirectional(purchaseOrder.valueProperty());

        // Only the converter is set here; setInventoryItems fills in the items once the bundle
        // view's map is known.
        inventory.setConverter(new InventoryStringConverter());
        viewModel.selectedInventoryProperty().bindBidirectional(inventory.valueProperty());

        note.textProperty().bindBidirectional(viewModel.noteProperty());

        // This binding is one-way: the view model's selected item always follows the table's
        // selection, and while bound it cannot be set from anywhere else.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a warehouse and a quantity; price and tax default to zero.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedWarehouseProperty().isNull())
                .or(viewModel.measurementUnitValueProperty().isNull()));
        // Update and delete act on the selected row, so both stay disabled while no row is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Columns and items are set up before initializeData, so the table is already showing the
        // view model's data list when loading starts.
        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        // The local header strings reuse the names of the form fields and hide them inside this
        // method. Here warehouse, price and the others are header text, not controls.
        String warehouse = MvvmFX.i18n("WarehouseInView.warehouse");
        TableColumn<WarehouseIn, String> warehouseColumn = new TableColumn<>(warehouse);
        warehouseColumn.setMinWidth(120);
        // Rows store only the warehouse id, so the name is looked up in the organisation data. A
        // missing row, id or warehouse leaves the cell empty.
        warehouseColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });

        String measurementUnitValue = MvvmFX.i18n("WarehouseInView.measurementUnitValue");
        TableColumn<WarehouseIn, Double> measurementUnitValueColumn = new TableColumn<>(measurementUnitValue);
        measurementUnitValueColumn.setMinWidth(90);
        // PropertyValueFactory reads the value by reflection, through a
        // measurementUnitValueProperty() method or else the getMeasurementUnitValue() getter, so
        // the string must match the DTO's property name.
        measurementUnitValueColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        String price = MvvmFX.i18n("WarehouseInView.price");
        TableColumn<WarehouseIn, BigDecimal> priceColumn = new TableColumn<>(price);
        priceColumn.setMinWidth(90);
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));

        String taxRate = MvvmFX.i18n("WarehouseInView.taxRate");
        TableColumn<WarehouseIn, Double> taxRateColumn = new TableColumn<>(taxRate);
        taxRateColumn.setMinWidth(60);
        taxRateColumn.setCellValueFactory(new PropertyValueFactory<>("taxRate"));

        String supplier = MvvmFX.i18n("WarehouseInView.supplier");
        TableColumn<WarehouseIn, String> supplierColumn = new TableColumn<>(supplier);
        supplierColumn.setMinWidth(120);
        // As in the warehouse column, the supplier id is resolved to a name, and an unknown
        // supplier leaves the cell blank.
        supplierColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getSupplierId() != null) {
                Supplier s = viewModel.org().getSupplier(param.getValue().getSupplierId());
                if (s != null) {
                    return new ReadOnlyObjectWrapper<>(s.getName());
                }
            }
            return null;
        });

        String purchaseOrder = MvvmFX.i18n("WarehouseInView.purchaseOrder");
        TableColumn<WarehouseIn, Integer> purchaseOrderColumn = new TableColumn<>(purchaseOrder);
        purchaseOrderColumn.setMinWidth(90);
        // The purchase order id is handed to the view model's lookup as it is, and the cell shows
        // the order number when an order is found.
        purchaseOrderColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PurchaseOrder order = viewModel.getPurchaseOrder(param.getValue().getPurchaseOrderId());
                if (order != null) {
                    return new ReadOnlyObjectWrapper<>(order.getOrderNumber());
                }
            }
            return null;
        });

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<WarehouseIn, String> createdAtColumn = new TableColumn<>(createdAt);
        createdAtColumn.setMinWidth(150);
        // TimeUtil.dateTime formats the creation time as date and time text.
        createdAtColumn.setCellValueFactory(item -> {
            if (item.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(
                        TimeUtil.dateTime(item.getValue().getCreatedAt())
                );
            }
            return null;
        });

        // Columns appear in the order they are added.
        appendableTable.getColumns().add(warehouseColumn);
        appendableTable.getColumns().add(measurementUnitValueColumn);
        appendableTable.getColumns().add(priceColumn);
        appendableTable.getColumns().add(taxRateColumn);
        appendableTable.getColumns().add(supplierColumn);
        appendableTable.getColumns().add(purchaseOrderColumn);
        appendableTable.getColumns().add(createdAtColumn);

        // The table shows the view model's list itself, so rows added to it or removed from it
        // appear without further calls.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<WarehouseIn> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection disables update and delete again and ends editing of the row
        // before the fields are emptied.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // The table's minimum width follows the given width for as long as the binding holds.
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void bindBundleVMMap() {
        // The stocktakes come from the inventory pane, which may join the bundle view after this
        // one.
        viewModel.getBundleVM().getAppendableVMMap().addListener((MapChangeListener<Object, Object>) change -> {
            // Only an added, non-null entry under the INVENTORY key refills the picker; removals
            // and other pane types are ignored.
            if (change.wasAdded() && change.getValueAdded() != null
                    && change.getKey() == Appendable.Type.INVENTORY) {
                setInventoryItems();
            }
        });
        // It is also called once right away, for the case where the inventory pane is already
        // registered.
        setInventoryItems();
    }

    private void setInventoryItems() {
        // The view model returns null while the bundle view has no inventory pane.
        ObservableList<Inventory> list = viewModel.getOpenInventoryList();
        // Without an inventory pane the picker stays empty until the map listener fires.
        if (list != null) {
            inventory.setItems(list);
        }
    }
}
