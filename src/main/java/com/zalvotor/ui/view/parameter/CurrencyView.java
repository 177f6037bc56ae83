/*
 * Builds the screen for editing currencies: a table of code, ISO code and name and a form of three
 * text fields, each bound both ways to the view model. The table's selection flows one way into
 * the view model and enables update and delete, while create needs the code and the name. Toolbar
 * actions forward to the inherited create, update, delete and refresh, and reset clears the
 * selection before the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Currency;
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
 * Table of currencies with a form; the view model mirrors the selected row into the form fields.
 */
public class CurrencyView extends ToolBarView implements FxmlView<CurrencyVM>, DTOListView<Currency> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField currencyCode;
    @FXML
    private TextField currencyISOCode;
    @FXML
    private TextField currencyName;
    @FXML
    private TableView<Currency> parameterTable;

    @InjectViewModel
    private CurrencyVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Both-way bindings let the view model fill all three fields and read user edits without
        // copying.
        currencyCode.textProperty().bindBidirectional(viewModel.currencyCodeProperty());
        currencyISOCode.textProperty().bindBidirectional(viewModel.currencyISOCodeProperty());
        currencyName.textProperty().bindBidirectional(viewModel.currencyNameProperty());

        // The table selection is the only source of the selected item; setting it elsewhere would
        // throw while bound.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // The stored currency needs a code and a name; the ISO code may stay empty.
        createButton().disableProperty().bind(
                viewModel.currencyCodeProperty().isEmpty()
                        .or(viewModel.currencyNameProperty().isEmpty()));
        // Update and delete stay disabled until a row is selected. For create, a code and a name
        // with an empty ISO code is enough, while an empty code or name keeps it off.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // The columns and items are set before initializeData runs.
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        // PropertyValueFactory reads each value by reflection, a currencyCodeProperty() method
        // first, else a getter; a renamed accessor such as one for currencyISOCode leaves its
        // column blank.
        TableColumn<Currency, String> currencyCodeColumn = new TableColumn<>(MvvmFX.i18n("CurrencyView.currencyCode"));
        currencyCodeColumn.setMinWidth(120);
        currencyCodeColumn.setCellValueFactory(new PropertyValueFactory<>("currencyCode"));

        TableColumn<Currency, String> currencyISOCodeColumn = new TableColumn<>(MvvmFX.i18n("CurrencyView.currencyISOCode"));
        currencyISOCodeColumn.setMinWidth(120);
        currencyISOCodeColumn.setCellValueFactory(new PropertyValueFactory<>("currencyISOCode"));

        TableColumn<Currency, String> currencyNameColumn = new TableColumn<>(MvvmFX.i18n("CurrencyView.currencyName"));
        currencyNameColumn.setMinWidth(270);
        currencyNameColumn.setCellValueFactory(new PropertyValueFactory<>("currencyName"));

        parameterTable.getColumns().add(currencyCodeColumn);
        parameterTable.getColumns().add(currencyISOCodeColumn);
        parameterTable.getColumns().add(currencyNameColumn);

        // The table shows the view model's list itself, so changes to that list show as rows.
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Currency> getViewModel() {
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
