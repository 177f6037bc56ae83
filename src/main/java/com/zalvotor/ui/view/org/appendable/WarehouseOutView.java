/*
 * Binds the goods-issued form and table of a bundle to WarehouseOutVM. initialize ties each
 * control to a view model property in both directions and enables the buttons from those
 * properties. It then builds the table and only afterwards lets the view model load its data.
 * Table rows show the warehouse by name and the other values as the DTO holds them. The stocktake
 * picker is filled in bindBundleVMMap from the open stocktakes of the inventory pane, and refilled
 * when that pane joins the bundle view.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.util.converter.InventoryStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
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
 * Goods issued from or returned to a warehouse for a bundle: quantity, price, discount, tax rate
 * and reason, with an optional open stocktake.
 */
public class WarehouseOutView extends AppendableView<WarehouseOut> implements FxmlView<WarehouseOutVM> {
    /**
     * Injected by FXMLLoader from the elements whose fx:id equals each field name, so they are
     * only used from initialize onward.
     */
    @FXML private ToolBar toolBar;
    @FXML private ComboBox<Warehouse> warehouse;
    @FXML private TextField measurementUnitValue;
    @FXML private TextField price;
    @FXML private TextField discount;
    @FXML private TextField taxRate;
    @FXML private ComboBox<WarehouseOut.Reason> reason;
    @FXML private ComboBox<Inventory> inventory;
    @FXML private TextArea note;
    @FXML private TableView<WarehouseOut> appendableTable;

    /**
     * Used straight away in initialize, so it must already be injected when FXML calls that
     * method.
     */
    @InjectViewModel
    private WarehouseOutVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // The picker offers the organisation's warehouses, each shown as text through the
        // warehouse converter.
        warehouse.setItems(viewModel.getWarehouseList());
        warehouse.setConverter(new WarehouseStringConverter());
        // Bound in this direction, the view model property first takes the combo box's value,
        // which is null on a fresh form.
        viewModel.selectedWarehouseProperty().bindBidirectional(warehouse.valueProperty());

        // Text that is no number gives null instead of throwing.
        measurementUnitValue.textProperty().bindBidirectional(viewModel.measurementUnitValueProperty(), new SafeDoubleStringConverter());
        // Price and discount go through a formatting BigDecimal converter, so the view model holds
        // BigDecimal amounts.
        price.textProperty().bindBidirectional(viewModel.priceProperty(), new BigDecimalFormattedStringConverter());
        discount.textProperty().bindBidirectional(viewModel.discountProperty(), new BigDecimalFormattedStringConverter());
        // The tax rate is a Double, parsed with the same lenient converter as the quantity.
        taxRate.textProperty().bindBidirectional(viewModel.taxRateProperty(), new SafeDoubleStringConverter());

        // The choices are all reason constants from the view model, shown as text by
        // EnumStringConverter.
        reason.setItems(viewModel.getReasonList());
        reason.setConverter(new EnumStringConverter<>(WarehouseOut.Reason.class));
        // Bound from the combo box so it takes the view model's default reason, not its own null.
        reason.valueProperty().bindBidirectional(viewModel.reasonProperty());

        // Only the converter is set here; setInventoryItems fills in the items once the bundle
        // view's map is known.
        inventory.setConverter(new InventoryStringConverter());
        viewModel.selectedInventoryProperty().bindBidirectional(inventory.valueProperty());

        note.textProperty().bindBidirectional(viewModel.noteProperty());

        // This binding is one-way: the view model's selected item always follows the table's
        // selection, and while bound it cannot be set from anywhere else.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a warehouse, a quantity and a reason, without which the DTO
        // cannot be sent.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedWarehouseProperty().isNull())
                .or(viewModel.measurementUnitValueProperty().isNull())
                .or(viewModel.reasonProperty().isNull()));
        // Update and delete act on the selected row, so both stay disabled while no row is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // The table is bound to the view model's data list before initializeData, so loaded rows
        // show up at once.
        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        // The local header strings reuse the names of the form fields and hide them inside this
        // method. Here warehouse, price, discount and reason are header text, not controls.
        String warehouse = MvvmFX.i18n("WarehouseOutView.warehouse");
        TableColumn<WarehouseOut, String> warehouseColumn = new TableColumn<>(warehouse);
        warehouseColumn.setMinWidth(120);
        // Only the warehouse id is stored on the row, and it is resolved to a name. A missing row,
        // id or warehouse leaves the cell empty.
        warehouseColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });

        String measurementUnitValue = MvvmFX.i18n("WarehouseOutView.measurementUnitValue");
        TableColumn<WarehouseOut, Double> measurementUnitValueColumn = new TableColumn<>(measurementUnitValue);
        measurementUnitValueColumn.setMinWidth(90);
        // PropertyValueFactory reads the DTO by reflection, through a
        // measurementUnitValueProperty() method or else a getter, so the string must match the
        // property name.
        measurementUnitValueColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        String price = MvvmFX.i18n("WarehouseOutView.price");
        TableColumn<WarehouseOut, BigDecimal> priceColumn = new TableColumn<>(price);
        priceColumn.setMinWidth(90);
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));

        String discount = MvvmFX.i18n("WarehouseOutView.discount");
        TableColumn<WarehouseOut, BigDecimal> discountColumn = new TableColumn<>(discount);
        discountColumn.setMinWidth(90);
        discountColumn.setCellValueFactory(new PropertyValueFactory<>("discount"));

        String reason = MvvmFX.i18n("WarehouseOutView.reason");
        TableColumn<WarehouseOut, WarehouseOut.Reason> reasonColumn = new TableColumn<>(reason);
        reasonColumn.setMinWidth(90);
        // No cell factory is set, so the cell shows the enum constant's toString() text rather
        // than the picker's converter text.
        reasonColumn.setCellValueFactory(new PropertyValueFactory<>("reason"));

        String salesOrderNumber = MvvmFX.i18n("WarehouseOutView.salesOrderNumber");
        TableColumn<WarehouseOut, Integer> salesOrderNumberColumn = new TableColumn<>(salesOrderNumber);
        salesOrderNumberColumn.setMinWidth(90);
        // This column is read by reflection from the DTO's salesOrderNumber property; no control
        // in this form sets it.
        salesOrderNumberColumn.setCellValueFactory(new PropertyValueFactory<>("salesOrderNumber"));

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<WarehouseOut, String> createdAtColumn = new TableColumn<>(createdAt);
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
        appendableTable.getColumns().add(discountColumn);
        appendableTable.getColumns().add(reasonColumn);
        appendableTable.getColumns().add(salesOrderNumberColumn);
        appendableTable.getColumns().add(createdAtColumn);

        // The table shows the view model's list itself, so changes to that list appear without
        // further calls.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<WarehouseOut> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection disables update and delete and ends editing of the row before the
        // view model empties the fields.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // The table's minimum width follows the given width for as long as the binding holds.
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    @SuppressWarnings("Duplicates")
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
        // Each call gets a new filtered list from the view model, so a refill replaces the
        // previous list. Null means the bundle view has no inventory pane yet.
        ObservableList<Inventory> list = viewModel.getOpenInventoryList();
        // Without an inventory pane the picker stays empty until the map listener fires.
        if (list != null) {
            inventory.setItems(list);
        }
    }
}
