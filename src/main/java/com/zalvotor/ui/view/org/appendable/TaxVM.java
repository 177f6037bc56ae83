package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.appendable.Tax;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * View model for the tax of a bundle: one percentage, e.g. 20 for 20 %.
 */
public class TaxVM extends AppendableVM<Tax> implements ViewModel {
    /**
     * Boxed so that null can mean no value, which disables create in TaxView.
     */
    private final ObjectProperty<Double> tax = new SimpleObjectProperty<>();

    public ObjectProperty<Double> taxProperty() { return tax; }

    @Override
    public void initializeData() {
        super.initializeData();
        // Selecting a row copies its percentage into the form; deselecting keeps it.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                tax.set(newValue.getTax());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.TAX;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Tax updateAndGetSelectedItem() {
        // With no selection nothing is written and null is returned; a null percentage is stored
        // as 0 by the DTO.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setTax(tax.get());
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Tax> callback) {
        Tax newTax = new Tax();
        // Requires a selected bundle, or this throws.
        newTax.setBundleId(selectedBundle.get().getId());
        // After clearFormData this is 0, so an untouched form creates a 0 % entry.
        newTax.setTax(tax.get());

        ZalvoTorApp.context().getNetworkModule().create(newTax, getTag(), callback);

        // Clears right after sending, before any result from the callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Resets to zero rather than null, so create stays enabled by the tax check.
        tax.set(0d);
    }
}
