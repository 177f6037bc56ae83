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

        initToolBar(toolBar);

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        nonOperationalExpense.selectedProperty().bindBidirectional(viewModel.nonOperationalExpenseProperty());
        vatTransfer.selectedProperty().bindBidirectional(viewModel.vatTransferProperty());

        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());

        // Transactions show their category by name.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        TableColumn<TransactionCategory, String> col1 = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.name"));
        col1.setMinWidth(210);
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<TransactionCategory, String> col2 = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.description"));
        col2.setMinWidth(270);
        col2.setCellValueFactory(new PropertyValueFactory<>("description"));

        TableColumn<TransactionCategory, Boolean> col3 = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.nonOperationalExpense"));
        col3.setMinWidth(150);
        col3.setCellValueFactory(new PropertyValueFactory<>("nonOperationalExpense"));

        TableColumn<TransactionCategory, Boolean> col4 = new TableColumn<>(MvvmFX.i18n("TransactionCategoryView.vatTransfer"));
        col4.setMinWidth(120);
        col4.setCellValueFactory(new PropertyValueFactory<>("vatTransfer"));

        itemTable.getColumns().add(col1);
        itemTable.getColumns().add(col2);
        itemTable.getColumns().add(col3);
        itemTable.getColumns().add(col4);

        itemTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<TransactionCategory> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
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
