/*
 * Runs a four-function calculator screen. Each button click goes through onClick to a handler that
 * edits string state: the current entry, a stored left operand, a pending operator, and a flag for
 * whether the next digit starts a fresh number. Handlers that change this state redraw both text
 * views through updateDisplay. Arithmetic is done in doubles by performOperation and turned back
 * into display text by formatNumber, so between presses the state is held only as strings. A main
 * floating button fans out three secondary buttons that open an info dialog, the history screen,
 * or a new calculation on the main screen.
 */
package com.example.cocacalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class CalculatorActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvExpression;
    private TextView tvResult;
    private FloatingActionButton fabMain;
    private FloatingActionButton fabNewCalc;
    private FloatingActionButton fabHistoryMenu;
    private FloatingActionButton fabProfile;
    /**
     * Whether the three secondary buttons are fanned out; toggleFabMenu reads it to choose between
     * opening and closing.
     */
    private boolean fabMenuOpen = false;

    /**
     * The number being typed or the last result, as display text; it can be "Error", which
     * parseNumber later reads as 0.
     */
    private String currentValue = "0";
    /**
     * Left operand, stored when an operator is pressed and emptied again by equals or clear.
     */
    private String previousValue = "";
    /**
     * One of "+", "-", "×", "÷", or empty when no operation is waiting.
     */
    private String pendingOperator = "";
    /**
     * True at start and after an operator, equals or clear; the next digit or dot then replaces
     * currentValue instead of appending to it.
     */
    private boolean startNewNumber = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);

        // Must come after setContentView, because it looks up the floating buttons in the inflated
        // layout.
        setupFloatingMenu();

        tvExpression = findViewById(R.id.tvCalcExpression);
        tvResult = findViewById(R.id.tvCalcResult);

        int[] digitIds = {
                R.id.btnCalc0, R.id.btnCalc1, R.id.btnCalc2, R.id.btnCalc3, R.id.btnCalc4,
                R.id.btnCalc5, R.id.btnCalc6, R.id.btnCalc7, R.id.btnCalc8, R.id.btnCalc9
        };

        for (int id : digitIds) {
            findViewById(id).setOnClickListener(this);
        }

        findViewById(R.id.btnCalcDot).setOnClickListener(this);
        findViewById(R.id.btnCalcPlus).setOnClickListener(this);
        findViewById(R.id.btnCalcSub).setOnClickListener(this);
        findViewById(R.id.btnCalcMul).setOnClickListener(this);
        findViewById(R.id.btnCalcDiv).setOnClickListener(this);
        findViewById(R.id.btnCalcEquals).setOnClickListener(this);
        findViewById(R.id.btnCalcPercent).setOnClickListener(this);
        findViewById(R.id.btnCalcSign).setOnClickListener(this);
        findViewById(R.id.btnCalcClear).setOnClickListener(this);
        findViewById(R.id.btnCalcBack).setOnClickListener(this);

        // First draw shows "0" on both lines, since no operand or operator is stored yet.
        updateDisplay();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The operator symbols passed here must match the cases in performOperation; an unmatched
        // symbol would make it return the right operand unchanged.
        if (id == R.id.btnCalc0) inputDigit("0");
        else if (id == R.id.btnCalc1) inputDigit("1");
        else if (id == R.id.btnCalc2) inputDigit("2");
        else if (id == R.id.btnCalc3) inputDigit("3");
        else if (id == R.id.btnCalc4) inputDigit("4");
        else if (id == R.id.btnCalc5) inputDigit("5");
        else if (id == R.id.btnCalc6) inputDigit("6");
        else if (id == R.id.btnCalc7) inputDigit("7");
        else if (id == R.id.btnCalc8) inputDigit("8");
        else if (id == R.id.btnCalc9) inputDigit("9");
        else if (id == R.id.btnCalcDot) inputDot();
        else if (id == R.id.btnCalcPlus) setOperator("+");
        else if (id == R.id.btnCalcSub) setOperator("-");
        else if (id == R.id.btnCalcMul) setOperator("×");
        else if (id == R.id.btnCalcDiv) setOperator("÷");
        else if (id == R.id.btnCalcEquals) calculateResult();
        else if (id == R.id.btnCalcPercent) applyPercent();
        else if (id == R.id.btnCalcSign) toggleSign();
        else if (id == R.id.btnCalcClear) clearAll();
        else if (id == R.id.btnCalcBack) backspace();
    }

    private void inputDigit(String digit) {
        if (startNewNumber) {
            currentValue = digit;
            startNewNumber = false;
        } else if (currentValue.equals("0")) {
            currentValue = digit;
        } else {
            currentValue += digit;
        }
        updateDisplay();
    }

    private void inputDot() {
        if (startNewNumber) {
            currentValue = "0.";
            startNewNumber = false;
        } else if (!currentValue.contains(".")) {
            currentValue += ".";
        }
        updateDisplay();
    }

    /**
     * Chains operations. For 2 + 3 ×, the pending "+" with a typed 3 folds into previousValue "5"
     * before "×" is stored. Two operators in a row only swap the operator, because startNewNumber
     * is still true. After equals, the first branch reuses the result as the left operand.
     */
    private void setOperator(String operator) {
        if (pendingOperator.isEmpty()) {
            previousValue = currentValue;
        } else if (!startNewNumber) {
            previousValue = performOperation(previousValue, currentValue, pendingOperator);
        }

        pendingOperator = operator;
        startNewNumber = true;
        updateDisplay();
    }

    private void calculateResult() {
        // Ignored without an operator or before a second operand is typed, so "5 + =" changes
        // nothing.
        if (pendingOperator.isEmpty() || startNewNumber) return;

        currentValue = performOperation(previousValue, currentValue, pendingOperator);
        previousValue = "";
        pendingOperator = "";
        // The result stays in currentValue but the next digit replaces it; an operator instead
        // carries it forward.
        startNewNumber = true;
        updateDisplay();
    }

    private String performOperation(String a, String b, String operator) {
        double left = parseNumber(a);
        double right = parseNumber(b);
        double result;

        switch (operator) {
            case "+":
                result = left + right;
                break;
            case "-":
                result = left - right;
                break;
            case "×":
                result = left * right;
                break;
            case "÷":
                // Division by zero yields the text "Error" directly. Other overflow, such as a
                // product beyond the double range, reaches formatNumber as Infinity and also
                // becomes "Error".
                if (right == 0.0) return "Error";
                result = left / right;
                break;
            default:
                return b;
        }

        return formatNumber(result);
    }

    private void applyPercent() {
        double value = parseNumber(currentValue);
        // Acts on the current entry alone, ignoring any stored operand; "50" becomes "0.5".
        currentValue = formatNumber(value / 100.0);
        updateDisplay();
    }

    private void toggleSign() {
        // Zero is left unsigned so "-0" never appears; otherwise a leading minus is added or
        // removed as text.
        if (currentValue.equals("0") || currentValue.equals("0.")) return;

        if (currentValue.startsWith("-")) {
            currentValue = currentValue.substring(1);
        } else {
            currentValue = "-" + currentValue;
        }
        updateDisplay();
    }

    private void backspace() {
        // Results and just-entered operators cannot be trimmed; only a number being typed can.
        // Removing the last character, as in "12" → "1" → "0", resets to a fresh "0".
        if (startNewNumber) return;

        if (currentValue.length() > 1) {
            currentValue = currentValue.substring(0, currentValue.length() - 1);
        } else {
            currentValue = "0";
            startNewNumber = true;
        }
        updateDisplay();
    }

    private void clearAll() {
        currentValue = "0";
        previousValue = "";
        pendingOperator = "";
        startNewNumber = true;
        updateDisplay();
    }

    /**
     * Any unparsable text, such as "Error" or a bare "-", counts as 0.0.
     */
    private double parseNumber(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private String formatNumber(double value) {
        // NaN and ±Infinity never reach the display as numbers.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "Error";
        }

        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            // Whole numbers print without a fraction, for example 5.0 as "5" and 1e10 as
            // "10000000000" rather than "1.0E10". Adding 0.0 turns -0.0 (0 × -5) into 0, so no
            // "-0" is shown.
            return String.format(Locale.US, "%.0f", value + 0.0);
        }

        // Strip trailing zeros and a dangling decimal point
        String formatted = String.format(Locale.US, "%.10f", value);
        // Values are first rounded to 10 decimals, so 0.1 + 0.2 gives "0.3000000000", which this
        // loop trims to "0.3". The break stops at the point, so zeros left of it survive:
        // "10.0000000000" trims to "10".
        while (formatted.endsWith("0") || formatted.endsWith(".")) {
            if (formatted.endsWith(".")) {
                formatted = formatted.substring(0, formatted.length() - 1);
                break;
            }
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted;
    }

    private void updateDisplay() {
        // The upper line reads "left operator", for example "12 +", and falls back to "0" when
        // nothing is pending.
        String expression = previousValue.isEmpty() ? "" : previousValue;
        if (!pendingOperator.isEmpty()) {
            if (expression.isEmpty()) {
                expression = pendingOperator;
            } else {
                expression += " " + pendingOperator;
            }
        }

        tvExpression.setText(expression.isEmpty() ? "0" : expression);
        tvResult.setText(currentValue);
    }

    private void setupFloatingMenu() {
        fabMain = findViewById(R.id.fabMain);
        fabProfile = findViewById(R.id.fabProfile);
        fabHistoryMenu = findViewById(R.id.fabHistoryMenu);
        fabNewCalc = findViewById(R.id.fabNewCalc);

        // Each secondary button closes the menu before acting. History leaves this screen on the
        // back stack, while new calculation finishes it after starting MainActivity.
        fabMain.setOnClickListener(v -> toggleFabMenu());

        fabProfile.setOnClickListener(v -> {
            closeFabMenu();
            showInfoDialog();
        });

        fabHistoryMenu.setOnClickListener(v -> {
            closeFabMenu();
            Intent intent = new Intent(this, HistoryActivity.class);
            intent.putExtra("from_calculator", true);
            startActivity(intent);
        });

        fabNewCalc.setOnClickListener(v -> {
            closeFabMenu();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "new_calculation");
            startActivity(intent);
            finish();
        });
    }

    private void toggleFabMenu() {
        if (fabMenuOpen) {
            closeFabMenu();
        } else {
            openFabMenu();
        }
    }

    private void openFabMenu() {
        fabMenuOpen = true;
        // The 45° turn of the main button marks the open state, and closeFabMenu turns it back.
        // Offsets are in dp, with negative values moving up or left. Profile goes 96 up, new calc
        // goes 96 left, and history goes 68 on each axis, which is about 96 diagonally, so all
        // three sit on one arc.
        fabMain.animate().rotation(45f).start();

        revealFab(fabProfile, 0f, -dpToPx(96));
        revealFab(fabHistoryMenu, -dpToPx(68), -dpToPx(68));
        revealFab(fabNewCalc, -dpToPx(96), 0f);
    }

    private void closeFabMenu() {
        fabMenuOpen = false;
        fabMain.animate().rotation(0f).start();

        hideFab(fabProfile);
        hideFab(fabHistoryMenu);
        hideFab(fabNewCalc);
    }

    private void revealFab(FloatingActionButton fab, float translateX, float translateY) {
        // The start state is set explicitly, fully transparent at 40% size, so every reveal
        // animates from the same point.
        fab.setVisibility(View.VISIBLE);
        fab.setAlpha(0f);
        fab.setScaleX(0.4f);
        fab.setScaleY(0.4f);
        fab.animate()
                .translationX(translateX)
                .translationY(translateY)
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(250)
                .start();
    }

    private void hideFab(FloatingActionButton fab) {
        fab.animate()
                .translationX(0f)
                .translationY(0f)
                .alpha(0f)
                .scaleX(0.4f)
                .scaleY(0.4f)
                .setDuration(150)
                .withEndAction(() -> fab.setVisibility(View.GONE))
                .start();
    }

    private int dpToPx(int dp) {
        // Truncates toward zero: 96 dp at density 2.625 is 252 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private void showInfoDialog() {
        // Passes openSocialLink as the callback the dialog uses to open a URL.
        ProfileDialog.show(this, this::openSocialLink);
    }

    private void openSocialLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_browser_app, Toast.LENGTH_SHORT).show();
        }
    }
}
