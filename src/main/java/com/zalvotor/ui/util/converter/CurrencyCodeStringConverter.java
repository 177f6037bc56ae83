/*
 * Converts Currency values to their currency code for display, and converts a typed code back by
 * looking it up in the parameter module's currency list.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.ZalvoTorApp;

import javafx.util.StringConverter;

public class CurrencyCodeStringConverter extends StringConverter<Currency> {

  @Override public String toString(Currency currency) {
    return currency != null ? currency.getCurrencyCode() : null;
  }

  /**
   * Trims the input and returns the first currency whose code matches it exactly, or null when
   * none matches.
   */
  @Override public Currency fromString(String s) {
    return ZalvoTorApp.context().getParameterModule().getCurrencyList().stream()
        .filter(currency -> currency.getCurrencyCode().equals(s.trim())).findFirst()
        .orElse(null);
  }
}
