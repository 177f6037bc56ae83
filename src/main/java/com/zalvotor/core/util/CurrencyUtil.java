package com.zalvotor.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts as "1 234.50": a space groups thousands, a dot separates decimals, HALF_UP
 * rounding, no comma anywhere (CSV export writes the text as it is).
 */
public final class CurrencyUtil {

    private static final int DEFAULT_DECIMAL_DIGITS = 2;

    private CurrencyUtil() {
    }

    /**
     * Two decimal digits; null counts as zero.
     */
    public static String format(final BigDecimal value) {
        return format(value, DEFAULT_DECIMAL_DIGITS);
    }

    /**
     * Null counts as zero, and a value that rounds to zero prints without a minus sign.
     */
    public static String format(final BigDecimal value, final int decimalDigits) {
        // A negative digit count is treated as zero.
        int digits = Math.max(0, decimalDigits);
        // The value is rounded as a BigDecimal before formatting, e.g. 2.345 gives "2.35" and
        // 1234.5 gives "1 234.50".
        BigDecimal rounded = (value != null ? value : BigDecimal.ZERO).setScale(digits, RoundingMode.HALF_UP);
        if (rounded.signum() == 0) {
            rounded = BigDecimal.ZERO.setScale(digits);
        }

        // The separators are set explicitly, so the system locale never changes the output.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator('.');
        // A new format per call: DecimalFormat is not thread-safe.
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(rounded);
    }
}
