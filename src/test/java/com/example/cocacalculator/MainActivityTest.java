/*
 * Robolectric tests drive MainActivity through its views: typing into fields, clicking buttons,
 * laying out list rows and picking dialog items. They check what appears on screen and what the
 * shared HistoryManager singleton saved. Each test empties the history and points the panel URL at
 * a closed local port. The helpers run queued main-looper work after each action, because the
 * activity posts scrolls and adapter updates.
 */
package com.example.cocacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HistoryManager history;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The profile dialog pings the panel: a closed local port stands for "no panel".
        System.setProperty("cocacalculator.api_base_url", "http://127.0.0.1:9");
        // The same singleton the activity uses, emptied so entries from earlier tests don't leak
        // in.
        history = HistoryManager.getInstance(RuntimeEnvironment.getApplication());
        history.clearAllHistory();
    }

    @After
    public void tearDown() {
        // Later tests then fall back to the URL from the build configuration.
        System.clearProperty("cocacalculator.api_base_url");
    }

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs create, start and resume, and idle() then runs the tasks those posted.
        activity = c.setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as the posts made in loadCalculation and
        // calculate.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    private View row(int listId, int position) {
        RecyclerView rv = list(listId);
        // Rows exist only after an explicit measure and layout. The height is left unbounded so
        // every row is laid out and findViewByPosition can return any of them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv.getLayoutManager().findViewByPosition(position);
    }

    private void addPeople(String count) {
        type(R.id.etPeopleCount, count);
        click(R.id.btnAddPeople);
    }

    private void addLibras(int position, String name, int... libras) {
        View row = row(R.id.recyclerViewPeople, position);
        EditText etName = row.findViewById(R.id.etPersonName);
        // Focusing and then clearing focus stores the name, as it does in the app.
        etName.requestFocus();
        etName.setText(name);
        etName.clearFocus();
        for (int libra : libras) {
            // The row is fetched again on each pass, since adding pounds re-binds it.
            row = row(R.id.recyclerViewPeople, position);
            ((EditText) row.findViewById(R.id.etLibras)).setText(String.valueOf(libra));
            // The add button is pressed with a single ACTION_DOWN touch event, not performClick.
            row.findViewById(R.id.btnAddLibra).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            idle();
        }
    }

    private CalculationHistory current() {
        // Returns the saved entry for the current id, or null if there is none.
        return history.findCalculationById(history.getCurrentCalculationId());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void harvestIsNamedPricedAndPaidInTheChosenCurrency() {
        start(null);
        View bob = activity.findViewById(R.id.btnBolivianos);
        // Bolivianos is selected by default; after tapping dollars its button shows as unselected.
        assertEquals(R.drawable.btn_currency_selected, shadowOf(bob.getBackground()).getCreatedFromResId());
        click(R.id.btnDolares);
        assertEquals(R.drawable.btn_currency_unselected, shadowOf(bob.getBackground()).getCreatedFromResId());

        type(R.id.etCalculationName, "Lote Norte");
        type(R.id.etPriceFor12, "5");
        addPeople("2");
        // Ana has 20 + 10 = 30 lbs. The second harvester gets no pounds and keeps the default
        // name.
        addLibras(0, "Ana", 20, 10);
        click(R.id.btnCalculate);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.resultsCard).getVisibility());
        assertEquals(2, list(R.id.recyclerViewResults).getAdapter().getItemCount());
        View first = row(R.id.recyclerViewResults, 0);
        assertEquals("Ana", text(first, R.id.tvResultPersonName));
        assertEquals("30 lbs", text(first, R.id.tvResultPersonLibras));
        // 30 / 12 × 5 = 12.5, fractions kept.
        assertEquals("$12.50", text(first, R.id.tvResultPersonPayment));
        // A harvester with no pounds still gets a result row.
        assertEquals("Cosechador 2", text(row(R.id.recyclerViewResults, 1), R.id.tvResultPersonName));

        CalculationHistory saved = current();
        assertEquals("Lote Norte", saved.getNombre());
        assertEquals("USD", saved.getCurrency());
        // The total is Ana's 12.5 alone, since the other harvester adds 0.
        assertEquals(12.5, saved.getTotalCost(), 1e-9);
        assertEquals(Arrays.asList(20, 10), saved.getPeople().get(0).getLibras());
    }

    @Test
    public void calculateRejectsABadPriceOrNoPounds() {
        start(null);
        addPeople("1");
        // Each bad price is caught before the check for pounds.
        for (String price : new String[]{"", "0", "-3", "abc"}) {
            type(R.id.etPriceFor12, price);
            click(R.id.btnCalculate);
            assertEquals("Ingresa un precio válido por 12 libras", ShadowToast.getTextOfLatestToast());
        }
        type(R.id.etPriceFor12, "60");
        click(R.id.btnCalculate);
        assertEquals("Agrega libras a al menos un cosechador", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.resultsCard).getVisibility());
        assertNull(current());
        // A rejected calculation saves nothing.
        assertTrue(history.loadCalculations().isEmpty());
    }

    @Test
    public void harvestersAreAddedSearchedAndRemovedAfterConfirmation() {
        start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyPeopleState).getVisibility());
        for (String bad : new String[]{"0", "-2", "dos"}) {
            addPeople(bad);
            assertEquals("Ingresa un número válido de cosechadores", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, list(R.id.recyclerViewPeople).getAdapter().getItemCount());

        addPeople("3");
        assertEquals(3, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyPeopleState).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearch).getVisibility());
        // The number column is 1-based: the third row shows "3".
        assertEquals("3", text(row(R.id.recyclerViewPeople, 2), R.id.tvPersonNumber));

        addLibras(1, "Juan", 12);
        assertEquals("Total: 12 lbs", text(row(R.id.recyclerViewPeople, 1), R.id.tvPersonTotal));
        // The lowercase query still finds "Juan", so the filter ignores case.
        type(R.id.etSearch, "juan");
        idle();
        assertEquals(1, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        // The row keeps its number in the whole list.
        assertEquals("2", text(row(R.id.recyclerViewPeople, 0), R.id.tvPersonNumber));
        type(R.id.etSearch, "");
        idle();

        row(R.id.recyclerViewPeople, 0).findViewById(R.id.btnRemovePerson).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the confirmation keeps all three rows.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        row(R.id.recyclerViewPeople, 0).findViewById(R.id.btnRemovePerson).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        // After the first row is removed, Juan moves from position 1 to 0.
        assertEquals("Juan", ((EditText) row(R.id.recyclerViewPeople, 0).findViewById(R.id.etPersonName)).getText().toString());
    }

    @Test
    public void recalculatingUpdatesTheSameEntryAndPaidMarksAreSaved() {
        start(null);
        type(R.id.etPriceFor12, "60");
        addPeople("1");
        // 24 lbs at 60 per 12 gives 120 before the recalculation.
        addLibras(0, "Ana", 24);
        click(R.id.btnCalculate);
        long id = history.getCurrentCalculationId();

        row(R.id.recyclerViewResults, 0).findViewById(R.id.btnPaymentStatus).performClick();
        idle();
        assertTrue(current().getPeople().get(0).isPaid());
        assertEquals("✓ PAGADO", text(row(R.id.recyclerViewResults, 0), R.id.btnPaymentStatus));

        // 12 more lbs make 36, so the recalculated total is 36 / 12 × 60 = 180.
        addLibras(0, "Ana", 12);
        click(R.id.btnCalculate);
        assertEquals(id, history.getCurrentCalculationId());
        assertEquals(1, history.loadCalculations().size());
        assertEquals(180.0, current().getTotalCost(), 1e-9);
        // The mark survives the recalculation.
        assertTrue(current().getPeople().get(0).isPaid());
    }

    @Test
    public void resultsAreSharedAsWhatsAppTextOrPdf() {
        start(null);
        click(R.id.btnShare);
        assertEquals("Primero calcula los resultados", ShadowToast.getTextOfLatestToast());

        type(R.id.etCalculationName, "Lote Sur");
        type(R.id.etPriceFor12, "60");
        addPeople("1");
        addLibras(0, "Ana", 30);
        click(R.id.btnCalculate);
        click(R.id.btnShare);
        // Item 0 of the share dialog is the WhatsApp text and item 1 is the PDF.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // 30 lbs at 60 gives 150, shown in bolivianos since that is the default currency.
        assertTrue(body, body.contains("Lote Sur") && body.contains("[30] = 30 lbs") && body.contains("Bs 150.00"));

        click(R.id.btnShare);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The PDF path starts with the prefix passed to PdfGenerator.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("📄 PDF generado: Calculadora_Coca_"));
    }

    @Test
    public void clearEmptiesTheFormAndNewCalculationForgetsTheEntry() {
        start(null);
        type(R.id.etCalculationName, "Lote");
        type(R.id.etPriceFor12, "60");
        addPeople("1");
        addLibras(0, "Ana", 12);
        click(R.id.btnCalculate);
        long id = history.getCurrentCalculationId();

        click(R.id.btnClear);
        assertEquals("", ((EditText) activity.findViewById(R.id.etPriceFor12)).getText().toString());
        assertEquals(0, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.resultsCard).getVisibility());
        // Clearing keeps the link to the saved entry.
        assertEquals(id, history.getCurrentCalculationId());

        click(R.id.btnNewCalculation);
        assertEquals(-1, history.getCurrentCalculationId());
        // The saved entry itself stays in the history.
        assertNotNull(history.findCalculationById(id));
    }

    @Test
    public void floatingMenuOpensHistoryCalculatorAndProfile() {
        start(null);
        // The menu must be open before its buttons are clicked.
        click(R.id.fabMain);
        click(R.id.fabHistory);
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.fabCalculator);
        assertEquals(CalculatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.fabInfo);
        Dialog profile = ShadowDialog.getLatestDialog();
        assertTrue(profile.isShowing());
        assertNotNull(profile.findViewById(R.id.btnSocialWeb));
    }

    @Test
    public void savedHarvestOpensForEditingAndACurrentOneOnAPlainStart() {
        // Ana is paid with 12 + 12 lbs and Luis is unpaid with 6. Both are saved at 62.5 USD as a
        // new entry.
        Person ana = new Person(1L, "Ana", Arrays.asList(12, 12), true);
        Person luis = new Person(2L, "Luis", Arrays.asList(6), false);
        CalculationHistory saved = history.saveCalculationAutomatic("Lote Este", 62.5, "USD",
                Arrays.asList(ana, luis), -1);

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("action", "edit_calculation").putExtra("calculation_id", saved.getId());
        start(edit);
        assertEquals("Lote Este", ((EditText) activity.findViewById(R.id.etCalculationName)).getText().toString());
        // A fractional price keeps its decimals in the field.
        assertEquals("62.5", ((EditText) activity.findViewById(R.id.etPriceFor12)).getText().toString());
        assertEquals(R.drawable.btn_currency_selected,
                shadowOf(activity.findViewById(R.id.btnDolares).getBackground()).getCreatedFromResId());
        assertEquals(2, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        // Only the person saved as paid shows the badge.
        assertEquals(View.VISIBLE, row(R.id.recyclerViewPeople, 0).findViewById(R.id.layoutPaidBadge).getVisibility());
        assertEquals(View.GONE, row(R.id.recyclerViewPeople, 1).findViewById(R.id.layoutPaidBadge).getVisibility());
        assertEquals(saved.getId(), history.getCurrentCalculationId());

        // A "new harvest" from the history reaches the open screen through onNewIntent.
        activity.onNewIntent(new Intent().putExtra("action", "new_calculation"));
        idle();
        assertEquals(0, list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        assertEquals(-1, history.getCurrentCalculationId());

        // A plain start with a current id set resumes that entry.
        history.setCurrentCalculationId(saved.getId());
        start(null);
        List<Person> shown = history.findCalculationById(saved.getId()).getPeople();
        assertEquals(shown.size(), list(R.id.recyclerViewPeople).getAdapter().getItemCount());
        assertEquals("Lote Este", ((EditText) activity.findViewById(R.id.etCalculationName)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
