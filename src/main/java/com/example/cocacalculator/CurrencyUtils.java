/*
 * Currency helpers with a private constructor, so they are used only statically. formatCurrency
 * writes BOB and USD with fixed prefixes and other codes through the locale's currency format,
 * falling back to "amount code" when the code is rejected. A one-argument overload defaults to
 * BOB.
 */
package com.example.cocacalculator;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class CurrencyUtils {

    private CurrencyUtils() {
    }

    public static String formatCurrency(double amount, String currencyCode) {
        if ("BOB".equals(currencyCode)) {
            return String.format(Locale.getDefault(), "Bs %.2f", amount);
        }
        if ("USD".equals(currencyCode)) {
            return String.format(Locale.getDefault(), "$%.2f", amount);
        }

        try {
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(Currency.getInstance(currencyCode));
            return formatter.format(amount);
        } catch (Exception e) {
            return String.format(Locale.getDefault(), "%.2f %s", amount, currencyCode);
        }
    }

    public static String formatCurrency(double amount) {
        return formatCurrency(amount, "BOB");
    }

    public static String getCurrencySymbol(String currencyCode) {
        if ("BOB".equals(currencyCode)) {
            return "Bs";
        }
        if ("USD".equals(currencyCode)) {
            return "$";
        }
        // Other non-null codes come back unchanged, so "EUR" returns "EUR"; only null falls back
        // to "Bs".
        if (currencyCode != null) {
            return currencyCode;
        }
        return "Bs";
    }
}
