/*
 * Binds each suggested event to a row that shows its start day and either the all-day label or a
 * start-to-end time range, plus a remove control. The adapter keeps a reference to the caller's
 * list rather than a copy. The Listener changes that list, and the adapter then redraws every row;
 * clearData empties the same list in place, so the caller sees it emptied too.
 */
package com.zalroria.boomerang.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.SuggestedCalendarEvent;
import com.zalroria.boomerang.util.Dates;

import java.util.List;

/**
 * Lists the times picked for suggesting a meeting, each with its day, its hours ("All day" for a
 * whole day) and a remove button. The adapter shows the caller's own list: the Listener removes
 * the tapped time from it, and clearData empties it.
 */
public class SuggestedTimesAdapter extends RecyclerView.Adapter<SuggestedTimesAdapter.ViewHolder> {

    /**
     * Not final, because updateData(List) swaps in a new list; whichever list is held is the
     * caller's own object.
     */
    private List<SuggestedCalendarEvent> events;
    private final Listener listener;

    public SuggestedTimesAdapter(List<SuggestedCalendarEvent> events, Listener listener) {
        this.events = events;
        this.listener = listener;
    }

    public interface Listener {
        void onRemove(SuggestedCalendarEvent event);
    }

    public void updateData(List<SuggestedCalendarEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Redraws after the times in the list changed.
     */
    public void updateData() {
        notifyDataSetChanged();
    }

    /**
     * Clears the held list in place, so the list the caller passed in is emptied as well, not just
     * this adapter's view of it.
     */
    public void clearData() {
        events.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggested_time, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click handler below captures this event object rather than the position, so the
        // listener receives the time that was shown in the tapped row.
        SuggestedCalendarEvent event = events.get(position);
        holder.tvDate.setText(Dates.suggestedEventDateFormat.format(event.getStart().getTime()));
        if (event.isAllDay()) {
            holder.tvTime.setText(R.string.all_day);
        } else {
            holder.tvTime.setText(Dates.suggestedEventTimeFormat.format(event.getStart().getTime()) + " - "
                    + Dates.suggestedEventTimeFormat.format(event.getEnd().getTime()));
        }
        // The listener is expected to take the event out of the shared list; the full redraw that
        // follows shows the shorter list and shifts the later rows up.
        holder.ivRemove.setOnClickListener(v -> {
            listener.onRemove(event);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate;
        final TextView tvTime;
        final View ivRemove;

        ViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvSuggestedDate);
            tvTime = itemView.findViewById(R.id.tvSuggestedTime);
            ivRemove = itemView.findViewById(R.id.ivRemove);
        }
    }
}
