/*
 * Backs the focus time list. Each FocusTimings in itemList, the caller's own list, fills a row
 * with a week-day selector and two time labels, each with a wheel picker below it, and the row
 * after the last one is the add row. The holder is static and keeps no model: it reports every
 * change to the listener by adapter position, and updateContent redraws the row from the model,
 * including which pickers are open and whether an error or warning shows. Opening a picker toggles
 * its view at once and also tells the listener, while a bind sets it from isFromTimerExpanded and
 * isToTimerExpanded.
 */
package com.zalroria.boomerang.ui.inboxpause.focustime;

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
import com.zalroria.boomerang.callbacks.inboxpause.FocusTimeListener;
import com.zalroria.boomerang.models.inboxpause.FocusTimings;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.custom.WheelTimePickerView;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseAdapter;
import com.zalroria.boomerang.ui.inboxpause.WeekDaySelectorView;
import com.zalroria.boomerang.ui.inboxpause.mix.InboxPauseAddItemViewHolder;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row per focus time (its days, pause time and unpause time) and a trailing "add focus time"
 * row. Changes are reported to the listener by adapter position; the listener updates the list.
 */
public class FocusTimesRvAdapter extends InboxPauseActionBaseAdapter<FocusTimings> {
    private final FocusTimeListener listener;

    /**
     * Held as given, so the listener's edits to the list show after the adapter is notified.
     */
    public FocusTimesRvAdapter(ArrayList<FocusTimings> focusTimings, FocusTimeListener listener) {
        itemList = focusTimings;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ITEM) {
            // The holder is static, so the listener is handed to it here.
            return new ViewHolderFocusTime(inflater.inflate(R.layout.layout_rv_item_focus_time, parent, false), listener);
        }
        // Any other view type gets the shared add row, labelled for a focus time.
        return new InboxPauseAddItemViewHolder(inflater.inflate(R.layout.layout_rv_inbox_pause_add_item, parent, false),
                listener, R.string.add_focus_time);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The add row has nothing to bind.
        if (position < itemList.size()) {
            ((ViewHolderFocusTime) holder).updateContent(itemList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the add button; an empty list still shows it.
        return itemList.size() + 1;
    }

    /**
     * Static, so it cannot see the adapter's list and learns about the model only through
     * updateContent.
     */
    public static class ViewHolderFocusTime extends RecyclerView.ViewHolder {
        private final WeekDaySelectorView weekDaySelector;
        private final TextView tvFromTime;
        private final TextView tvToTime;
        private final WheelTimePickerView tmFrom;
        private final WheelTimePickerView tmTo;
        private final LinearLayout fromViewContainer;
        private final LinearLayout toViewContainer;
        private final TextView tvInvalidTimeRange;

        public ViewHolderFocusTime(View itemView, FocusTimeListener listener) {
            super(itemView);
            weekDaySelector = itemView.findViewById(R.id.weekDaySelector);
            tvFromTime = itemView.findViewById(R.id.tvFromTiming);
            tvToTime = itemView.findViewById(R.id.tvToTiming);
            tmFrom = itemView.findViewById(R.id.fromTimePicker);
            tmTo = itemView.findViewById(R.id.toTimePicker);
            fromViewContainer = itemView.findViewById(R.id.fromTimePickerView);
            toViewContainer = itemView.findViewById(R.id.toTimePickerView);
            RelativeLayout viewFromTimeLabelsContainer = itemView.findViewById(R.id.viewFromTimeLabelsContainer);
            RelativeLayout viewToTimeLabelsContainer = itemView.findViewById(R.id.viewToTimeLabelsContainer);
            tvInvalidTimeRange = itemView.findViewById(R.id.tvInvalidTimeRange);

            tvFromTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
            tvToTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());

            // Reports the toggled day together with this row's position.
            weekDaySelector.setDayStateChangeListener((isChecked, dayIndex) ->
                    listener.onDayCheckedStateChanged(getAbsoluteAdapterPosition(), dayIndex, isChecked));

            // The label follows the wheel; the listener hears the time once scrolling ends.
            tmFrom.setTimePickerSelector((hour, minute) -> tvFromTime.setText(Helper.getFormattedInboxPauseTime(hour, minute)));
            tmFrom.setTimePickerScrollEndListener((hour, minute) -> listener.onFromTimeUpdated(getAbsoluteAdapterPosition(), hour, minute));
            // The unpause picker is wired the same way as the pause picker above.
            tmTo.setTimePickerSelector((hour, minute) -> tvToTime.setText(Helper.getFormattedInboxPauseTime(hour, minute)));
            tmTo.setTimePickerScrollEndListener((hour, minute) -> listener.onToTimeUpdated(getAbsoluteAdapterPosition(), hour, minute));

            viewFromTimeLabelsContainer.setOnClickListener(v -> {
                // The picker is shown or hidden at once, before the listener hears of it, so the
                // row responds without a rebind.
                fromViewContainer.setVisibility(fromViewContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                listener.onFromTimerExpanded(getAbsoluteAdapterPosition());
            });
            viewToTimeLabelsContainer.setOnClickListener(v -> {
                toViewContainer.setVisibility(toViewContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                listener.onToTimerExpanded(getAbsoluteAdapterPosition());
            });
            // Deletion is only reported; this adapter does not remove the item itself.
            itemView.findViewById(R.id.imBtnDelete).setOnClickListener(v -> listener.onDeleteItem(getAbsoluteAdapterPosition()));
        }

        /**
         * Every view is set from the model, so a recycled holder carries nothing over from its
         * previous row.
         */
        public void updateContent(FocusTimings focusTimings) {
            // A copy, so the selector never holds the model's list.
            weekDaySelector.setSelectedDays(new ArrayList<>(focusTimings.days));
            tmFrom.setHourAndMinute(focusTimings.localHourPause, focusTimings.localMinutePause);
            tmTo.setHourAndMinute(focusTimings.localHourUnPause, focusTimings.localMinuteUnPause);
            tvFromTime.setText(Helper.getFormattedInboxPauseTime(focusTimings.localHourPause, focusTimings.localMinutePause));
            tvToTime.setText(Helper.getFormattedInboxPauseTime(focusTimings.localHourUnPause, focusTimings.localMinuteUnPause));
            // Pickers open or close according to flags kept on the model, which hold across
            // rebinds.
            fromViewContainer.setVisibility(focusTimings.isFromTimerExpanded ? View.VISIBLE : View.GONE);
            toViewContainer.setVisibility(focusTimings.isToTimerExpanded ? View.VISIBLE : View.GONE);

            final Context context = itemView.getContext();
            // An error hides a warning, as in the work hour list.
            if (focusTimings.hasError) {
                // Errors use the error colours and the invalid-time background on both labels.
                showMessage(context.getString(R.string.from_time_must_be_later_than_to_time),
                        R.color.error_message_solid_color, R.color.error_message_stroke_color, R.drawable.invalide_time_rounded_corner);
            } else if (focusTimings.hasWarning) {
                // The overlap text names the item type, "focus time" lowercased in the default
                // locale.
                showMessage(context.getString(R.string.overlapping_time_ranges, context.getString(R.string.focus_time).toLowerCase(Locale.getDefault())),
                        R.color.warning_message_solid_color, R.color.warning_message_stroke_color, R.drawable.overlapping_time_rounded_corner);
            } else {
                // Clears the background left on the labels when this holder last showed an error
                // or a warning.
                tvInvalidTimeRange.setVisibility(View.GONE);
                tvFromTime.setBackground(null);
                tvToTime.setBackground(null);
            }
        }

        /**
         * Both labels get the same background, since the message is about the range as a whole.
         */
        private void showMessage(String message, int colorSolidResId, int colorStrokeResId, int timeBackgroundResId) {
            final Context context = itemView.getContext();
            tvInvalidTimeRange.setText(message);
            tvInvalidTimeRange.setVisibility(View.VISIBLE);
            CosmeticUtil.changeTextViewBackgroundTintColor(tvInvalidTimeRange, ContextCompat.getColor(context, colorSolidResId));
            // The message box gets a stroke 2.5 wide in the given colour, as in the batched
            // delivery rows.
            CosmeticUtil.changeTextViewStrokeColor(tvInvalidTimeRange, ContextCompat.getColor(context, colorStrokeResId), 2.5f);
            tvFromTime.setBackground(ContextCompat.getDrawable(context, timeBackgroundResId));
            tvToTime.setBackground(ContextCompat.getDrawable(context, timeBackgroundResId));
        }
    }
}
