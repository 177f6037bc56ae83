/*
 * Keeps an address form's fields as JavaFX properties and syncs them with an Address held in the
 * address property. Once initializeData has registered its listener, setting address copies its
 * fields into the properties, or blanks them for null. getAddress works the other way, writing the
 * properties into that Address or into a new one. initializeData must run before the first address
 * is set, or that change is not copied into the fields.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class AddressVM implements ViewModel {
  private final StringProperty street = new SimpleStringProperty();
  private final StringProperty streetNumber = new SimpleStringProperty();
  private final StringProperty additionalInfo = new SimpleStringProperty();
  private final StringProperty zipCode = new SimpleStringProperty();
  private final StringProperty city = new SimpleStringProperty();
  private final ObjectProperty<Country> selectedCountry = new SimpleObjectProperty<>();
  private final ObjectProperty<Double> latitude = new SimpleObjectProperty<>();
  private final ObjectProperty<Double> longitude = new SimpleObjectProperty<>();

  /**
   * The Address being edited; null stands for a new address.
   */
  private final ObjectProperty<Address> address = new SimpleObjectProperty<>();

  /**
   * The listener fires only when the value changes, so setting the same Address again does not
   * reload edited fields.
   */
  public void initializeData() {
    this.address.addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        street.set(newValue.getStreet());
        streetNumber.set(newValue.getStreetNumber());
        additionalInfo.set(newValue.getAdditionalInfo());
        zipCode.set(newValue.getZipCode());
        city.set(newValue.getCity());
        // The Address holds only a country id, so it is resolved to a Country object through the
        // parameter module for the selection.
        selectedCountry.set(parameterModule().getCountry(newValue.getCountryId()));
        latitude.set(newValue.getLatitude());
        longitude.set(newValue.getLongitude());
      }
      else {
        // Null clears the text fields to empty strings and the coordinates to 0.0; the selected
        // country keeps its value.
        street.set("");
        streetNumber.set("");
        additionalInfo.set("");
        zipCode.set("");
        city.set("");
        latitude.set(0.0);
        longitude.set(0.0);
      }
    });
  }

  /**
   * Writes into the Address currently held, so the caller gets that same instance changed in
   * place; a new Address is made only when none is held.
   */
  public Address getAddress() {
    var address = this.address.get();
    if (address == null) {
      address = new Address();
    }
    address.setStreet(this.street.get());
    address.setStreetNumber(this.streetNumber.get());
    address.setAdditionalInfo(this.additionalInfo.get());
    address.setZipCode(this.zipCode.get());
    address.setCity(this.city.get());
    // A country must be selected before this call; with no selection this line throws a
    // NullPointerException.
    address.setCountryId(this.selectedCountry.get().getId());
    address.setLatitude(this.latitude.get());
    address.setLongitude(this.longitude.get());

    return address;
  }

  public StringProperty streetProperty() {
    return street;
  }

  public StringProperty streetNumberProperty() {
    return streetNumber;
  }

  public StringProperty additionalInfoProperty() {
    return additionalInfo;
  }

  public StringProperty zipCodeProperty() {
    return zipCode;
  }

  public StringProperty cityProperty() {
    return city;
  }

  public ObjectProperty<Country> selectedCountryProperty() {
    return selectedCountry;
  }

  public ObjectProperty<Double> latitudeProperty() {
    return latitude;
  }

  public ObjectProperty<Double> longitudeProperty() {
    return longitude;
  }

  public ObjectProperty<Address> addressProperty() {
    return address;
  }

  ObservableList<Country> getCountryList() {
    return parameterModule().getCountryList();
  }

  ParameterModule parameterModule() {
    return ZalvoTorApp.context().getParameterModule();
  }

  /**
   * Setting null runs the listener's clearing branch, but only if an address was held; if it was
   * already null nothing is reset.
   */
  void clearFormData() {
    address.set(null);
  }
}
