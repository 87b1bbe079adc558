/*
 * Runs the harvest screen. The user enters a name, a price per 12 pounds and a currency, adds
 * harvesters, and adds pounds to each one through the PeopleAdapter callbacks. calculate() then
 * builds one CalculationResult per person and saves the form through HistoryManager. The people
 * list is shared with PeopleAdapter and the results list with ResultsAdapter, so each change to a
 * list is followed by an adapter notify or rebind. The current-calculation id kept by
 * HistoryManager links the saves: saveCalculation passes it in and stores the returned id, and
 * startNewCalculation clears it. At start, the launching intent decides whether to start fresh,
 * open a saved entry or resume the current one.
 */
package com.example.cocacalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Pantalla de cosecha: nombre, precio por 12 libras, moneda, cosechadores con sus libras y los
 * resultados. Cada cálculo se guarda en el historial; el id del cálculo actual lo guarda
 * HistoryManager, así un nuevo cálculo actualiza la misma entrada.
 */
public class MainActivity extends AppCompatActivity implements PeopleAdapter.OnPersonInteractionListener {

    private EditText etCalculationName, etPriceFor12, etPeopleCount, etSearch, etSearchResults;
    private Button btnBolivianos, btnDolares;
    private View layoutSearch, emptyPeopleState, resultsCard;
    private RecyclerView recyclerViewPeople, recyclerViewResults;
    private NestedScrollView nestedScrollView;
    private FloatingActionButton fabMain, fabHistory, fabCalculator, fabInfo;
    /**
     * True while the three secondary buttons are shown. Only openFabMenu and closeFabMenu change
     * it, and toggleFabMenu reads it to choose between them.
     */
    private boolean fabMenuOpen = false;

    /** La misma lista la usa PeopleAdapter, que también quita de ella. */
    private final List<Person> people = new ArrayList<>();
    /**
     * Rebuilt in calculate() with one entry per person, in the same order as people. It is the
     * list object handed to every ResultsAdapter.
     */
    private final List<CalculationResult> results = new ArrayList<>();
    /**
     * Either "BOB" or "USD". Only setCurrency writes it, and it is read when saving and when a
     * results adapter is created.
     */
    private String currency = "BOB";

    private PeopleAdapter peopleAdapter;
    private ResultsAdapter resultsAdapter;
    private HistoryManager historyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        historyManager = HistoryManager.getInstance(this);

        etCalculationName = findViewById(R.id.etCalculationName);
        etPriceFor12 = findViewById(R.id.etPriceFor12);
        etPeopleCount = findViewById(R.id.etPeopleCount);
        etSearch = findViewById(R.id.etSearch);
        etSearchResults = findViewById(R.id.etSearchResults);
        btnBolivianos = findViewById(R.id.btnBolivianos);
        btnDolares = findViewById(R.id.btnDolares);
        layoutSearch = findViewById(R.id.layoutSearch);
        emptyPeopleState = findViewById(R.id.emptyPeopleState);
        resultsCard = findViewById(R.id.resultsCard);
        recyclerViewPeople = findViewById(R.id.recyclerViewPeople);
        nestedScrollView = findViewById(R.id.nestedScrollView);

        peopleAdapter = new PeopleAdapter(people, this);
        recyclerViewPeople.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewPeople.setAdapter(peopleAdapter);

        recyclerViewResults = findViewById(R.id.recyclerViewResults);
        recyclerViewResults.setLayoutManager(new LinearLayoutManager(this));
        // The results adapter has to exist before handleIntent runs, because loadCalculation calls
        // clearForm, which calls resultsAdapter.updateResults.
        bindResults();

        btnBolivianos.setOnClickListener(v -> setCurrency("BOB"));
        btnDolares.setOnClickListener(v -> setCurrency("USD"));
        findViewById(R.id.btnAddPeople).setOnClickListener(v -> addPeople());
        findViewById(R.id.btnCalculate).setOnClickListener(v -> calculate());
        findViewById(R.id.btnShare).setOnClickListener(v -> showShareOptions());
        findViewById(R.id.btnClear).setOnClickListener(v -> {
            clearForm();
            showToast("Formulario limpiado");
        });
        findViewById(R.id.btnNewCalculation).setOnClickListener(v -> startNewCalculation());
        // afterTextChanged also fires on the setText("") calls in clearForm and calculate, so
        // clearing a box also resets its filter.
        etSearch.addTextChangedListener(watcher(q -> peopleAdapter.filter(q)));
        etSearchResults.addTextChangedListener(watcher(q -> resultsAdapter.filter(q)));

        setupFloatingMenu();
        // Sets the default button backgrounds; a loaded calculation may then switch them to USD.
        setCurrency("BOB");
        // This runs last, so every view and adapter it may touch is already set up.
        handleIntent(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After this, later getIntent() calls return the newest intent rather than the one that
        // launched the activity.
        setIntent(intent);
        // With firstStart false, an intent without an action leaves the form and the current id
        // untouched.
        handleIntent(intent, false);
    }

    /**
     * "new_calculation" empieza de cero, "edit_calculation" abre el cálculo "calculation_id". Un
     * inicio normal retoma el cálculo actual; una vuelta sin acción deja la pantalla como está.
     */
    private void handleIntent(Intent intent, boolean firstStart) {
        // A null intent, as in a plain Robolectric start, gives a null action and falls through to
        // the resume branch.
        String action = intent != null ? intent.getStringExtra("action") : null;
        if ("new_calculation".equals(action)) {
            startNewCalculation();
        } else if ("edit_calculation".equals(action)) {
            // A missing extra yields -1, which loadCalculation treats as nothing to load.
            loadCalculation(intent.getLongExtra("calculation_id", -1));
        } else if (firstStart) {
            loadCalculation(historyManager.getCurrentCalculationId());
        }
    }

    private void loadCalculation(long id) {
        // -1 means there is no calculation; an id with no saved entry also ends as null.
        CalculationHistory calc = id != -1 ? historyManager.findCalculationById(id) : null;
        if (calc == null) {
            // When nothing is found, the form is left as it is and only the empty or list views
            // are synced.
            updatePeopleState();
            return;
        }
        // Clearing first stops the loaded people from joining any already on screen, and it hides
        // the old results card.
        clearForm();
        // Later saves now update this entry instead of creating a new one.
        historyManager.setCurrentCalculationId(calc.getId());
        etCalculationName.setText(calc.getNombre());
        double price = calc.getPriceFor12();
        // Whole prices drop the ".0": 60.0 is shown as "60", while 62.5 stays "62.5".
        etPriceFor12.setText(price == Math.floor(price)
                ? String.valueOf((long) price) : String.valueOf(price));
        // Any stored currency other than "USD" is shown as bolivianos.
        setCurrency("USD".equals(calc.getCurrency()) ? "USD" : "BOB");
        if (calc.getPeople() != null) {
            for (Person p : calc.getPeople()) people.add(new Person(p));
        }
        // No typed libras are restored while the saved harvesters are bound.
        peopleAdapter.setLoadingFromHistory(true);
        peopleAdapter.updatePeople(people);
        recyclerViewPeople.post(() -> peopleAdapter.setLoadingFromHistory(false));
        updatePeopleState();
    }

    private void setCurrency(String code) {
        currency = code;
        // Any code other than "BOB" highlights the dollar button.
        boolean bob = "BOB".equals(code);
        btnBolivianos.setBackgroundResource(bob ? R.drawable.btn_currency_selected : R.drawable.btn_currency_unselected);
        btnDolares.setBackgroundResource(bob ? R.drawable.btn_currency_unselected : R.drawable.btn_currency_selected);
    }

    private void addPeople() {
        String text = etPeopleCount.getText().toString();
        // The tests show "0", "-2" and "dos" are rejected here, so count is positive below.
        if (!CocaCalculatorUtils.isValidInteger(text)) {
            showToast("Ingresa un número válido de cosechadores");
            return;
        }
        int count = CocaCalculatorUtils.parseInt(text, 0);
        // New people go to the end of the shared list, and the adapter is told only how many were
        // appended.
        for (int i = 0; i < count; i++) people.add(new Person());
        peopleAdapter.notifyPeopleAdded(count);
        etPeopleCount.setText("");
        CocaCalculatorUtils.hideKeyboard(this, etPeopleCount);
        updatePeopleState();
    }

    private void updatePeopleState() {
        boolean empty = people.isEmpty();
        emptyPeopleState.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerViewPeople.setVisibility(empty ? View.GONE : View.VISIBLE);
        // The search box is hidden while there is no one to search.
        layoutSearch.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * This is a linear search by id. It returns null if the person was already removed, and every
     * caller ignores null.
     */
    private Person findPerson(long personId) {
        for (Person p : people) {
            if (p.getId() == personId) return p;
        }
        return null;
    }

    private void refreshPerson(long personId) {
        // The adapter position can differ from the index in people while a search filter is
        // active, and it is -1 when the row is filtered out. In that case nothing is re-bound.
        int pos = peopleAdapter.getPositionById(personId);
        if (pos != -1) peopleAdapter.notifyItemChanged(pos);
    }

    // PeopleAdapter.OnPersonInteractionListener
    @Override
    public void onPersonRemove(long personId) {
        // Any text typed into that row is dropped before the row itself goes away, then the empty
        // state is synced.
        peopleAdapter.removePendingInput(personId);
        peopleAdapter.removePersonById(personId);
        updatePeopleState();
    }

    @Override
    public void onLibraAdd(long personId, int libra) {
        Person person = findPerson(personId);
        if (person == null) return;
        // The pounds are stored on the shared Person object, and only that person's row is
        // re-bound.
        person.addLibra(libra);
        refreshPerson(personId);
    }

    @Override
    public void onLibraRemove(long personId, int libraIndex) {
        Person person = findPerson(personId);
        if (person == null) return;
        person.removeLibra(libraIndex);
        refreshPerson(personId);
    }

    @Override
    public void onPersonNameChanged(long personId, String newName) {
        Person person = findPerson(personId);
        // No re-bind here, because the new name is already showing in the field being edited.
        if (person != null) person.setName(newName);
    }

    private void calculate() {
        // Losing focus stores a name that is still being typed.
        View focused = getCurrentFocus();
        if (focused != null) focused.clearFocus();

        String priceText = etPriceFor12.getText().toString();
        // The tests show that "", "0", "-3" and "abc" all fail this check.
        if (!CocaCalculatorUtils.isValidNumber(priceText)) {
            showToast("Ingresa un precio válido por 12 libras");
            return;
        }
        // Only one person needs pounds. People with none still get a result row below, with 0
        // pounds and 0 payment.
        if (!CocaCalculatorUtils.hasAnyPersonWithLibras(people)) {
            showToast("Agrega libras a al menos un cosechador");
            return;
        }
        double price = CocaCalculatorUtils.parseDouble(priceText, 0);
        results.clear();
        for (int i = 0; i < people.size(); i++) {
            Person person = people.get(i);
            int total = person.getTotalLibras();
            // Payment is total / 12.0 × price. For example, 30 lbs at 5 gives 2.5 × 5 = 12.5.
            // Dividing by the int 12 would truncate to 2 and give 10. The index i is passed along
            // with each result.
            results.add(new CalculationResult(person, total, (total / 12.0) * price, i));
        }
        // This setText fires the watcher on the old adapter. The adapter built next starts from
        // the full list.
        etSearchResults.setText("");
        bindResults();
        resultsCard.setVisibility(View.VISIBLE);
        // Saving comes after the results are built, so the entry holds the pounds just used.
        saveCalculation();
        // The scroll is posted so it runs after layout has placed resultsCard and getTop() is set.
        nestedScrollView.post(() -> nestedScrollView.smoothScrollTo(0, resultsCard.getTop()));
    }

    /** A new adapter each time, since the adapter keeps the currency it was made with. */
    private void bindResults() {
        resultsAdapter = new ResultsAdapter(results, currency);
        resultsAdapter.setOnPaymentStatusChangeListener((result, isPaid) -> {
            // The adapter only flags the row; the person keeps the mark so it is saved.
            result.getPerson().setPaid(isPaid);
            // Every person row is refreshed because person rows show the paid badge too.
            peopleAdapter.notifyDataSetChanged();
            // Each toggle is saved right away, so the mark survives leaving the screen.
            saveCalculation();
        });
        recyclerViewResults.setAdapter(resultsAdapter);
    }

    /** Crea la entrada o actualiza la actual, con sus marcas de pago. */
    private void saveCalculation() {
        // The price is read again from the text field and falls back to 0 if it does not parse.
        double price = CocaCalculatorUtils.parseDouble(etPriceFor12.getText().toString(), 0);
        CalculationHistory saved = historyManager.saveCalculationWithPaymentStates(
                etCalculationName.getText().toString(), price, currency, people,
                historyManager.getCurrentCalculationId());
        // Keeping the returned id means the next calculate or payment toggle updates this same
        // entry.
        historyManager.setCurrentCalculationId(saved.getId());
    }

    private void showShareOptions() {
        // Sharing needs a visible results card and reads the saved entry, not the form. Edits made
        // since the last save are not shared.
        CalculationHistory calc = resultsCard.getVisibility() == View.VISIBLE
                ? historyManager.findCalculationById(historyManager.getCurrentCalculationId()) : null;
        if (calc == null) {
            showToast("Primero calcula los resultados");
            return;
        }
        ShareUtils.showShareDialog(this, new ShareUtils.ShareActionHandler() {
            @Override
            public void onWhatsApp() {
                ShareUtils.shareWhatsApp(MainActivity.this, ShareUtils.generateShareText(calc),
                        "Resultados de Cosecha - " + calc.getDisplayName());
            }

            @Override
            public void onGeneratePdf() {
                // A null path means generation failed, and PdfGenerator.getLastError() supplies
                // the message shown.
                String filePath = PdfGenerator.generateAndSharePdf(MainActivity.this,
                        "Calculadora_Coca", CalculationDetailActivity.pdfDataOf(calc));
                showToast(filePath != null ? "📄 PDF generado: " + filePath
                        : "Error al generar PDF: " + PdfGenerator.getLastError());
            }
        });
    }

    /**
     * The current id is left alone, so calculating again after a clear still updates the same
     * history entry.
     */
    private void clearForm() {
        etCalculationName.setText("");
        etPriceFor12.setText("");
        etPeopleCount.setText("");
        etSearch.setText("");
        etSearchResults.setText("");
        setCurrency("BOB");
        people.clear();
        results.clear();
        // Pending per-row input is dropped before the adapter rebinds to the emptied list.
        peopleAdapter.clearPendingInputs();
        peopleAdapter.updatePeople(people);
        resultsAdapter.updateResults(results);
        resultsCard.setVisibility(View.GONE);
        updatePeopleState();
    }

    private void startNewCalculation() {
        clearForm();
        // Only the link to the entry is dropped; the saved entry stays in the history.
        historyManager.clearCurrentCalculationId();
    }

    private interface QueryListener {
        void onQuery(String query);
    }

    /**
     * Adapts TextWatcher to one callback that receives the full text after each change.
     */
    private static TextWatcher watcher(QueryListener listener) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { listener.onQuery(s.toString()); }
        };
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Menú flotante
    private void setupFloatingMenu() {
        fabMain = findViewById(R.id.fabMain);
        fabHistory = findViewById(R.id.fabHistory);
        fabCalculator = findViewById(R.id.fabCalculator);
        fabInfo = findViewById(R.id.fabInfo);

        fabMain.setOnClickListener(v -> toggleFabMenu());
        fabHistory.setOnClickListener(v -> {
            closeFabMenu();
            startActivity(new Intent(this, HistoryActivity.class));
        });
        fabCalculator.setOnClickListener(v -> {
            closeFabMenu();
            startActivity(new Intent(this, CalculatorActivity.class));
        });
        fabInfo.setOnClickListener(v -> {
            closeFabMenu();
            // openSocialLink handles whatever link the user picks in the profile dialog.
            ProfileDialog.show(this, this::openSocialLink);
        });
    }

    private void openSocialLink(String url) {
        try {
            // If no installed app can handle the link, startActivity throws. The catch turns that
            // into a toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showToast(getString(R.string.no_browser_app));
        }
    }

    private void toggleFabMenu() {
        if (fabMenuOpen) closeFabMenu(); else openFabMenu();
    }

    private void openFabMenu() {
        fabMenuOpen = true;
        // Rotating the main button by 45° marks the menu as open; closeFabMenu turns it back to 0.
        fabMain.animate().rotation(45f).start();
        // Each button animates from its resting spot to its own offset: one straight up, one
        // diagonal, one to the left.
        revealFab(fabInfo, 0f, -dpToPx(96));
        revealFab(fabCalculator, -dpToPx(68), -dpToPx(68));
        revealFab(fabHistory, -dpToPx(96), 0f);
    }

    private void closeFabMenu() {
        fabMenuOpen = false;
        fabMain.animate().rotation(0f).start();
        hideFab(fabInfo);
        hideFab(fabCalculator);
        hideFab(fabHistory);
    }

    private void revealFab(FloatingActionButton fab, float translateX, float translateY) {
        // The button starts invisible at 40% size and grows into place over 250 ms.
        fab.setVisibility(View.VISIBLE);
        fab.setAlpha(0f);
        fab.setScaleX(0.4f);
        fab.setScaleY(0.4f);
        fab.animate().translationX(translateX).translationY(translateY)
                .alpha(1f).scaleX(1f).scaleY(1f).setDuration(250).start();
    }

    private void hideFab(FloatingActionButton fab) {
        // The button shrinks back to its origin in 150 ms. Setting it GONE at the end keeps a
        // transparent button from taking clicks.
        fab.animate().translationX(0f).translationY(0f)
                .alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(150)
                .withEndAction(() -> fab.setVisibility(View.GONE)).start();
    }

    private int dpToPx(int dp) {
        // Scales dp by screen density and truncates to int: 96 dp at density 2.0 gives 192 px, and
        // 68 dp at 1.5 gives 102 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
