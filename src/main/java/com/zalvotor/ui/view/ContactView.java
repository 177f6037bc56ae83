/*
 * FXML view for contact details whose initialize binds the additional info, email and phone text
 * fields both ways to the view model's properties, then calls the view model's initializeData.
 */
package com.zalvotor.ui.view;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class ContactView implements FxmlView<ContactVM> {

  @FXML private TextField additionalInfo;
  @FXML private TextField emailAddress;
  @FXML private TextField phoneNumber;

  @InjectViewModel private ContactVM viewModel;

  @FXML public void initialize() {
    this.additionalInfo.textProperty().bindBidirectional(viewModel.additionalInfoProperty());
    this.emailAddress.textProperty().bindBidirectional(viewModel.emailAddressProperty());
    this.phoneNumber.textProperty().bindBidirectional(viewModel.phoneNumberProperty());

    viewModel.initializeData();
  }

  public ContactVM getViewModel() {
    return this.viewModel;
  }

  /**
   * Resetting the form is left entirely to the view model's clearFormData.
   */
  public void resetForm() {
    this.viewModel.clearFormData();
  }
}
