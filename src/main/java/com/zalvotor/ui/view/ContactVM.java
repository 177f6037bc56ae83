package com.zalvotor.ui.view;

import com.zalvotor.model.dto.Contact;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Holds the editable contact fields for a form and writes them back into a Contact when asked.
 */
public class ContactVM implements ViewModel {
  private final StringProperty additionalInfo = new SimpleStringProperty();
  private final StringProperty emailAddress = new SimpleStringProperty();
  private final StringProperty phoneNumber = new SimpleStringProperty();

  private final ObjectProperty<Contact> contact = new SimpleObjectProperty<>();

  /**
   * Call once, before contactProperty is set. A contact set earlier is not copied into the fields,
   * and a second call adds a second listener.
   */
  public void initializeData() {
    // Each new contact copies its values into the fields, so typing in the form changes only the
    // fields until getContact is called.
    this.contact.addListener((observable, oldValue, newValue) -> {
      // Fires only on change, so setting the same contact again does not reload the fields.
      if (newValue != null) {
        additionalInfo.set(newValue.getAdditionalInfo());
        emailAddress.set(newValue.getEmailAddress());
        phoneNumber.set(newValue.getPhoneNumber());
      }
      else {
        // Clearing resets the text fields to empty strings.
        additionalInfo.set("");
        emailAddress.set("");
        phoneNumber.set("");
      }
    });
  }

  /**
   * Writes the field values into the bound contact, or into a new one if none is set, so the bound
   * instance is changed in place.
   */
  public Contact getContact() {
    var contact = this.contact.get();
    if (contact == null) {
      // The new contact is not stored, so each call without a bound contact returns a different
      // instance.
      contact = new Contact();
    }
    contact.setAdditionalInfo(this.additionalInfo.get());
    contact.setEmailAddress(this.emailAddress.get());
    contact.setPhoneNumber(this.phoneNumber.get());

    return contact;
  }

  public StringProperty additionalInfoProperty() {
    return additionalInfo;
  }

  public StringProperty emailAddressProperty() {
    return emailAddress;
  }

  public StringProperty phoneNumberProperty() {
    return phoneNumber;
  }

  public ObjectProperty<Contact> contactProperty() {
    return contact;
  }

  /**
   * Setting null makes the listener registered in initializeData clear the fields.
   */
  void clearFormData() {
    // If no contact is set, the property does not change, and the fields keep their text.
    contact.set(null);
  }
}
