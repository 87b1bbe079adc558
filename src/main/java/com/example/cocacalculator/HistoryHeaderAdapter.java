/*
 * Supplies a single header row holding the history search field and a close button. No data is
 * bound; instead each newly created holder is handed to readyCallback, so the caller can attach
 * text and click listeners to its views.
 */
package com.example.cocacalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HistoryHeaderAdapter extends RecyclerView.Adapter<HistoryHeaderAdapter.HeaderHolder> {

    public interface OnHeaderReady {
        void onHeaderReady(@NonNull HeaderHolder holder);
    }

    private final OnHeaderReady readyCallback;

    public HistoryHeaderAdapter(OnHeaderReady readyCallback) {
        this.readyCallback = readyCallback;
    }

    @NonNull
    @Override
    public HeaderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_header, parent, false);
        HeaderHolder vh = new HeaderHolder(v);
        // The callback runs on creation, not on binding, so it fires once per holder the list
        // creates; a null callback just skips this step.
        if (readyCallback != null) {
            readyCallback.onHeaderReady(vh);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull HeaderHolder holder, int position) {
        // No datos dinámicos aquí
    }

    @Override
    public int getItemCount() { return 1; }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        /**
         * Public so the callback can reach the views directly; both are looked up once when the
         * holder is built.
         */
        public final EditText searchEditText;
        public final View closeButton;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
            searchEditText = itemView.findViewById(R.id.etSearchHistory);
            closeButton = itemView.findViewById(R.id.btnClose);
        }
    }
}
