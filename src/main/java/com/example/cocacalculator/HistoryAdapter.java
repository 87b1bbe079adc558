/*
 * Shows saved calculations as rows in a list and lets the user search them by name. The adapter
 * keeps two lists: the full source list and a filtered list. Every row position, count and button
 * click refers to the filtered list, which applyFilter rebuilds from the source using the stored
 * search term. updateCalculations, append and filter change the source or the term, then refilter
 * and notify the view, so the term survives reloads and paging. Button clicks are forwarded to the
 * listener with the row's calculation.
 */
package com.example.cocacalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter para el RecyclerView del historial de cálculos
 * Maneja la visualización de cada item del historial con información resumida
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * Source list as given by the caller; it is stored without copying, and append adds to it
     * directly.
     */
    private List<CalculationHistory> calculations;
    /**
     * Rows actually displayed, rebuilt by applyFilter from calculations; positions in notify calls
     * and clicks index into this list.
     */
    private List<CalculationHistory> filteredCalculations;
    private OnHistoryActionListener listener;
    /**
     * Kept non-null: the constructor default, filter and setSearchTerm all turn null into an empty
     * string, which shows every row.
     */
    private String searchTerm = ""; // Término de búsqueda actual
    /**
     * Produces the day, the Spanish month name, the year and a 24-hour time, with the literal
     * words de and a las between them.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'a las' HH:mm", new Locale("es", "ES"));

    /**
     * Interface para comunicar acciones de los botones
     */
    public interface OnHistoryActionListener {
        void onViewDetails(CalculationHistory history);
        void onEditCalculation(CalculationHistory history);
        void onDeleteCalculation(CalculationHistory history);
    }

    public HistoryAdapter(List<CalculationHistory> calculations, OnHistoryActionListener listener) {
        this.calculations = calculations == null ? new ArrayList<>() : calculations;
        // Starts as a copy of every calculation, so the full list shows before any search is run.
        this.filteredCalculations = new ArrayList<>(this.calculations); // Inicializar filteredCalculations
        this.listener = listener;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_calculation, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        // Position comes from the filtered list, not the source, so it matches getItemCount.
        CalculationHistory calculation = filteredCalculations.get(position);
        holder.bind(calculation);
    }

    @Override
    public int getItemCount() {
        return filteredCalculations.size();
    }

    /**
     * ViewHolder para cada item del historial
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCalculationName;
        private TextView tvCalculationDate;
        private TextView tvPeopleCount;
        private TextView tvTotalLibras;
        private TextView tvTotalCost;
        private ImageButton btnViewDetails;
        private ImageButton btnEdit;
        private ImageButton btnDelete;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCalculationName = itemView.findViewById(R.id.tvCalculationName);
            tvCalculationDate = itemView.findViewById(R.id.tvCalculationDate);
            tvPeopleCount = itemView.findViewById(R.id.tvPeopleCount);
            tvTotalLibras = itemView.findViewById(R.id.tvTotalLibras);
            tvTotalCost = itemView.findViewById(R.id.tvTotalCost);
            btnViewDetails = itemView.findViewById(R.id.btnViewDetails);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnDelete = itemView.findViewById(R.id.btnDelete);

            // Configurar listeners
            btnViewDetails.setOnClickListener(v -> {
                // Position is read at click time rather than captured in bind, so a recycled or
                // moved row still reports its current calculation. NO_POSITION, seen while the row
                // is being removed or data is pending layout, makes the click do nothing.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onViewDetails(filteredCalculations.get(position));
                }
            });

            btnEdit.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onEditCalculation(filteredCalculations.get(position));
                }
            });

            btnDelete.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onDeleteCalculation(filteredCalculations.get(position));
                }
            });
        }

        public void bind(CalculationHistory calculation) {
            // Nombre del cálculo
            tvCalculationName.setText(calculation.getDisplayName());

            // Fecha formateada
            String formattedDate = dateFormat.format(calculation.getFecha());
            tvCalculationDate.setText(formattedDate);

            // Número de personas
            int peopleCount = calculation.getPeopleCount();
            // Label text is fixed here; for example, 3 people shows "3 cosechadores".
            tvPeopleCount.setText(peopleCount + " cosechadores");

            // Total de libras
            tvTotalLibras.setText(calculation.getTotalLibras() + " lbs");

            // Costo total con formato de moneda y símbolo correcto
            String currencyCode = calculation.getCurrency();
            // Formatting, including the symbol for the currency code, is left to CurrencyUtils.
            String formattedCost = formatCurrency(calculation.getTotalCost(), currencyCode);
            tvTotalCost.setText(formattedCost);
        }
    }

    /**
     * Actualizar la lista de cálculos
     */
    public void updateCalculations(List<CalculationHistory> newCalculations) {
        this.calculations = newCalculations == null ? new ArrayList<>() : newCalculations;
        // This new list is cleared and refilled at once by applyFilter, so the filtered list is
        // never the same object as the source.
        this.filteredCalculations = new ArrayList<>(this.calculations); // Actualizar filteredCalculations
        applyFilter(searchTerm); // Reaplicar filtro con el término de búsqueda actual
        notifyDataSetChanged();
    }

    /**
     * Agregar más resultados manteniendo los existentes
     */
    public void append(List<CalculationHistory> more) {
        if (more == null || more.isEmpty()) return;

        // Size is taken before adding so the inserted range starts after the rows already shown.
        // New items go to the end of the source and the filter keeps source order, so every new
        // match lands after the old ones. With 10 rows shown and 5 appended, of which 2 match,
        // rows 10 and 11 are inserted.
        int old = filteredCalculations.size();
        this.calculations.addAll(more);
        applyFilter(searchTerm); // Reaplicar filtro

        int added = filteredCalculations.size() - old;
        // When none of the new items match the term, nothing is notified.
        if (added > 0) notifyItemRangeInserted(old, added);
    }

    public void filter(String query) {
        this.searchTerm = (query == null) ? "" : query; // Guardar el término de búsqueda actual
        applyFilter(this.searchTerm);
        // A full refresh is used because a new term can remove and add rows anywhere in the list.
        notifyDataSetChanged();
    }

    /**
     * Formatear moneda con símbolo correcto
     */
    private String formatCurrency(double amount, String currencyCode) {
        return CurrencyUtils.formatCurrency(amount, currencyCode);
    }

    /**
     * Aplica el término de búsqueda sobre el nombre de los cálculos
     */
    private void applyFilter(String text) {
        // Clears in place, so the list object held by the adapter does not change here.
        filteredCalculations.clear();

        // A blank or whitespace-only term counts as no filter.
        if (text == null || text.trim().isEmpty()) {
            // Si no hay filtro, mostrar todos los elementos
            filteredCalculations.addAll(this.calculations);
            return;
        }

        // Matching is a case-insensitive substring test on the trimmed term: "  Norte " becomes
        // "norte" and matches a name such as "Lote Norte". Names are lowered too, using the
        // default locale.
        String q = text.toLowerCase().trim();

        // Filtrar elementos que coincidan con la búsqueda
        for (CalculationHistory item : this.calculations) {
            String name = item.getDisplayName();
            if (name.toLowerCase().contains(q)) {
                filteredCalculations.add(item);
            }
        }
    }

    public void setSearchTerm(String term) {
        // Only stores the term; the list is not refiltered or redrawn until updateCalculations,
        // append, filter or getFilteredSource runs.
        this.searchTerm = term == null ? "" : term;
    }

    /**
     * Refilters with the stored term, redraws, and returns a copy, so callers cannot change the
     * displayed list.
     */
    public List<CalculationHistory> getFilteredSource() {
        applyFilter(searchTerm);
        notifyDataSetChanged();
        return new ArrayList<>(filteredCalculations);
    }
}
