/*
 * Holds the form state for one currency exchange rate and links it to the organization module's
 * shared rate list. Once initializeData has installed its listener, a change of selectedListItem
 * copies that record into the from-currency, to-currency and rate properties the view binds to.
 * updateAndGetSelectedItem writes those fields back into the selected record in place. create
 * builds a fresh record from the fields, sends it through the network module under the ORG tag and
 * then resets the rate.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.setting.ExchangeRate;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

public class ExchangeRateVM implements ViewModel, DTOListVM<ExchangeRate> {

    /**
     * These hold Currency objects rather than ids so combo boxes can bind to them directly; ids
     * are resolved through parameter() on load and read back with getId() on save.
     */
    private final ObjectProperty<Currency> fromCurrency = new SimpleObjectProperty<>();
    private final ObjectProperty<Currency> toCurrency = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> rate = new SimpleObjectProperty<>();

    private final ObjectProperty<ExchangeRate> selectedListItem = new SimpleObjectProperty<>();

    public ObjectProperty<Currency> fromCurrencyProperty() {
        return fromCurrency;
    }

    public ObjectProperty<Currency> toCurrencyProperty() {
        return toCurrency;
    }

    public ObjectProperty<BigDecimal> rateProperty() {
        return rate;
    }

    public ObjectProperty<ExchangeRate> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // A null selection, as after clearing the table, leaves the last shown values in the
            // fields.
            if (newValue != null) {
                fromCurrency.set(parameter().getCurrency(newValue.getFromCurrencyId()));
                toCurrency.set(parameter().getCurrency(newValue.getToCurrencyId()));
                rate.set(newValue.getRate());
            }
        });
    }

    @Override
    public ObservableList<ExchangeRate> getDataList() {
        return ZalvoTorApp.context().getOrgModule().getExchangeRateList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.EXCHANGE_RATE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public ExchangeRate getSelectedItem() {
        return this.selectedListItem.get();
    }

    @Override
    public ExchangeRate updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            // The rate is copied even when null, but a currency on the record is left unchanged
            // when its field is empty. Returns null when nothing is selected.
            selectedListItem.get().setRate(rate.get());
            if (fromCurrency.isNotNull().get()) {
                selectedListItem.get().setFromCurrencyId(fromCurrency.get().getId());
            }
            if (toCurrency.isNotNull().get()) {
                selectedListItem.get().setToCurrencyId(toCurrency.get().getId());
            }
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<ExchangeRate> callback) {
        ExchangeRate exchangeRate = new ExchangeRate();
        // Expects both currencies to be chosen; the view disables Create until they and the rate
        // are non-null.
        exchangeRate.setFromCurrencyId(fromCurrency.get().getId());
        exchangeRate.setToCurrencyId(toCurrency.get().getId());
        exchangeRate.setRate(rate.get());

        ZalvoTorApp.context().getNetworkModule().create(exchangeRate, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Only the rate is reset, and to zero rather than null, so the currency choices carry over
        // to the next entry and Create stays enabled.
        this.rate.set(BigDecimal.ZERO);
    }
}
