/*
 * Edits currencies from the parameter module's list using three text fields: code, ISO code and
 * name. The selection listener set up in `initializeData` copies a picked currency into those
 * fields. `updateAndGetSelectedItem` writes all three back into that same object, and `create`
 * builds a new `Currency` from them, sends it through the network module tagged PARAMETER, then
 * empties the form. `initializeData` has to run before any selection for the form to follow it.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class CurrencyVM implements ViewModel, DTOListVM<Currency> {

    private final StringProperty currencyCode = new SimpleStringProperty();
    private final StringProperty currencyISOCode = new SimpleStringProperty();
    private final StringProperty currencyName = new SimpleStringProperty();
    private final ObjectProperty<Currency> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty currencyCodeProperty() {
        return currencyCode;
    }

    public StringProperty currencyISOCodeProperty() {
        return currencyISOCode;
    }

    public StringProperty currencyNameProperty() {
        return currencyName;
    }

    public ObjectProperty<Currency> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // A null selection leaves all three fields as they were.
            if (newValue != null) {
                currencyCode.setValue(newValue.getCurrencyCode());
                currencyISOCode.setValue(newValue.getCurrencyISOCode());
                currencyName.setValue(newValue.getCurrencyName());
            }
        });
    }

    @Override
    public ObservableList<Currency> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getCurrencyList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.CURRENCY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Currency getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public Currency updateAndGetSelectedItem() {
        // All three values overwrite the selected object's fields in place, including empty
        // strings. Returns null if nothing is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setCurrencyCode(currencyCode.getValue());
            selectedListItem.getValue().setCurrencyISOCode(currencyISOCode.getValue());
            selectedListItem.getValue().setCurrencyName(currencyName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Currency> callback) {
        Currency currency = new Currency();
        currency.setCurrencyCode(currencyCode.getValue());
        currency.setCurrencyISOCode(currencyISOCode.getValue());
        currency.setCurrencyName(currencyName.getValue());
        ZalvoTorApp.context().getNetworkModule().create(currency, getTag(), callback);
        // Safe to empty the fields here because the new `Currency` already holds copies of the
        // three values.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Resets to empty strings, not null, for each of the three fields.
        currencyCode.setValue("");
        currencyISOCode.setValue("");
        currencyName.setValue("");
    }
}
