/*
 * Builds the screen for editing countries: a table of code and name and a form of two text fields
 * bound both ways to the view model. The table's selection flows one way into the view model and
 * enables update and delete, while create needs both fields filled. Toolbar actions forward to the
 * inherited create, update, delete and refresh, and reset clears the selection before the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Country;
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
 * Table of countries with a form; the view model mirrors the selected row into the form fields.
 */
public class CountryView extends ToolBarView implements FxmlView<CountryVM>, DTOListView<Country> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField countryCode;
    @FXML
    private TextField countryName;
    @FXML
    private TableView<Country> parameterTable;

    @InjectViewModel
    private CountryVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Bound both ways, so the view model can fill the fields and sees user edits as they are
        // typed.
        countryCode.textProperty().bindBidirectional(viewModel.countryCodeProperty());
        countryName.textProperty().bindBidirectional(viewModel.countryNameProperty());

        // The table selection is the sole source of the selected item; the view model cannot set
        // it while bound.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // The stored country needs a code, so create waits for both fields.
        createButton().disableProperty().bind(
                viewModel.countryCodeProperty().isEmpty()
                        .or(viewModel.countryNameProperty().isEmpty()));
        // Update and delete need a selected row. For create, a code with an empty name, or a name
        // with an empty code, keeps it disabled.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Columns and items are set before initializeData runs.
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        // Values are found by reflection through PropertyValueFactory, a countryCodeProperty()
        // method first, else a getter; a renamed accessor leaves the column blank.
        TableColumn<Country, String> countryCodeColumn = new TableColumn<>(MvvmFX.i18n("CountryView.countryCode"));
        countryCodeColumn.setMinWidth(120);
        countryCodeColumn.setCellValueFactory(new PropertyValueFactory<>("countryCode"));

        TableColumn<Country, String> countryNameColumn = new TableColumn<>(MvvmFX.i18n("CountryView.countryName"));
        countryNameColumn.setMinWidth(270);
        countryNameColumn.setCellValueFactory(new PropertyValueFactory<>("countryName"));

        parameterTable.getColumns().add(countryCodeColumn);
        parameterTable.getColumns().add(countryNameColumn);

        // The table shows the view model's list itself, so changes to that list show as rows.
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Country> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The selection is cleared first, so the bound selected item is null before clearFormData
        // runs.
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
