/*
 * Supplies exactly one fixed row, inflated from the empty-history layout, with nothing to bind. It
 * carries no data, so getItemCount is always one and the holder only wraps the inflated view for
 * the RecyclerView.
 */
package com.example.cocacalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HistoryEmptyAdapter extends RecyclerView.Adapter<HistoryEmptyAdapter.EmptyHolder> {
    @NonNull
    @Override
    public EmptyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_empty, parent, false);
        return new EmptyHolder(v);
    }
    @Override
    public void onBindViewHolder(@NonNull EmptyHolder holder, int position) {}
    @Override
    public int getItemCount() { return 1; }

    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(@NonNull View v) { super(v); }
    }
}
