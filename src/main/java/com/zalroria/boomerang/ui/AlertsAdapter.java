package com.zalroria.boomerang.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.SearchSuggestionSelectionListener;
import com.zalroria.boomerang.enums.BaseFilter;
import com.zalroria.boomerang.enums.FilterContact;
import com.zalroria.boomerang.util.EmailSearchTag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The suggestions for the tag under the cursor: filter values, labels or contacts. A row shows the
 * translated text and hands the listener the value to write into the query (a contact's address,
 * a filter's English value). A label whose value carries the "|showSeparator|" marker, the first
 * user label after the built-in folders, gets a line above it; the marker itself is never shown
 * or written.
 */
public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {

    private static final String SEPARATOR_MARKER = "|showSeparator|";

    private final LinkedList<Object> items;
    private final SearchSuggestionSelectionListener listener;
    /**
     * The text typed after the tag; the chosen option replaces it.
     */
    private String searchQuery = "";

    public AlertsAdapter(LinkedList<Object> items, SearchSuggestionSelectionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Shows the suggestions that contain the typed text, ignoring case. The date tags show all of
     * theirs, since the text after them is a date. Returns the number of rows shown.
     */
    public int updateData(List<BaseFilter> filters, EmailSearchTag searchTag, String searchQuery) {
        this.searchQuery = searchQuery;
        items.clear();
        boolean showAll = searchQuery.isEmpty() || searchTag == EmailSearchTag.BEFORE || searchTag == EmailSearchTag.AFTER;
        String typed = searchQuery.toLowerCase(Locale.getDefault());
        for (BaseFilter filter : filters) {
            if (showAll
                    || stripMarker(filter.getLocalizedValue()).toLowerCase(Locale.getDefault()).contains(typed)
                    || stripMarker(filter.toString()).toLowerCase(Locale.getDefault()).contains(typed)) {
                items.add(filter);
            }
        }
        notifyDataSetChanged();
        return items.size();
    }

    private static String stripMarker(String value) {
        return value.replace(SEPARATOR_MARKER, "");
    }

    /**
     * What goes into the query: a contact's address (the last of its parts), otherwise the
     * filter's value.
     */
    private static String getOptionValue(BaseFilter filter) {
        if (filter instanceof FilterContact) {
            ArrayList<String> parts = filter.toOptionList();
            return parts.get(parts.size() - 1);
        }
        return stripMarker(filter.toString());
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_alert, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        BaseFilter filter = (BaseFilter) items.get(position);
        String localizedValue = filter.getLocalizedValue();
        holder.separator.setVisibility(localizedValue.contains(SEPARATOR_MARKER) ? View.VISIBLE : View.GONE);

        if (filter instanceof FilterContact) {
            // "name@AV@address" shows the name over the address; a bare address shows alone.
            ArrayList<String> parts = filter.toOptionList();
            String address = parts.get(parts.size() - 1);
            if (parts.size() > 1 && !parts.get(0).isEmpty()) {
                holder.tvTitle.setText(parts.get(0));
                holder.tvSubtitle.setText(address);
                holder.tvSubtitle.setVisibility(View.VISIBLE);
            } else {
                holder.tvTitle.setText(address);
                holder.tvSubtitle.setVisibility(View.GONE);
            }
        } else {
            holder.tvTitle.setText(stripMarker(localizedValue));
            holder.tvSubtitle.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onOptionSelection(searchQuery, getOptionValue((BaseFilter) items.get(adapterPosition)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AlertViewHolder extends RecyclerView.ViewHolder {
        final View separator;
        final TextView tvTitle;
        final TextView tvSubtitle;

        AlertViewHolder(@NonNull View itemView) {
            super(itemView);
            separator = itemView.findViewById(R.id.alertSeparator);
            tvTitle = itemView.findViewById(R.id.tvAlertTitle);
            tvSubtitle = itemView.findViewById(R.id.tvAlertSubtitle);
        }
    }
}
