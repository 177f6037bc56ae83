/*
 * Shows a Customer by name and finds a typed name again in the org module's customer list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.util.StringConverter;

public class CustomerStringConverter extends StringConverter<Customer> {
  @Override public String toString(Customer customer) {
    return customer != null ? customer.getName() : null;
  }

  /**
   * Matching is exact after trimming the input, so "acme" does not find "Acme"; the first match
   * wins and no match gives null.
   */
  @Override public Customer fromString(String s) {
    return ZalvoTorApp.context().getOrgModule().getCustomerList().stream()
        .filter(customer -> customer.getName().equals(s.trim())).findFirst()
        .orElse(null);
  }
}
