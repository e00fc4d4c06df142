/*
 * Edits the time ranges of one weekday and hands the result back through a
 * WorkHourSelectedListener. newInstance arguments set the day's switch, its name and a timings
 * list that is shared with the adapter. Every adapter callback changes that list in place, then
 * calls checkForOverlapping to refresh error and warning flags and redraw. On Done, a switched-off
 * day returns null and an unflagged list is returned as is. Otherwise a bottom sheet explains the
 * problem, and its positive action returns the list anyway.
 */
package com.zalroria.boomerang.ui.inboxpause.workhour;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.RationalAlertActionListener;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.WorkHourSelectedListener;
import com.zalroria.boomerang.callbacks.inboxpause.WorkHourTimingListener;
import com.zalroria.boomerang.enums.ValidationErrorType;
import com.zalroria.boomerang.models.inboxpause.WorkHourTiming;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.inboxpause.BottomSheetHandler;
import com.zalroria.boomerang.util.CosmeticUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class WorkHourDayFragment extends BaseFragment {

    private RecyclerView rvTimings;
    private Button btnDone;
    private SwitchCompat switchDay;
    private HeaderView navHeader;
    /**
     * Shared by reference with the adapter; the callbacks below mutate it and rely on adapter
     * redraws rather than handing over a new list.
     */
    private ArrayList<WorkHourTiming> timings = new ArrayList<>();
    private WorkHourTimingRvAdapter adapter;
    private boolean isDaySwitchOn;
    private WorkHourSelectedListener workHourSelectedListener;
    /**
     * These defaults are used only when no arguments are set.
     */
    private String dayName = "Sunday";
    private int dayId = Calendar.MONDAY;

    public static WorkHourDayFragment newInstance(Boolean isDayEnabled, ArrayList<WorkHourTiming> timings,
                                                  int dayId, String dayName) {
        WorkHourDayFragment fragment = new WorkHourDayFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("timings", timings);
        // Stored inverted: a caller passing true (day off) gets the switch unchecked.
        args.putBoolean("isDaySwitchOn", !isDayEnabled);
        args.putInt("dayId", dayId);
        args.putString("dayName", dayName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            isDaySwitchOn = bundle.getBoolean("isDaySwitchOn");
            // Replaces the empty default list with the caller's list, which
            // PauseScheduleWorkHoursFragment builds from copies.
            timings = bundle.getParcelableArrayList("timings");
            dayId = bundle.getInt("dayId");
            dayName = bundle.getString("dayName");
        }
    }

    @Override
    protected void initUI() {
        rvTimings = view.findViewById(R.id.rvTimings);
        switchDay = view.findViewById(R.id.switchDay);
        btnDone = view.findViewById(R.id.btnDoneTimings);
        switchDay.setThumbTintList(ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        navHeader = view.findViewById(R.id.navHeader);

        TextView tvDay = view.findViewById(R.id.tvDay);

        navHeader.setTitleText(dayName);
        tvDay.setText(dayName);


        switchDay.setChecked(isDaySwitchOn);

        // Visibility follows the switch from the start, matching the change listener set in
        // registerUiEvents.
        rvTimings.setVisibility(isDaySwitchOn ? View.VISIBLE : View.GONE);
        adapter = new WorkHourTimingRvAdapter(timings, new WorkHourTimingListener() {
            @Override
            public void onClickedAddItem() {
                WorkHourTiming timing = new WorkHourTiming();
                // Flags for the new item are computed before it is drawn, since
                // checkForOverlapping ends with notifyDataSetChanged.
                timings.add(timing);
                checkForOverlapping(timings.size() - 1);
            }

            @Override
            public void onFromTimeUpdated(int position, int hour, int minute) {
                // Writes into the shared timing, then rechecks only this position's error flag;
                // warnings are recomputed for all items.
                timings.get(position).fromSchedule.localMinute = minute;
                timings.get(position).fromSchedule.localHour = hour;
                checkForOverlapping(position);
            }

            @Override
            public void onToTimeUpdated(int position, int hour, int minute) {
                timings.get(position).toSchedule.localMinute = minute;
                timings.get(position).toSchedule.localHour = hour;
                checkForOverlapping(position);
            }

            @Override
            public void onFromTimerExpanded(int position) {
                // The expanded state lives on the model, so a rebound row keeps its picker open or
                // closed.
                timings.get(position).isFromExpanded = !timings.get(position).isFromExpanded;
            }

            @Override
            public void onToTimerExpanded(int position) {
                timings.get(position).isToExpanded = !timings.get(position).isToExpanded;
            }

            @Override
            public void onDeleteItem(int position) {
                timings.remove(position);
                // checkForOverlapping returns early on an empty list without notifying, so the
                // last removal must be announced here. Otherwise, rechecking index 0 refreshes
                // warnings and redraws every row.
                if (timings.size() == 0) {
                    adapter.notifyItemRemoved(position);
                } else {
                    checkForOverlapping(0);
                }
            }
        });

        rvTimings.setAdapter(adapter);

        navHeader.setBackButtonTintColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        CosmeticUtil.changeButtonDrawableTint(btnDone, ThemeManager.getCurrentMultiSelectDrawerColor());
        CosmeticUtil.changeButtonStrokeColor(btnDone, ThemeManager.getCurrentMultiSelectDrawerColor(), 1f);
        // Only index 0 gets its error flag recomputed here; the other items keep the values they
        // arrived with, while warnings are rebuilt for all.
        if (timings.size() > 0) {
            checkForOverlapping(0);
        }
    }

    private void checkForOverlapping(int index) {
        if (timings.size() == 0) {
            return;
        }
        // A range whose start is at or after its end is an error, e.g. from 600 to 600 minutes.
        // Other entries keep their current hasError.
        timings.get(index).hasError = (timings.get(index).fromSchedule.getTimeInMinutes())
                >= (timings.get(index).toSchedule.getTimeInMinutes());
        // Warnings are cleared and rebuilt from scratch on every call.
        for (WorkHourTiming timing : timings) {
            timing.hasWarning = false;
        }
        if (timings.size() > 1) {
            // The copy holds the same timing objects, so flags set through sortedTimings show up
            // in timings. Only the order differs, so adapter positions are unaffected.
            ArrayList<WorkHourTiming> sortedTimings = new ArrayList<>(timings);
            Collections.sort(sortedTimings);
            for (int i = 0; i < sortedTimings.size() - 1; i++) {
                // Ranges already in error are left out of the overlap checks on both sides.
                if (sortedTimings.get(i).hasError) {
                    continue;
                }
                for (int j = i + 1; j < sortedTimings.size(); j++) {
                    if (sortedTimings.get(j).hasError) {
                        continue;
                    }
                    // Once the outer range ends before the inner one starts, the inner scan stops
                    // for that outer range; this shortcut depends on the order Collections.sort
                    // gives.
                    if (sortedTimings.get(i).toSchedule.getTimeInMinutes() <
                            sortedTimings.get(j).fromSchedule.getTimeInMinutes()) {
                        break;
                    }
                    int maxFrom = Math.max(sortedTimings.get(i).fromSchedule.getTimeInMinutes(),
                            sortedTimings.get(j).fromSchedule.getTimeInMinutes());
                    int minTo = Math.min(sortedTimings.get(i).toSchedule.getTimeInMinutes(),
                            sortedTimings.get(j).toSchedule.getTimeInMinutes());
                    // Two ranges overlap when the later start is not after the earlier end, so
                    // touching ranges count. For example, 540–720 and 720–840 give maxFrom 720 and
                    // minTo 720, and both get a warning.
                    if (maxFrom <= minTo) {
                        sortedTimings.get(i).hasWarning = true;
                        sortedTimings.get(j).hasWarning = true;
                    }
                }
            }
        }

        // Redraws every row, since any row's warning may have changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void registerUiEvents() {
        btnDone.setOnClickListener(view -> {
            // Without a listener, Done does nothing and the screen stays open.
            if (workHourSelectedListener == null) {
                return;
            }
            // A switched-off day is reported as null regardless of its timings or flags.
            if (!switchDay.isChecked()) {
                workHourSelectedListener.onTimingsSelected(dayId, null);
                requireActivity().getSupportFragmentManager().popBackStack();
            } else if (!checkErrorValidations()) {
                workHourSelectedListener.onTimingsSelected(dayId, timings);
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        navHeader.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                requireActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onClickedDone() {

            }
        });

        // Toggling only changes visibility; the timings list is kept, so switching the day back on
        // restores its ranges.
        switchDay.setOnCheckedChangeListener((compoundButton, isChecked) -> rvTimings.setVisibility(isChecked ? View.VISIBLE : View.GONE));

    }

    public void setWorkHourSelectedListener(WorkHourSelectedListener workHourSelectedListener) {
        this.workHourSelectedListener = workHourSelectedListener;
    }

    private boolean checkErrorValidations() {
        boolean isError = false;
        boolean isWarning = false;
        // An error stops the scan because it takes precedence; after a warning the scan continues
        // in case a later item has an error.
        for (WorkHourTiming timing : timings) {
            if (timing.hasError) {
                isError = true;
                break;
            }
            if (timing.hasWarning) {
                isWarning = true;
            }
        }
        if (isError || isWarning) {
            // ERROR wins over WARNING when both are present.
            ValidationErrorType errorType = isError ? ValidationErrorType.ERROR : ValidationErrorType.WARNING;
            showValidationError(errorType);
            return true;
        }
        return false;
    }

    private void showValidationError(ValidationErrorType errorType) {
        // The overlap message lowercases the work hours label with the default locale before
        // inserting it.
        BottomSheetHandler.showValidationAlert(WorkHourDayFragment.this, errorType,
                errorType == ValidationErrorType.ERROR ? getString(R.string.from_time_must_be_later_than_to_time) :
                        getString(R.string.overlapping_time_ranges, getString(R.string.work_hours).toLowerCase(Locale.getDefault())),
                new RationalAlertActionListener() {

                    @Override
                    public void onClickPositive() {
                        // Confirming the alert commits the timings as they are, flags included.
                        // workHourSelectedListener is non-null here because Done returns early
                        // without one.
                        workHourSelectedListener.onTimingsSelected(dayId, timings);
                        requireActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onClickNegative() {

                    }
                });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_work_hour_day;
    }


}
