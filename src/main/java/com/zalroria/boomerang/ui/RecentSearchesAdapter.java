/*
 * Shows search strings in a RecyclerView from a list of the adapter's own. A row tap passes its
 * text to the listener's onTap. The remove button takes the row out, animates its removal and then
 * passes the removed text to onRemove. updateData swaps in a whole new set of strings.
 */
package com.zalroria.boomerang.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.EmailSearchFragment;
import com.zalroria.boomerang.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The account's recent searches, newest first. Tapping a row runs that search again; its remove
 * button drops it from the list at once and tells the listener so it is forgotten.
 */
public class RecentSearchesAdapter extends RecyclerView.Adapter<RecentSearchesAdapter.RecentSearchViewHolder> {

    /**
     * Filled by copying the given array's elements, so removing a row changes only this list and
     * leaves the caller's array as it was.
     */
    private final List<String> searches = new ArrayList<>();
    private final EmailSearchFragment.Listener listener;

    public RecentSearchesAdapter(String[] searches, EmailSearchFragment.Listener listener) {
        this.listener = listener;
        // A null array throws here, because Arrays.asList needs an array; an empty one gives an
        // adapter with no rows.
        this.searches.addAll(Arrays.asList(searches));
    }

    public void updateData(String[] searches) {
        this.searches.clear();
        this.searches.addAll(Arrays.asList(searches));
        // Every position may have changed, so the whole list is redrawn rather than single rows.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecentSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_search, parent, false);
        return new RecentSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentSearchViewHolder holder, int position) {
        holder.tvRecentSearch.setText(searches.get(position));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time and not kept from bind, because an earlier
            // removal shifts the rows below it; NO_POSITION means the row is already leaving, so
            // the tap is dropped.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onTap(searches.get(adapterPosition));
            }
        });
        holder.imvRemove.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The list shrinks before notifyItemRemoved, so getItemCount already matches when
                // the RecyclerView asks. Only then is the listener told, with the string that was
                // removed.
                String removed = searches.remove(adapterPosition);
                notifyItemRemoved(adapterPosition);
                listener.onRemove(removed);
            }
        });
    }

    @Override
    public int getItemCount() {
        return searches.size();
    }

    static class RecentSearchViewHolder extends RecyclerView.ViewHolder {
        final TextView tvRecentSearch;
        final ImageView imvRemove;

        RecentSearchViewHolder(@NonNull View itemView) {
            super(itemView);
            tvRecentSearch = itemView.findViewById(R.id.tvRecentSearch);
            imvRemove = itemView.findViewById(R.id.imvRemoveRecentSearch);
        }
    }
}
