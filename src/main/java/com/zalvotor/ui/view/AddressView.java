package com.zalvotor.ui.view;

import com.zalvotor.model.dto.parameter.Country;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * Binds the address fields to the view model both ways, so edits in either side stay in step.
 */
public class AddressView implements FxmlView<AddressVM> {

  @FXML private TextField street;
  @FXML private TextField streetNumber;
  @FXML private TextField additionalInfo;
  @FXML private TextField zipCode;
  @FXML private TextField city;
  @FXML private ComboBox<Country> country;
  @FXML private TextField latitude;
  @FXML private TextField longitude;

  @InjectViewModel private AddressVM viewModel;

  @FXML public void initialize() {
    // Each text field takes the view model's current value when bound.
    this.street.textProperty().bindBidirectional(viewModel.streetProperty());
    this.streetNumber.textProperty().bindBidirectional(viewModel.streetNumberProperty());
    this.additionalInfo.textProperty().bindBidirectional(viewModel.additionalInfoProperty());
    this.zipCode.textProperty().bindBidirectional(viewModel.zipCodeProperty());
    this.city.textProperty().bindBidirectional(viewModel.cityProperty());
    // The safe converter gives null for text that is not a number instead of throwing.
    this.latitude.textProperty().bindBidirectional(viewModel.latitudeProperty(), new SafeDoubleStringConverter());
    this.longitude.textProperty().bindBidirectional(viewModel.longitudeProperty(), new SafeDoubleStringConverter());

    // The combo shows the view model's own list, so later changes to that list appear without
    // rebinding.
    this.country.setItems(viewModel.getCountryList());
    this.country.setConverter(new StringConverter<Country>() {
      @Override public String toString(Country c) {
        return c != null ? c.getCountryName() : null;
      }

      @Override public Country fromString(String s) {
        // Typed text is matched to a listed country by trimmed name; no match gives null.
        return s == null ? null : country.getItems().stream()
            .filter(c -> s.trim().equals(c.getCountryName())).findFirst().orElse(null);
      }
    });
    // At binding, the view model's country takes the combo's current value; initializeData below
    // sets the real one.
    viewModel.selectedCountryProperty().bindBidirectional(this.country.valueProperty());

    // Runs after the bindings so any values set during initialization show up in the fields.
    viewModel.initializeData();
  }

  public AddressVM getViewModel() {
    return this.viewModel;
  }

  public void resetForm() {
    // The fields follow the view model's reset through the bindings.
    this.viewModel.clearFormData();
  }
}
