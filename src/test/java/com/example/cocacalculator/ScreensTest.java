/*
 * Drives the app's screens under Robolectric on a tall w411dp-h1600dp screen, so RecyclerViews lay
 * out many rows at once. Before each test the HistoryManager singleton is emptied and the ping
 * base URL is pointed at a closed local port. Helpers save harvests with distinct ids, press
 * calculator buttons, and collect the history rows currently laid out. They idle the main looper
 * first so pending UI work has landed. Tests cover calculator arithmetic, history paging, search,
 * delete, navigation to detail and edit, WhatsApp sharing, the profile and QR dialogs, and a save
 * that races the manager's background load.
 */
package com.example.cocacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.example.cocacalculator.net.PingClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Calculadora, historial, detalle y diálogos de perfil/QR, abiertos como los abre la app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class ScreensTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private HistoryManager history;

    @Before
    public void reset() {
        // Ningún servidor real: puerto cerrado.
        System.setProperty(PingClient.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        // The manager is a shared singleton. Clearing it before every test makes the counts and
        // order asserted later start from an empty store.
        history = HistoryManager.getInstance(ctx);
        history.clearAllHistory();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Busy-waits until the clock moves past the current millisecond, so consecutive calls never
     * share an id. For example, the 27 saves in historialListaYBusca take at least 27 ms.
     */
    private CalculationHistory save(String name, boolean paid) {
        // El id es la hora en ms: dos cosechas guardadas en el mismo ms tendrían el mismo id.
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) Thread.onSpinWait();
        // The harvest lists are wrapped in ArrayLists, so they are growable, unlike the fixed-size
        // lists from Arrays.asList. Totals are 30 + 18 + 24 = 72 lbs. The paid flag applies only
        // to Juan.
        List<Person> people = Arrays.asList(
                new Person(1, "Juan", new ArrayList<>(Arrays.asList(30, 18)), paid),
                new Person(2, "Rosa", new ArrayList<>(Arrays.asList(24)), false));
        return history.saveCalculationAutomatic(name, 60.0, "BOB", people, -1);
    }

    /**
     * Clicks the ids in order and returns the display text after the last click. The calculator
     * keeps its state between calls, which is why every sequence after the first begins with
     * Clear.
     */
    private static String press(CalculatorActivity calc, int... ids) {
        for (int id : ids) calc.findViewById(id).performClick();
        return ((TextView) calc.findViewById(R.id.tvCalcResult)).getText().toString();
    }

    @Test
    public void calculadoraOpera() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // Digits 1 then 2 make 12, and 12 + 3 gives "15".
        assertEquals("15", press(calc, R.id.btnCalc1, R.id.btnCalc2, R.id.btnCalcPlus,
                R.id.btnCalc3, R.id.btnCalcEquals));
        // Encadenado de izquierda a derecha: 2 + 3 × 4 = 20.
        assertEquals("20", press(calc, R.id.btnCalcClear, R.id.btnCalc2, R.id.btnCalcPlus,
                R.id.btnCalc3, R.id.btnCalcMul, R.id.btnCalc4, R.id.btnCalcEquals));
        // Dividing 5 by 0 shows "Error" rather than a number.
        assertEquals("Error", press(calc, R.id.btnCalcClear, R.id.btnCalc5, R.id.btnCalcDiv,
                R.id.btnCalc0, R.id.btnCalcEquals));
        // Percent turns the typed 50 into 50 / 100 = "0.5".
        assertEquals("0.5", press(calc, R.id.btnCalcClear, R.id.btnCalc5, R.id.btnCalc0,
                R.id.btnCalcPercent));
    }

    private HistoryActivity openHistory() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Filas de cosecha que muestra la lista del historial. */
    private static List<View> rows(HistoryActivity activity) {
        // Only children attached to the RecyclerView are seen, so this reflects what is laid out,
        // not the whole data set. Header and footer children lack tvCalculationName and are
        // skipped.
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerViewHistory);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(R.id.tvCalculationName) != null) rows.add(child);
        }
        return rows;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tvCalculationName)).getText().toString();
    }

    @Test
    public void historialListaYBusca() {
        save("Lote Norte", false);
        save("Lote Sur", false);
        // The two "Lote" harvests are saved first, so they are the oldest of the 27.
        for (int i = 1; i <= 25; i++) save("Chapare " + i, false);
        HistoryActivity activity = openHistory();
        List<View> rows = rows(activity);
        // Number of cards laid out before any search, used later to check that clearing the search
        // restores the list.
        int shown = rows.size();
        assertEquals("Chapare 25", name(rows.get(0)));   // la más nueva primero
        assertEquals("2 cosechadores",
                ((TextView) rows.get(0).findViewById(R.id.tvPeopleCount)).getText().toString());
        assertEquals("72 lbs",
                ((TextView) rows.get(0).findViewById(R.id.tvTotalLibras)).getText().toString());
        // Cabecera, tarjetas ya paginadas y pie: las dos "Lote" aún no están.
        RecyclerView list = activity.findViewById(R.id.recyclerViewHistory);
        // Even counting the header and footer, the adapter holds fewer than the 27 saved harvests,
        // which proves the cards are paged.
        assertTrue(list.getAdapter().getItemCount() < 2 + 25);

        EditText search = activity.findViewById(R.id.etSearchHistory);
        // Surrounding spaces and lowercase still match both "Lote" names. They come back newest
        // first: Sur, saved after Norte, is on top.
        search.setText(" lote ");
        rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("Lote Sur", name(rows.get(0)));
        assertEquals("Lote Norte", name(rows.get(1)));

        search.setText("");
        assertEquals(shown, rows(activity).size());

        search.setText("nada");
        assertTrue(rows(activity).isEmpty());
        // The field is looked up again after an empty result, so the check reads whatever box is
        // on screen now.
        search = activity.findViewById(R.id.etSearchHistory);
        assertEquals("nada", search.getText().toString());   // el término sigue en la caja
        search.setText("");
        assertEquals(shown, rows(activity).size());

        // Refiltrar con otro término también redibuja la lista que se ve.
        HistoryAdapter cards = (HistoryAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(1);
        cards.setSearchTerm("Chapare 25");
        cards.getFilteredSource();
        rows = rows(activity);
        assertEquals(1, rows.size());
        assertEquals("Chapare 25", name(rows.get(0)));
    }

    @Test
    public void guardarMientrasElHistorialCargaNoSePierde() throws Exception {
        // Un gestor recién creado: su carga en segundo plano, ya leído lo guardado, espera a
        // `seguir`.
        Field instance = HistoryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        history = HistoryManager.getInstance(ctx);
        CountDownLatch leyendo = new CountDownLatch(1), seguir = new CountDownLatch(1);
        Field gson = HistoryManager.class.getDeclaredField("gson");
        gson.setAccessible(true);
        // Swaps in a Gson whose factory blocks the "historial-cache" thread on its first type
        // lookup until `seguir` is released. Returning null leaves every type to Gson's normal
        // adapters.
        gson.set(history, new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
            @Override public <T> TypeAdapter<T> create(Gson g, TypeToken<T> type) {
                // The count check means only the first lookup on that thread blocks. Later lookups
                // pass straight through.
                if (Thread.currentThread().getName().equals("historial-cache") && leyendo.getCount() > 0) {
                    leyendo.countDown();
                    try { seguir.await(); } catch (InterruptedException ignored) { }
                }
                return null;
            }
        }).create());

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Waits up to 10 s for the load to reach the block, so the save below surely happens
        // mid-load.
        assertTrue(leyendo.await(10, TimeUnit.SECONDS));
        // Releases the load from another thread after 300 ms, while the test thread is already
        // saving.
        Executors.newSingleThreadScheduledExecutor().schedule(seguir::countDown, 300, TimeUnit.MILLISECONDS);
        CalculationHistory saved = save("Lote Sur", false);   // mientras la carga sigue
        // Joins every live thread named "historial-cache", so the load has finished before
        // anything is asserted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("historial-cache")) t.join();
        }
        // The harvest saved during the load must still be findable and must be the only row shown.
        assertNotNull(history.findCalculationById(saved.getId()));
        List<View> rows = rows(activity);
        assertEquals(1, rows.size());
        assertEquals("Lote Sur", name(rows.get(0)));
    }

    @Test
    public void historialAbreDetalleYEdita() {
        CalculationHistory saved = save("Lote Norte", false);
        HistoryActivity activity = openHistory();
        // The details button must open CalculationDetailActivity with the record under
        // "calculation". Ids are compared rather than objects.
        rows(activity).get(0).findViewById(R.id.btnViewDetails).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculationDetailActivity.class.getName(), details.getComponent().getClassName());
        CalculationHistory passed = (CalculationHistory) details.getSerializableExtra("calculation");
        assertEquals(saved.getId(), passed.getId());

        // Rows are fetched again after the first click. Edit must open MainActivity with action
        // "edit_calculation" and the id, and the history screen must finish.
        rows(activity).get(0).findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit_calculation", edit.getStringExtra("action"));
        assertEquals(saved.getId(), edit.getLongExtra("calculation_id", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historialEliminaConConfirmacion() {
        CalculationHistory keep = save("Lote Norte", false);
        CalculationHistory gone = save("Lote Sur", false);
        HistoryActivity activity = openHistory();
        // Newest first, so "Lote Sur" heads the list.
        View row = rows(activity).get(0);
        assertEquals("Lote Sur", name(row));

        row.findViewById(R.id.btnDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must keep both rows.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, rows(activity).size());

        // The row is looked up again after the dialog before deleting through the positive button.
        row = rows(activity).get(0);
        row.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the confirmed harvest is gone, and the other stays in the store and on screen.
        assertNull(history.findCalculationById(gone.getId()));
        assertNotNull(history.findCalculationById(keep.getId()));
        List<View> rows = rows(activity);
        assertEquals(1, rows.size());
        assertEquals("Lote Norte", name(rows.get(0)));
    }

    @Test
    public void detalleMuestraYCompartePorWhatsApp() {
        // Juan is marked paid and Rosa is not. The result rows appear in saved order, so child 0
        // is Juan.
        CalculationHistory saved = save("Lote Norte", true);
        Intent intent = new Intent(ctx, CalculationDetailActivity.class).putExtra("calculation", saved);
        CalculationDetailActivity detail =
                Robolectric.buildActivity(CalculationDetailActivity.class, intent).setup().get();
        idle();
        assertEquals("Lote Norte", ((TextView) detail.findViewById(R.id.tvDetailTitle)).getText().toString());
        assertEquals("72 lbs", ((TextView) detail.findViewById(R.id.tvSummaryLibras)).getText().toString());
        RecyclerView results = detail.findViewById(R.id.recyclerViewDetailResults);
        // Both pickers fit on the tall screen, so both rows are laid out.
        assertEquals(2, results.getChildCount());
        assertEquals("✓ PAGADO", ((TextView) results.getChildAt(0).findViewById(R.id.btnPaymentStatus)).getText().toString());
        assertEquals("⏳ PENDIENTE", ((TextView) results.getChildAt(1).findViewById(R.id.btnPaymentStatus)).getText().toString());

        detail.findViewById(R.id.btnShare).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 of the share list is WhatsApp. The result must be a plain-text ACTION_SEND
        // carrying the name, a picker and the paid marker.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0); // WhatsApp
        idle();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Lote Norte") && text.contains("Juan") && text.contains("✅ Pagado"));
    }

    @Test
    public void perfilAbreRedesYQr() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // fabMain is clicked before fabProfile, and the profile dialog must then be showing.
        calc.findViewById(R.id.fabMain).performClick();
        calc.findViewById(R.id.fabProfile).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertTrue(profile.isShowing());

        // Each social button starts an ACTION_VIEW on its URL string resource.
        // getNextStartedActivity hands the started intents back one at a time, in order.
        profile.findViewById(R.id.btnSocialFacebook).performClick();
        Intent open = shadowOf(calc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ctx.getString(R.string.url_facebook), open.getDataString());
        profile.findViewById(R.id.btnSocialWhatsapp).performClick();
        assertEquals(ctx.getString(R.string.url_whatsapp),
                shadowOf(calc).getNextStartedActivity().getDataString());

        // Tapping the QR opens a second dialog. Closing it leaves the profile dialog showing until
        // that dialog's own close button is pressed.
        profile.findViewById(R.id.ivDonationQr).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr != profile && qr.isShowing());
        assertNotNull(qr.findViewById(R.id.ivQrLarge));
        qr.findViewById(R.id.btnQrPreviewClose).performClick();
        assertFalse(qr.isShowing());

        profile.findViewById(R.id.btnProfileClose).performClick();
        assertFalse(profile.isShowing());
    }
}
