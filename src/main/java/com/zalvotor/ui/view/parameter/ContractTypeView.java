/*
 * Builds the screen for editing contract types: a table of code and name and a form of two text
 * fields bound both ways to the view model. The table's selection flows one way into the view
 * model and is what enables update and delete, while create waits only for a code. Toolbar actions
 * forward to the inherited create, update, delete and refresh, and reset clears the selection
 * before the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.ContractType;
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
 * Table of contract types with a form; the view model mirrors the selected row into the form fields.
 */
public class ContractTypeView extends ToolBarView implements FxmlView<ContractTypeVM>, DTOListView<ContractType> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField contractCode;
    @FXML
    private TextField contractName;
    @FXML
    private TableView<ContractType> parameterTable;

    @InjectViewModel
    private ContractTypeVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Both-way bindings let the view model fill the fields and read what the user types
        // without copying.
        contractCode.textProperty().bindBidirectional(viewModel.contractCodeProperty());
        contractName.textProperty().bindBidirectional(viewModel.contractNameProperty());

        // The table selection is the only source of the selected item; setting it from the view
        // model would throw while bound.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // A contract type is shown by its code, so create waits for one.
        createButton().disableProperty().bind(viewModel.contractCodeProperty().isEmpty());
        // Update and delete need a selected row, so they never act on a null item.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // The table gets its columns and items before initializeData runs.
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        // PropertyValueFactory reads contractCode by reflection, a contractCodeProperty() method
        // first, else a getter; a renamed accessor leaves the column blank.
        TableColumn<ContractType, String> contractCodeColumn = new TableColumn<>(MvvmFX.i18n("ContractTypeView.contractCode"));
        contractCodeColumn.setMinWidth(150);
        contractCodeColumn.setCellValueFactory(new PropertyValueFactory<>("contractCode"));

        TableColumn<ContractType, String> contractNameColumn = new TableColumn<>(MvvmFX.i18n("ContractTypeView.contractName"));
        contractNameColumn.setMinWidth(270);
        contractNameColumn.setCellValueFactory(new PropertyValueFactory<>("contractName"));

        parameterTable.getColumns().add(contractCodeColumn);
        parameterTable.getColumns().add(contractNameColumn);

        // The table shows the view model's list itself, so changes to that list show as rows.
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<ContractType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first makes the bound selected item null before the form is
        // emptied.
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
