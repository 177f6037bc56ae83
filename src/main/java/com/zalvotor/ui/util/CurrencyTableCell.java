/*
 * Table cell that formats BigDecimal values with CurrencyUtil using a chosen number of decimal
 * digits, two by default.
 */
package com.zalvotor.ui.util;

import com.zalvotor.core.util.CurrencyUtil;

import java.math.BigDecimal;

import javafx.scene.control.TableCell;

public class CurrencyTableCell<S> extends TableCell<S, BigDecimal> {
    private int decimalDigits = 2;

    public CurrencyTableCell() {
    }

    public CurrencyTableCell(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    protected void updateItem(BigDecimal price, boolean empty) {
        super.updateItem(price, empty);
        // Empty rows and null values get null text, so a reused cell does not keep a stale amount.
        setText(!empty && price != null ? CurrencyUtil.format(price, decimalDigits) : null);
        // The check stops the style class from being added again each time the cell is updated.
        if (!getStyleClass().contains("currency-cell")) {
            getStyleClass().add("currency-cell");
        }
    }
}
