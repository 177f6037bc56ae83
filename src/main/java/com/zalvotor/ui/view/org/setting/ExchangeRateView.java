/*
 * Shows the exchange rates of the selected organization in a three-column table beside an edit
 * form, and routes toolbar actions to the shared list-view operations. initialize binds the form
 * controls both ways to the view model and ties button enablement to filled fields or a selected
 * row. It also binds the view model's selection to the table's selection before building the
 * columns. Rows come from the organization module's full rate list filtered by organization, so
 * the table follows both list changes and organization switches.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

public class ExchangeRateView extends ToolBarView implements FxmlView<ExchangeRateVM>, DTOListView<ExchangeRate> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private ComboBox<Currency> fromCurrency;

    @FXML
    private ComboBox<Currency> toCurrency;

    @FXML
    private TextField rate;

    @FXML
    private TableView<ExchangeRate> parameterTable;

    @InjectViewModel
    private ExchangeRateVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // The same argument 9 is passed to the rate column's cells, so the field and the table
        // format the rate alike.
        rate.textProperty().bindBidirectional(viewModel.rateProperty(), new BigDecimalFormattedStringConverter(9));

        // Binding the view-model property to the combo's value first copies the combo's current
        // value, initially none, into the view model. Both combos share one currency list.
        viewModel.fromCurrencyProperty().bindBidirectional(fromCurrency.valueProperty());
        fromCurrency.setItems(viewModel.parameter().getCurrencyList());
        fromCurrency.setConverter(new CurrencyCodeStringConverter());

        viewModel.toCurrencyProperty().bindBidirectional(toCurrency.valueProperty());
        toCurrency.setItems(viewModel.parameter().getCurrencyList());
        toCurrency.setConverter(new CurrencyCodeStringConverter());

        // Create needs a rate and both currencies; Update and Delete only need a selected row.
        createButton().disableProperty().bind(viewModel.rateProperty().isNull()
                .or(viewModel.fromCurrencyProperty().isNull()).or(viewModel.toCurrencyProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // From here on the selection property is bound, so it changes only through the table;
        // setting it directly would throw.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        String fromCurrencyLabel = MvvmFX.i18n("ExchangeRateView.fromCurrency");
        var fromCurrencyColumn = new TableColumn<ExchangeRate, String>(fromCurrencyLabel);
        fromCurrencyColumn.setMinWidth(150);
        // Cells show the currency code looked up by id; a missing row or an id with no known
        // currency gives null, which leaves the cell blank.
        fromCurrencyColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Currency currency = viewModel.parameter().getCurrency(param.getValue().getFromCurrencyId());
                if (currency != null) {
                    return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                }
            }
            return null;
        });

        String toCurrencyLabel = MvvmFX.i18n("ExchangeRateView.toCurrency");
        var toCurrencyColumn = new TableColumn<ExchangeRate, String>(toCurrencyLabel);
        toCurrencyColumn.setMinWidth(150);
        toCurrencyColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                Currency currency = viewModel.parameter().getCurrency(param.getValue().getToCurrencyId());
                if (currency != null) {
                    return new ReadOnlyObjectWrapper<>(currency.getCurrencyCode());
                }
            }
            return null;
        });

        String rateLabel = MvvmFX.i18n("ExchangeRateView.rate");
        var rateColumn = new TableColumn<ExchangeRate, BigDecimal>(rateLabel);
        rateColumn.setMinWidth(150);
        // PropertyValueFactory finds the rate through the item's accessors by reflection, so the
        // property name must match them or the column stays empty.
        rateColumn.setCellValueFactory(new PropertyValueFactory<>("rate"));
        rateColumn.setCellFactory(column -> new CurrencyTableCell<>(9));

        parameterTable.getColumns().add(fromCurrencyColumn);
        parameterTable.getColumns().add(toCurrencyColumn);
        parameterTable.getColumns().add(rateColumn);

        // The list holds every organization's rates; the selected organization's are shown.
        FilteredList<ExchangeRate> rates = new FilteredList<>(viewModel.getDataList());
        // Listing the selected-organization property as a dependency makes the binding rebuild the
        // predicate on each organization change, which re-filters the rows; items added to the
        // underlying list are tested against the current predicate.
        rates.predicateProperty().bind(Bindings.createObjectBinding(() -> item -> item.belongsTo(viewModel.org().selectedOrganizationProperty().get()),
                viewModel.org().selectedOrganizationProperty()));
        parameterTable.setItems(rates);
    }

    @Override
    public DTOListVM<ExchangeRate> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection nulls selectedListItem through the binding, which the view
        // model's listener ignores, so only the rate is reset while the chosen currencies remain.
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
        // The table refresh re-runs the cell value factories, so in-place edits to items and
        // changed currency codes show.
        parameterTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
