/*
 * Backs a RecyclerView that edits one day's list of work-hour ranges, with an extra add row after
 * the last range. Each range row pairs collapsible from and to wheel pickers with their labels and
 * a banner for errors or warnings. Edits, expand toggles and deletes are reported by adapter
 * position to one shared WorkHourTimingListener. The adapter only renders the WorkHourTiming list.
 * Because updateContent redraws a row entirely from its expanded, error and warning fields, those
 * fields must be changed in the model before rows are rebound.
 */
package com.zalroria.boomerang.ui.inboxpause.workhour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.inboxpause.WorkHourTimingListener;
import com.zalroria.boomerang.models.inboxpause.WorkHourTiming;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.custom.WheelTimePickerView;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseAdapter;
import com.zalroria.boomerang.ui.inboxpause.mix.InboxPauseAddItemViewHolder;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

public class WorkHourTimingRvAdapter extends InboxPauseActionBaseAdapter<WorkHourTiming> {
    /**
     * One object shared by every timing row and by the add row, so it sees all edits made in the
     * list.
     */
    private final WorkHourTimingListener listener;

    public WorkHourTimingRvAdapter(ArrayList<WorkHourTiming> itemArrayList, WorkHourTimingListener actionItemListener) {
        // The list is kept by reference, so changes the caller makes to it appear on the next
        // rebind.
        itemList = itemArrayList;
        listener = actionItemListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // TYPE_ITEM is a timing row; any other type gets the add row.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rv_item_work_hour_timing, parent, false);
            return new ViewHolderTiming(view, listener);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rv_inbox_pause_add_item, parent, false);
        // The add row reuses the shared listener and is labelled with the add_time_range string.
        return new InboxPauseAddItemViewHolder(view, listener, R.string.add_time_range);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The last position is the add row, which needs no binding here. Lower positions are cast
        // to ViewHolderTiming, which relies on the base class giving them the TYPE_ITEM view type.
        if (position < itemList.size()) {
            ((ViewHolderTiming) holder).updateContent(itemList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the add row. With two timings the count is 3: positions 0 and 1
        // are ranges and position 2 is the add row. An empty list still shows the add row.
        return itemList.size() + 1;
    }

    public static class ViewHolderTiming extends RecyclerView.ViewHolder {
        private TextView tvFromTime;
        private TextView tvToTime;
        private WheelTimePickerView tmFrom;
        private LinearLayout fromViewContainer;
        private WheelTimePickerView tmTo;
        private LinearLayout toViewContainer;
        private RelativeLayout viewFromTimeLabelsContainer;
        private RelativeLayout viewToTimeLabelsContainer;
        private TextView tvInvalidTimeRange;

        public ViewHolderTiming(View itemView, WorkHourTimingListener listener) {
            super(itemView);

            tvFromTime = itemView.findViewById(R.id.tvFromTiming);
            tvToTime = itemView.findViewById(R.id.tvToTiming);
            tmFrom = itemView.findViewById(R.id.fromTimePicker);
            fromViewContainer = itemView.findViewById(R.id.fromTimePickerView);
            tmTo = itemView.findViewById(R.id.toTimePicker);
            toViewContainer = itemView.findViewById(R.id.toTimePickerView);

            viewFromTimeLabelsContainer = itemView.findViewById(R.id.viewFromTimeLabelsContainer);
            viewToTimeLabelsContainer = itemView.findViewById(R.id.viewToTimeLabelsContainer);

            tvInvalidTimeRange = itemView.findViewById(R.id.tvInvalidTimeRange);

            // The banner starts with the error colours, and updateContent retints it when a
            // warning is shown.
            CosmeticUtil.changeTextViewBackgroundTintColor(tvInvalidTimeRange, ContextCompat.getColor(itemView.getContext(), R.color.error_message_solid_color));
            CosmeticUtil.changeTextViewStrokeColor(tvInvalidTimeRange,  ContextCompat.getColor(itemView.getContext(), R.color.error_message_stroke_color), 2.5f);

            tvToTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
            tvFromTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());

            // While the wheel moves, only the label changes. The listener hears the new time once
            // scrolling ends, so the model is not updated on every step.
            tmFrom.setTimePickerSelector((localHour, localMinute) -> {
                tvFromTime.setText(Helper.getFormattedInboxPauseTime(localHour, localMinute));
            });

            tmFrom.setTimePickerScrollEndListener((localHour, localMinute) -> {
                // The position is read when the event fires, not at construction, because a
                // recycled holder is rebound to different positions.
                listener.onFromTimeUpdated(getAbsoluteAdapterPosition(), localHour, localMinute);
            });

            tmTo.setTimePickerSelector((localHour, localMinute) -> {
                tvToTime.setText(Helper.getFormattedInboxPauseTime(localHour, localMinute));
            });

            tmTo.setTimePickerScrollEndListener((localHour, localMinute) -> {
                listener.onToTimeUpdated(getAbsoluteAdapterPosition(), localHour, localMinute);
            });

            viewFromTimeLabelsContainer.setOnClickListener(v -> {
                // The toggle takes effect at once, but updateContent resets visibility from
                // isFromExpanded. If that flag is not updated, the next rebind undoes the toggle;
                // the same holds for the to picker below.
                fromViewContainer.setVisibility(fromViewContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                listener.onFromTimerExpanded(getAbsoluteAdapterPosition());
            });

            viewToTimeLabelsContainer.setOnClickListener(v -> {
                toViewContainer.setVisibility(toViewContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                listener.onToTimerExpanded(getAbsoluteAdapterPosition());
            });

            itemView.findViewById(R.id.imBtnDelete).setOnClickListener(v -> {
                listener.onDeleteItem(getAbsoluteAdapterPosition());
            });
        }

        public void updateContent(WorkHourTiming workHourTiming) {
            // Every field is rewritten on each bind because a recycled holder may still show a
            // previous range.
            fromViewContainer.setVisibility(workHourTiming.isFromExpanded ? View.VISIBLE : View.GONE);
            toViewContainer.setVisibility(workHourTiming.isToExpanded ? View.VISIBLE : View.GONE);
            tmFrom.setHourAndMinute(workHourTiming.fromSchedule.localHour, workHourTiming.fromSchedule.localMinute);
            tmTo.setHourAndMinute(workHourTiming.toSchedule.localHour, workHourTiming.toSchedule.localMinute);
            tvFromTime.setText(Helper.getFormattedInboxPauseTime(workHourTiming.fromSchedule.localHour, workHourTiming.fromSchedule.localMinute));
            tvToTime.setText(Helper.getFormattedInboxPauseTime(workHourTiming.toSchedule.localHour, workHourTiming.toSchedule.localMinute));
            fromViewContainer.setVisibility(workHourTiming.isFromExpanded ? View.VISIBLE : View.GONE);
            toViewContainer.setVisibility(workHourTiming.isToExpanded ? View.VISIBLE : View.GONE);

            final Context context = itemView.getContext();

            // An error outranks a warning, so when both flags are set only the error text and
            // styling appear.
            if (workHourTiming.hasError) {
                tvInvalidTimeRange.setText(context.getString(R.string.from_time_must_be_later_than_to_time));
                updateErrorTintColor(R.color.error_message_solid_color, R.color.error_message_stroke_color);
                tvToTime.setBackground(ContextCompat.getDrawable(context, R.drawable.invalide_time_rounded_corner));
                tvFromTime.setBackground(ContextCompat.getDrawable(context, R.drawable.invalide_time_rounded_corner));

            } else if (workHourTiming.hasWarning) {
                // The overlap message takes the work_hours string, lowercased in the default
                // locale, as its format argument.
                tvInvalidTimeRange.setText(context.getString(R.string.overlapping_time_ranges, context.getString(R.string.work_hours).toLowerCase(Locale.getDefault())));
                updateErrorTintColor(R.color.warning_message_solid_color, R.color.warning_message_stroke_color);
                tvFromTime.setBackground(ContextCompat.getDrawable(context, R.drawable.overlapping_time_rounded_corner));
                tvToTime.setBackground(ContextCompat.getDrawable(context, R.drawable.overlapping_time_rounded_corner));
            } else {
                // A recycled holder may still carry another row's banner and backgrounds, so the
                // clean state hides the message and clears both label backgrounds.
                tvInvalidTimeRange.setVisibility(View.GONE);
                tvToTime.setBackground(null);
                tvFromTime.setBackground(null);
            }
        }

        private void updateErrorTintColor(int colorSolidResId, int colorStrokeResId) {
            // Making the banner visible here undoes the GONE set by a clean bind. Both colours are
            // applied again each time, with the same 2.5 stroke width that the constructor uses.
            tvInvalidTimeRange.setVisibility(View.VISIBLE);

            CosmeticUtil.changeTextViewBackgroundTintColor(tvInvalidTimeRange, ContextCompat.getColor(itemView.getContext(), colorSolidResId));
            CosmeticUtil.changeTextViewStrokeColor(tvInvalidTimeRange,  ContextCompat.getColor(itemView.getContext(), colorStrokeResId), 2.5f);
        }
    }
}
