/*
 * Shows each person's result from a calculation detail as a card and works out payment totals. The
 * constructor keeps the given list as the full source and copies it into a second list that the
 * RecyclerView actually shows. filter rebuilds that shown list from the source, and updateResults
 * replaces both lists. The statistics and paid/pending getters always read the full source, so an
 * active search never changes them. Costs are formatted through CurrencyUtils with the currency
 * fixed when the adapter is built.
 */
package com.example.cocacalculator;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DetailResultsAdapter extends RecyclerView.Adapter<DetailResultsAdapter.DetailResultViewHolder> {
    /**
     * Full, unfiltered list; it is the same list object the caller passed in, not a copy.
     */
    private List<CalculationDetailActivity.DetailResult> detailResults;
    /**
     * The list the RecyclerView shows; it always holds a subset of detailResults, in the same
     * order.
     */
    private List<CalculationDetailActivity.DetailResult> filteredResults;
    private String currency; // Campo para moneda

    public DetailResultsAdapter(List<CalculationDetailActivity.DetailResult> detailResults, String currency) {
        this.detailResults = detailResults;
        this.filteredResults = new ArrayList<>(detailResults);
        // A null currency falls back to "BOB", so formatCurrency always has a code to pass on.
        this.currency = currency != null ? currency : "BOB";
    }

    @NonNull
    @Override
    public DetailResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_detail_result, parent, false);
        return new DetailResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DetailResultViewHolder holder, int position) {
        // The position indexes the filtered list, so binding follows the current search rather
        // than the full source.
        CalculationDetailActivity.DetailResult result = filteredResults.get(position);
        // The number shown follows the filtered order: with a search that keeps the 2nd and 5th
        // people, they show as 1 and 2.
        holder.bind(result, position + 1); // +1 para mostrar índice desde 1
    }

    @Override
    public int getItemCount() {
        return filteredResults.size();
    }

    /**
     * ViewHolder para items de resultado detallado
     */
    class DetailResultViewHolder extends RecyclerView.ViewHolder {
        private TextView tvPersonIndex;      // "1", "2", "3"...
        private TextView tvPersonName;       // Nombre de la persona
        private TextView tvLibrasDetail;     // "☑ [10, 25]"
        private TextView tvTotalLibras;      // "☑ 35 lbs"
        private TextView tvPersonCost;       // "Bs 29.17"
        private Button btnPaymentStatus;
        private CardView cardResult;


        public DetailResultViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPersonIndex = itemView.findViewById(R.id.tvPersonIndex);
            tvPersonName = itemView.findViewById(R.id.tvPersonName);
            tvLibrasDetail = itemView.findViewById(R.id.tvLibrasDetail);
            tvTotalLibras = itemView.findViewById(R.id.tvTotalLibras);
            tvPersonCost = itemView.findViewById(R.id.tvPersonCost);
            btnPaymentStatus = itemView.findViewById(R.id.btnPaymentStatus);
            cardResult = itemView.findViewById(R.id.cardResult);
        }

        /**
         * Enlaza los datos del resultado con las vistas
         */
        public void bind(CalculationDetailActivity.DetailResult result, int index) {
            // Establecer índice
            tvPersonIndex.setText(String.valueOf(index));

            // Nombre de la persona
            tvPersonName.setText(result.getPersonDisplayName());

            // Libras de la persona
            tvLibrasDetail.setText("☑ " + result.getLibrasAsString());

            // Total de libras
            tvTotalLibras.setText("☑ " + result.getTotalLibras() + " lbs");

            // Costo calculado con CurrencyUtils
            tvPersonCost.setText(formatCurrency(result.getCost()));

            // Estado de pago
            updatePaymentStatus(result);

        }

        /**
         * Holders are reused for other rows, so each branch sets the button, card and cost colours
         * in full; leaving one out would let a paid row's green carry over to a pending row.
         */
        private void updatePaymentStatus(CalculationDetailActivity.DetailResult result) {
            // With no status button in the layout the whole method returns early, so the card and
            // cost colours are not touched either.
            if (btnPaymentStatus == null) return;

            if (result.isPaid()) {
                btnPaymentStatus.setText("✓ PAGADO");
                btnPaymentStatus.setBackgroundResource(R.drawable.btn_paid);
                btnPaymentStatus.setTextColor(Color.WHITE);
                if (cardResult != null) {
                    cardResult.setCardBackgroundColor(
                            itemView.getContext().getResources().getColor(R.color.paid_card_bg)
                    );
                }
                tvPersonCost.setTextColor(
                        itemView.getContext().getResources().getColor(R.color.paid_text_green)
                );
            } else {
                btnPaymentStatus.setText("⏳ PENDIENTE");
                btnPaymentStatus.setBackgroundResource(R.drawable.btn_pending);
                btnPaymentStatus.setTextColor(
                        itemView.getContext().getResources().getColor(R.color.pending_text_red)
                );
                if (cardResult != null) {
                    cardResult.setCardBackgroundColor(Color.WHITE);
                }
                tvPersonCost.setTextColor(
                        itemView.getContext().getResources().getColor(R.color.pending_text_red)
                );
            }
        }


    }

    /**
     * Filtra los resultados por nombre de persona
     */
    public void filter(String searchTerm) {
        // The shown list is cleared and refilled in place.
        filteredResults.clear();

        // searchTerm must not be null, since isEmpty is called on it directly.
        if (searchTerm.isEmpty()) {
            filteredResults.addAll(detailResults);
        } else {
            // Matching ignores case and surrounding spaces. A term of only spaces is not empty but
            // trims to "", and contains("") is true for every name, so all rows stay.
            String lowerCaseSearch = searchTerm.toLowerCase().trim();
            for (CalculationDetailActivity.DetailResult result : detailResults) {
                if (result.getPersonDisplayName().toLowerCase().contains(lowerCaseSearch)) {
                    filteredResults.add(result);
                }
            }
        }

        // Rows may be added or removed anywhere, so the whole list is redrawn instead of notifying
        // single items.
        notifyDataSetChanged();
    }

    /**
     * Actualiza la lista de resultados
     */
    public void updateResults(List<CalculationDetailActivity.DetailResult> newResults) {
        // Any search in progress is dropped: the shown list becomes a full copy of the new
        // results.
        this.detailResults = newResults;
        this.filteredResults = new ArrayList<>(newResults);
        notifyDataSetChanged();
    }

    /**
     * Formatea el costo con moneda dinámica
     */
    private String formatCurrency(double cost) {
        return CurrencyUtils.formatCurrency(cost, this.currency);
    }

    /**
     * Clase auxiliar para estadísticas de pagos
     */
    public static class PaymentStatistics {
        /**
         * Derived values are fixed when the object is built and do not follow later changes to the
         * results.
         */
        public final int totalPeople;
        public final int paidPeople;
        public final int pendingPeople;
        public final double totalAmount;
        public final double paidAmount;
        public final double pendingAmount;

        public PaymentStatistics(int totalPeople, int paidPeople, double totalAmount, double paidAmount) {
            this.totalPeople = totalPeople;
            this.paidPeople = paidPeople;
            // Pending counts and amounts are differences, so they are only meaningful when
            // paidPeople ≤ totalPeople and paidAmount ≤ totalAmount.
            this.pendingPeople = totalPeople - paidPeople;
            this.totalAmount = totalAmount;
            this.paidAmount = paidAmount;
            this.pendingAmount = totalAmount - paidAmount;
        }

        public double getPaymentPercentage() {
            // Both percentages return 0 instead of dividing by zero. Example: 3 paid of 4 gives
            // 3.0 / 4 × 100 = 75.0.
            return totalPeople > 0 ? (double) paidPeople / totalPeople * 100 : 0;
        }

        public double getAmountPercentage() {
            return totalAmount > 0 ? paidAmount / totalAmount * 100 : 0;
        }

        public boolean isFullyPaid() {
            return paidPeople == totalPeople && totalPeople > 0;
        }

        public boolean isFullyPending() {
            // This is true for an empty list as well; getSummaryText checks for zero people first,
            // so that case reads "Sin datos".
            return paidPeople == 0;
        }

        public String getSummaryText() {
            if (totalPeople == 0) return "Sin datos";

            if (isFullyPaid()) {
                return "Completamente pagado";
            } else if (isFullyPending()) {
                return "Completamente pendiente";
            } else {
                // With 3 of 4 paid this yields "3/4 pagados (75.0%)". String.format uses the
                // default locale, so the decimal separator can be a comma.
                return paidPeople + "/" + totalPeople + " pagados (" +
                        String.format("%.1f%%", getPaymentPercentage()) + ")";
            }
        }
    }

    /**
     * Obtiene estadísticas de pagos de todos los resultados
     */
    public PaymentStatistics getPaymentStatistics() {
        // Statistics cover every result, not just those left by the current filter.
        int totalPeople = detailResults.size();
        int paidPeople = 0;
        double totalAmount = 0;
        double paidAmount = 0;

        for (CalculationDetailActivity.DetailResult result : detailResults) {
            totalAmount += result.getCost();
            if (result.isPaid()) {
                paidPeople++;
                // The amount is added to the total for every person and to the paid amount only
                // when that person has paid.
                paidAmount += result.getCost();
            }
        }

        return new PaymentStatistics(totalPeople, paidPeople, totalAmount, paidAmount);
    }

    /**
     * Obtiene solo los resultados pagados
     */
    public List<CalculationDetailActivity.DetailResult> getPaidResults() {
        // A new list is returned each time, so callers may change it without affecting the
        // adapter.
        List<CalculationDetailActivity.DetailResult> paidResults = new ArrayList<>();
        for (CalculationDetailActivity.DetailResult result : detailResults) {
            if (result.isPaid()) {
                paidResults.add(result);
            }
        }
        return paidResults;
    }

    /**
     * Obtiene solo los resultados pendientes
     */
    public List<CalculationDetailActivity.DetailResult> getPendingResults() {
        List<CalculationDetailActivity.DetailResult> pendingResults = new ArrayList<>();
        for (CalculationDetailActivity.DetailResult result : detailResults) {
            if (!result.isPaid()) {
                pendingResults.add(result);
            }
        }
        return pendingResults;
    }
}
