/*
 * Shows calculation results as cards in a RecyclerView, each with a person number, name, pound
 * totals, cost in the adapter's currency and a button that toggles paid state. The adapter keeps
 * the full list and a separate filtered copy. Binding, counting and positions all read the
 * filtered copy, which filter rebuilds from the full list and updateResults replaces. Tapping the
 * button flips the flag on the shared result object, restyles the card, then notifies the optional
 * listener.
 */
package com.example.cocacalculator;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {

    /**
     * The caller's list, kept by reference; filter always rebuilds the visible rows from it.
     */
    private List<CalculationResult> results;
    /**
     * The adapter's own ArrayList copy, so clear and add in filter never touch the caller's list,
     * though both lists hold the same result objects.
     */
    private List<CalculationResult> filteredResults;
    private OnPaymentStatusChangeListener paymentListener;
    private String currencyCode;

    public interface OnPaymentStatusChangeListener {
        void onPaymentStatusChanged(CalculationResult result, boolean isPaid);
    }

    public ResultsAdapter(List<CalculationResult> results, String currencyCode) {
        this.results = results;
        this.filteredResults = new ArrayList<>(results);
        this.currencyCode = currencyCode;
    }

    public void setOnPaymentStatusChangeListener(OnPaymentStatusChangeListener listener) {
        this.paymentListener = listener;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_result, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
        // Position indexes the filtered list, so after filtering, position 0 is the first match
        // rather than the first result.
        CalculationResult result = filteredResults.get(position);
        holder.bind(result);
    }

    @Override
    public int getItemCount() {
        return filteredResults.size();
    }

    public void updateResults(List<CalculationResult> newResults) {
        this.results = newResults;
        this.filteredResults = new ArrayList<>(newResults);
        notifyDataSetChanged();
    }

    public void filter(String query) {
        filteredResults.clear();

        // Emptiness is checked before trimming, so a query of only spaces trims to an empty string
        // that every name contains, and all results still match.
        if (query.isEmpty()) {
            filteredResults.addAll(results);
        } else {
            String lowerCaseQuery = query.toLowerCase().trim();
            for (CalculationResult result : results) {
                // Matching is a case-insensitive substring test, e.g. query "Ana " becomes "ana"
                // and matches "Mariana".
                String name = result.getPersonDisplayName().toLowerCase();
                if (name.contains(lowerCaseQuery)) {
                    filteredResults.add(result);
                }
            }
        }

        notifyDataSetChanged();
    }

    private String formatCurrency(double amount) {
        return CurrencyUtils.formatCurrency(amount, currencyCode);
    }

    class ResultViewHolder extends RecyclerView.ViewHolder {
        TextView tvResultPersonNumber, tvResultPersonName, tvResultPersonLibras,
                tvResultPersonLibrasDetail, tvResultPersonPayment;
        Button btnPaymentStatus;
        View cardResult;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            tvResultPersonNumber = itemView.findViewById(R.id.tvResultPersonNumber);
            tvResultPersonName = itemView.findViewById(R.id.tvResultPersonName);
            tvResultPersonLibras = itemView.findViewById(R.id.tvResultPersonLibras);
            tvResultPersonLibrasDetail = itemView.findViewById(R.id.tvResultPersonLibrasDetail);
            tvResultPersonPayment = itemView.findViewById(R.id.tvResultPersonPayment);
            btnPaymentStatus = itemView.findViewById(R.id.btnPaymentStatus);
            cardResult = itemView.findViewById(R.id.cardResult);
        }

        public void bind(CalculationResult result) {
            // The number comes from the original index plus one rather than the adapter position,
            // so a person keeps the same number while filtered, e.g. original index 2 still shows
            // 3 when it is the only match.
            tvResultPersonNumber.setText(String.valueOf(result.getOriginalIndex() + 1));
            tvResultPersonName.setText(result.getPersonDisplayName());
            tvResultPersonLibras.setText(result.getTotalLibras() + " lbs");
            tvResultPersonLibrasDetail.setText("☑ " + result.getLibrasAsString());
            tvResultPersonPayment.setText(formatCurrency(result.getCost()));

            updatePaymentStatus(result);

            // A new listener is set on every bind, so a recycled holder's button acts on the
            // result it currently shows.
            btnPaymentStatus.setOnClickListener(v -> {
                boolean newStatus = !result.isPaid();
                // The flag changes on the result object before the listener runs, so the listener
                // receives a result already set to newStatus.
                result.setPaid(newStatus);
                updatePaymentStatus(result);

                if (paymentListener != null) {
                    paymentListener.onPaymentStatusChanged(result, newStatus);
                }
            });
        }

        /**
         * Both branches set every style property because a recycled holder still carries the
         * styling of the row it showed last.
         */
        private void updatePaymentStatus(CalculationResult result) {
            if (result.isPaid()) {
                btnPaymentStatus.setText("✓ PAGADO");
                btnPaymentStatus.setBackgroundResource(R.drawable.btn_paid);
                btnPaymentStatus.setTextColor(Color.WHITE);
                if (cardResult != null) {
                    cardResult.setBackgroundResource(R.drawable.result_card_paid);
                }
                tvResultPersonPayment.setTextColor(itemView.getContext().getResources().getColor(R.color.paid_text_green));
            } else {
                btnPaymentStatus.setText("⏳ PENDIENTE");
                btnPaymentStatus.setBackgroundResource(R.drawable.btn_pending);
                btnPaymentStatus.setTextColor(itemView.getContext().getResources().getColor(R.color.pending_text_red));
                if (cardResult != null) {
                    cardResult.setBackgroundResource(R.drawable.result_card_background);
                }
                tvResultPersonPayment.setTextColor(itemView.getContext().getResources().getColor(R.color.pending_text_red));
            }
        }
    }
}
