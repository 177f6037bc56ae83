/*
 * Implements the price form and table for the selected bundle, backed by an injected PriceVM. The
 * amount field is converted to and from BigDecimal, and the currency combo box lists the view
 * model's currencies. Create is enabled only with a bundle, a chosen currency, a non-null price
 * and canCreateItem true, while update and delete need a selected row. The table shows each price
 * with its currency code looked up by id, and singleValueView reports true to the inherited view.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class PriceView extends AppendableView<Price> implements FxmlView<PriceVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField price;
    @FXML private ComboBox<Currency> currency;
    @FXML private TableView<Price> appendableTable;

    @InjectViewModel
    private PriceVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // BigDecimalFormattedStringConverter translates between the typed text and the BigDecimal
        // price in both directions.
        price.textProperty().bindBidirectional(viewModel.priceProperty(), new BigDecimalFormattedStringConverter());
        // The view-model property takes the combo box's current value first, then both stay in
        // sync.
        viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
        currency.setItems(viewModel.getCurrencyList());
        // How currencies are shown and parsed in the combo box is left to
        // CurrencyCodeStringConverter.
        currency.setConverter(new CurrencyCodeStringConverter());

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // All four conditions must pass. For example, after a successful create the price is reset
        // to 0, not null, so with the bundle, currency and canCreateItem unchanged the button
        // stays enabled.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(canCreateItem().not()).or(viewModel.selectedCurrencyProperty().isNull())
                .or(viewModel.priceProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String price = MvvmFX.i18n("PriceView.price");
        TableColumn<Price, BigDecimal> priceColumn = new TableColumn<>(price);
        priceColumn.setMinWidth(90);
        // The amount is shown through the default cell's toString of the BigDecimal, not through
        // the formatted converter used by the field.
        priceColumn.setCellValueFactory(new PropertyValueFactory<>("price"));

        String currency = MvvmFX.i18n("PriceView.currency");
        TableColumn<Price, String> currencyColumn = new TableColumn<>(currency);
        currencyColumn.setMinWidth(90);
        // Each cell resolves the currency by id, and a missing id or unknown currency leaves the
        // cell empty.
        currencyColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getCurrencyId() != null) {
                Currency c = viewModel.getCurrency(param.getValue().getCurrencyId());
                if (c != null) {
                    return new ReadOnlyObjectWrapper<>(c.getCurrencyCode());
                }
            }
            return null;
        });

        appendableTable.getColumns().add(priceColumn);
        appendableTable.getColumns().add(currencyColumn);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Price> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection nulls the bound selected item first, and then the amount is reset
        // to zero.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public boolean singleValueView() {
        return true;
    }
}
