/*
 * Shows a list of Person rows in a RecyclerView with a text filter, keeping two lists: people, the
 * full ordered list whose index gives each row's number, and filteredPeople, the subset actually
 * shown. Each row lets the user rename a person, type a pound amount and add it, or delete single
 * amounts or the whole person. These actions are reported through OnPersonInteractionListener, and
 * the adapter never changes a Person's name or libras itself. Text typed but not yet added is kept
 * per person id in pendingLibraInputs by a TextWatcher, so a recycled row restores it on bind.
 * While isLoadingFromHistory is true, binding empties the pound fields instead of restoring them.
 */
package com.example.cocacalculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Positions passed in by RecyclerView index filteredPeople, while the number shown to the user
 * comes from the person's index in people.
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PersonViewHolder> {

    /**
     * Held by reference, not copied, so removePersonById also removes from the list the caller
     * passed in.
     */
    private List<Person> people;           // Lista completa de personas
    /**
     * A separate ArrayList rebuilt from people, so clearing it never touches people.
     */
    private List<Person> filteredPeople;   // Lista filtrada para mostrar
    private final OnPersonInteractionListener listener;
    /**
     * The last pounds field that gained focus. The focus listener in setupListeners sets it, and
     * clearCurrentFocus resets it.
     */
    private EditText currentFocusedLibraEditText;

    // ── Estado global de carga desde historial ─────────────────────────
    // Cuando es true, bind() nunca restaura texto al EditText de libras.
    private boolean isLoadingFromHistory = false;

    // ── Ciclo de vida — guardar referencia al RV ------------------------
    private RecyclerView attachedRecyclerView;

    // ── Inputs temporales de libras en RAM ------------------------------
    // Clave: ID de persona → texto tecleado en el campo de libras
    private final Map<Long, String> pendingLibraInputs = new HashMap<>();

    // ── Consulta actual del filtro ──────────────────────────────────────
    private String currentQuery = "";

    /**
     * People are identified by id rather than row position, so callbacks stay valid while a filter
     * is active. onLibraRemove also passes the amount's index in that person's libras.
     */
    public interface OnPersonInteractionListener {
        void onPersonRemove(long personId);
        void onLibraAdd(long personId, int libra);
        void onLibraRemove(long personId, int libraIndex);
        void onPersonNameChanged(long personId, String newName);
    }

    public PeopleAdapter(List<Person> people, OnPersonInteractionListener listener) {
        this.people = people;
        this.filteredPeople = new ArrayList<>(people);
        this.listener = listener;
    }

    @NonNull
    @Override
    public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_person, parent, false);
        return new PersonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
        Person person      = filteredPeople.get(position);
        // realIndex is the person's place in the full list, so a filtered row keeps its original
        // number. For example, if the filter shows only people[3] at position 0, that row shows 4.
        int    realIndex   = people.indexOf(person);
        holder.bind(person, realIndex + 1);
    }

    @Override
    public int getItemCount() {
        return filteredPeople.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Kept so that updateDisplayNumbers and preserveTemporaryInputs can walk the on-screen
        // rows; both return early while it is null.
        this.attachedRecyclerView = rv;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        this.attachedRecyclerView = null;
    }

    /**
     * Reemplaza toda la lista y muestra todas las personas.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updatePeople(List<Person> newPeople) {
        // A null list is ignored and the current rows stay as they are.
        if (newPeople == null) return;
        // Solo preservar inputs temporales del usuario cuando NO estamos
        // cargando desde historial.
        if (!isLoadingFromHistory) {
            // Runs before the lists are replaced, so the pound text on screen is copied into each
            // shown Person before notifyDataSetChanged rebinds the rows.
            preserveTemporaryInputs();
        }
        this.people = newPeople;
        // The visible list is reset to everyone without reapplying currentQuery, even though
        // currentQuery keeps its value.
        this.filteredPeople = new ArrayList<>(newPeople);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyPeopleAdded(int count) {
        // count is only checked to be positive. The new rows are taken to be everything in people
        // past the current visible size.
        if (count <= 0) return;

        // Si el filtro está vacío, todo person es visible: inserción incremental normal
        if (currentQuery.isEmpty()) {
            // For example, with 3 rows visible and 5 people, people[3] and people[4] are appended
            // and a range insert of 2 at position 3 is notified.
            int oldSize = filteredPeople.size();
            for (int i = oldSize; i < people.size(); i++) {
                filteredPeople.add(people.get(i));
            }
            notifyItemRangeInserted(oldSize, people.size() - oldSize);
            return;
        }

        // Hay un filtro activo: reconstruir filteredPeople para incluir solo
        // los people que coinciden, y de paso mostrar el/los nuevo/s si cumplen la query
        filteredPeople.clear();
        // Uses the same lowercase, trimmed matching as filter, against the position-based display
        // name, so an unnamed person at index 2 matches "cosechador 3".
        String lowerQuery = currentQuery.toLowerCase().trim();
        for (int i = 0; i < people.size(); i++) {
            Person p = people.get(i);
            if (p.getDisplayName(i).toLowerCase().contains(lowerQuery)) {
                filteredPeople.add(p);
            }
        }
        notifyDataSetChanged();
    }

    public void removePersonById(long personId) {
        int posInAll = -1;
        for (int i = 0; i < people.size(); i++) {
            if (people.get(i).getId() == personId) { posInAll = i; break; }
        }
        if (posInAll == -1) return;

        // Removing from people first means updateNumber, which looks up indexes in people, sees
        // the shifted numbering.
        people.remove(posInAll);

        int posInFiltered = -1;
        for (int i = 0; i < filteredPeople.size(); i++) {
            if (filteredPeople.get(i).getId() == personId) { posInFiltered = i; break; }
        }
        if (posInFiltered != -1) {
            filteredPeople.remove(posInFiltered);
            notifyItemRemoved(posInFiltered);
            // notifyItemRemoved does not rebind the rows below the removed one, so their numbers
            // are refreshed directly.
            updateDisplayNumbers(posInFiltered);
        } else {
            // The removed person was not visible, so the visible list is rebuilt from people with
            // currentQuery still applied.
            filter(currentQuery);
        }
    }

    /**
     * Rewrites the number and hint of on-screen rows at or after fromPosition without rebinding
     * them. Children with no adapter position report -1 and are skipped, because fromPosition is
     * never negative here. Any exception raised while walking the children is swallowed.
     */
    private void updateDisplayNumbers(int fromPosition) {
        if (attachedRecyclerView == null) return;
        try {
            for (int i = 0; i < attachedRecyclerView.getChildCount(); i++) {
                View child = attachedRecyclerView.getChildAt(i);
                int vhPos  = attachedRecyclerView.getChildAdapterPosition(child);
                if (vhPos >= fromPosition) {
                    RecyclerView.ViewHolder vh =
                            attachedRecyclerView.getChildViewHolder(child);
                    if (vh instanceof PersonViewHolder)
                        ((PersonViewHolder) vh).updateNumber();
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Activa o desactiva el modo "cargando desde historial".
     * Mientras esté en true, bind() no restaurará ningún texto en los EditText
     * de libras y descarta los inputs pendientes de cada persona.
     */
    public void setLoadingFromHistory(boolean isLoading) {
        // The caller sets this around a history load. Every bind during that time empties the
        // field and drops that person's entry in pendingLibraInputs.
        this.isLoadingFromHistory = isLoading;
    }

    public boolean isLoadingFromHistory() {
        return isLoadingFromHistory;
    }

    /**
     * Copies each on-screen row's pound text into its Person's tempLibraInput. It does nothing
     * when no RecyclerView is attached, and exceptions are swallowed.
     */
    private void preserveTemporaryInputs() {
        if (attachedRecyclerView == null) return;
        try {
            for (int i = 0; i < attachedRecyclerView.getChildCount(); i++) {
                View child = attachedRecyclerView.getChildAt(i);
                RecyclerView.ViewHolder vh =
                        attachedRecyclerView.getChildViewHolder(child);
                if (vh instanceof PersonViewHolder)
                    ((PersonViewHolder) vh).saveTemporaryInput();
            }
        } catch (Exception ignored) { }
    }

    public void filter(String query) {
        // Solo preservar inputs si no estamos cargando desde historial
        if (!isLoadingFromHistory) {
            preserveTemporaryInputs();
        }
        // A null query is treated as empty, which shows everyone.
        currentQuery = query == null ? "" : query;
        filteredPeople.clear();
        if (currentQuery.isEmpty()) {
            filteredPeople.addAll(people);
        } else {
            // Trimming happens after the isEmpty check, so a blank query such as "  " becomes ""
            // and matches every name.
            String lower = currentQuery.toLowerCase().trim();
            for (int i = 0; i < people.size(); i++) {
                Person p = people.get(i);
                // The index passed is the person's place in people, so unnamed people are matched
                // by their numbered default name.
                if (p.getDisplayName(i).toLowerCase().contains(lower))
                    filteredPeople.add(p);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the row position in the visible list, or -1 when the person is filtered out or
     * absent.
     */
    public int getPositionById(long personId) {
        for (int i = 0; i < filteredPeople.size(); i++) {
            if (filteredPeople.get(i).getId() == personId) return i;
        }
        return -1;
    }

    /**
     * Clears focus from the remembered pounds field, if there is one, and forgets it.
     */
    public void clearCurrentFocus() {
        if (currentFocusedLibraEditText != null) {
            currentFocusedLibraEditText.clearFocus();
            currentFocusedLibraEditText = null;
        }
    }

    // =========================================================================
    // ViewHolder
    // =========================================================================

    class PersonViewHolder extends RecyclerView.ViewHolder {

        private final TextView      tvPersonNumber;
        private final TextView      tvPersonTotal;
        private final EditText      etPersonName;
        private final EditText      etLibras;
        private final ImageButton   btnAddLibra;
        private final ImageButton   btnRemovePerson;
        private final LinearLayout  layoutLibras;
        private final FlexboxLayout layoutLibrasChips;
        private final LinearLayout  layoutPaidBadge;

        /**
         * The person this row showed last. bind compares it to tell a rebind of the same person
         * from a recycled row.
         */
        private Person  currentPerson;
        /**
         * True only while bind fills the fields, so the name focus listener does not report a
         * change during that time.
         */
        private boolean isUpdatingData = false;

        public PersonViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPersonNumber    = itemView.findViewById(R.id.tvPersonNumber);
            tvPersonTotal     = itemView.findViewById(R.id.tvPersonTotal);
            etPersonName      = itemView.findViewById(R.id.etPersonName);
            etLibras          = itemView.findViewById(R.id.etLibras);
            btnRemovePerson   = itemView.findViewById(R.id.btnRemovePerson);
            btnAddLibra       = itemView.findViewById(R.id.btnAddLibra);
            layoutLibras      = itemView.findViewById(R.id.layoutLibras);
            layoutLibrasChips = itemView.findViewById(R.id.layoutLibrasChips);
            layoutPaidBadge   = itemView.findViewById(R.id.layoutPaidBadge);
        }

        /**
         * Converts dp to pixels and truncates the result; at density 2.0, dp(6) is 12.
         */
        private int dp(int v) {
            return (int)(v * itemView.getResources()
                    .getDisplayMetrics().density);
        }

        /**
         * Called from preserveTemporaryInputs. It writes only to the Person, not to
         * pendingLibraInputs.
         */
        public void saveTemporaryInput() {
            if (currentPerson != null && etLibras != null) {
                String input = etLibras.getText().toString();
                currentPerson.setTempLibraInput(input);
            }
        }

        /**
         * Recomputes the number from the person's current index in people, falling back to index 0
         * (shown as 1) when not found. The hint changes only when the name field is blank.
         */
        public void updateNumber() {
            if (currentPerson != null) {
                int idx = people.indexOf(currentPerson);
                if (idx < 0) idx = 0;
                tvPersonNumber.setText(String.valueOf(idx + 1));
                if (etPersonName.getText().toString().trim().isEmpty())
                    etPersonName.setHint("Cosechador " + (idx + 1));
            }
        }

        public void bind(Person person, int displayNumber) {
            // A focused libras field keeps its text only when this holder showed the same person.
            boolean samePerson = currentPerson != null && currentPerson.getId() == person.getId();
            isUpdatingData = true;
            currentPerson  = person;
            tvPersonNumber.setText(String.valueOf(displayNumber));

            // Nombre
            etPersonName.setText(person.getName());
            // The hint uses displayNumber, which is the full-list index plus one.
            if (person.getName().isEmpty())
                etPersonName.setHint("Cosechador " + displayNumber);

            // Total
            tvPersonTotal.setText("Total: " + person.getTotalLibras() + " lbs");

            // ── Badge "Pagado" y color del número ────────────────────────
            if (person.isPaid()) {
                layoutPaidBadge.setVisibility(View.VISIBLE);
                tvPersonNumber.setBackgroundResource(R.drawable.person_number_background_paid);
                tvPersonNumber.setTextColor(Color.WHITE);
            } else {
                // Unpaid rows reset the badge, background and text colour, because a recycled row
                // may have shown a paid person.
                layoutPaidBadge.setVisibility(View.GONE);
                tvPersonNumber.setBackgroundResource(R.drawable.person_number_background);
                tvPersonNumber.setTextColor(0xFF15803D);
            }

            // ── EditText de libras ────────────────────────────────────────
            // 1. Eliminar watcher anterior (evita captura por ViewHolder reciclado)
            if (etLibras.getTag() instanceof TextWatcher) {
                // Must run before any setText below. Otherwise the watcher from the previous bind,
                // which captured another Person, would record the new text under that person's id.
                etLibras.removeTextChangedListener((TextWatcher) etLibras.getTag());
                etLibras.setTag(null);
            }

            // 2. Decidir qué mostrar en etLibras según contexto
            if (isLoadingFromHistory) {
                // CASO A: estamos cargando desde historial → forzar vacío y ignorar
                // cualquier texto temporal previo.
                pendingLibraInputs.remove(person.getId());
                // The watcher is detached at this point, so clearing the field does not write to
                // pendingLibraInputs.
                etLibras.setText("");
                person.setCurrentLibraInput(0);
                person.setTempLibraInput("");

            } else if (etLibras.hasFocus() && samePerson) {
                // CASO B: esta persona está siendo editada ahora mismo → conservar
                String currentText = etLibras.getText().toString();
                try {
                    // The text is left as typed and only the parsed value is refreshed, falling
                    // back to 0 for empty or non-numeric text, including numbers too large for an
                    // int.
                    int val = currentText.isEmpty() ? 0 : Integer.parseInt(currentText);
                    person.setCurrentLibraInput(val);
                } catch (NumberFormatException e) {
                    person.setCurrentLibraInput(0);
                }

            } else {
                // CASO C: estado normal — restaurar del mapa si hay input pendiente
                String saved = pendingLibraInputs.get(person.getId());
                String currentText = etLibras.getText().toString();

                // An empty saved string, stored when the user erased the field, is handled the
                // same as having no entry.
                if (saved != null && !saved.isEmpty()) {
                    // Hay un input guardado: restaurarlo solo si difiere del actual
                    if (!saved.equals(currentText)) {
                        // For example, if the map holds "12" and the recycled field shows "7", the
                        // field becomes "12" and currentLibraInput becomes 12.
                        etLibras.setText(saved);
                    }
                    try {
                        person.setCurrentLibraInput(Integer.parseInt(saved));
                    } catch (NumberFormatException e) {
                        person.setCurrentLibraInput(0);
                    }
                    person.setTempLibraInput(saved);
                } else {
                    // Sin input guardado: asegurarse de que el EditText está vacío
                    if (!currentText.isEmpty()) {
                        etLibras.setText("");
                    }
                    person.setCurrentLibraInput(0);
                    person.setTempLibraInput("");
                }
            }

            // 3. TextWatcher: preserva el valor en RAM mientras se tipea
            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    int value = 0;
                    try {
                        value = Integer.parseInt(text);
                    } catch (NumberFormatException ignored) {
                        // Campo vacío o texto inválido → valor 0, no es un error real
                    }
                    person.setCurrentLibraInput(value);
                    person.setTempLibraInput(text);
                    // Siempre actualizar el mapa — incluso con texto vacío, para que un
                    // reciclaje del holder no restaure un valor viejo que el usuario borró
                    pendingLibraInputs.put(person.getId(), text);
                }
            };
            etLibras.addTextChangedListener(watcher);
            // The watcher is stored in the view's tag so the next bind of this holder can find it
            // and remove it.
            etLibras.setTag(watcher);

            // ── Chips de libras ──────────────────────────────────────────
            layoutLibrasChips.removeAllViews();
            // Chips are rebuilt from scratch on every bind, one per amount, in libras order.
            for (int i = 0; i < person.getLibras().size(); i++) {
                View chip = LayoutInflater.from(itemView.getContext())
                        .inflate(R.layout.item_libra, layoutLibrasChips, false);
                TextView  tvValue   = chip.findViewById(R.id.tvLibraValue);
                ImageButton btnDel  = chip.findViewById(R.id.btnRemoveLibra);
                tvValue.setText(String.valueOf(person.getLibras().get(i)));
                // The index is fixed at bind time, so it matches the libras list only until that
                // list changes and the row is bound again.
                final int idx = i;
                btnDel.setOnClickListener(v ->
                        listener.onLibraRemove(person.getId(), idx));
                FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Adds 6dp of right and bottom spacing between chips.
                lp.setMargins(0, 0, dp(6), dp(6));
                chip.setLayoutParams(lp);
                layoutLibrasChips.addView(chip);
            }
            // The pounds section is hidden when the person has no amounts.
            layoutLibras.setVisibility(person.getLibras().isEmpty()
                    ? View.GONE : View.VISIBLE);

            isUpdatingData = false;
            // Each setter holds a single listener, so setupListeners replaces the listeners from
            // the previous bind of this holder.
            setupListeners(person);
        }

        /**
         * Every listener captures the Person passed in, so it acts on the person from the latest
         * bind.
         */
        private void setupListeners(Person person) {
            // Nombre — pierde foco
            etPersonName.setOnFocusChangeListener((v, hasFocus) -> {
                // Reports the name whenever the field loses focus, even if it is unchanged.
                if (!hasFocus && !isUpdatingData)
                    listener.onPersonNameChanged(
                            person.getId(),
                            etPersonName.getText().toString());
            });

            // Nombre — IME_DONE / Enter físico → guarda y mueve a etLibras
            etPersonName.setOnEditorActionListener((v, actionId, event) -> {
                // Done, Next and a hardware Enter key all count as finishing the name.
                boolean isDone = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                if (isDone) {
                    listener.onPersonNameChanged(
                            person.getId(),
                            etPersonName.getText().toString());
                    // Moving focus also fires the name focus listener, so the name is reported a
                    // second time. It also sets currentFocusedLibraEditText through the pounds
                    // focus listener.
                    etLibras.requestFocus();
                    return true;
                }
                return false;
            });

            // Libras — foco
            etLibras.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) currentFocusedLibraEditText = etLibras;
            });

            // Libras — IME_DONE / Enter → usar view.post()
            etLibras.setOnEditorActionListener((v, actionId, event) -> {
                boolean isDone = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                if (isDone) {
                    // The add is posted to run after this callback returns, not inside it.
                    v.post(() -> addLibraAndKeepFocus(person));
                    return true;
                }
                return false;
            });

            // Botón + — ACTION_DOWN
            btnAddLibra.setOnTouchListener((v, event) -> {
                // Adds on press instead of release, and consumes the down event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    addLibraAndKeepFocus(person);
                    return true;
                }
                return false;
            });

            // Botón eliminar — diálogo de confirmación
            btnRemovePerson.setOnClickListener(v -> showRemoveConfirmDialog(person));
        }

        private void showRemoveConfirmDialog(Person person) {
            String name = person.getName();
            // A blank or null name falls back to a generic phrase; otherwise the trimmed name is
            // shown in quotes.
            String displayName = (name != null && !name.trim().isEmpty())
                    ? "\"" + name.trim() + "\""
                    : "este cosechador";
            new AlertDialog.Builder(itemView.getContext())
                    .setTitle("Eliminar cosechador")
                    .setMessage("¿Estás seguro de que quieres eliminar a " + displayName + "?")
                    .setPositiveButton("Eliminar", (d, w) ->
                            listener.onPersonRemove(person.getId()))
                    .setNegativeButton("Cancelar", null)
                    .show();
        }

        private void addLibraAndKeepFocus(Person person) {
            // Input is trimmed before parsing, so "  15 " adds 15.
            String input = etLibras.getText().toString().trim();
            if (!input.isEmpty()) {
                try {
                    int value = Integer.parseInt(input);
                    // Zero, negative, non-numeric or out-of-range input is ignored and the text
                    // stays in the field.
                    if (value > 0) {
                        listener.onLibraAdd(person.getId(), value);
                        // The attached watcher sees this change and stores "" in
                        // pendingLibraInputs and 0 as currentLibraInput.
                        etLibras.setText("");
                        person.setTempLibraInput("");
                        if (etLibras.hasFocus()) {
                            InputMethodManager imm = (InputMethodManager)
                                    itemView.getContext()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.isActive(etLibras);
                        }
                    }
                } catch (NumberFormatException ignored) { }
            }
        }
    }

    /**
     * Elimina el input temporal pendiente de una persona.
     */
    public void removePendingInput(long personId) {
        // Drops one person's saved pound text, so the next normal bind shows an empty field.
        pendingLibraInputs.remove(personId);
    }

    /**
     * Limpia TODOS los inputs pendientes del mapa.
     */
    public void clearPendingInputs() {
        // After this, rows rebound in the normal case show empty pound fields; a focused field
        // rebound for the same person keeps its text.
        pendingLibraInputs.clear();
    }

}
