/*
 * Builds the screen for editing transaction categories: a table listing them and a form of two
 * text fields and two check boxes, each bound both ways to the view model. The table's selection
 * flows one way into the view model and gates update and delete, while create depends only on the
 * name field. Toolbar actions forward to the inherited create, update, delete and refresh, and
 * reset clears the table selection before the form.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Table of the categories cash transactions are booked under, with a form; the view model mirrors
 * the selected row into the form fields.
 */
public class TransactionCategoryView extends ToolBarView implements FxmlView<TransactionCategoryVM>, DTOListView<TransactionCategory> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField name;
    @FXML
    private TextField description;
    @FXML
    private CheckBox nonOperationalExpense;
    @FXML
    private CheckBox vatTransfer;
    @FXML
    private TableView<TransactionCategory> itemTable;

    @InjectViewModel
    private TransactionCategoryVM viewModel;

    @FXML
    public void initialize() {

        // The toolbar is set up before createButton, updateButton and deleteButton are bound
        // below.
        initToolBar(toolBar);

        // Bound both ways, so values the view model sets appear in the controls and user edits
        // reach the view model without copying.
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        nonOperationalExpense.selectedProperty().bindBidirectional(viewModel.nonOperationalExpenseProperty());
        vatTransfer.selectedProperty().bindBidirectional(viewModel.vatTransferProperty());

        // One-way binding: the table selection is the only source, so setting selectedListItem
        // from the view model would throw while bound.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());

        // Transactions show their category by name.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        // Update and delete stay disabled until a row is selected, so they never run with a null
        // selected item.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // initTable runs before initializeData, so the table already holds the view model's list
        // when initializeData runs.
        initTable();
        viewModel.initializeData();
    }

    /**
     * PropertyValueFactory finds each value by reflection, a nameProperty() method first, else a
     * getName or isName getter; a renamed accessor leaves the column blank instead of failing to
     * compile.
     */
    private void initTable() {

        TableColumn<TransactionCategory, String> nameColumn = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.name"));
        nameColumn.setMinWidth(210);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<TransactionCategory, String> descriptionColumn = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.description"));
        descriptionColumn.setMinWidth(270);
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<TransactionCategory, Boolean> nonOperationalExpenseColumn = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.nonOperationalExpense"));
        nonOperationalExpenseColumn.setMinWidth(150);
        // No cell factory is set, so the boolean columns show the values as true or false text.
        nonOperationalExpenseColumn.setCellValueFactory(new PropertyValueFactory<>("nonOperationalExpense"));

        TableColumn<TransactionCategory, Boolean> vatTransferColumn = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.vatTransfer"));
        vatTransferColumn.setMinWidth(120);
        vatTransferColumn.setCellValueFactory(new PropertyValueFactory<>("vatTransfer"));

        itemTable.getColumns().add(nameColumn);
        itemTable.getColumns().add(descriptionColumn);
        itemTable.getColumns().add(nonOperationalExpenseColumn);
        itemTable.getColumns().add(vatTransferColumn);

        // The table shows the view model's list itself, so adding to or removing from that list
        // changes the rows.
        itemTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<TransactionCategory> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first sets the bound selected item to null, so it is already null
        // when clearFormData runs.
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
