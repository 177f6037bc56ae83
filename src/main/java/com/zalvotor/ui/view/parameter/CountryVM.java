/*
 * Edits countries held in the parameter module's list. A selected country fills the code and name
 * properties, `updateAndGetSelectedItem` copies edits back into that object, and `create`
 * assembles a new `Country` from the form and hands it to the network module with the PARAMETER
 * tag. `initializeData` must be called once first, since it registers the only listener linking
 * selection to form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Country;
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

public class CountryVM implements ViewModel, DTOListVM<Country> {

    private final StringProperty countryCode = new SimpleStringProperty();
    private final StringProperty countryName = new SimpleStringProperty();
    private final ObjectProperty<Country> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty countryCodeProperty() {
        return countryCode;
    }

    public StringProperty countryNameProperty() {
        return countryName;
    }

    public ObjectProperty<Country> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // Only non-null selections update the form, so deselecting leaves the old country's
            // code and name showing.
            if (newValue != null) {
                countryCode.setValue(newValue.getCountryCode());
                countryName.setValue(newValue.getCountryName());
            }
        });
    }

    @Override
    public ObservableList<Country> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getCountryList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.COUNTRY;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public Country getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public Country updateAndGetSelectedItem() {
        // The change is made in place on the selected list object and that object is returned.
        // This is null when no country is selected.
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.getValue().setCountryCode(countryCode.getValue());
            selectedListItem.getValue().setCountryName(countryName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<Country> callback) {
        Country country = new Country();
        country.setCountryCode(countryCode.getValue());
        country.setCountryName(countryName.getValue());
        ZalvoTorApp.context().getNetworkModule().create(country, getTag(), callback);
        // The form is reset only after the DTO has taken its values, so the request still carries
        // what was typed.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        countryCode.setValue("");
        countryName.setValue("");
    }
}
