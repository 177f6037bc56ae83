/*
 * Shows a Supplier by name and resolves a typed name through the org module's supplier list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.util.StringConverter;

public class SupplierStringConverter extends StringConverter<Supplier> {

  @Override public String toString(Supplier supplier) {
    return supplier != null ? supplier.getName() : null;
  }

  /**
   * Exact name match after trimming the input; the first match is returned, or null.
   */
  @Override public Supplier fromString(String s) {
    return ZalvoTorApp.context().getOrgModule().getSupplierList().stream()
        .filter(supplier -> supplier.getName().equals(s.trim())).findFirst()
        .orElse(null);
  }
}
