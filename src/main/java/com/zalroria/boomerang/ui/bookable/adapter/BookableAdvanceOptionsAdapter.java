/*
 * Binds each AdvanceBookableMeta to a row, using its value field as the title and selectedValue as
 * the current setting, tinted in the current theme's main colour. A click reports only the row's
 * position, and the caller looks up and changes the option.
 */
package com.zalroria.boomerang.ui.bookable.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.meta.AdvanceBookableMeta;
import com.zalroria.boomerang.ui.ThemeManager;

import java.util.ArrayList;

/**
 * Rows of the advanced options screen: each option's title over how it is set. A tap reports the
 * row's position.
 */
public class BookableAdvanceOptionsAdapter extends RecyclerView.Adapter<BookableAdvanceOptionsAdapter.OptionViewHolder> {

    public interface OnOptionClickListener {
        void onOptionClicked(int position);
    }

    /**
     * Kept as the caller's list; after an entry changes, the caller has to notify this adapter
     * before the row redraws.
     */
    private final ArrayList<AdvanceBookableMeta> options;
    private final OnOptionClickListener listener;

    public BookableAdvanceOptionsAdapter(ArrayList<AdvanceBookableMeta> options, OnOptionClickListener listener) {
        this.options = options;
        this.listener = listener;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookable_advance_option, parent, false);
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        AdvanceBookableMeta option = options.get(position);
        holder.tvTitle.setText(option.value);
        holder.tvValue.setText(option.selectedValue);
        holder.tvValue.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        // The position is read at click time, so it follows moves made since binding; during a
        // pending layout pass it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> listener.onOptionClicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class OptionViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvValue;

        OptionViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvOptionTitle);
            tvValue = itemView.findViewById(R.id.tvOptionValue);
        }
    }
}
