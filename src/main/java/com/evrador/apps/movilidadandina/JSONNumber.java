package com.evrador.apps.movilidadandina;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Always uses Locale.US with grouping off, so the output uses '.' decimals and no separators, as
 * JSON needs. For example, format(3.85, 3) gives "3.850".
 */
public class JSONNumber {
    private static NumberFormat numberFormat;
    private static NumberFormat getNumberFormat(int digits) {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance(Locale.US);
            numberFormat.setGroupingUsed(false); // sin agrupación por miles
        }
        // The instance is shared, so the digit count is reset on every call.
        numberFormat.setMinimumFractionDigits(digits);
        numberFormat.setMaximumFractionDigits(digits);
        return numberFormat;
    }
    public static String format(Object number, int digits) {
        return getNumberFormat(digits).format(number);
    }
    public static String format(double number, int digits) {
        return getNumberFormat(digits).format(number);
    }
}
