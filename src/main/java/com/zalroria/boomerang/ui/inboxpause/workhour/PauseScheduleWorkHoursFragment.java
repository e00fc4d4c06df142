/*
 * Edits a weekly work-hours schedule for inbox pausing and turns it into pause and unpause
 * actions. The per-day map starts from Helper.defaultWorkHours(). In onCreate it is replaced by
 * any JSON stored for the account in Preferences. It is shown through seven day views indexed
 * Sunday first. Tapping a day opens WorkHourDayFragment on a copy of that day's timings, and its
 * listener writes the result back. Copying spreads one day's timings to other days, getSchedules
 * builds the actions, and the map is saved only after a successful update.
 */
package com.zalroria.boomerang.ui.inboxpause.workhour;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.WeekDaysSelectedListener;
import com.zalroria.boomerang.callbacks.inboxpause.WorkHourItemClickListener;
import com.zalroria.boomerang.enums.InboxPauseActionType;
import com.zalroria.boomerang.enums.ValidationErrorType;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.inboxpause.ScheduleAction;
import com.zalroria.boomerang.models.inboxpause.WorkHourTiming;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.inboxpause.BottomSheetHandler;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseFragment;
import com.zalroria.boomerang.util.FragmentHandler;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PauseScheduleWorkHoursFragment extends InboxPauseActionBaseFragment implements WorkHourItemClickListener {

    public static final String TAG = "WorkHoursFragment";

    /**
     * Slot i holds the view for Calendar day i + 1; initUI fills them Sunday through Saturday, and
     * every lookup below uses calendarDay - 1.
     */
    private final WorkHourDayItemView[] days = new WorkHourDayItemView[7];
    /**
     * Keyed by Calendar.SUNDAY through Calendar.SATURDAY. A null value opens the day in
     * WorkHourDayFragment with its switch off; an empty list opens it switched on with no ranges.
     */
    private HashMap<Integer, ArrayList<WorkHourTiming>> dayWorkHourTimings = Helper.defaultWorkHours();

    /**
     * Only the model matching isGmail is stored under "data", so the other argument may be null.
     */
    public static PauseScheduleWorkHoursFragment newInstance(boolean isGmail, InboxPauseGmailModel inboxPauseGmailModel, InboxPauseOutlookModel inboxPauseOutlookModel) {
        PauseScheduleWorkHoursFragment fragment = new PauseScheduleWorkHoursFragment();
        Bundle args = new Bundle();
        args.putBoolean("isGmail", isGmail);
        args.putParcelable("data", isGmail ? inboxPauseGmailModel : inboxPauseOutlookModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When nothing is stored for this account, the defaults from the field initializer stay in
        // place.
        String savedWorkHourTimings = Preferences.getInboxPauseWorkHours(email);
        if (savedWorkHourTimings != null) {
            parseWorkHourTimings(savedWorkHourTimings);
        }
    }

    @Override
    protected void initUI() {
        progressLayout = view.findViewById(R.id.progressBarLayout);
        progressBar = view.findViewById(R.id.progressBar);

        navHeader = view.findViewById(R.id.navHeader);

        days[0] = view.findViewById(R.id.viewSunday);
        days[1] = view.findViewById(R.id.viewMonday);
        days[2] = view.findViewById(R.id.viewTuesday);
        days[3] = view.findViewById(R.id.viewWednesday);
        days[4] = view.findViewById(R.id.viewThursday);
        days[5] = view.findViewById(R.id.viewFriday);
        days[6] = view.findViewById(R.id.viewSaturday);

        // Each view is tied to its Calendar day and given that day's list from the map; a null
        // list is passed through as is.
        days[0].setDay(Calendar.SUNDAY);
        days[0].setTimings(dayWorkHourTimings.get(Calendar.SUNDAY));

        days[1].setDay(Calendar.MONDAY);
        days[1].setTimings(dayWorkHourTimings.get(Calendar.MONDAY));

        days[2].setDay(Calendar.TUESDAY);
        days[2].setTimings(dayWorkHourTimings.get(Calendar.TUESDAY));

        days[3].setDay(Calendar.WEDNESDAY);
        days[3].setTimings(dayWorkHourTimings.get(Calendar.WEDNESDAY));

        days[4].setDay(Calendar.THURSDAY);
        days[4].setTimings(dayWorkHourTimings.get(Calendar.THURSDAY));

        days[5].setDay(Calendar.FRIDAY);
        days[5].setTimings(dayWorkHourTimings.get(Calendar.FRIDAY));

        days[6].setDay(Calendar.SATURDAY);
        days[6].setTimings(dayWorkHourTimings.get(Calendar.SATURDAY));

        btnSave = view.findViewById(R.id.btnTurnOnWorkHours);
        handlePauseSettings();
        applyTheme();
    }

    @Override
    protected ArrayList<ScheduleAction> getSchedules() {
        // Indexed by Calendar day minus one, so Calendar.SUNDAY (1) maps to "sunday" and
        // Calendar.SATURDAY (7) to "saturday".
        String[] day = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        ArrayList<ScheduleAction> scheduleActions = new ArrayList<>();
        for (Integer calendarDayValue : dayWorkHourTimings.keySet()) {
            // Days switched off contribute no actions.
            if (dayWorkHourTimings.get(calendarDayValue) == null) {
                continue;
            }
            // Each range yields two actions: its start unpauses the inbox and its end pauses it
            // again. For example, Monday (Calendar.MONDAY, 2) with one range from 9:00 to 17:00
            // gives an unpause action at 9:00 and a pause action at 17:00, both with day "monday".
            // The schedule objects are the ones the timings hold, so day and action are written
            // into the map's own data rather than into copies.
            for (WorkHourTiming workHourTiming : dayWorkHourTimings.get(calendarDayValue)) {
                ScheduleAction unpauseAction = workHourTiming.fromSchedule;
                unpauseAction.day = day[calendarDayValue - 1];
                unpauseAction.action = InboxPauseActionType.ACTION_UNPAUSE.getValue();

                ScheduleAction pauseAction = workHourTiming.toSchedule;
                pauseAction.day = day[calendarDayValue - 1];
                pauseAction.action = InboxPauseActionType.ACTION_PAUSE.getValue();

                scheduleActions.add(unpauseAction);
                scheduleActions.add(pauseAction);
            }
        }
        return scheduleActions;
    }

    @Override
    protected void registerUiEvents() {
        // Each day view reports taps and copy requests back to this fragment through onItemClicked
        // and onClickedCopy.
        for (WorkHourDayItemView day : days) {
            day.setWorkHourItemClickListener(this);
        }
        navHeader.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                // Cancel only pops the back stack; edits already in the map stay in memory but
                // reach Preferences only through onSchedulesUpdateSuccess.
                requireActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onClickedDone() {

            }
        });
    }

    @Override
    public void onClickedCopy(WorkHourDayItemView dayItemView) {
        // Days whose schedule already matches the source day
        ArrayList<Integer> sameScheduleDays = new ArrayList<>();
        // Days are compared position by position with WorkHourTiming.equals, so the same ranges in
        // a different order do not count as matching.
        ArrayList<WorkHourTiming> sourceTimings = dayWorkHourTimings.get(dayItemView.getDayId());
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            if (i == dayItemView.getDayId()) {
                continue;
            }
            ArrayList<WorkHourTiming> otherTimings = dayWorkHourTimings.get(i);
            // When the source day is off, other days that are off or have an empty list count as
            // matching. An empty source list does not match an off day, because the null check
            // below skips it.
            if (sourceTimings == null) {
                if (otherTimings == null || otherTimings.size() == 0) {
                    sameScheduleDays.add(i);
                }
                continue;
            }
            if (otherTimings == null || otherTimings.size() != sourceTimings.size()) {
                continue;
            }
            boolean isSameSchedule = true;
            for (int j = 0; j < otherTimings.size(); j++) {
                if (!sourceTimings.get(j).equals(otherTimings.get(j))) {
                    isSameSchedule = false;
                    break;
                }
            }
            if (isSameSchedule) {
                sameScheduleDays.add(i);
            }

        }

        // The source day and the matching days are handed to the bottom sheet, and the listener
        // receives the days the user picked.
        BottomSheetHandler.showCopyDayScheduleBottomSheet(this, dayItemView.getDayId(), sameScheduleDays, new WeekDaysSelectedListener() {
            @Override
            public void onSelectedDays(ArrayList<Integer> calendarDays) {
                // Read again at selection time, so the copy uses the source day's current list.
                ArrayList<WorkHourTiming> tasksCopied = dayWorkHourTimings.get(dayItemView.getDayId());
                for (Integer calendarDay : calendarDays) {
                    // An off source day turns each chosen day off.
                    if (tasksCopied == null) {
                        dayWorkHourTimings.put(calendarDay, null);
                        days[calendarDay - 1].setTimings(null);
                    } else {
                        // Each timing is copied, so a later edit to one day does not change the
                        // others that received the copy.
                        ArrayList<WorkHourTiming> copiedTasks = new ArrayList<>();
                        for (WorkHourTiming timing : tasksCopied) {
                            copiedTasks.add(timing.copy());
                        }
                        dayWorkHourTimings.put(calendarDay, copiedTasks);
                        days[calendarDay - 1].setTimings(copiedTasks);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClicked(WorkHourDayItemView dayItemView) {
        // A day that is off opens with an empty list.
        ArrayList<WorkHourTiming> timings = dayWorkHourTimings.get(dayItemView.getDayId());
        if (timings == null) {
            timings = new ArrayList<>();
        }

        final int dayId = dayItemView.getDayId();
        ArrayList<WorkHourTiming> workHourTimings = new ArrayList<>();
        // A Gson round trip copies each timing, so edits in the day screen leave the map untouched
        // until the listener writes them back; cancelling there leaves this day unchanged.
        Gson gson = new Gson();
        for (WorkHourTiming timing : timings) {
            WorkHourTiming copiedTiming = gson.fromJson(gson.toJson(timing), WorkHourTiming.class);
            workHourTimings.add(copiedTiming);
        }

        // The first argument is true when the day is off. WorkHourDayFragment inverts it to set
        // its switch, so a day with any list, even an empty one, opens switched on.
        final WorkHourDayFragment workHourDayFragment = WorkHourDayFragment.newInstance(dayWorkHourTimings.get(dayItemView.getDayId()) == null,
                workHourTimings, dayId, dayItemView.getDayName());

        FragmentHandler.replace(requireActivity().getSupportFragmentManager(),
                R.id.content_frame,
                workHourDayFragment,
                TAG, true, false);

        // selectedTimings is null when the day was switched off; otherwise the returned list
        // itself becomes the day's new value in both the map and the view.
        workHourDayFragment.setWorkHourSelectedListener((dayIdSelected, selectedTimings) -> {
            dayWorkHourTimings.put(dayIdSelected, selectedTimings);
            days[dayIdSelected - 1].setTimings(selectedTimings);
        });
    }

    @Override
    protected String getWarningMessageAlert() {
        // WARNING selects the overlapping-ranges message; any other errorType falls back to the
        // start-after-end message.
        return errorType == ValidationErrorType.WARNING ? getString(R.string.overlapping_time_ranges,
                getString(R.string.work_hours)) : getString(R.string.from_time_must_be_later_than_to_time);
    }

    @Override
    protected void onSchedulesUpdateSuccess() {
        // Runs only after the base class reports success, so a failed update leaves the previously
        // saved hours in Preferences.
        Preferences.saveInboxPauseWorkHours(email, new Gson().toJson(dayWorkHourTimings));
    }

    private void parseWorkHourTimings(String workHourTimings) {
        Gson gson = new Gson();
        // The TypeToken carries the Integer key and element types, because Gson writes map keys as
        // JSON strings and needs the declared type to read them back as Calendar day numbers.
        Type type = new TypeToken<Map<Integer, ArrayList<WorkHourTiming>>>() {
        }.getType();
        dayWorkHourTimings = gson.fromJson(workHourTimings, type);
        for (Map.Entry<Integer, ArrayList<WorkHourTiming>> entry : dayWorkHourTimings.entrySet()) {
            // Expansion flags are UI state stored in the JSON; clearing them makes every time
            // picker start collapsed.
            for (WorkHourTiming workHourTiming : entry.getValue()) {
                workHourTiming.isFromExpanded = false;
                workHourTiming.isToExpanded = false;
            }
        }

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_work_hours_pause_schedule;
    }

    @Override
    protected boolean isDataValidated() {
        // Always true, so nothing here blocks saving; order and overlap flags are raised per day
        // in WorkHourDayFragment.
        return true;
    }

}
