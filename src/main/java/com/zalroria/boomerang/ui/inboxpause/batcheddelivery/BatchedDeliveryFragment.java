/*
 * Lets the user edit a list of batched delivery schedules, each pairing selected weekdays with
 * delivery times, and turns that list into delivery actions. onCreate loads the saved list from
 * preferences as JSON, or starts with one empty schedule. initUI hands that same list to the
 * RecyclerView adapter, whose callbacks edit it in place and rerun checkForOverlapping to set each
 * schedule's hasWarning flag. isDataValidated fails while any flag is set, getSchedules expands
 * the list into per-day actions, and the list is written back to preferences only after the update
 * succeeds.
 */
package com.zalroria.boomerang.ui.inboxpause.batcheddelivery;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.BatchedDeliveryRvListener;
import com.zalroria.boomerang.enums.InboxPauseActionType;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.inboxpause.BatchedDeliveryTimings;
import com.zalroria.boomerang.models.inboxpause.ScheduleAction;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseFragment;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BatchedDeliveryFragment extends InboxPauseActionBaseFragment {

    public static final String TAG = "BatchedDeliveryFragment";
    private RecyclerView rvBatchedDelivery;
    private BatchedDeliveryRvAdapter rvAdapter;

    private ArrayList<BatchedDeliveryTimings> batchedDeliveryTimings = new ArrayList<>();
    private BatchedDeliveryTimings lastDeletedItem = null;

    public static BatchedDeliveryFragment newInstance(boolean isGmail,
                                                      InboxPauseGmailModel gmailModel,
                                                      InboxPauseOutlookModel outlookModel) {
        BatchedDeliveryFragment frag = new BatchedDeliveryFragment();
        Bundle args = new Bundle();
        args.putBoolean("isGmail", isGmail);
        // Only the model that matches isGmail is stored under "data"; the other model argument is
        // ignored.
        args.putParcelable("data", isGmail ? gmailModel : outlookModel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the list saved for the account in email; null means nothing has been saved yet.
        String batchedDeliverySettingsJson = Preferences.getInboxPauseBatchedDelivery(email);
        if (batchedDeliverySettingsJson != null) {
            parseSchedules(batchedDeliverySettingsJson);
            // Passes false because rvAdapter is assigned only in initUI and is still null if
            // initUI has not run.
            checkForOverlapping(false);
        } else {
            // A single blank schedule gives the user a first row to edit.
            batchedDeliveryTimings.add(new BatchedDeliveryTimings());
        }
    }

    @Override
    protected void initUI() {
        rvBatchedDelivery = view.findViewById(R.id.rvBatchedDelivery);

        navHeader = view.findViewById(R.id.navHeader);
        btnSave = view.findViewById(R.id.btnTurnOnBatchDelivery);
        progressLayout = view.findViewById(R.id.progressBarLayout);
        progressBar = view.findViewById(R.id.progressBar);

        // The adapter receives this same list object, so each callback below edits what the
        // adapter shows and then refreshes it through checkForOverlapping(true).
        rvAdapter = new BatchedDeliveryRvAdapter(batchedDeliveryTimings, new BatchedDeliveryRvListener() {
            @Override
            public void onClickedAddItem() {
                BatchedDeliveryTimings newTiming = new BatchedDeliveryTimings();
                // Adding right after a delete restores that schedule's days and times as
                // references to its lists. The stored item is then cleared, so it is reused only
                // once.
                if (lastDeletedItem != null) {
                    newTiming.batchTimings = lastDeletedItem.batchTimings;
                    newTiming.selectedDays = lastDeletedItem.selectedDays;
                    lastDeletedItem = null;
                }
                batchedDeliveryTimings.add(newTiming);
                checkForOverlapping(true);
            }

            @Override
            public void onDeleteItem(int position) {
                // Kept so the next add can bring this schedule back.
                lastDeletedItem = batchedDeliveryTimings.get(position);
                batchedDeliveryTimings.remove(position);
                checkForOverlapping(true);
            }

            @Override
            public void onDeliveryTimeUpdated(int schedulePosition, int timingPosition, int hours, int minutes) {
                batchedDeliveryTimings.get(schedulePosition)
                        .batchTimings.get(timingPosition).localHour = hours;
                batchedDeliveryTimings.get(schedulePosition)
                        .batchTimings.get(timingPosition).localMinute = minutes;
                checkForOverlapping(true);
            }

            @Override
            public void onDataChange(int position) {
                checkForOverlapping(true);
            }

            @Override
            public void onDayCheckedStateChanged(int schedulePosition, int dayIndex, boolean isChecked) {
                // Removes only the first matching entry, by list position. A check appends the
                // day, so selectedDays is not kept sorted.
                if (!isChecked) {
                    ArrayList<Integer> days = batchedDeliveryTimings.get(schedulePosition).selectedDays;
                    for (int i = 0; i < days.size(); i++) {
                        if (days.get(i) == dayIndex) {
                            batchedDeliveryTimings.get(schedulePosition).selectedDays.remove(i);
                            break;
                        }
                    }
                } else {
                    batchedDeliveryTimings.get(schedulePosition).selectedDays.add(dayIndex);
                }
                checkForOverlapping(true);
            }
        });
        rvBatchedDelivery.setAdapter(rvAdapter);

        handlePauseSettings();
        applyTheme();
    }

    /**
     * Recomputes every hasWarning flag from scratch. With one schedule, only its own
     * containsDuplicateValues result counts. Otherwise each schedule i is compared with every
     * later j. When containAnySameDay and containsSameTimings both hold, both schedules are
     * flagged and j is recorded so later passes do not clear it. For schedules A, B and C where
     * only A and C clash: i=0 flags A and C, i=1 clears B and checks it alone, and the
     * last-element step leaves C flagged. An empty list flags nothing.
     */
    private void checkForOverlapping(boolean refresh) {
        Set<Integer> duplicateSchedules = new HashSet<>();
        for (BatchedDeliveryTimings timing: batchedDeliveryTimings) {
            timing.resetDuplicateFlag();
        }
        if (batchedDeliveryTimings.size() == 1) {
            boolean isSameTimeDaysFound = batchedDeliveryTimings.get(0).containsDuplicateValues(false);
            batchedDeliveryTimings.get(0).hasWarning = isSameTimeDaysFound;
        } else {
            for (int i=0; i<batchedDeliveryTimings.size()-1; i++) {
                boolean same = false;
                // Skips clearing when an earlier schedule has already flagged i.
                if (!duplicateSchedules.contains(i)) {
                    batchedDeliveryTimings.get(i).hasWarning = false;
                }
                for (int j=i+1; j<batchedDeliveryTimings.size(); j++) {
                    if (batchedDeliveryTimings.get(i).containAnySameDay(batchedDeliveryTimings.get(j))
                            && batchedDeliveryTimings.get(j).containsSameTimings(batchedDeliveryTimings.get(i))) {
                        batchedDeliveryTimings.get(j).hasWarning = true;
                        duplicateSchedules.add(j);
                        same = true;
                    }
                }

                // A schedule that clashes with no later one can still be flagged for duplicate
                // values within itself.
                if (same || batchedDeliveryTimings.get(i).containsDuplicateValues(false)) {
                    duplicateSchedules.add(i);
                    batchedDeliveryTimings.get(i).hasWarning = true;
                }

                // The outer loop never reaches the last schedule as i, so its final pass checks
                // that schedule alone unless a pair has already flagged it.
                if (i == batchedDeliveryTimings.size()-2
                        && !duplicateSchedules.contains(i + 1)) {
                    boolean isSameTimeDaysFound = batchedDeliveryTimings.get(i + 1).containsDuplicateValues(false);
                    batchedDeliveryTimings.get(i + 1).hasWarning = isSameTimeDaysFound;
                }
            }
        }

        if (refresh) {
            rvAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
    }

    @Override
    protected void registerUiEvents() {
        navHeader.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                // Cancel pops this fragment without persisting edits, since saving happens only in
                // onSchedulesUpdateSuccess; Done does nothing here.
                requireActivity().getSupportFragmentManager().popBackStack();
            }
            @Override
            public void onClickedDone() {}
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_batched_delivery;
    }

    /**
     * Builds one delivery action for each combination of schedule, selected day and time. For days
     * [2, 4] with times 9:00 and 17:30 this yields four actions: monday 9:00, monday 17:30,
     * wednesday 9:00 and wednesday 17:30. A schedule with no days or no times adds nothing.
     */
    @Override
    protected ArrayList<ScheduleAction> getSchedules() {
        ArrayList<ScheduleAction> schedules = new ArrayList<>();
        String[] daysByString = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        for (BatchedDeliveryTimings timing: batchedDeliveryTimings) {
            for (Integer day: timing.selectedDays) {
                for (ScheduleAction action: timing.batchTimings) {
                    ScheduleAction s = new ScheduleAction();
                    s.localHour = action.localHour;
                    s.localMinute = action.localMinute;
                    // day is 1-based with 1 meaning Sunday, matching the array order, so it must
                    // be between 1 and 7.
                    s.day = daysByString[day - 1];
                    s.action = InboxPauseActionType.ACTION_DELIVERY.getValue();
                    schedules.add(s);
                }
            }
        }
        return schedules;
    }

    @Override
    protected boolean isDataValidated() {
        // Any flagged schedule makes validation fail.
        for (BatchedDeliveryTimings timing: batchedDeliveryTimings) {
            if (timing.hasWarning) return false;
        }
        return true;
    }

    @Override
    protected String getWarningMessageAlert() {
        return getString(R.string.inbox_pause_same_time_for_schedules);
    }

    @Override
    protected void onSchedulesUpdateSuccess() {
        // Persisting only after the update succeeds means the next onCreate restores what was
        // actually applied.
        Preferences.saveInboxPauseBatchedDelivery(email, new Gson().toJson(batchedDeliveryTimings));
    }

    /**
     * Replaces the list object, so it must run before initUI hands the list to the adapter, as it
     * does from onCreate. Rows are reset to collapsed because isExpanded is saved along with the
     * rest of each action.
     */
    private void parseSchedules(String batchedDeliveryJson) {
        Type type = new TypeToken<ArrayList<BatchedDeliveryTimings>>(){}.getType();
        batchedDeliveryTimings = new Gson().fromJson(batchedDeliveryJson, type);

        for (BatchedDeliveryTimings timing: batchedDeliveryTimings) {
            for (ScheduleAction action: timing.batchTimings) {
                action.isExpanded = false;
            }
        }
    }
}
