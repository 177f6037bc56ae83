/*
 * Provides the view model for a bundle's prices, with form properties for the amount and the
 * currency. Selecting a row copies its price and currency into the form. updateAndGetSelectedItem
 * writes the form back onto that same selected object. create builds a new Price from the selected
 * bundle and the form, sends it through the network module with the ORG tag, then resets the
 * amount to zero.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Price;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PriceVM extends AppendableVM<Price> implements ViewModel {
    private final ObjectProperty<BigDecimal> price = new SimpleObjectProperty<>();
    private final ObjectProperty<Currency> selectedCurrency = new SimpleObjectProperty<>();

    public ObjectProperty<BigDecimal> priceProperty() { return price; }

    public ObjectProperty<Currency> selectedCurrencyProperty() { return selectedCurrency; }

    @Override
    public void initializeData() {
        super.initializeData();
        // A cleared selection (null) leaves the form values as they were.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                price.set(newValue.getPrice());
                selectedCurrency.set(getCurrency(newValue.getCurrencyId()));
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.PRICE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Price updateAndGetSelectedItem() {
        // The selected price is changed in place, and its currency is only replaced when one is
        // chosen.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setPrice(price.get());
            if (selectedCurrency.isNotNull().get()) {
                selectedListItem.get().setCurrencyId(selectedCurrency.get().getId());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Price> callback) {
        Price newPrice = new Price();
        // Requires a selected bundle and currency, since both ids are read without null checks.
        newPrice.setBundleId(selectedBundle.get().getId());
        newPrice.setPrice(price.get());
        newPrice.setCurrencyId(selectedCurrency.get().getId());

        ZalvoTorApp.context().getNetworkModule().create(newPrice, getTag(), callback);

        // The form is reset right after the create call returns, without waiting for the callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // The amount is reset to zero rather than null, and the currency is kept, so PriceView's
        // null-price check alone does not disable Create after a reset.
        price.set(BigDecimal.ZERO);
    }
}
