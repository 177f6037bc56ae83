/*
 * Wires the key/value property screen to PropertyVM. Both form fields are bound both ways to view
 * model properties, the table's selected row feeds the view model's selection, and the toolbar
 * buttons are enabled from that state. initialize builds the two columns and hands the table the
 * view model's data list before asking the view model to load its data. Toolbar actions forward to
 * the supertypes' create, update, refresh and delete, and reset drops the table selection and then
 * empties the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Property;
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
 * Table of key/value properties with a form; the view model mirrors the selected row into the form
 * fields.
 */
public class PropertyView extends ToolBarView implements FxmlView<PropertyVM>, DTOListView<Property> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField propertyKey;
    @FXML
    private TextField propertyValue;
    @FXML
    private TableView<Property> parameterTable;

    @InjectViewModel
    private PropertyVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        propertyKey.textProperty().bindBidirectional(viewModel.propertyKeyProperty());
        propertyValue.textProperty().bindBidirectional(viewModel.propertyValueProperty());

        // Bound one way from the table, so selecting a row sets the view model's item and clearing
        // the selection sets it to null.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // A property is looked up by its key, so create waits for one; the value may be empty.
        createButton().disableProperty().bind(viewModel.propertyKeyProperty().isEmpty());
        // With no row selected, update and delete have nothing to act on and stay disabled.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        TableColumn<Property, String> propertyKeyColumn = new TableColumn<>(MvvmFX.i18n("PropertyView.propertyKey"));
        propertyKeyColumn.setMinWidth(270);
        // Cells read each Property's "key" and "value" through PropertyValueFactory, which looks
        // up the matching getter or property by that name.
        propertyKeyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));

        TableColumn<Property, String> propertyValueColumn = new TableColumn<>(MvvmFX.i18n("PropertyView.propertyValue"));
        propertyValueColumn.setMinWidth(270);
        propertyValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));

        parameterTable.getColumns().add(propertyKeyColumn);
        parameterTable.getColumns().add(propertyValueColumn);

        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Property> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first nulls the bound selected item, which turns update and
        // delete off before the form is emptied.
        parameterTable.getSelectionModel().clearSelection();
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
