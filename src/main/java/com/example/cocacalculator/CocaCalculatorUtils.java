/*
 * Static helpers for the calculator screens: showing and hiding the soft keyboard for a text
 * field, formatting money, validating and parsing typed numbers with fallbacks, and summing libras
 * and costs over Person and CalculationResult lists. Also includes small string helpers.
 * CalculationStats bundles totals and per-person averages, computed once in its constructor from a
 * result list.
 */
package com.example.cocacalculator;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class CocaCalculatorUtils {

    /**
     * Does nothing on a null context or view; otherwise closes the keyboard for the window that
     * holds the view.
     */
    public static void hideKeyboard(Context context, EditText view) {
        if (context == null || view == null) return;
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, EditText view) {
        if (context == null || view == null) return;
        // Focus comes first because showSoftInput acts on the focused view.
        view.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * BOB and USD get fixed prefixes with two decimals in the default locale, so 12.5 BOB gives
     * "Bs 12.50". Other codes use the locale's currency format. A code Currency rejects, such as
     * "XYZ", lands in the catch and gives "12.50 XYZ".
     */
    public static String formatCurrency(double amount, String currencyCode) {
        try {
            if ("BOB".equals(currencyCode)) {
                return String.format(Locale.getDefault(), "Bs %.2f", amount);
            }
            if ("USD".equals(currencyCode)) {
                return String.format(Locale.getDefault(), "$%.2f", amount);
            }
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(Currency.getInstance(currencyCode));
            return formatter.format(amount);
        } catch (Exception e) {
            return String.format(Locale.getDefault(), "%.2f %s", amount, currencyCode);
        }
    }

    /**
     * Only strictly positive values pass, after trimming; "0", "-3", "abc" and blank text return
     * false.
     */
    public static boolean isValidNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            double value = Double.parseDouble(text.trim());
            return value > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidInteger(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            // Decimals such as "2.5" and values outside int range fail parseInt and so return
            // false.
            int value = Integer.parseInt(text.trim());
            return value > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Text must not be null: trim would throw NullPointerException, and only NumberFormatException
     * is caught.
     */
    public static double parseDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String text, int defaultValue) {
        try {
            // Same null rule as parseDouble; "3.0" is not an integer and yields defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int calculateTotalLibras(List<Person> persons) {
        int total = 0;
        for (Person person : persons) {
            // An empty list gives 0.
            total += person.getTotalLibras();
        }
        return total;
    }

    public static double calculateTotalCost(List<CalculationResult> results) {
        double total = 0.0;
        for (CalculationResult result : results) {
            total += result.getCost();
        }
        return total;
    }

    public static boolean hasAnyPersonWithLibras(List<Person> persons) {
        for (Person person : persons) {
            // Returns on the first person with at least one libras entry; an empty list gives
            // false.
            if (!person.getLibras().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public static String getDefaultPersonName(int index) {
        // Takes a zero-based index, so 0 gives "Persona1".
        return "Persona" + (index + 1);
    }

    public static String limitString(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        // The ellipsis is added beyond maxLength, so ("Coca-Cola", 4) returns "Coca..." with 7
        // characters.
        return text.substring(0, maxLength) + "...";
    }

    public static String capitalizeFirst(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // The rest is lowercased, so "hELLO" becomes "Hello"; null and empty are returned as they
        // came.
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        try {
            // Unlike isValidNumber, this accepts zero and negatives, so "-2" counts as numeric.
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static CalculationStats generateStats(double priceFor12, List<CalculationResult> results) {
        return new CalculationStats(priceFor12, results);
    }

    /**
     * Public fields are filled once by the constructor. Summing libras 6 and 12 with costs 10 and
     * 20 gives totalLibras 18, averageLibrasPerPerson 9.0 and averageCostPerPerson 15.0. An empty
     * list leaves both averages at 0 instead of dividing by zero.
     */
    public static class CalculationStats {
        public double priceFor12;
        public int totalLibras;
        public double totalCost;
        public int totalPeople;
        public double averageLibrasPerPerson;
        public double averageCostPerPerson;

        public CalculationStats(double price, List<CalculationResult> results) {
            this.priceFor12 = price;
            this.totalPeople = results.size();
            this.totalLibras = 0;
            this.totalCost = 0;

            for (CalculationResult result : results) {
                this.totalLibras += result.getTotalLibras();
                this.totalCost += result.getCost();
            }

            this.averageLibrasPerPerson = totalPeople > 0 ? (double) totalLibras / totalPeople : 0;
            this.averageCostPerPerson = totalPeople > 0 ? totalCost / totalPeople : 0;
        }
    }
}
