/*
 * Holds the form state for an organization's single settings record: base currency, default
 * reservation days and two permission flags. Once initializeData has installed its listener,
 * setting settingsProperty copies the record into the field properties, while setting it to null
 * clears them. getSettings works the other way: it writes the fields into the current record, or
 * into a new one when none is loaded, and returns it.
 */
package com.zalvotor.ui.view.org.setting;

import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class SettingsVM implements ViewModel {

    private final ObjectProperty<Currency> selectedCurrency = new SimpleObjectProperty<>();
    private final ObjectProperty<Byte> defaultReservationDays = new SimpleObjectProperty<>();
    private final BooleanProperty adjustPriceOnPOSAllowed = new SimpleBooleanProperty();
    private final BooleanProperty outOfStockAllowed = new SimpleBooleanProperty();

    /**
     * The loaded record; getSettings edits this same object in place rather than copying it.
     */
    private final ObjectProperty<Settings> settings = new SimpleObjectProperty<>();

    public void initializeData() {
        // A null record empties the fields through clearFormData.
        settings.addListener((observable, old, newVal) -> {
            if (newVal != null) {
                selectedCurrency.set(parameter().getCurrency(newVal.getBaseCurrencyId()));
                defaultReservationDays.set(newVal.getDefaultReservationDays());
                adjustPriceOnPOSAllowed.set(newVal.isAdjustPriceOnPOSAllowed());
                outOfStockAllowed.set(newVal.isOutOfStockAllowed());
            } else {
                // clearFormData sets settings to null again here, but a property fires no change
                // when set to the value it already holds, so this does not recurse.
                clearFormData();
            }
        });
    }

    public Settings getSettings() {
        Settings setting = settings.get();
        if (setting == null) {
            setting = new Settings();
        }

        // Requires a base currency to be chosen, since its id is read without a null check.
        setting.setBaseCurrencyId(selectedCurrency.get().getId());
        // An empty reservation-days field gives null, which the setter turns into 3 days.
        setting.setDefaultReservationDays(defaultReservationDays.get());
        setting.setAdjustPriceOnPOSAllowed(adjustPriceOnPOSAllowed.get());
        setting.setOutOfStockAllowed(outOfStockAllowed.get());

        return setting;
    }

    public ObjectProperty<Currency> selectedCurrencyProperty() {
        return selectedCurrency;
    }

    public ObjectProperty<Byte> defaultReservationDaysProperty() {
        return defaultReservationDays;
    }

    public BooleanProperty adjustPriceOnPOSAllowedProperty() {
        return adjustPriceOnPOSAllowed;
    }

    public BooleanProperty outOfStockAllowedProperty() {
        return outOfStockAllowed;
    }

    public ObjectProperty<Settings> settingsProperty() {
        return settings;
    }

    /**
     * Runs from resetForm and from the listener on a null record; nulling a loaded record triggers
     * the listener, which calls back here once more with the same effect.
     */
    void clearFormData() {
        settings.set(null);
        selectedCurrency.set(null);
        defaultReservationDays.set(null);
        adjustPriceOnPOSAllowed.set(false);
        outOfStockAllowed.set(false);
    }

    /**
     * Package-private so SettingsView can take the currency list from the parameter module.
     */
    ParameterModule parameter() {
        return ZalvoTorApp.context().getParameterModule();
    }
}
