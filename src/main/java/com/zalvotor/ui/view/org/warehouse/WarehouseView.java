/*
 * Builds the screen for editing warehouses: a table of name and description and a form of two text
 * fields bound both ways to the view model. The table's selection flows one way into the view
 * model and enables update and delete; create needs only a name. Toolbar actions forward to the
 * inherited create, update, delete and refresh, and reset clears the selection before the form.
 */
package com.zalvotor.ui.view.org.warehouse;

import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Table of the organization's warehouses with a form; the view model mirrors the selected row into
 * the form fields.
 */
public class WarehouseView extends ToolBarView implements FxmlView<WarehouseVM>, DTOListView<Warehouse> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField name;
    @FXML
    private TextField description;
    @FXML
    private TableView<Warehouse> itemTable;

    @InjectViewModel
    private WarehouseVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Bound both ways, so the view model can fill the fields and reads user edits without
        // copying.
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // One way only: the table is the sole source of the selected item, and setting it
        // elsewhere would throw while bound.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());

        // Warehouses are picked by name elsewhere (POS, stocktakes, goods in and out).
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        // Without a selected row, update and delete stay disabled, so they never act on a null
        // item.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // The columns and items are set before initializeData runs.
        initTable();
        viewModel.initializeData();
    }

    /**
     * Both columns read the warehouse by reflection through PropertyValueFactory; a renamed
     * accessor leaves the column blank.
     */
    private void initTable() {

        TableColumn<Warehouse, String> nameColumn = new TableColumn<>(MvvmFX.i18n("WarehouseView.name"));
        nameColumn.setMinWidth(210);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Warehouse, String> descriptionColumn = new TableColumn<>(MvvmFX.i18n("WarehouseView.description"));
        descriptionColumn.setMinWidth(270);
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        itemTable.getColumns().add(nameColumn);
        itemTable.getColumns().add(descriptionColumn);

        // The table shows the view model's list itself, so changes to that list show as rows.
        itemTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Warehouse> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The selection is cleared first, so the bound selected item is null before the form is
        // emptied.
        itemTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        create();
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
        refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
