/*
 * Binds the settings form controls two ways to SettingsVM, so edits in the currency combo,
 * reservation-days field and checkboxes flow into its properties, and a loaded record flows back
 * out to the controls.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.util.converter.ByteStringConverter;

public class SettingsView implements FxmlView<SettingsVM> {

    @FXML
    private ComboBox<Currency> currency;

    @FXML
    private TextField defaultReservationDays;

    @FXML
    private CheckBox adjustPriceOnPOSAllowed;

    @FXML
    private CheckBox outOfStockAllowed;

    @InjectViewModel
    private SettingsVM viewModel;

    @FXML
    public void initialize() {
        viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
        // The converter shows each currency by its code.
        currency.setConverter(new CurrencyCodeStringConverter());
        currency.setItems(viewModel.parameter().getCurrencyList());

        // ByteStringConverter parses the text as a Byte, so only whole numbers in the byte range
        // map to a value, and an empty field maps to null.
        defaultReservationDays.textProperty().bindBidirectional(viewModel.defaultReservationDaysProperty(), new ByteStringConverter());
        adjustPriceOnPOSAllowed.selectedProperty().bindBidirectional(viewModel.adjustPriceOnPOSAllowedProperty());
        outOfStockAllowed.selectedProperty().bindBidirectional(viewModel.outOfStockAllowedProperty());

        // Called last, after every binding exists, so a record set later reaches the controls
        // through them.
        viewModel.initializeData();
    }

    public SettingsVM getViewModel() {
        return viewModel;
    }

    public void resetForm() {
        // Clears the currency combo's selection, then the record and the fields.
        currency.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }
}
