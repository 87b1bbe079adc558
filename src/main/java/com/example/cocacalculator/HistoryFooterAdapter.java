/*
 * Supplies exactly one fixed row, inflated from the history footer layout, with nothing to bind.
 * It carries no data, so getItemCount is always one and the holder only wraps the inflated view
 * for the RecyclerView to display.
 */
package com.example.cocacalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HistoryFooterAdapter extends RecyclerView.Adapter<HistoryFooterAdapter.FooterHolder> {
    @NonNull
    @Override
    public FooterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_footer, parent, false);
        return new FooterHolder(v);
    }
    @Override
    public void onBindViewHolder(@NonNull FooterHolder holder, int position) {}
    @Override
    public int getItemCount() { return 1; }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(@NonNull View v) { super(v); }
    }
}
