/*
 * Backs the batched delivery list. Each schedule in itemList, the caller's own list, gets a row
 * with a week-day selector and a block of delivery-time rows that updateContent rebuilds on every
 * bind, and the row after the last schedule is the add row from the base class. Adding or deleting
 * a time changes the schedule's batchTimings in place and then calls listener.onDataChange, while
 * opening a time picker only flips the action's isExpanded flag. Day toggles, wheel time changes
 * and schedule deletes go to the listener with the adapter position, and with the time's index for
 * time changes.
 */
package com.zalroria.boomerang.ui.inboxpause.batcheddelivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.inboxpause.BatchedDeliveryRvListener;
import com.zalroria.boomerang.models.inboxpause.BatchedDeliveryTimings;
import com.zalroria.boomerang.models.inboxpause.ScheduleAction;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.custom.WheelTimePickerView;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseAdapter;
import com.zalroria.boomerang.ui.inboxpause.WeekDaySelectorView;
import com.zalroria.boomerang.ui.inboxpause.mix.InboxPauseAddItemViewHolder;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;

/**
 * One row per batched delivery schedule (its days and its delivery times) and a trailing "add
 * schedule" row. Adding or removing a delivery time and opening a time picker change the
 * schedule here; everything else goes to the listener, which updates the list.
 */
public class BatchedDeliveryRvAdapter extends InboxPauseActionBaseAdapter<BatchedDeliveryTimings> {
    private final BatchedDeliveryRvListener listener;

    /**
     * The list is the caller's object, not a copy, so changes the listener makes to it appear once
     * the adapter is notified.
     */
    public BatchedDeliveryRvAdapter(ArrayList<BatchedDeliveryTimings> batchedDeliveryTimings, BatchedDeliveryRvListener listener) {
        itemList = batchedDeliveryTimings;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ITEM) {
            return new ViewHolderSchedule(inflater.inflate(R.layout.layout_rv_item_batched_delivery, parent, false));
        }
        // Any view type other than TYPE_ITEM gets the add row, labelled for a delivery schedule
        // and reporting to the same listener.
        return new InboxPauseAddItemViewHolder(inflater.inflate(R.layout.layout_rv_inbox_pause_add_item, parent, false),
                listener, R.string.add_delivery_schedule);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add row has nothing to bind.
        if (position < itemList.size()) {
            ((ViewHolderSchedule) holder).updateContent(itemList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button, so an empty list still shows one row.
        return itemList.size() + 1;
    }

    /**
     * Non-static so its click handlers can reach the adapter's itemList and listener.
     */
    public class ViewHolderSchedule extends RecyclerView.ViewHolder {
        private final WeekDaySelectorView weekDaySelector;
        private final LinearLayout layoutDeliveryTimes;
        private final TextView tvInvalidTimeRange;

        public ViewHolderSchedule(View itemView) {
            super(itemView);
            weekDaySelector = itemView.findViewById(R.id.weekDaySelector);
            layoutDeliveryTimes = itemView.findViewById(R.id.layoutDeliveryTimes);
            tvInvalidTimeRange = itemView.findViewById(R.id.tvInvalidTimeRange);
            TextView tvAddDeliveryTime = itemView.findViewById(R.id.tvAddDeliveryTime);
            tvAddDeliveryTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());

            // The day index from the selector goes to the listener unchanged, with this row's
            // position.
            weekDaySelector.setDayStateChangeListener((isChecked, dayIndex) ->
                    listener.onDayCheckedStateChanged(getAbsoluteAdapterPosition(), dayIndex, isChecked));
            // A new time comes one hour after the last one, wrapping past midnight.
            tvAddDeliveryTime.setOnClickListener(v -> {
                ArrayList<ScheduleAction> timings = itemList.get(getAbsoluteAdapterPosition()).batchTimings;
                ScheduleAction action = new ScheduleAction();
                // After a last time of 23:30 the new one is 0:30; with no times yet it starts at 9
                // o'clock with the minute a new ScheduleAction has.
                if (!timings.isEmpty()) {
                    ScheduleAction last = timings.get(timings.size() - 1);
                    action.localHour = (last.localHour + 1) % 24;
                    action.localMinute = last.localMinute;
                } else {
                    action.localHour = 9;
                }
                timings.add(action);
                // The listener is told after the list has grown, so a redraw shows the new time.
                listener.onDataChange(getAbsoluteAdapterPosition());
            });
            itemView.findViewById(R.id.imBtnDelete).setOnClickListener(v -> listener.onDeleteItem(getAbsoluteAdapterPosition()));
        }

        public void updateContent(BatchedDeliveryTimings schedule) {
            weekDaySelector.setSelectedDays(new ArrayList<>(schedule.selectedDays));

            // A recycled holder still has the previous schedule's time rows, so they are cleared
            // before rebuilding.
            layoutDeliveryTimes.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            for (int i = 0; i < schedule.batchTimings.size(); i++) {
                View row = inflater.inflate(R.layout.layout_item_delivery_time, layoutDeliveryTimes, false);
                bindTime(row, schedule, i);
                layoutDeliveryTimes.addView(row);
            }

            // One shared warning message; the individual times are highlighted in bindTime from
            // duplicateTimings.
            if (schedule.hasWarning) {
                Context context = itemView.getContext();
                tvInvalidTimeRange.setText(context.getString(R.string.inbox_pause_same_time_for_schedules));
                tvInvalidTimeRange.setVisibility(View.VISIBLE);
                CosmeticUtil.changeTextViewBackgroundTintColor(tvInvalidTimeRange, ContextCompat.getColor(context, R.color.warning_message_solid_color));
                CosmeticUtil.changeTextViewStrokeColor(tvInvalidTimeRange, ContextCompat.getColor(context, R.color.warning_message_stroke_color), 2.5f);
            } else {
                tvInvalidTimeRange.setVisibility(View.GONE);
            }
        }

        /**
         * timingPosition is fixed when the row is built; each handler below uses it to reach the
         * same entry of batchTimings.
         */
        private void bindTime(View row, BatchedDeliveryTimings schedule, int timingPosition) {
            ScheduleAction action = schedule.batchTimings.get(timingPosition);
            TextView tvDeliveryTime = row.findViewById(R.id.tvDeliveryTime);
            LinearLayout pickerContainer = row.findViewById(R.id.deliveryTimePickerView);
            WheelTimePickerView picker = row.findViewById(R.id.deliveryTimePicker);
            View imBtnDeleteTime = row.findViewById(R.id.imBtnDeleteTime);

            tvDeliveryTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
            tvDeliveryTime.setText(Helper.getFormattedInboxPauseTime(action.localHour, action.localMinute));
            // duplicateTimings holds indexes into batchTimings; a listed index gets the overlap
            // background and any other has none.
            tvDeliveryTime.setBackground(schedule.duplicateTimings.contains(timingPosition)
                    ? ContextCompat.getDrawable(row.getContext(), R.drawable.overlapping_time_rounded_corner) : null);
            picker.setHourAndMinute(action.localHour, action.localMinute);
            // The expanded state lives on the action, so a rebind keeps a picker open or closed as
            // the user left it.
            pickerContainer.setVisibility(action.isExpanded ? View.VISIBLE : View.GONE);

            row.findViewById(R.id.viewDeliveryTimeLabelContainer).setOnClickListener(v -> {
                // Toggling touches only this row and the action, and does not tell the listener.
                action.isExpanded = !action.isExpanded;
                pickerContainer.setVisibility(action.isExpanded ? View.VISIBLE : View.GONE);
            });
            picker.setTimePickerSelector((hour, minute) -> tvDeliveryTime.setText(Helper.getFormattedInboxPauseTime(hour, minute)));
            // As with the focus times, the label tracks the wheel and the listener gets the time
            // only when scrolling ends.
            picker.setTimePickerScrollEndListener((hour, minute) ->
                    listener.onDeliveryTimeUpdated(getAbsoluteAdapterPosition(), timingPosition, hour, minute));
            // A schedule keeps at least one delivery time.
            imBtnDeleteTime.setVisibility(schedule.batchTimings.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            imBtnDeleteTime.setOnClickListener(v -> {
                // Removal is by index, so with times 9:00, 10:00 and 11:00 deleting index 1 leaves
                // 9:00 and 11:00, and the rebuilt rows take the new indexes.
                schedule.batchTimings.remove(timingPosition);
                listener.onDataChange(getAbsoluteAdapterPosition());
            });
        }
    }
}
