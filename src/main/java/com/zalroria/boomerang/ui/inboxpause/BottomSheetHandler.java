/*
 * Holds only static helpers, each building a fresh BottomSheetDialog from a layout over the
 * fragment's context, wiring its buttons and showing it. Every button that makes a choice
 * dismisses the sheet before calling the listener; Cancel in the copy sheet closes it without a
 * call. Nothing is kept between calls, so each sheet stands alone.
 */
package com.zalroria.boomerang.ui.inboxpause;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.RationalAlertActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.WeekDaysSelectedListener;
import com.zalroria.boomerang.enums.InboxPauseActionType;
import com.zalroria.boomerang.enums.ValidationErrorType;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.Dates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The bottom sheets of the inbox pause schedule screens. Each one is shown over the given
 * fragment and closes itself once the user has chosen.
 */
public class BottomSheetHandler {

    /**
     * Receives the action type picked in the schedule action selector.
     */
    public interface ActionTypeSelectedListener {
        void onActionTypeSelected(InboxPauseActionType actionType);
    }

    /**
     * Shows a problem found in the schedule times. A WARNING can be saved anyway through the
     * positive button; an ERROR only offers to go back and edit.
     */
    public static void showValidationAlert(Fragment fragment, ValidationErrorType type, String message,
                                           RationalAlertActionListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(fragment.requireContext());
        View view = View.inflate(fragment.requireContext(), R.layout.bottom_sheet_validation_alert, null);
        TextView tvTitle = view.findViewById(R.id.tvAlertTitle);
        TextView tvMessage = view.findViewById(R.id.tvAlertMessage);
        Button btnPositive = view.findViewById(R.id.btnPositive);
        Button btnNegative = view.findViewById(R.id.btnNegative);

        // Any type other than ERROR is treated as a warning.
        boolean isError = type == ValidationErrorType.ERROR;
        tvTitle.setText(isError ? R.string.inbox_pause_invalid_times : R.string.inbox_pause_check_times);
        tvTitle.setTextColor(ContextCompat.getColor(fragment.requireContext(),
                isError ? R.color.error_message_stroke_color : R.color.warning_message_stroke_color));
        tvMessage.setText(message);
        // Hiding the positive button removes the way to save past an error.
        btnPositive.setVisibility(isError ? View.GONE : View.VISIBLE);
        btnPositive.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        btnNegative.setText(isError ? R.string.inbox_pause_edit_times : R.string.cancel);

        btnPositive.setOnClickListener(v -> {
            dialog.dismiss();
            // The listener is called without a null check, so callers must pass one.
            listener.onClickPositive();
        });
        btnNegative.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClickNegative();
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Lets the user pick the days that get the schedule of dayId (a Calendar day value). Days in
     * sameScheduleDays already have it and start checked; dayId itself cannot be picked. The
     * listener gets the checked days, dayId left out.
     */
    public static void showCopyDayScheduleBottomSheet(Fragment fragment, int dayId, ArrayList<Integer> sameScheduleDays,
                                                      WeekDaysSelectedListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(fragment.requireContext());
        View view = View.inflate(fragment.requireContext(), R.layout.bottom_sheet_copy_day_schedule, null);
        TextView tvTitle = view.findViewById(R.id.tvCopyTitle);
        WeekDaySelectorView weekDaySelector = view.findViewById(R.id.weekDaySelector);
        Button btnCopy = view.findViewById(R.id.btnCopy);

        Calendar calendar = Calendar.getInstance();
        // Moves the current date to dayId's weekday only so its name can be formatted; the "EEEE"
        // pattern asks for the full weekday name, so Calendar.MONDAY (2) gives "Monday" in the
        // default locale.
        calendar.set(Calendar.DAY_OF_WEEK, dayId);
        tvTitle.setText(fragment.getString(R.string.copy_day_schedule_to,
                Dates.toCustomFormat(calendar.getTime(), "EEEE", Locale.getDefault())));
        // The selector gets a copy, so the caller's list is not handed over.
        weekDaySelector.setSelectedDays(new ArrayList<>(sameScheduleDays));
        // The source day is shown but cannot be toggled.
        weekDaySelector.setDayEnabled(dayId, false);
        btnCopy.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());

        btnCopy.setOnClickListener(v -> {
            ArrayList<Integer> days = weekDaySelector.getSelectedDays();
            // Integer.valueOf makes this remove the value dayId; remove(int) would instead drop
            // the element at that index, e.g. the fourth entry for day 3.
            days.remove(Integer.valueOf(dayId));
            dialog.dismiss();
            listener.onSelectedDays(days);
        });
        // Cancel closes the sheet without telling the listener.
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Offers the three kinds of scheduled action: pause, unpause and deliver.
     */
    public static void showInboxPauseScheduleActionSelector(Fragment fragment, ActionTypeSelectedListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(fragment.requireContext());
        View view = View.inflate(fragment.requireContext(), R.layout.bottom_sheet_schedule_action_selector, null);
        // Each option dismisses the sheet and then reports its own InboxPauseActionType.
        view.findViewById(R.id.viewActionPause).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onActionTypeSelected(InboxPauseActionType.ACTION_PAUSE);
        });
        view.findViewById(R.id.viewActionUnpause).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onActionTypeSelected(InboxPauseActionType.ACTION_UNPAUSE);
        });
        view.findViewById(R.id.viewActionDeliver).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onActionTypeSelected(InboxPauseActionType.ACTION_DELIVERY);
        });
        dialog.setContentView(view);
        dialog.show();
    }
}
