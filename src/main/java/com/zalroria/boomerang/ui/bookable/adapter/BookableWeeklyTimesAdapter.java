/*
 * Expects the events ordered so that each weekday's rows are next to each other. A row starts a
 * new day when its DAY_OF_WEEK differs from that of the row before it. Every row uses one layout;
 * the day name, check box and add button appear on a day's first row and are INVISIBLE on the
 * others. Taps go to SelectTimeListener by position, and the listener makes every change to the
 * list.
 */
package com.zalroria.boomerang.ui.bookable.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.SelectTimeListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.Dates;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The week of a scheduling link, one row per slot, with a day's slots next to each other. The
 * first row of a day carries the day's name and the check box that turns the day on or off, and
 * the button adding another slot to it. A row with no end time is a day with no slot; it reads
 * "Unavailable".
 */
public class BookableWeeklyTimesAdapter extends RecyclerView.Adapter<BookableWeeklyTimesAdapter.DayViewHolder> {

    /**
     * Every entry needs a start time, even one for an unavailable day, because the day grouping
     * and the weekday name both read it.
     */
    private final ArrayList<WeekViewEvent> events;
    private final SelectTimeListener listener;

    public BookableWeeklyTimesAdapter(ArrayList<WeekViewEvent> events, SelectTimeListener listener) {
        this.events = events;
        this.listener = listener;
    }

    /**
     * For rows Monday 9–10, Monday 13–14 and Tuesday, positions 0 and 2 start a day and position 1
     * does not; only neighbouring rows are compared, so the same weekday split across the list
     * would get two first rows.
     */
    private boolean isFirstOfDay(int position) {
        return position == 0 || events.get(position - 1).getStartTime().get(Calendar.DAY_OF_WEEK)
                != events.get(position).getStartTime().get(Calendar.DAY_OF_WEEK);
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookable_weekly_time, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        WeekViewEvent event = events.get(position);
        boolean firstOfDay = isFirstOfDay(position);
        boolean hasSlot = event.getEndTime() != null;
        // INVISIBLE keeps the hidden views' space, so a day's later rows line up under its first
        // row.
        int visibleOnFirst = firstOfDay ? View.VISIBLE : View.INVISIBLE;

        holder.cbDay.setVisibility(visibleOnFirst);
        // Checked when this row has an end time; on rows that are not first the box is hidden
        // anyway.
        holder.cbDay.setChecked(hasSlot);
        // The tint is read again on every bind, so rows follow the current account's theme.
        holder.cbDay.setButtonTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));
        holder.tvDay.setVisibility(visibleOnFirst);
        holder.tvDay.setText(Dates.weekdayNameFormat.format(event.getStartTime().getTime()));
        if (hasSlot) {
            holder.tvTime.setText(Dates.suggestedEventTimeFormat.format(event.getStartTime().getTime()) + " - "
                    + Dates.suggestedEventTimeFormat.format(event.getEndTime().getTime()));
        } else {
            holder.tvTime.setText(R.string.unavailable);
        }
        holder.imvRemove.setVisibility(hasSlot ? View.VISIBLE : View.INVISIBLE);
        // The add button shows only on a day's first row, and only when that row holds a real slot
        // rather than "Unavailable".
        holder.imvAdd.setVisibility(hasSlot && firstOfDay ? View.VISIBLE : View.INVISIBLE);

        holder.cbDay.setOnClickListener(v -> listener.onDayClicked(holder.getAdapterPosition()));
        // Reads the event at the click-time position: an existing slot opens for editing, while an
        // unavailable row is treated like a tap on the day's check box.
        holder.tvTime.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            if (events.get(current).getEndTime() != null) {
                listener.onClickedEdit(current);
            } else {
                listener.onDayClicked(current);
            }
        });
        // These listeners are set on every bind, even for hidden buttons; INVISIBLE views receive
        // no clicks.
        holder.imvRemove.setOnClickListener(v -> listener.onClickItemRemoved(holder.getAdapterPosition()));
        holder.imvAdd.setOnClickListener(v -> listener.onClickItemAdd(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        final CheckBox cbDay;
        final TextView tvDay;
        final TextView tvTime;
        final ImageView imvAdd;
        final ImageView imvRemove;

        DayViewHolder(View itemView) {
            super(itemView);
            cbDay = itemView.findViewById(R.id.cbDay);
            tvDay = itemView.findViewById(R.id.tvDay);
            tvTime = itemView.findViewById(R.id.tvTime);
            imvAdd = itemView.findViewById(R.id.imvAdd);
            imvRemove = itemView.findViewById(R.id.imvRemove);
        }
    }
}
