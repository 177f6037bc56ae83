/*
 * Shows a TransactionCategory by name and converts a typed name back by searching the org module's
 * transaction category list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.setting.TransactionCategory;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.util.StringConverter;

public class TransactionCategoryStringConverter extends StringConverter<TransactionCategory> {
  @Override public String toString(TransactionCategory category) {
    return category != null ? category.getName() : null;
  }

  /**
   * Trims the input and returns the first category whose name equals it exactly, or null.
   */
  @Override public TransactionCategory fromString(String s) {
    return ZalvoTorApp.context().getOrgModule().getTransactionCategoryList().stream()
        .filter(category -> category.getName().equals(s.trim())).findFirst()
        .orElse(null);
  }
}
