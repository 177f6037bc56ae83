/*
 * Binds one percentage text field to TaxVM and lists a bundle's tax entries in a one-column table.
 * Create is enabled only with a bundle, a non-null percentage and canCreateItem, and update and
 * delete only with a selected row. singleValueView returns true to mark this as a one-entry view.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Tax percentage of a bundle, limited to a single entry by singleValueView.
 */
public class TaxView extends AppendableView<Tax> implements FxmlView<TaxVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField tax;
    @FXML private TableView<Tax> appendableTable;

    @InjectViewModel
    private TaxVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Text that is no number gives null, which keeps create disabled.
        tax.textProperty().bindBidirectional(viewModel.taxProperty(), new SafeDoubleStringConverter());

        // selectedListItem follows the table one way; TaxVM copies a selected row's percentage
        // into the field and keeps it when the row is deselected.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a percentage, and canCreateItem, which keeps the single-value
        // limit.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(canCreateItem().not())
                .or(viewModel.taxProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        // Runs after the table is set up; TaxVM's initializeData adds the selection listener.
        viewModel.initializeData();
    }

    private void initTable() {
        String tax = MvvmFX.i18n("TaxView.tax");
        TableColumn<Tax, Double> taxColumn = new TableColumn<>(tax);
        taxColumn.setMinWidth(90);
        // Read by reflection from a tax getter or property on Tax, so renaming that member leaves
        // the column blank.
        taxColumn.setCellValueFactory(new PropertyValueFactory<>("tax"));

        appendableTable.getColumns().add(taxColumn);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Tax> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        // TaxVM resets the percentage to 0, not null, so after a reset the property holds 0.
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    /**
     * Returns a constant true for every tax pane.
     */
    @Override
    public boolean singleValueView() {
        return true;
    }
}
