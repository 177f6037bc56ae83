package com.zalvotor.ui.util.converter;

import javafx.util.StringConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Shows amounts grouped by spaces with a '.' separator, at least two and at most the given number
 * of fraction digits (two by default), e.g. "1 234.50"; reads them back ignoring the spaces. Text
 * that is no number gives null.
 */
public class BigDecimalFormattedStringConverter extends StringConverter<BigDecimal> {

  private final DecimalFormat format;

  public BigDecimalFormattedStringConverter() {
    this(2);
  }

  public BigDecimalFormattedStringConverter(int decimalDigits) {
    var symbols = new DecimalFormatSymbols(Locale.US);
    symbols.setGroupingSeparator(' ');
    symbols.setDecimalSeparator('.');
    // Groups by three, e.g. 1234567 gives "1 234 567.00".
    format = new DecimalFormat("#,##0", symbols);
    // The minimum is capped so it never exceeds the maximum. E.g. with 4 digits, 1234.5 shows "1
    // 234.50" and 1.23456 shows "1.2346"; with 0, whole numbers.
    format.setMinimumFractionDigits(Math.min(2, decimalDigits));
    format.setMaximumFractionDigits(decimalDigits);
    format.setRoundingMode(RoundingMode.HALF_UP);
  }

  @Override public String toString(BigDecimal value) {
    return value != null ? format.format(value) : "";
  }

  @Override public BigDecimal fromString(String text) {
    if (text == null || text.isBlank()) return null;
    try {
      // A comma is read as the decimal point, so "1,5" gives 1.5.
      return new BigDecimal(text.replace(" ", "").replace(',', '.'));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
