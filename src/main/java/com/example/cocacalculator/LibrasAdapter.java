/*
 * Shows a list of pound amounts, one integer per row with a remove button, and reports removals to
 * a listener by position. The list is held by reference, and removal itself is left to the
 * listener. updateLibras swaps in a new list and redraws every row.
 */
package com.example.cocacalculator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter para manejar la lista de libras en el RecyclerView
 */
public class LibrasAdapter extends RecyclerView.Adapter<LibrasAdapter.LibraViewHolder> {

    /**
     * Kept by reference, not copied; getItemCount and binding read it directly.
     */
    private List<Integer> libras;
    private OnLibraClickListener listener;

    public interface OnLibraClickListener {
        void onLibraRemove(int position);
    }

    public LibrasAdapter(List<Integer> libras, OnLibraClickListener listener) {
        this.libras = libras;
        this.listener = listener;
    }

    @NonNull
    @Override
    public LibraViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_libra, parent, false);

        // Forzar WRAP_CONTENT en ancho y alto del item
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setLayoutParams(lp);

        return new LibraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LibraViewHolder holder, int position) {
        holder.bind(libras.get(position), position);
    }

    @Override
    public int getItemCount() {
        return libras.size();
    }

    public void updateLibras(List<Integer> newLibras) {
        this.libras = newLibras;
        notifyDataSetChanged();
    }

    public void setOnLibraClickListener(OnLibraClickListener listener) {
        this.listener = listener;
    }

    class LibraViewHolder extends RecyclerView.ViewHolder {
        TextView tvLibraValue;
        ImageButton btnRemoveLibra;

        public LibraViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLibraValue = itemView.findViewById(R.id.tvLibraValue);
            btnRemoveLibra = itemView.findViewById(R.id.btnRemoveLibra);

            // The row container itself takes no focus, leaving focus to the views inside it.
            itemView.setFocusable(false);
            itemView.setFocusableInTouchMode(false);
        }

        public void bind(int libraValue, int position) {
            tvLibraValue.setText(String.valueOf(libraValue));
            // The listener field is read at click time, so setOnLibraClickListener also affects
            // rows already shown; the position passed is the one this row was last bound with.
            btnRemoveLibra.setOnClickListener(v -> {
                if (listener != null) listener.onLibraRemove(position);
            });
        }
    }
}
