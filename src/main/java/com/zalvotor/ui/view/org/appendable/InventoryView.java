/*
 * Implements the inventory table and warehouse picker for the selected bundle, backed by an
 * injected InventoryVM. The inherited update button is hidden and replaced by a close button that
 * marks the selected inventory closed and sends it through the inherited update. Create is gated
 * on a selected bundle and warehouse, and delete and close on a selected row. After the first
 * load, each change to a non-null bundle schedules a table refresh on the FX thread.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Inventory;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.time.ZonedDateTime;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

public class InventoryView extends AppendableView<Inventory> implements FxmlView<InventoryVM> {
    @FXML private ToolBar toolBar;
    @FXML private ComboBox<Warehouse> warehouse;
    @FXML private TableView<Inventory> appendableTable;
    @InjectViewModel
    private InventoryVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Binding managed to visible makes the hidden update button take no toolbar space, so
        // hiding it on the next line removes it from the layout.
        updateButton().managedProperty().bind(updateButton().visibleProperty());
        updateButton().setVisible(false);
        // The close button is appended after the buttons initToolBar added, so it sits at the end
        // of the toolbar.
        addCloseButton();

        // The view-model property takes the combo box's current value first, then both stay in
        // sync.
        viewModel.selectedWarehouseProperty().bindBidirectional(warehouse.valueProperty());
        warehouse.setItems(viewModel.org().getWarehouseList());

        warehouse.setConverter(new StringConverter<>() {
            @Override
            public String toString(Warehouse w) {
                return w != null ? w.getName() : null;
            }

            @Override
            public Warehouse fromString(String s) {
                // Names are matched after trimming, and if two warehouses share a name the first
                // in the list wins.
                return warehouse.getItems().stream()
                        .filter(w -> w.getName().equals(s.trim()))
                        .findFirst().orElse(null);
            }
        });

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs both a bundle and a warehouse, the two values create reads without null
        // checks.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedWarehouseProperty().isNull()));
        // Only delete is gated here because the update button is hidden.
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
        // The listener is added after initializeData, and runLater runs the refresh after the
        // current change handling returns; a bundle cleared to null triggers nothing.
        viewModel.selectedBundleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                Platform.runLater(this::refresh);
            }
        });
    }

    private void addCloseButton() {
        Button closeButton = new Button();
        // The tooltip appears after 500 milliseconds of hovering.
        Duration duration = new Duration(500.0);
        Tooltip tooltip = new Tooltip("Close");
        tooltip.setShowDelay(duration);
        closeButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-grid-off");
        closeButton.setGraphic(icon);
        closeButton.setOnAction(event -> onActionClose());

        toolBar.getItems().add(closeButton);
        // Close needs a selected row, since onActionClose reads the selected item without a null
        // check.
        closeButton.disableProperty().bind(viewModel.selectedListItemProperty().isNull());
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String inventoryDate = MvvmFX.i18n("InventoryView.inventoryDate");
        TableColumn<Inventory, ZonedDateTime> inventoryDateColumn = new TableColumn<>(inventoryDate);
        inventoryDateColumn.setMinWidth(120);
        // The cell shows the ZonedDateTime through the default cell's toString, not through
        // TimeUtil as dates in the instance view are.
        inventoryDateColumn.setCellValueFactory(new PropertyValueFactory<>("zonedDateTime"));

        String warehouse = MvvmFX.i18n("InventoryView.warehouse");
        TableColumn<Inventory, String> warehouseColumn = new TableColumn<>(warehouse);
        warehouseColumn.setMinWidth(120);
        // Each cell looks up the warehouse by id in the organisation, and a missing id or unknown
        // warehouse leaves the cell empty.
        warehouseColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getWarehouseId() != null) {
                Warehouse w = viewModel.org().getWarehouse(param.getValue().getWarehouseId());
                if (w != null) {
                    return new ReadOnlyObjectWrapper<>(w.getName());
                }
            }
            return null;
        });

        String closed = MvvmFX.i18n("InventoryView.closed");
        TableColumn<Inventory, Boolean> closedColumn = new TableColumn<>(closed);
        closedColumn.setMinWidth(60);
        closedColumn.setCellValueFactory(new PropertyValueFactory<>("closed"));

        String whiSum = MvvmFX.i18n("InventoryView.whiSum");
        TableColumn<Inventory, Double> whiSumColumn = new TableColumn<>(whiSum);
        whiSumColumn.setMinWidth(90);
        whiSumColumn.setCellValueFactory(new PropertyValueFactory<>("whiSum"));

        String whoSum = MvvmFX.i18n("InventoryView.whoSum");
        TableColumn<Inventory, Double> whoSumColumn = new TableColumn<>(whoSum);
        whoSumColumn.setMinWidth(90);
        whoSumColumn.setCellValueFactory(new PropertyValueFactory<>("whoSum"));

        appendableTable.getColumns().add(inventoryDateColumn);
        appendableTable.getColumns().add(warehouseColumn);
        appendableTable.getColumns().add(closedColumn);
        appendableTable.getColumns().add(whiSumColumn);
        appendableTable.getColumns().add(whoSumColumn);

        // Rows are the view model's data list, which is not filtered by a search field here.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Inventory> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    /**
     * The closed flag is set on the selected inventory object itself before the inherited update
     * is called.
     */
    private void onActionClose() {
        viewModel.getSelectedItem().setClosed(true);
        update();
    }
}
