/*
 * Keeps the history of saved calculations in memory and persists it as a JSON array in
 * SharedPreferences, together with the id of the calculation currently being edited. A single
 * instance is built through getInstance. The list starts as null and is read from preferences on
 * first use, either on a background thread through ensureLoadedAsync or synchronously by the
 * methods that need it. Save methods compute totals from the people, update an existing
 * calculation or insert a new one at the front, trim to the limit and queue a write on one
 * background executor. Statistics, filtering, export and import all read or replace the same
 * in-memory list.
 */
package com.example.cocacalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Clase para gestionar el historial de cálculos
 * Maneja el almacenamiento, recuperación y operaciones CRUD de los cálculos guardados
 */
public class HistoryManager {
    private static final String PREFS_NAME = "coca_calculator_history";
    private static final String CALCULATIONS_KEY = "calculations";
    private static final String CURRENT_CALCULATION_ID_KEY = "current_calculation_id";

    /**
     * Volatile together with the synchronized getInstance, so a thread sees a fully built
     * instance.
     */
    private static volatile HistoryManager instance;
    /**
     * One worker thread, so queued writes run one after another in the order they were submitted
     * and an older snapshot does not overwrite a newer one.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /**
     * True while a background load started by ensureLoadedAsync is running; it stops a second load
     * thread from starting.
     */
    private volatile boolean loadingAsync = false;
    /**
     * Callbacks waiting for the background load; the whole list is swapped out when the load ends,
     * so a queued callback runs in one batch.
     */
    private static CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final Handler uiRunner = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs;
    private Gson gson;
    /**
     * Null until loaded; the in-memory list that reads and saves work on.
     */
    private List<CalculationHistory> calculations;
    /**
     * -1 means no current calculation; read from preferences in the constructor and written back
     * on each change.
     */
    private long currentCalculationId = -1;

    // Cache global de app-context para evitar fugas
    private static SharedPreferences appPrefs;
    private static Gson appGson;

    /**
     * New calculations are inserted at index 0, so trimming to this size drops the entries at the
     * end, the oldest.
     */
    private static final int MAX_CALCULATIONS = 500;

    /**
     * Reads the static appPrefs and appGson, so it may only run after getInstance has set them.
     */
    private HistoryManager() {
        this.prefs = appPrefs;
        this.gson = appGson;
        this.currentCalculationId = prefs.getLong(CURRENT_CALCULATION_ID_KEY, -1);
    }

    public static synchronized HistoryManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            // Uses the application context, so the preferences do not hold on to an activity.
            appPrefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            appGson = new Gson();
            instance = new HistoryManager();
        }
        return instance;
    }

    /**
     * Returns the live list without loading it; null until a load has finished.
     */
    public List<CalculationHistory> getCachedCalculations() {
        return calculations;
    }

    public void ensureLoadedAsync(@Nullable Runnable onReady) {
        // Already loaded: the callback runs right away on the calling thread instead of being
        // posted.
        if (calculations != null) {
            if (onReady != null) onReady.run();
            return;
        }
        if (onReady != null) listeners.add(onReady);
        // A load is already running; the callback just queued will run when it ends.
        if (loadingAsync) return;
        loadingAsync = true;

        new Thread(() -> {
            try {
                ensureLoaded(); // aquí NO toques UI
            } catch (Exception e) {
                Log.e("CocaCalculator", "Error al cargar historial", e);
            }
            // Callbacks are posted even when the load failed, in which case getCachedCalculations
            // can still return null.
            loadingAsync = false;
            List<Runnable> toNotify = listeners;
            // The batch is detached before it is posted, so a callback added afterwards is not run
            // as part of it.
            listeners = new CopyOnWriteArrayList<>();
            uiRunner.post(() -> {
                for (Runnable r : toNotify) {
                    // Each callback is isolated, so one that throws does not stop the rest.
                    try { r.run(); } catch (Exception ignored) {}
                }
            });
        }, "historial-cache").start();
    }

    /**
     * Synchronized with loadCalculations, so the background load never replaces a list that a
     * save on the main thread has already loaded and changed.
     */
    private synchronized void ensureLoaded() {
        if (calculations == null) loadCalculations();
    }

    /**
     * Guarda automáticamente un cálculo, actualizando el existente si se indica su ID
     */
    public CalculationHistory saveCalculationAutomatic(String nombre, double priceFor12,
                                                       String currency, List<Person> people,
                                                       long existingCalculationId) {
        // Loads first so the insert below works on the stored list rather than on null.
        ensureLoaded();

        int totalLibras = 0;
        for (Person person : people) {
            totalLibras += person.getTotalLibras();
        }
        // 12.0 keeps the division in floating point: 30 pounds at 24 per 12 gives 30 / 12.0 = 2.5
        // units times 24 = 60.0, while integer division would give 2 units and 48.
        double totalCost = (totalLibras / 12.0) * priceFor12;

        // -1 means no existing calculation; an id that is not found also falls through to creating
        // a new entry.
        if (existingCalculationId != -1) {
            CalculationHistory existing = findCalculationById(existingCalculationId);
            if (existing != null) {
                existing.forceUpdateCalculation(nombre, priceFor12, currency, people, totalLibras, totalCost);
                saveCalculations();
                return existing;
            }
        }

        CalculationHistory newCalculation = new CalculationHistory(nombre, priceFor12, currency, people, totalLibras, totalCost);
        // Inserted at the front so the list stays newest first, which the trimming relies on.
        calculations.add(0, newCalculation);
        recortarHistorial();
        saveCalculations();
        return newCalculation;
    }

    private void recortarHistorial() {
        if (calculations != null && calculations.size() > MAX_CALCULATIONS) {
            // Keeps a copy of the first 500 entries: with 501 entries, the one at index 500 is
            // dropped. Copying detaches the result from the old list that subList views.
            calculations = new ArrayList<>(calculations.subList(0, MAX_CALCULATIONS));
        }
    }

    /**
     * Actualiza un cálculo existente preservando estados de pago
     */
    public CalculationHistory saveCalculationWithPaymentStates(String nombre, double priceFor12,
                                                               String currency, List<Person> people,
                                                               long existingCalculationId) {
        // Same totals as saveCalculationAutomatic; only the update path differs, using
        // updateCalculationWithPaymentStates instead of forceUpdateCalculation.
        int totalLibras = 0;
        for (Person person : people) {
            totalLibras += person.getTotalLibras();
        }
        double totalCost = (totalLibras / 12.0) * priceFor12;

        if (existingCalculationId != -1) {
            CalculationHistory existing = findCalculationById(existingCalculationId);
            if (existing != null) {
                existing.updateCalculationWithPaymentStates(nombre, priceFor12, currency, people, totalLibras, totalCost);
                saveCalculations();
                return existing;
            }
        }
        // No existing calculation was found, so this creates a new one the same way an automatic
        // save does.
        return saveCalculationAutomatic(nombre, priceFor12, currency, people, existingCalculationId);
    }

    /**
     * Cargar todos los cálculos desde SharedPreferences
     */
    public synchronized List<CalculationHistory> loadCalculations() {
        // A missing key reads as an empty array, so a first run loads an empty history.
        String json = prefs.getString(CALCULATIONS_KEY, "[]");
        Type type = new TypeToken<List<CalculationHistory>>(){}.getType();
        calculations = gson.fromJson(json, type);
        // Covers parsing that yields null rather than a list.
        if (calculations == null) calculations = new ArrayList<>();
        // The caller gets a copy; changing it does not change the stored history.
        return new ArrayList<>(calculations);
    }

    /**
     * Guardar todos los cálculos en SharedPreferences (asíncrono)
     */
    private void saveCalculations() {
        if (calculations == null) return;
        // The list is copied on the calling thread so later changes do not alter what this write
        // serializes; the calculations inside are the same objects.
        final List<CalculationHistory> snapshot = new ArrayList<>(calculations);
        saveExecutor.execute(() -> {
            try {
                String json = gson.toJson(snapshot);
                // apply writes preferences asynchronously; errors during serialization are only
                // logged.
                prefs.edit().putString(CALCULATIONS_KEY, json).apply();
            } catch (Exception e) {
                Log.e("CocaCalculator", "Error al guardar historial", e);
            }
        });
    }

    /**
     * Buscar cálculo por ID
     */
    public CalculationHistory findCalculationById(long id) {
        if (calculations == null) loadCalculations();
        // Linear search that loads the list first if needed; returns the first match, or null if
        // no calculation has the id.
        for (CalculationHistory calc : calculations) {
            if (calc.getId() == id) return calc;
        }
        return null;
    }

    /**
     * Eliminar un cálculo por ID
     */
    public boolean deleteCalculation(long id) {
        if (calculations == null) loadCalculations();
        // Removes every entry with the id; the write and the current-id reset happen only when
        // something was removed.
        boolean removed = calculations.removeIf(calc -> calc.getId() == id);
        if (removed) {
            saveCalculations();
            if (currentCalculationId == id) clearCurrentCalculationId();
        }
        return removed;
    }

    /**
     * Estadísticas del historial
     */
    public HistoryStats getHistoryStats() {
        if (calculations == null) loadCalculations();
        int total = calculations.size();
        double totalRevenue = 0;
        int totalLibrasAllTime = 0;
        for (CalculationHistory calc : calculations) {
            totalRevenue += calc.getTotalCost();
            totalLibrasAllTime += calc.getTotalLibras();
        }
        // Totals across all stored calculations; an empty history gives 0, 0.0 and 0.
        return new HistoryStats(total, totalRevenue, totalLibrasAllTime);
    }

    public void clearAllHistory() {
        ensureLoaded();
        // Clears the list in place and persists the empty list, then forgets the current
        // calculation as well.
        calculations.clear();
        saveCalculations();
        clearCurrentCalculationId();
    }

    public void setCurrentCalculationId(long calculationId) {
        this.currentCalculationId = calculationId;
        // Memory is updated at once; the preference write via apply happens in the background.
        prefs.edit().putLong(CURRENT_CALCULATION_ID_KEY, calculationId).apply();
    }

    public void clearCurrentCalculationId() {
        this.currentCalculationId = -1;
        prefs.edit().remove(CURRENT_CALCULATION_ID_KEY).apply();
    }

    public long getCurrentCalculationId() { return currentCalculationId; }

    public boolean hasValidDataToSave(String priceFor12, List<Person> people) {
        if (priceFor12 == null || priceFor12.trim().isEmpty()) return false;
        try {
            // Price must parse as a number after trimming and be above zero: "  12.5 " passes,
            // while "0", "-3" and "abc" fail.
            double precio = Double.parseDouble(priceFor12.trim());
            if (precio <= 0) return false;
        } catch (NumberFormatException e) {
            return false;
        }
        // At least one person is also required.
        if (people == null || people.isEmpty()) return false;
        return true;
    }

    public CalculationHistory forceAutoSave(String nombre, double priceFor12,
                                            String currency, List<Person> people,
                                            long existingCalculationId) {
        int totalLibras = 0;
        for (Person person : people) {
            totalLibras += person.getTotalLibras();
        }
        double totalCost = (totalLibras / 12.0) * priceFor12;

        // Same steps as saveCalculationAutomatic, except that the list is loaded only after the
        // lookup; findCalculationById loads it anyway when needed.
        if (existingCalculationId != -1) {
            CalculationHistory existing = findCalculationById(existingCalculationId);
            if (existing != null) {
                existing.forceUpdateCalculation(nombre, priceFor12, currency, people, totalLibras, totalCost);
                saveCalculations();
                return existing;
            }
        }

        ensureLoaded();
        CalculationHistory newCalculation = new CalculationHistory(nombre, priceFor12, currency, people, totalLibras, totalCost);
        calculations.add(0, newCalculation);
        recortarHistorial();
        saveCalculations();
        return newCalculation;
    }

    public void debugCurrentState() {
    }

    public PaymentStats getGlobalPaymentStats() {
        if (calculations == null) loadCalculations();
        int totalPeople = 0;
        int totalPaid = 0;

        // Counts every person in every calculation; a calculation with a null people list adds
        // nothing. Two calculations with 3 and 2 people, 4 of them paid, give 4 of 5.
        for (CalculationHistory calc : calculations) {
            if (calc.getPeople() != null) {
                for (Person person : calc.getPeople()) {
                    totalPeople++;
                    if (person.isPaid()) totalPaid++;
                }
            }
        }
        return new PaymentStats(totalPaid, totalPeople);
    }

    public List<CalculationHistory> getCalculationsByPaymentStatus(boolean showOnlyPaid, boolean showOnlyPending) {
        if (calculations == null) loadCalculations();
        List<CalculationHistory> filtered = new ArrayList<>();
        for (CalculationHistory calc : calculations) {
            CalculationHistory.PaymentStats stats = calc.getPaymentStats();
            // The else-if chain adds each calculation at most once. With both flags false every
            // calculation is kept; with both true, a calculation taken by the paid branch is not
            // checked against the pending one.
            if (showOnlyPaid && stats.allPaid()) filtered.add(calc);
            else if (showOnlyPending && (stats.nonePaid() || stats.pending > 0)) filtered.add(calc);
            else if (!showOnlyPaid && !showOnlyPending) filtered.add(calc);
        }
        return filtered;
    }

    /**
     * Exportar historial
     */
    public String exportHistoryAsJson() {
        if (calculations == null) loadCalculations();
        // Serializes the live list, loading it first if needed.
        return gson.toJson(calculations);
    }

    public boolean importHistoryFromJson(String json) {
        try {
            Type type = new TypeToken<List<CalculationHistory>>(){}.getType();
            // Parse errors are caught below and make the method return false, leaving the current
            // history unchanged.
            List<CalculationHistory> importedCalculations = gson.fromJson(json, type);
            if (importedCalculations != null) {
                // The imported list replaces the whole history rather than merging with it, and is
                // trimmed to the limit before being written; the current calculation id is left as
                // it is.
                calculations = importedCalculations;
                recortarHistorial();
                saveCalculations();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ================== Clases de apoyo ==================
    public static class HistoryStats {
        public final int totalCalculations;
        public final double totalRevenue;
        public final int totalLibras;

        public HistoryStats(int totalCalculations, double totalRevenue, int totalLibras) {
            this.totalCalculations = totalCalculations;
            this.totalRevenue = totalRevenue;
            this.totalLibras = totalLibras;
        }

        public double getAverageRevenuePerCalculation() {
            // Returns 0 for an empty history instead of dividing by zero.
            return totalCalculations > 0 ? totalRevenue / totalCalculations : 0;
        }

        public double getAverageLibrasPerCalculation() {
            // Cast to double so 7 pounds over 2 calculations gives 3.5 rather than 3.
            return totalCalculations > 0 ? (double) totalLibras / totalCalculations : 0;
        }
    }

    public static class PaymentStats {
        public final int paid;
        public final int total;
        public final int pending;

        public PaymentStats(int paid, int total) {
            this.paid = paid;
            this.total = total;
            // Derived once in the constructor: 3 paid of 4 gives 1 pending.
            this.pending = total - paid;
        }

        /**
         * Requires total above zero, so a calculation with no people is not counted as all paid.
         */
        public boolean allPaid() { return paid == total && total > 0; }
        public boolean nonePaid() { return paid == 0; }
        public double getPaymentPercentage() { return total > 0 ? ((double) paid / total) * 100 : 0; }
        public String getStatusText() {
            // Checked first because nonePaid is also true when total is 0.
            if (total == 0) return "Sin datos";
            if (allPaid()) return "Todo pagado";
            if (nonePaid()) return "Todo pendiente";
            // For example, 3 of 4 paid gives "3/4 pagados (75.0%)"; String.format uses the default
            // locale, so the decimal mark can differ by device.
            return paid + "/" + total + " pagados (" + String.format("%.1f%%", getPaymentPercentage()) + ")";
        }
    }
}
