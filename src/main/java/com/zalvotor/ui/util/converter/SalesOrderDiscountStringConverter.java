/*
 * Formats BigDecimal discounts for a sales order item table cell, and parses typed text into an
 * amount. A trailing "%" or "/" turns the number into an amount computed from the row's item,
 * using its bundle's single unit value.
 */
package com.zalvotor.ui.util.converter;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.sales.SalesOrderItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.util.StringConverter;

public class SalesOrderDiscountStringConverter extends StringConverter<BigDecimal> {

  private final DecimalFormat format;
  private final TableCell<SalesOrderItem, BigDecimal> tableCell;
  private final ObservableList<Bundle> bundleList;

  /**
   * The cell gives access to the row's SalesOrderItem and the bundle list supplies unit sizes.
   */
  public SalesOrderDiscountStringConverter(TableCell<SalesOrderItem, BigDecimal> tableCell,
                                           ObservableList<Bundle> bundleList) {
    this.tableCell = tableCell;
    this.bundleList = bundleList;

    // Space grouping and dot decimals whatever the system locale; the pattern shows at least two
    // and at most nine decimals with half-up rounding, e.g. 1234.5 shows as "1 234.50".
    var symbols = new DecimalFormatSymbols(Locale.US);
    symbols.setGroupingSeparator(' ');
    symbols.setDecimalSeparator('.');
    this.format = new DecimalFormat("#,###,###,##0.00#######", symbols);
    this.format.setRoundingMode(RoundingMode.HALF_UP);
  }

  @Override public BigDecimal fromString(String value) {
    if (value == null) return null;
    // Drops every character except digits, dots and minus signs, so "1 250.50" becomes "1250.50"
    // and the suffix is checked on the trimmed original text.
    String digits = value.replaceAll("[^\\d.-]", "");
    String trimmed = value.trim();

    // What is left may still be no number, such as "." or "1.2.3": that gives null, as in the
    // other converters.
    if (!digits.isEmpty() && digits.matches("-?(\\d+\\.?\\d*|\\.\\d+)")) {
      var decimal = new BigDecimal(digits);
      // "%" means a percentage of the item total, "/" means an amount per unit
      if (trimmed.endsWith("%") || trimmed.endsWith("/")) {
        var item = tableCell.getTableRow().getItem();
        var bundle = getBundle(item.getBundleId());
        // Without a bundle the unit size is 1, so the order quantity equals the item's measurement
        // unit value.
        var singleUnitQuantity = bundle == null ? 1.0 : bundle.getSingleUnitValue().doubleValue();
        var orderUnitQuantity = BigDecimal.valueOf(item.getMeasurementUnitValue().doubleValue() / singleUnitQuantity);

        if (trimmed.endsWith("%")) {
          // e.g. price 10, unit value 6, bundle unit 2 gives quantity 3; "12.5%" gives 10 × 3 ×
          // 12.5 / 100 = 3.75, rounded to two decimals.
          return item.getPrice()
              .multiply(orderUnitQuantity)
              .multiply(decimal)
              .divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        }
        else if (trimmed.endsWith("/")) {
          // e.g. "0.5/" with quantity 3 gives 1.5, with no rounding applied.
          return decimal.multiply(orderUnitQuantity);
        }
      }
      return decimal;
    }
    return null;
  }

  @Override
  public String toString(BigDecimal decimal) {
    // Null shows as an empty string rather than null, so a cell with no discount renders blank.
    return decimal == null ? "" : format.format(decimal);
  }

  /**
   * Returns the first bundle with that id, or null.
   */
  private Bundle getBundle(String id) {
    return bundleList.stream()
        .filter(bundle -> bundle.getId().equals(id))
        .findFirst().orElse(null);
  }
}
