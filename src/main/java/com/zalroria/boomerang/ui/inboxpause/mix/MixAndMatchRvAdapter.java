/*
 * Shows the week's days, each bound through ViewHolderDay. Every bind rebuilds the day's action
 * rows from scratch, and bindAction wires each row directly to its MixAndMatchActionData. The
 * picker label toggles, the scroll-end time and deletions all write into the item objects in
 * place, so the list passed in reflects every edit. Add, copy, time and delete events reach the
 * listener with the row's position at tap time.
 */
package com.zalroria.boomerang.ui.inboxpause.mix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.inboxpause.MixAndMatchRvListener;
import com.zalroria.boomerang.enums.InboxPauseActionType;
import com.zalroria.boomerang.models.inboxpause.MixAndMatchActionData;
import com.zalroria.boomerang.models.inboxpause.MixAndMatchActionItem;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.custom.WheelTimePickerView;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseAdapter;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * One row per week day with its actions. Removing an action or setting its time changes the day
 * here and rechecks its times before the listener hears of it; copying a day and adding an action
 * are left to the listener.
 */
public class MixAndMatchRvAdapter extends InboxPauseActionBaseAdapter<MixAndMatchActionItem> {
    /**
     * The listener receives every event from the rows, keyed by adapter position.
     */
    private final MixAndMatchRvListener listener;

    public MixAndMatchRvAdapter(ArrayList<MixAndMatchActionItem> daysActions, MixAndMatchRvListener listener) {
        // The list reference is kept, not copied, so the caller and this adapter read and change
        // the same day items.
        itemList = daysActions;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is a single view type, and every row is a day.
        return new ViewHolderDay(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_rv_item_mix_and_match, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderDay) holder).updateContent(itemList.get(position));
    }

    /**
     * Seven days and no "add" row.
     */
    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Any type other than unpause or delivery falls to the pause label.
     */
    private static int actionText(InboxPauseActionType type) {
        switch (type) {
            case ACTION_UNPAUSE:
                return R.string.inbox_pause_action_unpause;
            case ACTION_DELIVERY:
                return R.string.inbox_pause_action_deliver;
            default:
                return R.string.inbox_pause_action_pause;
        }
    }

    /**
     * This is an inner class so that its click handlers can reach the adapter's listener.
     */
    public class ViewHolderDay extends RecyclerView.ViewHolder {
        private final TextView tvDay;
        private final LinearLayout layoutActions;
        private final TextView tvInvalidTimeRange;

        public ViewHolderDay(View itemView) {
            super(itemView);
            tvDay = itemView.findViewById(R.id.tvDay);
            layoutActions = itemView.findViewById(R.id.layoutActions);
            tvInvalidTimeRange = itemView.findViewById(R.id.tvInvalidTimeRange);
            TextView tvAddAction = itemView.findViewById(R.id.tvAddAction);
            ImageView imvCopy = itemView.findViewById(R.id.imvCopyWorkHours);

            tvAddAction.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
            imvCopy.setColorFilter(ThemeManager.getCurrentMultiSelectDrawerColor());
            // The position is read when the tap happens, not when the holder is bound, so a
            // recycled holder reports the day it shows now. Both handlers are set once, in the
            // constructor.
            tvAddAction.setOnClickListener(v -> listener.onClickedAddAction(getAbsoluteAdapterPosition()));
            imvCopy.setOnClickListener(v -> listener.onClickedCopy(getAbsoluteAdapterPosition()));
        }

        public void updateContent(MixAndMatchActionItem item) {
            // dayId is used as a Calendar weekday constant. For example, Calendar.MONDAY (2) moves
            // the date to Monday of the current week, and "EEEE" then formats only the weekday
            // name, such as "Monday", so the week chosen does not matter.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_WEEK, item.dayId);
            tvDay.setText(Dates.toCustomFormat(calendar.getTime(), "EEEE", Locale.getDefault()));

            // The holder may last have shown another day, so its old action rows must go before
            // new ones are added; otherwise rows would pile up.
            layoutActions.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
            for (MixAndMatchActionData action : item.actions) {
                // The row is inflated with layoutActions as parent so it gets that layout's
                // params, but it is not attached, because addView below attaches it.
                View row = inflater.inflate(R.layout.layout_item_mix_and_match_action, layoutActions, false);
                bindAction(row, item, action);
                layoutActions.addView(row);
            }

            // The warning follows the item's hasWarning flag as it stands at bind time.
            if (item.hasWarning) {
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
         * The lambdas below capture row, item and action, so each handler edits exactly the
         * objects this row was bound to.
         */
        private void bindAction(View row, MixAndMatchActionItem item, MixAndMatchActionData action) {
            TextView tvActionType = row.findViewById(R.id.tvActionType);
            TextView tvActionTime = row.findViewById(R.id.tvActionTime);
            LinearLayout pickerContainer = row.findViewById(R.id.actionTimePickerView);
            WheelTimePickerView picker = row.findViewById(R.id.actionTimePicker);

            tvActionType.setText(actionText(action.actionType));
            tvActionTime.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
            tvActionTime.setText(Helper.getFormattedInboxPauseTime(action.scheduleAction.localHour, action.scheduleAction.localMinute));
            // Only actions flagged isDuplicate get the overlap background.
            tvActionTime.setBackground(action.isDuplicate
                    ? ContextCompat.getDrawable(row.getContext(), R.drawable.overlapping_time_rounded_corner) : null);
            picker.setHourAndMinute(action.scheduleAction.localHour, action.scheduleAction.localMinute);
            // The expanded state lives on the action, so an open picker stays open when the day is
            // bound again.
            pickerContainer.setVisibility(action.isTimePickerExpanded ? View.VISIBLE : View.GONE);

            // The toggle changes the flag and the visibility in place, with no notify, so the day
            // is not rebound.
            row.findViewById(R.id.viewActionTimeLabelContainer).setOnClickListener(v -> {
                action.isTimePickerExpanded = !action.isTimePickerExpanded;
                pickerContainer.setVisibility(action.isTimePickerExpanded ? View.VISIBLE : View.GONE);
            });
            // While the wheel scrolls, only the label changes; the stored time stays as it was
            // until the scroll ends.
            picker.setTimePickerSelector((hour, minute) -> tvActionTime.setText(Helper.getFormattedInboxPauseTime(hour, minute)));
            picker.setTimePickerScrollEndListener((hour, minute) -> {
                action.scheduleAction.localHour = hour;
                action.scheduleAction.localMinute = minute;
                // The return value is not used; the call runs on the whole day after this action's
                // time has been written.
                item.containsDuplicateTimingValues();
                // The adapter does not rebind the day here, so the duplicate backgrounds and
                // warning on screen change only when the day is bound again.
                listener.onTimeUpdated(getAbsoluteAdapterPosition());
            });
            row.findViewById(R.id.imBtnDelete).setOnClickListener(v -> {
                // remove(Object) drops the first element equal to this action from the day's list.
                item.actions.remove(action);
                item.containsDuplicateTimingValues();
                // The day id goes along with the position, so the listener knows which day lost an
                // action.
                listener.onDeleteItem(getAbsoluteAdapterPosition(), item.dayId);
            });
        }
    }
}
