/*
 * Static BigDecimal helpers for stock line money. Each quantity is scaled by the ratio of the
 * line's measurement unit value to the bundle's single unit value, and a percentage tax can then
 * be added. calculateAmountWithTax chains calculatePrice and calculateTax.
 */
package com.zalvotor.model.dto.org.util;

import com.zalvotor.model.dto.org.Bundle;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceCalculator {

    /**
     * Adds to the running total cost the unit price times the unit ratio; for example, measurement
     * 6 over single unit 2 is 3, so a price of 4.50 adds 13.50.
     */
    public static BigDecimal calculateCost(WarehouseIn whi, Bundle purchaseUnit, BigDecimal purchaseUnitPrice) {
        return whi.getTotalCost().add(
                purchaseUnitPrice.multiply(
                        BigDecimal.valueOf(whi.getMeasurementUnitValue() / purchaseUnit.getSingleUnitValue())
                )
        );
    }

    public static BigDecimal calculatePrice(WarehouseOut who, Bundle purchaseUnit) {
        // The discount is subtracted once from the scaled line total, not per unit.
        return who.getPrice().multiply(
                BigDecimal.valueOf(who.getMeasurementUnitValue() / purchaseUnit.getSingleUnitValue())
        ).subtract(who.getDiscount());
    }

    public static BigDecimal calculateAmountWithTax(WarehouseOut who, Bundle purchaseUnit) {
        // Tax is computed on the price after the discount.
        BigDecimal price = calculatePrice(who, purchaseUnit);
        BigDecimal tax = calculateTax(who, price);

        return price.add(tax);
    }

    public static BigDecimal calculateTax(WarehouseOut who, BigDecimal price) {
        return calculateTax(who.getTaxRate(), price);
    }

    // taxRate is a percentage
    public static BigDecimal calculateTax(Double taxRate, BigDecimal amount) {
        if ( taxRate <= 0)
            return BigDecimal.ZERO;

        // Divides by 100 at scale 16, HALF_UP, before multiplying. For example, 250 at rate 20
        // gives 2.5 × 20 = 50, with trailing zeros.
        return (amount.divide(BigDecimal.valueOf(100L),
                       16, RoundingMode.HALF_UP)
                      .multiply(
                              BigDecimal.valueOf(taxRate)));
    }

    public static BigDecimal calculatePrice( BigDecimal price, Double measurementUnitValue, Bundle purchaseUnit) {
        return price.multiply(BigDecimal.valueOf(measurementUnitValue / purchaseUnit.getSingleUnitValue()) );
    }

}
