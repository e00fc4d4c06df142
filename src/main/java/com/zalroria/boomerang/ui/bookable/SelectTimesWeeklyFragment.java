/*
 * Shows a weekly list of bookable time slots, one or more per weekday, and keeps the parent
 * fragment's recurring and removed event lists in step with it. refreshEvents rebuilds the list
 * from seven placeholder slots (start time set, end time null) merged with the parent's recurring
 * events, then sorts it by weekday and time of day. The adapter's click callbacks toggle a whole
 * day on or off, remove a single slot, or open ScheduleTimePicker to add or edit one. After every
 * change the adapter is notified and the non-placeholder events are pushed back through
 * callback.setRecurringEvents.
 */
package com.zalroria.boomerang.ui.bookable;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventType;
import com.alamkanak.weekview.WeekViewUtil;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.BookableTimesCallback;
import com.zalroria.boomerang.callbacks.BookableTimesDataChangeListener;
import com.zalroria.boomerang.callbacks.SelectTimeListener;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.ui.bookable.adapter.BookableWeeklyTimesAdapter;
import com.zalroria.boomerang.util.Dates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SelectTimesWeeklyFragment extends BaseFragment implements BookableTimesDataChangeListener {

    /**
     * Rows shown by the adapter, grouped by weekday and sorted within each day; a row whose end
     * time is null is an empty placeholder for its day, so each day always keeps at least one row.
     * It is passed to the adapter in initUI and only mutated in place, never reassigned.
     */
    private ArrayList<WeekViewEvent> events = new ArrayList<>();

    private RecyclerView recyclerView = null;

    private BookableWeeklyTimesAdapter adapter;

    private BookableTimesCallback callback;
    /**
     * Keyed by Calendar.DAY_OF_WEEK, holds the slots taken out when a day was toggled off, so
     * toggling it on again restores them; an entry is dropped on restore or when a new slot is
     * added for that day.
     */
    private HashMap<Integer, ArrayList<WeekViewEvent>> removedCached = new HashMap<>();
    /**
     * Replaced in onCreate by the parent's duration, and passed to the picker only when an
     * existing slot is edited.
     */
    private int defaultDuration = 60;//for now its minutes

    public SelectTimesWeeklyFragment() {
    }

    public static SelectTimesWeeklyFragment newInstance() {
        SelectTimesWeeklyFragment fragment = new SelectTimesWeeklyFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement BookableTimesCallback, otherwise this cast throws
        // ClassCastException.
        callback = (BookableTimesCallback) getParentFragment();
        defaultDuration = callback.getDuration();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with the parent before rebuilding, so the parent's data-change
        // notifications reach it while it is visible.
        callback.setCurrentChild(this);
        refreshEvents();
    }

    /**
     * Rebuilds the rows from scratch each time, so local edits survive only as far as they were
     * already pushed to the parent through setRecurringEvents.
     */
    private void refreshEvents() {
        events.clear();
        events.addAll(getDefaultEvents());

        // Each recurring event goes to the first row with the same weekday: if that row is still a
        // placeholder it is replaced, otherwise the event is added at the front and placed by the
        // sort below.
        for (WeekViewEvent weekViewEvent : callback.getRecurringEvents()) {
            int day = weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK);
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).getStartTime().get(Calendar.DAY_OF_WEEK) == day) {
                    if (events.get(i).getEndTime() == null) {//if there is no by default slot,replace it
                        events.set(i, weekViewEvent);
                    } else {
                        events.add(0, weekViewEvent);
                    }
                    break;
                }
            }
        }

        //We are sorting weekly events by day and hour at first
        Collections.sort(events, new Comparator<WeekViewEvent>() {
            @Override
            public int compare(WeekViewEvent o1, WeekViewEvent o2) {
                // The sort key is minutes since the start of the week, counted from DAY_OF_WEEK:
                // Monday (2) at 09:30 gives 2*1440+570 = 3450, Sunday (1) at 23:00 gives 1440+1380
                // = 2820, so Sunday sorts first. The 24L makes the sum long.
                return Long.compare(o1.getStartTime().get(Calendar.DAY_OF_WEEK) * 24L * 60L + (o1.getStartTime().get(Calendar.HOUR_OF_DAY) * 60) + o1.getStartTime().get(Calendar.MINUTE), o2.getStartTime().get(Calendar.DAY_OF_WEEK) * 24L * 60L + (o2.getStartTime().get(Calendar.HOUR_OF_DAY) * 60) + o2.getStartTime().get(Calendar.MINUTE));
            }
        });

        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_bookable_weekly_times;
    }

    @Override
    protected void initUI() {
        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new BookableWeeklyTimesAdapter(events, new SelectTimeListener() {
            @Override
            public void onDayClicked(int dayPosition) {
                // A placeholder row means the day is off: it is switched on by restoring its
                // cached slots if any, else by opening the picker for a new slot.
                if (events.get(dayPosition).getEndTime() == null) {
                    adapter.notifyItemChanged(dayPosition);
                    //Get first day of weekly week events, because we are saving all the day of week events as a set
                    int firstDay = events.get(dayPosition).getStartTime().get(Calendar.DAY_OF_WEEK);
                    if (removedCached.containsKey(firstDay)) {
                        ArrayList<WeekViewEvent> removedEvents = removedCached.get(firstDay);

                        events.set(dayPosition, removedEvents.get(0));
                        // The first cached slot overwrites the placeholder and the rest are
                        // inserted right after it; with three cached slots at position 2,
                        // cached[1] goes to 3 and cached[2] to 4.
                        for (int i = dayPosition + 1, j = 1; i < dayPosition + removedEvents.size(); i++, j++) {
                            events.add(i, removedEvents.get(j));
                        }

                        adapter.notifyDataSetChanged();
                        //Clean temporary cached which was holding on removal option of a day
                        removedCached.remove(firstDay);
                        callback.setRecurringEvents(getRecurringEvents());
                    } else {
                        onClickItemAdd(dayPosition);
                    }
                } else {
                    ArrayList<WeekViewEvent> removedSet = new ArrayList<>();

                    int day = events.get(dayPosition).getStartTime().get(Calendar.DAY_OF_WEEK);
                    int removedPosition = dayPosition;
                    // Scans forward while the weekday stays the same, relying on rows being
                    // grouped by day; for position 2 with rows 3 and 4 on the same day and row 5
                    // on another, removedPosition ends at 4.
                    if (dayPosition < events.size() - 1) {
                        for (int i = removedPosition + 1; i < events.size(); i++) {
                            if (day != events.get(i).getStartTime().get(Calendar.DAY_OF_WEEK)) {//find out how many boomerang slots we have found against that day
                                break;
                            } else {
                                removedPosition++;
                            }
                        }
                    }
                    // The first slot is cloned because that same object becomes the placeholder
                    // below, and its end time is about to be cleared.
                    removedSet.add(events.get(dayPosition).clone());

                    if (removedPosition > dayPosition) {
                        int removedFirst = dayPosition + 1;
                        // Removes at the fixed index removedFirst each pass, since every removal
                        // shifts the next same-day row into that index.
                        for (int i = removedFirst; i <= removedPosition; i++) {
                            removedSet.add(events.get(removedFirst));
                            events.remove(removedFirst);
                        }
                    }
                    //We basically remove the boomerang slot so we are making its end time to null by
                    // default
                    events.get(dayPosition).setEndTime(null);
                    //We are saving it the cache against day of week, so it can be restored again
                    removedCached.put(day, removedSet);
                    adapter.notifyDataSetChanged();
                    //Update events for next drawers
                    callback.setRecurringEvents(getRecurringEvents());
                }
            }

            @Override
            public void onClickItemRemoved(int position) {
                // A slot is deleted outright when another row on the same weekday sits next to it;
                // otherwise it is kept as a placeholder by clearing its end time, so the day keeps
                // one row.
                WeekViewEvent currentEvent = events.get(position);

                WeekViewEvent eventBefore = null;
                WeekViewEvent eventAfter = null;
                if (position > 0) {
                    eventBefore = events.get(position - 1);
                }
                if (position < events.size() - 1) {
                    eventAfter = events.get(position + 1);
                }
                // Drops the parent's removed-event entries for this slot's weekday and recurring
                // id before the row changes.
                removedExcludedSlot(currentEvent);

                if (eventBefore != null) {
                    if (Dates.isSameDayOfWeek(eventBefore.getStartTime(), currentEvent.getStartTime())) {
                        events.remove(position);
                    } else if (eventAfter != null) {
                        if (Dates.isSameDayOfWeek(eventAfter.getStartTime(), currentEvent.getStartTime())) {
                            events.remove(position);
                        } else {
                            events.get(position).setEndTime(null);
                        }
                    } else {
                        events.get(position).setEndTime(null);
                    }
                } else {
                    //It means your taking care of fist boomerang event so we will check is there any next event or not which exist
                    //With in same day
                    //delete it if there is exist another slot against same day then we will not set bookable slot again
                    if (Dates.isSameDayOfWeek(eventAfter.getStartTime(), currentEvent.getStartTime())) {
                        events.remove(position);
                    } else {
                        events.get(position).setEndTime(null);
                    }
                }
                callback.setRecurringEvents(getRecurringEvents());

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onClickItemAdd(int position) {
                // Clears the day's cache so a later toggle cannot bring back slots that were
                // switched off before this new one was added.
                removedCached.remove(events.get(position).getStartTime().get(Calendar.DAY_OF_WEEK));

                Calendar start = events.get(position).getStartTime();
                // An end time of 0 tells navigateToTimePicker that a new slot is being added
                // rather than an existing one edited.
                navigateToTimePicker(start.get(Calendar.DAY_OF_WEEK), start.getTimeInMillis(), 0, position);
            }

            @Override
            public void onClickedEdit(int position) {
                Calendar start = events.get(position).getStartTime();
                Calendar end = events.get(position).getEndTime();
                navigateToTimePicker(start.get(Calendar.DAY_OF_WEEK), start.getTimeInMillis(), end != null ? end.getTimeInMillis() : 0, position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the parent's removed-event list without entries that share both the given event's
     * weekday and its recurring id; entries on other days are always kept.
     */
    private void removedExcludedSlot(WeekViewEvent event) {
        ArrayList<WeekViewEvent> recurringExcludedEvents = new ArrayList<>();
        for (WeekViewEvent weekViewEvent : callback.getRemovedEvents()) {
            if (weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK) == event.getStartTime().get(Calendar.DAY_OF_WEEK)) {
                if (weekViewEvent.getRecurringId() != event.getRecurringId()) {
                    recurringExcludedEvents.add(weekViewEvent);
                }
            } else {
                recurringExcludedEvents.add(weekViewEvent);
            }
        }
        callback.setRemovedEvents(recurringExcludedEvents);
    }

    @Override
    protected void registerUiEvents() {

    }

    /**
     * The listener tells three cases apart: filling a placeholder row, adding a further slot to a
     * day (endTime 0), or replacing an edited slot. In the last case the new event inherits the
     * old server id and recurring id.
     */
    private void navigateToTimePicker(int dayOfWeek, long startTime, long endTime, int position) {
        ScheduleTimePicker picker = ScheduleTimePicker.getNetInstance(dayOfWeek, startTime, endTime, endTime == 0 ? 0 : defaultDuration, true);
        picker.show(getParentFragmentManager(), ScheduleTimePicker.TAG);
        picker.setBookableScheduleTimeListener((start, end, repeating) -> {
            // Duration is in whole minutes: 10:00 to 11:30 gives 5,400,000 ms / 60,000 = 90.
            long duration = (end.getTimeInMillis() - start.getTimeInMillis()) / (1000 * 60);
            if (events.get(position).getEndTime() == null) {//We are dealing with empty slot,because we simply add time slot against day
                if (!isSlotAlreadyExist(start, end)) {
                    WeekViewEvent event = WeekViewUtil.createEvent(start, 0, ThemeManager.getCurrentMultiSelectDrawerColor(), (int) duration);
                    event.setEventType(repeating ? WeekViewEventType.RECURRING : WeekViewEventType.INDIVIDUAL);
                    // A new slot's recurring id is its own start time in milliseconds.
                    event.setRecurringId(event.getStartTime().getTimeInMillis());
                    events.set(position, event);
                }
            } else {
                WeekViewEvent event = WeekViewUtil.createEvent(start, 0, ThemeManager.getCurrentMultiSelectDrawerColor(), (int) duration);
                event.setEventType(repeating ? WeekViewEventType.RECURRING : WeekViewEventType.INDIVIDUAL);
                event.setRecurringId(start.getTimeInMillis());

                if (endTime == 0) {
                    if (!isSlotAlreadyExist(start, end)) {
                        // The extra slot goes right after the row it was added from;
                        // sortWeekDayEvents then puts the day's rows in time order.
                        events.add(position + 1, event);
                        events.get(position).setEventType(repeating ? WeekViewEventType.RECURRING : WeekViewEventType.INDIVIDUAL);
                    }
                } else {
                    event.setEventServerId(events.get(position).getEventServerId());
                    event.setRecurringId(events.get(position).getRecurringId());
                    events.set(position, event);

                    // Excluded events tied to this recurring id are dropped only when both the
                    // start and the end changed.
                    if (startTime != start.getTimeInMillis() && endTime != end.getTimeInMillis()) {
                        removeExcludedEvents(event.getRecurringId());
                    }
                }
            }
            // Only the edited day's rows are re-sorted; the day grouping of the whole list is
            // already in place.
            sortWeekDayEvents(start.get(Calendar.DAY_OF_WEEK));

            //notify adapter first
            adapter.notifyDataSetChanged();
            //save events which are selected from user
            callback.setRecurringEvents(getRecurringEvents());
        });
    }

    private void removeExcludedEvents(long recurringId) {
        ArrayList<WeekViewEvent> recurringExcludedEvents = new ArrayList<>();
        for (WeekViewEvent weekViewEvent : callback.getRemovedEvents()) {
            if (weekViewEvent.getRecurringId() != recurringId) {
                recurringExcludedEvents.add(weekViewEvent);
            }
        }
        callback.setRemovedEvents(recurringExcludedEvents);
    }

    /**
     * Compares weekday, start hour and minute, and end hour and minute, skipping placeholders; the
     * date and seconds are ignored.
     */
    private boolean isSlotAlreadyExist(Calendar start, Calendar end) {
        for (WeekViewEvent event : events) {
            if (event.getEndTime() != null && event.getStartTime().get(Calendar.DAY_OF_WEEK) == start.get(Calendar.DAY_OF_WEEK) && event.getStartTime().get(Calendar.HOUR_OF_DAY) == start.get(Calendar.HOUR_OF_DAY) && event.getStartTime().get(Calendar.MINUTE) == start.get(Calendar.MINUTE) && event.getEndTime().get(Calendar.HOUR_OF_DAY) == end.get(Calendar.HOUR_OF_DAY) && event.getEndTime().get(Calendar.MINUTE) == end.get(Calendar.MINUTE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts one day's contiguous rows with the same minutes-of-week key as refreshEvents and
     * writes them back from the index where that day begins; a day with one row is left as is.
     */
    private void sortWeekDayEvents(int day) {
        ArrayList<WeekViewEvent> dayEvents = getWeekDayEvents(day);

        if (dayEvents.size() > 1) {
            int j = 0;
            int startIndex = findStartWeekIndex(dayEvents.get(0).getStartTime().get(Calendar.DAY_OF_WEEK));
            Collections.sort(dayEvents, (o1, o2) -> Long.compare(o1.getStartTime().get(Calendar.DAY_OF_WEEK) * 24L * 60L + (o1.getStartTime().get(Calendar.HOUR_OF_DAY) * 60) + o1.getStartTime().get(Calendar.MINUTE), o2.getStartTime().get(Calendar.DAY_OF_WEEK) * 24L * 60L + (o2.getStartTime().get(Calendar.HOUR_OF_DAY) * 60) + o2.getStartTime().get(Calendar.MINUTE)));
            for (int i = startIndex; i < dayEvents.size() + startIndex; i++) {
                events.set(i, dayEvents.get(j));
                j++;
            }
        }
    }

    /**
     * Returns the index of the first row with this weekday, or 0 when none has it.
     */
    private int findStartWeekIndex(int dayOfWeek) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getStartTime().get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Collects only the first contiguous run of rows for the day, stopping at the first row of
     * another day after it.
     */
    private ArrayList<WeekViewEvent> getWeekDayEvents(int day) {
        ArrayList<WeekViewEvent> dayEvents = new ArrayList<>();
        for (WeekViewEvent event : events) {
            if (day == event.getStartTime().get(Calendar.DAY_OF_WEEK)) {
                dayEvents.add(event);
            } else if (dayEvents.size() > 0) {
                break;
            }
        }
        return dayEvents;
    }


    /*
        Providing default boomerang events against each week day at 12:00 PM
     */
    private ArrayList<WeekViewEvent> getDefaultEvents() {
        // Steps back to this week's Sunday: on a Wednesday (4) startingDay is 1-4 = -3, so the
        // loop makes Sunday through Saturday, adding one day each pass.
        int startingDay = Calendar.SUNDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        ArrayList<WeekViewEvent> events = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            WeekViewEvent event = new WeekViewEvent();

            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, 12);
            startTime.set(Calendar.MINUTE, 0);

            startTime.add(Calendar.DAY_OF_MONTH, startingDay);
            event.setStartTime(startTime);
            event.setEventType(WeekViewEventType.RECURRING);
            events.add(event);
            startingDay++;
        }
        return events;
    }

    /**
     * Placeholders are left out, so the parent only ever receives slots that have an end time.
     */
    private ArrayList<WeekViewEvent> getRecurringEvents() {
        ArrayList<WeekViewEvent> finalRecurringEvents = new ArrayList<>();
        for (WeekViewEvent event : events) {
            if (event.getEndTime() != null)
                finalRecurringEvents.add(event);
        }
        return finalRecurringEvents;
    }

    @Override
    public void onUpdatedTimeZone() {
        refreshEvents();
    }

    @Override
    public void onUpdatedSelectedCalendars() {
        refreshEvents();
    }
}
