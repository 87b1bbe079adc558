/*
 * Shows the saved calculation history as cards in one RecyclerView made from a ConcatAdapter: a
 * header holding the search box and close button, then either an empty-state placeholder or the
 * history list, then a footer. Data comes from HistoryManager's cache, or from an async load when
 * nothing is cached yet. Cards are not added all at once. allCalculations holds the full source
 * and shownCount marks how much of it is in the adapter. A first batch of two is followed by extra
 * batches until the screen is full, and pages of up to ten, added two at a time, follow as the
 * user scrolls near the end. Typing a search replaces the source and restarts paging, and a
 * floating button menu leads to the other screens.
 */
package com.example.cocacalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity implements HistoryAdapter.OnHistoryActionListener {

    private RecyclerView recyclerViewHistory;

    // FABs
    private FloatingActionButton fabMain, fabNewCalculation, fabCalculator, fabInfo;
    private ConcatAdapter concatAdapter;
    private HistoryHeaderAdapter headerAdapter;
    private HistoryEmptyAdapter emptyAdapter;
    private HistoryFooterAdapter footerAdapter;
    /**
     * Starts true to match rebuildConcat(true) in setupRecyclerView, which puts the empty
     * placeholder in first; updateEmptyState compares against this flag.
     */
    private boolean concatShowingEmpty = true;

    // Datos
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Receives cards only through append, in order; its contents always equal allCalculations from
     * 0 to shownCount.
     */
    private HistoryAdapter historyAdapter;
    private HistoryManager historyManager;
    private List<CalculationHistory> allCalculations = new ArrayList<>();

    // LinearLayoutManager compartido
    private LinearLayoutManager layoutManager;

    /**
     * The first batch is small so some cards appear at once; llenarSiNoOcupaPantalla then adds
     * more if the screen is not yet full.
     */
    private static final int FIRST_BATCH_SIZE = 2; // Primera tanda pequeña
    private static final int CHUNK_SIZE = 2; // Tandas pequeñas para progresividad
    private static final int PAGE_SIZE = 10; // Paginación

    // Estado de paginación
    private int shownCount = 0;
    /**
     * Set while a load is in progress so that onResume and a delete confirmation cannot start a
     * second load at the same time.
     */
    private boolean loading = false;
    /**
     * True from the moment a page is scheduled until its last chunk is added, so scroll events
     * during that time do not schedule another page.
     */
    private boolean appending = false;

    private boolean fabMenuOpen = false;

    private boolean cameFromCalculator = false;

    /**
     * A search cannot be fed straight into paging. The whole cache is first pushed through the
     * adapter to get the entries that match, then the adapter is emptied and those entries become
     * the new paging source, starting again from zero.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (historyAdapter == null || recyclerViewHistory == null) return;

            historyAdapter.setSearchTerm(s.toString());
            // Filters the whole saved history, not only the cards paged in so far.
            historyAdapter.updateCalculations(historyManager.getCachedCalculations());
            List<CalculationHistory> filtered = historyAdapter.getFilteredSource();

            historyAdapter.updateCalculations(new ArrayList<>());
            allCalculations = filtered;
            shownCount = 0;
            appending = false;

            if (allCalculations.isEmpty()) {
                updateEmptyState(true);
            } else {
                updateEmptyState(false);
                // Primera tanda pequeña progresiva
                agregarMasTarjetas(FIRST_BATCH_SIZE);
                // Posted so the first batch is laid out before the screen-fill check reads which
                // positions are visible.
                recyclerViewHistory.post(() -> llenarSiNoOcupaPantalla());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Detectar si viene de la Calculadora
        Intent intent = getIntent();
        // Read later by irANuevaCosecha.
        cameFromCalculator = intent != null && intent.getBooleanExtra("from_calculator", false);

        // Any exception while building the screen is printed and the activity closes, instead of
        // staying open half set up.
        try {
            setContentView(R.layout.activity_history);
            initializeViews();
            setupHistoryManager();
            setupRecyclerView();
            setupListeners();
            loadHistoryData();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void initializeViews() {
        try {
            recyclerViewHistory = findViewById(R.id.recyclerViewHistory);
            fabMain = findViewById(R.id.fabMain);
            fabNewCalculation = findViewById(R.id.fabNewCalculation);
            fabCalculator = findViewById(R.id.fabCalculator);
            fabInfo = findViewById(R.id.fabInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupHistoryManager() {
        historyManager = HistoryManager.getInstance(this);
    }

    private void setupRecyclerView() {
        if (recyclerViewHistory == null) { return; }
        layoutManager = new LinearLayoutManager(this);
        recyclerViewHistory.setLayoutManager(layoutManager);

        // Item animations are turned off, so cards appended in small chunks appear at once without
        // animating in.
        recyclerViewHistory.setItemAnimator(null);
        headerAdapter = new HistoryHeaderAdapter(this::onHeaderReady);
        emptyAdapter  = new HistoryEmptyAdapter();
        footerAdapter = new HistoryFooterAdapter();
        historyAdapter = new HistoryAdapter(new ArrayList<>(), this);
        // The empty placeholder fills the middle slot until data arrives.
        rebuildConcat(true);

        // Progresivo + paginación
        recyclerViewHistory.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Called on every scroll event; talvezCargarMas's own checks make most of these
                // calls return at once.
                talvezCargarMas();
            }
        });
    }

    private void setupListeners() {
        // All three sub-buttons are wired only when the main button was found.
        if (fabMain != null) {
            fabMain.setOnClickListener(v -> toggleFabMenu());
            fabNewCalculation.setOnClickListener(v -> { closeFabMenu(); irANuevaCosecha(); });
            fabCalculator.setOnClickListener(v -> { closeFabMenu(); openCalculatorActivity(); });
            fabInfo.setOnClickListener(v -> { closeFabMenu(); showInfoDialog(); });

        }
    }

    // Cableado del header cuando el ViewHolder queda listo
    private void onHeaderReady(HistoryHeaderAdapter.HeaderHolder holder) {
        // The "wired" tag marks a view that already has its listeners. Without it, binding the
        // header again would add another watcher and run each search more than once.
        if (holder.searchEditText != null && holder.searchEditText.getTag() == null) {
            holder.searchEditText.setTag("wired");
            holder.searchEditText.addTextChangedListener(searchWatcher);
        }
        if (holder.closeButton != null && holder.closeButton.getTag() == null) {
            holder.closeButton.setTag("wired");
            holder.closeButton.setOnClickListener(v -> goBackWithoutNewCalculation());
        }
    }

    private void loadHistoryData() {
        // Returns without doing anything while a load is running, before the manager or adapter
        // exist, or once the activity is finishing.
        if (loading || historyManager == null || historyAdapter == null || isFinishing()) return;
        loading = true;

        List<CalculationHistory> cached = historyManager.getCachedCalculations();
        // With data already cached the list is drawn right away and the loading flag is cleared
        // within this call.
        if (cached != null) {
            aplicarLista(cached);      // pinta YA (con primera tanda progresiva)
            loading = false;
            return;
        }
        // Carga en background y pinta cuando llegue
        historyManager.ensureLoadedAsync(() -> {
            // Cleared before the checks below, so an early return here still allows a later load.
            loading = false;
            // A screen destroyed meanwhile (e.g. rotated) has no list left to fill.
            if (isFinishing() || isDestroyed() || historyAdapter == null) return;
            List<CalculationHistory> data = historyManager.getCachedCalculations();
            aplicarLista(data != null ? data : new ArrayList<>());
        });
    }

    private void aplicarLista(List<CalculationHistory> data) {
        if (isFinishing() || historyAdapter == null) return;

        // The adapter is emptied first so the refilled list starts from the first card of the new
        // data.
        historyAdapter.updateCalculations(new ArrayList<>()); // vacía sin animaciones

        allCalculations = (data != null) ? data : new ArrayList<>();
        shownCount = 0;
        appending = false;

        if (allCalculations.isEmpty()) {
            updateEmptyState(true);
        } else {
            updateEmptyState(false);
            agregarMasTarjetas(FIRST_BATCH_SIZE);                  // primer lote
            recyclerViewHistory.post(this::llenarSiNoOcupaPantalla); // termina de llenar la pantalla
        }
    }

    private void llenarSiNoOcupaPantalla() {
        llenarSiNoOcupaPantalla(0);
    }

    // Añade tarjetas hasta ocupar la pantalla y el scroll quede habilitado
    private void llenarSiNoOcupaPantalla(int guard) {
        if (isFinishing()) return;
        if (recyclerViewHistory == null || historyAdapter == null) return;
        // Stops once every card is shown. The guard caps the chain at 30 rounds, which is at most
        // 60 extra cards, so a layout that never reports the list as full cannot add cards for
        // ever.
        if (shownCount >= allCalculations.size()) return;
        if (guard >= 30) return;

        // Positions count every row in the ConcatAdapter, header and footer included. With a
        // header, two cards and a footer there are 4 rows, so lastVisible 3 means the end is
        // visible and more cards are added.
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        int count = layoutManager.getItemCount();

        // Nada visible aún, o el último elemento ya está en pantalla
        if (lastVisible == RecyclerView.NO_POSITION || lastVisible >= count - 1) {
            int before = shownCount;
            agregarMasTarjetas(FIRST_BATCH_SIZE);
            // A new round is scheduled only if cards were actually added; otherwise the chain
            // stops.
            if (shownCount != before) {
                recyclerViewHistory.post(() -> llenarSiNoOcupaPantalla(guard + 1));
            }
        }
    }

    private void agregarMasTarjetas(int max) {
        if (historyAdapter == null) return;
        if (allCalculations.isEmpty() || isFinishing()) return;
        if (shownCount >= allCalculations.size()) return;

        // Example: with 7 entries, 6 shown and max 2, to = min(7, 8) = 7, so only one card is
        // added.
        int to = Math.min(allCalculations.size(), shownCount + max);
        // The sub-list is copied so the chunk is not a view onto allCalculations, which is
        // replaced on search or reload.
        List<CalculationHistory> chunk = new ArrayList<>(allCalculations.subList(shownCount, to));

        // Añade solo la tanda nueva, sin recrear toda la lista
        shownCount = to;
        historyAdapter.append(chunk);
    }

    // Carga más tarjetas al acercarse al final del scroll
    private void talvezCargarMas() {
        if (appending || isFinishing()) return;
        if (historyAdapter == null) return;
        if (shownCount >= allCalculations.size()) return;

        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // Triggers a little before the end: with 10 cards shown, a page starts once row position 8
        // or later is visible.
        int triggerIndex = shownCount - 2;
        if (lastVisible < triggerIndex) return;

        appending = true;
        // Example: 25 entries with 20 shown gives min(10, 5) = 5, which cargarTandaProgresiva adds
        // as chunks of 2, 2 and 1.
        int nextBatch = Math.min(PAGE_SIZE, allCalculations.size() - shownCount);
        // Posted so the page starts after the current scroll callback returns rather than inside
        // it.
        ui.post(() -> cargarTandaProgresiva(nextBatch));
    }

    private void cargarTandaProgresiva(int porCargar) {
        // Each exit path clears appending; if one did not, talvezCargarMas would never schedule
        // another page.
        if (isFinishing() || historyAdapter == null) { appending = false; return; }
        if (porCargar <= 0 || shownCount >= allCalculations.size()) { appending = false; return; }

        int chunk = Math.min(CHUNK_SIZE, porCargar);
        agregarMasTarjetas(chunk);

        int restante = porCargar - chunk;
        if (restante > 0 && shownCount < allCalculations.size()) {
            // Each chunk goes in its own message, so the main thread can draw between chunks.
            ui.post(() -> cargarTandaProgresiva(restante));
        } else {
            appending = false;
            // Once a page is done, the screen is topped up in case the new cards still do not fill
            // it.
            recyclerViewHistory.post(this::llenarSiNoOcupaPantalla); // rellena si es necesario
        }
    }

    private void updateEmptyState(boolean showEmpty) {
        if (recyclerViewHistory == null) return;
        // Skips the swap when nothing changed.
        if (showEmpty == concatShowingEmpty) return;
        concatShowingEmpty = showEmpty;
        rebuildConcat(showEmpty);
    }

    private void rebuildConcat(boolean withEmpty) {
        if (concatAdapter == null) {
            // The ConcatAdapter is built once with only the header and footer. The middle slot,
            // index 1, is filled next.
            concatAdapter = new ConcatAdapter(headerAdapter, footerAdapter);
            recyclerViewHistory.setAdapter(concatAdapter);
        }
        // Removes whichever middle adapter is not wanted; removing one that is not present does
        // nothing. The wanted one is then added at index 1, between header and footer.
        concatAdapter.removeAdapter(withEmpty ? historyAdapter : emptyAdapter);
        concatAdapter.addAdapter(1, withEmpty ? emptyAdapter : historyAdapter);
    }

    // IMPLEMENTACIÓN: HistoryAdapter.OnHistoryActionListener
    @Override
    public void onViewDetails(CalculationHistory calculation) {
        try {
            Intent intent = new Intent(this, CalculationDetailActivity.class);
            // The whole calculation object goes into the intent, so CalculationHistory has to be a
            // type that intent extras can carry.
            intent.putExtra("calculation", calculation);
            startActivity(intent);
        } catch (Exception e) {
            showToast("Error al abrir detalles");
        }
    }

    @Override
    public void onEditCalculation(CalculationHistory calculation) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "edit_calculation");
            intent.putExtra("calculation_id", calculation.getId());
            startActivity(intent);
            // This screen closes after opening the editor, so going back does not return to this
            // list.
            finish();
        } catch (Exception e) {
            showToast("Error al editar cálculo");
        }
    }

    @Override
    public void onDeleteCalculation(CalculationHistory calculation) {
        new AlertDialog.Builder(this)
                .setTitle("Eliminar cosecha")
                .setMessage("¿Estás seguro de que quieres eliminar \"" + calculation.getDisplayName() + "\"?\n\nEsta acción no se puede deshacer.")
                .setPositiveButton("Eliminar", (dialog, which) -> {
                    // After a successful delete the list is reloaded and paging starts again from
                    // the first card.
                    boolean deleted = historyManager.deleteCalculation(calculation.getId());
                    if (deleted) {
                        loadHistoryData();
                        showToast("Cosecha eliminada: " + calculation.getDisplayName());
                    } else {
                        showToast("Error al eliminar el Cosecha ");
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Navegación
    private void irANuevaCosecha() {
        if (cameFromCalculator && !isFinishing()) {
            finish();
        }
        Intent backToMain = new Intent(this, MainActivity.class);
        backToMain.putExtra("action", "new_calculation");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, closes the
        // activities above it and gives it this intent, rather than starting another copy.
        backToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(backToMain);
        finish();
    }

    private void goBackWithoutNewCalculation() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void openCalculatorActivity() {
        // This screen is not closed here, so going back from the calculator returns to the history
        // list.
        startActivity(new Intent(HistoryActivity.this, CalculatorActivity.class));
    }


    private void showInfoDialog() {
        ProfileDialog.show(this, this::openSocialLink);
    }

    private void openSocialLink(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            showToast(getString(R.string.no_browser_app));
        }
    }

    private void toggleFabMenu() {
        if (fabMenuOpen) closeFabMenu(); else openFabMenu();
    }

    private void openFabMenu() {
        fabMenuOpen = true;
        // Turns the main button 45 degrees while the menu is open; closeFabMenu turns it back to
        // 0.
        fabMain.animate().rotation(45f).start();

        // Mostrar los subFABs
        revealFab(fabInfo,    0f,                      -dpToPx(96));  // vertical, más arriba
        // The three sub-buttons fan out around the main button: straight up, up and to the left
        // diagonally, and straight left.
        revealFab(fabCalculator, -dpToPx(68),           -dpToPx(68));  // diagonal (arriba-izquierda)
        revealFab(fabNewCalculation,         -dpToPx(96), 0f);              // horizontal izquierda
    }

    private void closeFabMenu() {
        fabMenuOpen = false;
        fabMain.animate().rotation(0f).start();

        // Ocultar subFABs
        hideFab(fabInfo);
        hideFab(fabCalculator);
        hideFab(fabNewCalculation);
    }

    private void revealFab(FloatingActionButton fab, float translateX, float translateY) {
        // The button is made visible, see-through and shrunk before it animates in, because
        // hideFab leaves it GONE.
        fab.setVisibility(FloatingActionButton.VISIBLE);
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
                .withEndAction(() -> fab.setVisibility(FloatingActionButton.GONE))
                .start();
    }



    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // The result is cut down to a whole number, not rounded: 96 dp at density 2.75 gives
        // 264.0, so 264 px.
        return (int) (dp * density);
    }
    // Ciclo de vida
    @Override
    protected void onResume() {
        super.onResume();
        // Loads again only when the history list has no cards, such as on first show or after an
        // earlier load came back empty.
        if (historyAdapter == null || historyAdapter.getItemCount() == 0) {
            loadHistoryData();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops batches still waiting on the handler. Setting the RecyclerView to null makes any
        // fill step already posted to the view return at once.
        ui.removeCallbacksAndMessages(null);
        recyclerViewHistory = null;
        allCalculations = new ArrayList<>();
        shownCount = 0;
        appending = false;
        super.onDestroy();
    }
}
