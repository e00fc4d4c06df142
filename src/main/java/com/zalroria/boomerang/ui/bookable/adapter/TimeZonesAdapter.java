/*
 * Filters a caller-supplied list of time zones into a second list, shown, which backs every row,
 * count and position the adapter reports, while timeZones stays whole as the source that each
 * search scans again. search rebuilds shown and redraws the whole list. onBindViewHolder fills
 * each row from shown and ticks the one whose id matches selectedTimeZone. Row clicks pass the
 * listener a position read at click time, so it is turned into a zone through
 * getTimeZoneByPosition against the same filter.
 */
package com.zalroria.boomerang.ui.bookable.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.meta.TimeZoneData;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time zones to choose from, each with its name, id and current offset; the chosen one is
 * checked. search narrows the rows shown, and positions are positions among those rows.
 */
public class TimeZonesAdapter extends RecyclerView.Adapter<TimeZonesAdapter.TimeZoneViewHolder> {

    /**
     * The position is an index into the filtered rows, not into the full list given to the
     * constructor.
     */
    public interface OnTimeZoneClickListener {
        void onTimeZoneClicked(int position);
    }

    /**
     * The list given to the constructor, held as given; search reads it and never changes it.
     */
    private final ArrayList<TimeZoneData> timeZones;
    private final ArrayList<TimeZoneData> shown;
    /**
     * May be null, in which case no row gets the check mark.
     */
    private final TimeZone selectedTimeZone;
    private final OnTimeZoneClickListener listener;

    public TimeZonesAdapter(ArrayList<TimeZoneData> timeZones, TimeZone selectedTimeZone, OnTimeZoneClickListener listener) {
        this.timeZones = timeZones;
        // A separate list that starts with every zone, so the list is full until the first search
        // and clearing it leaves timeZones intact.
        this.shown = new ArrayList<>(timeZones);
        this.selectedTimeZone = selectedTimeZone;
        this.listener = listener;
    }

    /**
     * Keeps the zones whose id or name contains the query, ignoring case and with spaces matching
     * the underscores of ids ("new york" finds America/New_York). An empty query shows them all.
     */
    public void search(String query) {
        shown.clear();
        // A null query is treated as empty and so shows every zone; trimming means "  tokyo "
        // still finds Asia/Tokyo.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (TimeZoneData data : timeZones) {
            String id = data.timeZone.getID().toLowerCase(Locale.ROOT);
            if (needle.isEmpty() || id.contains(needle) || id.replace('_', ' ').contains(needle)
                    || data.timeZone.getDisplayName().toLowerCase(Locale.ROOT).contains(needle)) {
                shown.add(data);
            }
        }
        // Any number of rows may come or go, so the whole list is redrawn rather than single
        // items.
        notifyDataSetChanged();
    }

    public TimeZoneData getTimeZoneByPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside the current filtered rows.
        return shown.get(position);
    }

    @NonNull
    @Override
    public TimeZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_zone, parent, false);
        return new TimeZoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeZoneViewHolder holder, int position) {
        TimeZone timeZone = shown.get(position).timeZone;
        holder.tvName.setText(timeZone.getDisplayName());
        holder.tvId.setText(timeZone.getID());
        holder.tvOffset.setText(Helper.getFormattedOffset(timeZone));
        // Zones are matched by id, so a different TimeZone instance for the same id still shows as
        // chosen.
        holder.imvCheck.setVisibility(selectedTimeZone != null && selectedTimeZone.getID().equals(timeZone.getID())
                ? View.VISIBLE : View.INVISIBLE);
        // The position is read when the row is tapped rather than captured at bind, so it follows
        // the row if the list shifts.
        holder.itemView.setOnClickListener(v -> listener.onTimeZoneClicked(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class TimeZoneViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvId;
        final TextView tvOffset;
        final ImageView imvCheck;

        TimeZoneViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvTimeZoneName);
            tvId = itemView.findViewById(R.id.tvTimeZoneId);
            tvOffset = itemView.findViewById(R.id.tvTimeZoneOffset);
            imvCheck = itemView.findViewById(R.id.imvCheck);
        }
    }
}
