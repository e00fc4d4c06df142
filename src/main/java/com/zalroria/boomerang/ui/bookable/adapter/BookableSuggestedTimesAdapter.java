/*
 * Picks a view type for each event: a null start time gives a header row with its own layout, and
 * anything else gives a slot row. Slot rows show the weekday name for RECURRING events and the
 * full date for the rest. REMOVED_SLOT events show the unavailable label instead of a time range.
 * Taps on a row and on its delete button go to the ListItemInteractionListener with the click-time
 * position, and the caller makes any change to the list.
 */
package com.zalroria.boomerang.ui.bookable.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventType;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.ListItemInteractionListener;
import com.zalroria.boomerang.util.Dates;

import java.util.ArrayList;

/**
 * The times of a scheduling link as the create screen lists them: section headers (events with no
 * start time, named by their title), weekly slots by weekday, and dated rows: one-off slots,
 * weekly slots still offered on a day with removals, and days whose weekly slots are all removed.
 * With deletion on, each slot row has a delete button.
 */
public class BookableSuggestedTimesAdapter extends RecyclerView.Adapter<BookableSuggestedTimesAdapter.TimeViewHolder> {

    /**
     * Header and slot rows inflate different layouts; RecyclerView reuses holders only within the
     * same view type, so the two are never mixed.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SLOT = 1;

    private final ArrayList<WeekViewEvent> events;
    private final boolean isDeletable;
    private final ListItemInteractionListener listener;

    public BookableSuggestedTimesAdapter(ArrayList<WeekViewEvent> events, boolean isDeletable, ListItemInteractionListener listener) {
        this.events = events;
        this.isDeletable = isDeletable;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A header is recognised only by its null start time; its visible title comes from the
        // event name.
        return events.get(position).getStartTime() == null ? TYPE_HEADER : TYPE_SLOT;
    }

    @NonNull
    @Override
    public TimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_HEADER
                ? R.layout.item_bookable_times_header : R.layout.item_bookable_suggested_time, parent, false);
        return new TimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeViewHolder holder, int position) {
        WeekViewEvent event = events.get(position);
        if (getItemViewType(position) == TYPE_HEADER) {
            holder.tvDay.setText(event.getName());
            // The early return leaves the slot views and click handlers untouched, so the header
            // layout only has to provide tvDay; the other holder fields may be null for it.
            return;
        }
        WeekViewEventType type = event.getEventType();
        if (type == WeekViewEventType.RECURRING) {
            holder.tvDay.setText(Dates.weekdayNameFormat.format(event.getStartTime().getTime()));
        } else {
            holder.tvDay.setText(Dates.suggestedEventDateFormat.format(event.getStartTime().getTime()));
        }
        // Only REMOVED_SLOT swaps the range for the unavailable text; its day still shows as a
        // full date because it is not RECURRING.
        if (type == WeekViewEventType.REMOVED_SLOT) {
            holder.tvTime.setText(R.string.unavailable);
        } else {
            // An event from 9:00 to 9:30 reads as the two times in suggestedEventTimeFormat joined
            // by " - "; every slot other than REMOVED_SLOT needs a non-null end time here.
            holder.tvTime.setText(Dates.suggestedEventTimeFormat.format(event.getStartTime().getTime()) + " - "
                    + Dates.suggestedEventTimeFormat.format(event.getEndTime().getTime()));
        }
        holder.imvRecurring.setVisibility(type == WeekViewEventType.RECURRING ? View.VISIBLE : View.GONE);
        // The click listener below is set even when the button is hidden; a GONE view receives no
        // clicks.
        holder.imvDelete.setVisibility(isDeletable ? View.VISIBLE : View.GONE);
        holder.imvDelete.setOnClickListener(v -> listener.onSelectedDeleteItem(holder.getAdapterPosition()));
        // Both positions are read at click time, so they stay correct after rows above are
        // inserted or removed.
        holder.itemView.setOnClickListener(v -> listener.onSelectedItem(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class TimeViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDay;
        final TextView tvTime;
        final ImageView imvRecurring;
        final ImageView imvDelete;

        TimeViewHolder(View itemView) {
            super(itemView);
            tvDay = itemView.findViewById(R.id.tvDay);
            tvTime = itemView.findViewById(R.id.tvTime);
            imvRecurring = itemView.findViewById(R.id.imvRecurring);
            imvDelete = itemView.findViewById(R.id.imvDelete);
        }
    }
}
