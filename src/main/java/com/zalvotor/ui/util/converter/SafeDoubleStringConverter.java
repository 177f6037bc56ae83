package com.zalvotor.ui.util.converter;

import javafx.util.StringConverter;

import java.math.BigDecimal;

/**
 * Converts between text and Double without throwing: blank or malformed text gives null, and a
 * value shows without trailing zeros, e.g. 2.5 or 3.
 */
public class SafeDoubleStringConverter extends StringConverter<Double> {

  @Override public String toString(Double value) {
    // toPlainString avoids exponents, e.g. 1e20 shows as 100000000000000000000.
    return value != null ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() : "";
  }

  @Override public Double fromString(String text) {
    if (text == null || text.isBlank()) return null;
    try {
      // A comma is read as the decimal point, e.g. "2,5" gives 2.5.
      return Double.valueOf(text.trim().replace(',', '.'));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
