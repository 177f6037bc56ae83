/*
 * Binds the transaction form to TransactionVM, builds a six-column table over its data list, and
 * reloads that list for the view model's fiscal year. Toolbar actions map one to one onto create,
 * update, reset, refresh and delete. After a load and after each create, update or delete, an
 * optional ViewListener is told, so another view can react. Only one listener is held, and setting
 * a new one replaces the old.
 */
package com.zalvotor.ui.view.org.cashflow;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.FiscalYear;
import com.zalvotor.model.dto.org.cashflow.Transaction;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.SupplierStringConverter;
import com.zalvotor.ui.util.converter.TransactionCategoryStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.ViewListener;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Cash transactions of the fiscal year: money in or out with a category, optionally paid to a
 * supplier, or moved between currencies (a conversion).
 */
public class TransactionView extends ToolBarView implements FxmlView<TransactionVM>, DTOListView<Transaction> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField amount;
    @FXML
    private TextField exchangeAmount;
    @FXML
    private ComboBox<TransactionCategory> category;
    @FXML
    private ComboBox<Supplier> supplier;
    @FXML
    private CheckBox inflow;
    @FXML
    private CheckBox conversion;
    @FXML
    private TableView<Transaction> itemTable;

    /**
     * May stay null; notifyListener checks for that before calling it.
     */
    private ViewListener viewListener;

    @InjectViewModel
    private TransactionVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Text and amount stay in sync in both directions, so a selected row's amounts appear in
        // the fields.
        amount.textProperty().bindBidirectional(viewModel.amountProperty(), new BigDecimalFormattedStringConverter());
        exchangeAmount.textProperty().bindBidirectional(viewModel.exchangeAmountProperty(), new BigDecimalFormattedStringConverter());
        // The combo boxes list the categories and suppliers held by org(). Their values are bound
        // both ways to the form, so selecting a row sets them and picking an entry edits the form.
        category.setItems(viewModel.org().getTransactionCategoryList());
        category.setConverter(new TransactionCategoryStringConverter());
        category.valueProperty().bindBidirectional(viewModel.categoryProperty());
        supplier.setItems(viewModel.org().getSupplierList());
        supplier.setConverter(new SupplierStringConverter());
        supplier.valueProperty().bindBidirectional(viewModel.supplierProperty());
        inflow.selectedProperty().bindBidirectional(viewModel.inflowProperty());
        conversion.selectedProperty().bindBidirectional(viewModel.conversionProperty());
        // The binding is one-way from the table; initializeData below then registers the listener
        // that copies each selected row into the form.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        // A transaction needs an amount and a category.
        createButton().disableProperty().bind(viewModel.amountProperty().isNull().or(viewModel.categoryProperty().isNull()));
        // Update and delete act on the selected row, so they are enabled only while one is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        TableColumn<Transaction, String> createdAtColumn = new TableColumn<>(MvvmFX.i18n("DTOWithId.createdAt"));
        createdAtColumn.setMinWidth(150);
        createdAtColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt())));

        TableColumn<Transaction, String> categoryColumn = new TableColumn<>(MvvmFX.i18n("TransactionView.category"));
        categoryColumn.setMinWidth(180);
        categoryColumn.setCellValueFactory(param -> {
            TransactionCategory category = viewModel.org().getTransactionCategory(param.getValue().getCategoryId());
            // An unknown category id gives an empty cell.
            return new ReadOnlyObjectWrapper<>(category != null ? category.getName() : null);
        });

        TableColumn<Transaction, String> directionColumn = new TableColumn<>(MvvmFX.i18n("TransactionView.direction"));
        directionColumn.setMinWidth(90);
        // Conversion takes precedence: a conversion that is also marked as an inflow still shows
        // the conversion label. Otherwise the inflow flag picks in or out.
        directionColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(MvvmFX.i18n(param.getValue().isConversion() ? "TransactionView.conversion"
                : param.getValue().isInflow() ? "TransactionView.in" : "TransactionView.out")));

        TableColumn<Transaction, BigDecimal> amountColumn = new TableColumn<>(MvvmFX.i18n("TransactionView.amount"));
        amountColumn.setMinWidth(120);
        // PropertyValueFactory reads amount here and exchangeAmount below by reflection; both
        // columns render through CurrencyTableCell.
        amountColumn.setCellValueFactory(new PropertyValueFactory<>("amount"));
        amountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        TableColumn<Transaction, BigDecimal> exchangeAmountColumn = new TableColumn<>(MvvmFX.i18n("TransactionView.exchangeAmount"));
        exchangeAmountColumn.setMinWidth(120);
        exchangeAmountColumn.setCellValueFactory(new PropertyValueFactory<>("exchangeAmount"));
        exchangeAmountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        TableColumn<Transaction, String> supplierColumn = new TableColumn<>(MvvmFX.i18n("TransactionView.supplier"));
        supplierColumn.setMinWidth(180);
        supplierColumn.setCellValueFactory(param -> {
            // Only owners of type SUPPLIER are looked up. Any other owner type, or a supplier id
            // that the lookup does not find, leaves the cell empty.
            Supplier owner = param.getValue().getOwnerType() == Transaction.OwnerType.SUPPLIER
                    ? viewModel.org().getSupplier(param.getValue().getOwnerId()) : null;
            return new ReadOnlyObjectWrapper<>(owner != null ? owner.getName() : null);
        });

        itemTable.getColumns().addAll(List.of(createdAtColumn, categoryColumn, directionColumn, amountColumn, exchangeAmountColumn, supplierColumn));
        itemTable.setItems(viewModel.getDataList());
    }

    @Override
    public TransactionVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first means the listener sees null and leaves the form alone, so
        // clearFormData has the last word.
        itemTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    /** Loads the transactions of the fiscal year anew. */
    @Override
    public void refresh() {
        // The list is emptied before the request so that rows from an earlier load or another year
        // do not stay mixed in. The request starts at offset 0, asks for up to getQueryLimit()
        // items and carries the current fiscal year.
        viewModel.getDataList().clear();
        get(new GetRequest(0L, getQueryLimit(), null), new FiscalYear(viewModel.fiscalYearProperty().get()));
    }

    @Override
    public void onDataLoaded(int newItems) {
        // Like the item callbacks below, this only passes the event on to the listener.
        notifyListener();
    }

    @Override
    public void onItemCreated(Transaction item) {
        notifyListener();
    }

    @Override
    public void onItemUpdated(Transaction item) {
        notifyListener();
    }

    @Override
    public void onItemDeleted(Transaction item) {
        notifyListener();
    }

    private void notifyListener() {
        if (viewListener != null) {
            viewListener.onEvent();
        }
    }

    @Override
    public void onActionCreate() {
        // Each toolbar handler delegates to the matching operation of this view.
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

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }
}
