/*
 * Shows a week calendar where the user picks time slots to offer, either as single slots, as
 * weekly recurring slots, or by excluding single occurrences of a recurring series, drawn over
 * events fetched for the user's selected calendars. The three suggestion lists are read from the
 * parent fragment through BookableTimesCallback in refreshEvents, and each edit is pushed back to
 * it. setData rebuilds weekViewEvents from single suggestions, recurring occurrences inside the
 * recurring window and the cached server events. The WeekView's month listener widens the fetch
 * and recurring windows as the user scrolls, then filters weekViewEvents to the requested month
 * and pads empty days with dummy all-day events. The selected time zone and calendars are shared
 * through BookableSingleton.
 */
package com.zalroria.boomerang.ui.bookable;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventType;
import com.alamkanak.weekview.WeekViewUtil;
import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.BookableTimesCallback;
import com.zalroria.boomerang.callbacks.BookableTimesDataChangeListener;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.models.Events;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.ui.ChoiceCalendarsDialog;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.InAppNotification;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class SelectTimesIndividualFragment extends BaseFragment implements BookableTimesDataChangeListener {

    private ImageView imvTimeZone;
    private WeekView mWeekView;
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Source of event ids for dummy days, server events and new suggestions. setData sets it to
     * -1, so the first incrementAndGet after a rebuild returns 0.
     */
    private final AtomicInteger dayCount = new AtomicInteger();
    /**
     * Every event the WeekView can show: suggested single slots, expanded recurring occurrences
     * and server events. getMonthlyEvents reads this list, and each rebuild replaces its contents.
     */
    private final List<WeekViewEvent> weekViewEvents = new ArrayList<>();
    private TextView tvMonth;
    private TextView tvAllDay;
    private View allDayView;
    /**
     * Slot length in minutes offered to the time picker. It starts at 60 and is replaced by the
     * parent's value in onCreate.
     */
    private int duration = 60;
    private List<CalendarSettings.Calendar> calendars;
    private ChoiceCalendarsDialog choiceCalendarsDialog;
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();
    /**
     * Set to true while a calendar-events request is in flight and back to false when its result
     * arrives.
     */
    private boolean isUpdatingEvents = false;

    /**
     * Goes up by one for each suggested slot or recurring occurrence added, and down by one for
     * each removal from the click and remove-dialog handlers.
     */
    private int eventCount = 0;


    /**
     * Together with recurringStartDate, bounds the dates for which recurring series are expanded
     * into occurrences. The month listener slides this window forward.
     */
    private Calendar recurringEndDate = Calendar.getInstance();
    private Calendar recurringStartDate = Calendar.getInstance();
    private ArrayList<WeekViewEvent> individualEvents = new ArrayList<>();
    /**
     * One template per series. Its start is the first occurrence, and WeekView occurrences are
     * derived from its weekday and time of day.
     */
    private ArrayList<WeekViewEvent> recurringEvents = new ArrayList<>();
    /**
     * Single occurrences the user excluded from a series. Each occurrence is matched by series id
     * and start.
     */
    private ArrayList<WeekViewEvent> removedRecurringEventSlots = new ArrayList<>();
    /**
     * Working copy of the exclusions that isSlotExistInRemovedEvents consumes. setData refills it
     * before each expansion so that each exclusion hides at most one occurrence per rebuild.
     */
    private ArrayList<WeekViewEvent> copyOfRemoved = new ArrayList<>();

    private TextView tvTimeZones;
    private TimeZone selectedTimeZone = TimeZone.getDefault();

    private TextView tvToday;
    private LinearLayout viewTimeZone;

    private BookableTimesCallback callback;


    /**
     * Cached server response. Month loads append to it, and a full reload replaces it.
     */
    private Events events;
    private String analyticsCategory;

    public static SelectTimesIndividualFragment newInstance() {
        return new SelectTimesIndividualFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement BookableTimesCallback, otherwise the cast throws a
        // ClassCastException.
        callback = (BookableTimesCallback) getParentFragment();
        calendars = callback.getCalenders();
        selectedCalendars = BookableSingleton.getInstance().getSelectedCalendars();
        selectedTimeZone = BookableSingleton.getInstance().getSelectedTimeZone();
        duration = callback.getDuration();
    }

    @Override
    public void onResume() {
        super.onResume();
        selectedCalendars = BookableSingleton.getInstance().getSelectedCalendars();
        // Registers this fragment with the parent as the current child, then reloads the shared
        // suggestion lists and rebuilds the view.
        callback.setCurrentChild(this);
        refreshEvents();

    }

    @Override
    protected void initUI() {
        startDate = Dates.getStartOfDayAt12Am(Calendar.getInstance());
        // Calendar is lenient by default, so setting MONTH to -1 resolves to the first of December
        // of the previous year, at midnight.
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        startDate.set(Calendar.MONTH, -1);

        endDate = Calendar.getInstance();
        // endDate starts one day before startDate. The first month the WeekView requests is
        // therefore after endDate, which makes the month listener start the first fetch.
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        endDate.add(Calendar.DAY_OF_MONTH, -1);

        recurringStartDate=Dates.getStartOfDayAt12Am(recurringStartDate);
        // Adding a month, going to the 1st and stepping back one day gives the last day of the
        // current month. For example, on the 10th of a 30-day month the result is the 30th, moved
        // to the end of that day.
        recurringEndDate.add(Calendar.MONTH, 1);
        recurringEndDate.set(Calendar.DAY_OF_MONTH, 1);
        recurringEndDate.add(Calendar.DAY_OF_MONTH, -1);
        recurringEndDate = Dates.getEndOfDayBefore12Am(recurringEndDate);


        mWeekView = view.findViewById(R.id.weekView);
        mWeekView.setRemoveIcon(ContextCompat.getDrawable
                (requireActivity(), R.drawable.quick_bar_cancel));
        mWeekView.setRecurringIcon(ContextCompat.getDrawable
                (requireActivity(), R.drawable.ic_recurring));
        mWeekView.setExcludedSlotBackground(R.drawable.ic_excluded_slot_bg);
        mWeekView.setExcludedSlotIcon(ContextCompat.getDrawable
                (requireActivity(), R.drawable.ic_add_filled));

        Calendar weekAfterCal = Calendar.getInstance();
        weekAfterCal.setTimeInMillis(startDate.getTimeInMillis());
        weekAfterCal.add(Calendar.DAY_OF_MONTH, 2);

        // Pushes the recurring window's end forward by a month less one day if it falls before two
        // days after startDate.
        if (recurringEndDate.before(weekAfterCal)) {
            recurringEndDate.add(Calendar.MONTH, 1);
            recurringEndDate.add(Calendar.DAY_OF_MONTH, -1);
        }

        tvMonth = view.findViewById(R.id.tvMonth);
        tvAllDay = view.findViewById(R.id.tvAllDay);
        allDayView = view.findViewById(R.id.allDayView);
        tvToday = view.findViewById(R.id.today);
        tvTimeZones = view.findViewById(R.id.tvTimeZones);
        viewTimeZone = view.findViewById(R.id.viewTimeZone);
        imvTimeZone = view.findViewById(R.id.imvTimeZone);

        tvTimeZones.setText(selectedTimeZone.getDisplayName() + "");

    }

    @Override
    protected void registerUiEvents() {
        // Captured once, when the listeners are registered. Taps are compared with this instant,
        // not with the time of each tap.
        final Calendar currentDate = Calendar.getInstance();

        // Tapping an empty cell opens the time picker for that weekday and instant, with no end
        // time.
        mWeekView.setEmptyViewClickListener(date -> {
            if (date.getTimeInMillis() >= currentDate.getTimeInMillis())
                navigateToTimePicker(date.get(Calendar.DAY_OF_WEEK), date.getTimeInMillis(), 0);

        });


        mWeekView.setOnEventClickListener((event, eventRect) -> {
            // All-day events, unnamed events and events without "Suggested" in the name open the
            // time picker at their start. These are server events and dummy day fillers. Suggested
            // slots fall through to removal or restoration.
            if (event.isAllDay() || event.getName() == null || !event.getName().contains("Suggested")) {
                navigateToTimePicker(event.getStartTime().get(Calendar.DAY_OF_WEEK)
                        , event.getStartTime().getTimeInMillis(), 0);
            } else {
                if (event.getEventType() == WeekViewEventType.RECURRING) {
                    // getMonthlyEvents shows an occurrence that ends at midnight as ending at
                    // 23:59. A clone gets the minute back so the dialog sees the real end, for
                    // example 22:00–23:59 becomes 22:00–00:00.
                    if (event.getEndTime().get(Calendar.HOUR_OF_DAY) == 23 &&
                            event.getEndTime().get(Calendar.MINUTE) == 59) {
                        WeekViewEvent weekViewEvent = event.clone();
                        weekViewEvent.getEndTime().add(Calendar.MINUTE, 1);
                        navigateToRemoveDialog(weekViewEvent);
                    } else {
                        navigateToRemoveDialog(event);
                    }
                } else if (event.getEventType() == WeekViewEventType.REMOVED_SLOT) {
                    event.setEventType(WeekViewEventType.RECURRING);
                    removeExcludedSlot(event);
                    mWeekView.notifyDatasetChanged();
                } else {
                    // A single suggestion is removed from both the display list and the stored
                    // list, by equals, and the parent receives the updated list.
                    weekViewEvents.remove(event);
                    individualEvents.remove(event);
                    callback.setIndividualEvents(individualEvents);
                    eventCount--;
                }
            }
            mWeekView.notifyDatasetChanged();
            checkEventsLimit();
        });

        // Shows or hides the all-day header row together with its label whenever the WeekView
        // reports a change.
        mWeekView.setOnAllDayViewListener(isVisible -> {
            if (isVisible) {
                tvAllDay.setVisibility(View.VISIBLE);
                allDayView.setVisibility(View.VISIBLE);
            } else {
                tvAllDay.setVisibility(View.GONE);
                allDayView.setVisibility(View.GONE);
            }
        });

        mWeekView.setScrollListener((oldFirstVisibleDay, newFirstVisibleDay) -> {

        });

        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Besides building the header label, this updates the month title to the first
                // visible day's month. It does so only while it is labelling a date later than
                // now.
                String weekday = Dates.weekdayNameFormat.format(date.getTime());

                if (date.getTime().getTime() > Calendar.getInstance().getTimeInMillis()) {
                    tvMonth.setText(Dates.monthFormat.format(mWeekView.getFirstVisibleDay().getTime()));
                }

                return weekday.toUpperCase() + " " + Dates.format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Turns a 0–23 hour into a 12-hour label with a leading zero. For example, 0 gives
                // "12:00 AM", 9 gives "09:00 AM", 12 gives "12:00 PM", 15 gives "03:00 PM" and 22
                // gives "10:00 PM".
                String s;
                if (hour > 11) {
                    int hourNew = hour - 12;
                    if (hourNew < 10) {
                        if (hourNew == 0)
                            s = "12:" + "00 PM";
                        else
                            s = "0" + hourNew + ":00 PM";
                    } else {
                        s = hourNew + ":00 PM";
                    }
                } else {
                    if (hour == 0) {
                        s = "12" + ":00 AM";
                    } else if (hour < 10) {
                        s = "0" + hour + ":00 AM";
                    } else {
                        s = hour + ":00 AM";
                    }
                }
                return s;
            }
        });

        mWeekView.setMonthChangeListener((year, month) -> {
            // The WeekView passes a 1-based month, while Calendar months are 0-based.
            int correctMonth = month - 1;
            // currentCal becomes the 1st of the requested month and keeps the current time of day.
            // It is compared against both window ends below.
            Calendar currentCal = Calendar.getInstance();
            currentCal.set(Calendar.MONTH, correctMonth);
            currentCal.set(Calendar.YEAR, year);
            currentCal.set(Calendar.DAY_OF_MONTH, 1);

            // When the requested month starts after the recurring window, the window slides. The
            // new start is midnight on the day after the old end, and the new end is the last day
            // of the requested month. Because the start follows the old end, a jump of several
            // months also expands the months in between.
            if (recurringEndDate.getTimeInMillis() < currentCal.getTimeInMillis()) {

                recurringStartDate.setTimeInMillis(recurringEndDate.getTimeInMillis());
                recurringStartDate = Dates.getStartOfDayAt12Am(recurringStartDate);
                recurringStartDate.add(Calendar.DAY_OF_MONTH, 1);

                recurringEndDate.set(Calendar.MONTH, correctMonth);
                recurringEndDate.set(Calendar.YEAR, year);
                recurringEndDate.set(Calendar.DAY_OF_MONTH, 1);
                recurringEndDate.add(Calendar.MONTH, 1);
                recurringEndDate.add(Calendar.DAY_OF_MONTH, -1);

                addRecurringEvents();
            }

            int currentCalYear = Calendar.getInstance().get(Calendar.YEAR);
            int currentCalMonth = Calendar.getInstance().get(Calendar.MONTH);

            // Writing each month as year*12+month lets the comparison cross year boundaries. Any
            // month earlier than the one before the current month gets no events. For example,
            // from month index 24300, a request for 24298 is empty and 24299 continues.
            if (year * 12 + correctMonth < currentCalYear * 12 + currentCalMonth - 1)
                return new ArrayList<>();


            // A fetch happens only when the requested month begins after the range already
            // fetched.
            if (endDate.getTimeInMillis() < currentCal.getTimeInMillis()) {

                // For the current month, fetching starts today. Only the date changes, so
                // startDate keeps its midnight time.
                if (currentCalYear == year && correctMonth == currentCalMonth) {
                    startDate.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    startDate.set(Calendar.MONTH, currentCalMonth);
                    startDate.set(Calendar.YEAR, year);
                } else {
                    // For later months, fetching starts at midnight on the day after the previous
                    // fetch ended, so no day is fetched twice.
                    startDate.setTimeInMillis(endDate.getTimeInMillis());
                    startDate = Dates.getStartOfDayAt12Am(startDate);
                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                endDate.set(Calendar.DAY_OF_MONTH, 1);
                endDate.set(Calendar.MONTH, correctMonth);
                endDate.set(Calendar.YEAR, year);
                // After moving to the 1st of the requested month, adding a month and stepping back
                // a day gives that month's last day. Dates.getEndOfDayBefore12Am then moves it to
                // the end of that day.
                endDate.add(Calendar.MONTH, 1);
                endDate.add(Calendar.DAY_OF_MONTH, -1);
                endDate = Dates.getEndOfDayBefore12Am(endDate);
                // Passing true makes the result merge into the cached events instead of replacing
                // them and rebuilding.
                getMoreEventsIfNeeded(true);
            }
            // The month is returned 0-based so it can be compared with Calendar.MONTH values.
            return getMonthlyEvents(year, correctMonth);
        });

        tvToday.setOnClickListener(v -> mWeekView.goToToday());

        viewTimeZone.setOnClickListener(view -> navigateToTimeZoneDialog());
    }

    private ArrayList<WeekViewEvent> getMonthlyEvents(int year, int month) {
        Set<String> pushedDates = new HashSet<>();
        ArrayList<WeekViewEvent> monthlyEvents = new ArrayList<>();
        // Only events whose start falls in the requested month and year are returned. The month
        // index is 0-based.
        for (WeekViewEvent weekViewEvent : weekViewEvents) {
            if (weekViewEvent.getStartTime() != null &&
                    month == weekViewEvent.getStartTime().get(Calendar.MONTH)
                    && year == weekViewEvent.getStartTime().get(Calendar.YEAR)) {
                // The dates that all-day events cover are recorded as keys, so those days get no
                // dummy filler below.
                if (weekViewEvent.isAllDay()) {
                    pushedDates.add(Dates.suggestedEventDateFormat.format(weekViewEvent.getStartTime().getTime()));
                    pushedDates.add(Dates.suggestedEventDateFormat.format(weekViewEvent.getEndTime().getTime()));
                    monthlyEvents.add(weekViewEvent);
                } else if (weekViewEvent.getEndTime().get(Calendar.HOUR_OF_DAY) == 0 &&
                        weekViewEvent.getEndTime().get(Calendar.MINUTE) == 0) {
                    WeekViewEvent event = weekViewEvent.clone();
                    event.getEndTime().add(Calendar.MINUTE, -1);
                    monthlyEvents.add(event);
                } else {
                    monthlyEvents.add(weekViewEvent);
                }
            }
        }

        // These locals hide the fields of the same name. They span midnight on the 1st up to
        // midnight on the 1st of the next month, so the loop visits each day of the month once.
        Calendar startDate = Calendar.getInstance();
        startDate.set(Calendar.MONTH, month);
        startDate.set(Calendar.YEAR, year);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        startDate = Dates.getStartOfDayAt12Am(startDate);

        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        endDate.add(Calendar.MONTH, 1);

        // Days without an all-day event get a dummy one
        while (startDate.getTimeInMillis() < endDate.getTimeInMillis()) {

            if (!pushedDates.contains(Dates.suggestedEventDateFormat.format(startDate.getTime()))) {
                // Each filler takes the next dayCount value as its id and runs from midnight to
                // the end of the same day.
                WeekViewEvent dummyAllDayEvent = WeekViewUtil.getDummyAllDayEvent(dayCount.incrementAndGet());
                Calendar newStart = Calendar.getInstance();
                newStart.setTimeInMillis(startDate.getTimeInMillis());
                dummyAllDayEvent.setStartTime(newStart);
                Calendar newEnd = Calendar.getInstance();
                newEnd.setTimeInMillis(startDate.getTimeInMillis());
                dummyAllDayEvent.setEndTime(Dates.getEndOfDayBefore12Am(newEnd));
                monthlyEvents.add(dummyAllDayEvent);
            }
            startDate.add(Calendar.DAY_OF_MONTH, 1);
        }
        return monthlyEvents;
    }

    @Override
    public void onStart() {
        analyticsCategory = getString(R.string.bookable_schedule);
        super.onStart();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Applies the current theme color to the month title, now line, today header, today
        // button, time-zone label, icon and calendar button.
        final int primaryColor = ThemeManager.getCurrentMultiSelectDrawerColor();
        tvMonth.setTextColor(primaryColor);
        mWeekView.setNowLineColor(primaryColor);
        mWeekView.setTodayHeaderTextColor(primaryColor);
        tvToday.setTextColor(primaryColor);
        tvTimeZones.setTextColor(primaryColor);
        imvTimeZone.setImageTintList(ColorStateList.valueOf(primaryColor));
        TextView tvCalenders = v.findViewById(R.id.calendars);
        tvCalenders.setTextColor(primaryColor);
        tvCalenders.setOnClickListener(view -> {
            // The calendar chooser opens only when the parent supplied a calendar list. Otherwise
            // a toast is shown.
            if (calendars != null) {
                navigateToCalenderSelection();
            } else {
                InAppNotification.showToast(R.string.no_calenders_available);
            }
        });

    }

    private void setData() {
        // Ids restart at 0 on each rebuild.
        dayCount.set(-1);
        List<WeekViewEvent> list = new LinkedList<>();

        // Only stored single slots whose name contains "Suggested" are carried into the display
        // list.
        for (WeekViewEvent event : individualEvents) {
            if (event.getName() != null && (event.getName().contains("Suggested")
                    || event.getName().contains("Suggested "))) {
                list.add(event);
            }
        }


        // The fetch start and the recurring expansion start move to today. Only the date fields
        // change, so the time of day is kept. Occurrences from today up to the current recurring
        // window end are regenerated.
        Calendar currentView = Calendar.getInstance();
        startDate.set(Calendar.YEAR, currentView.get(Calendar.YEAR));
        startDate.set(Calendar.MONTH, currentView.get(Calendar.MONTH));
        startDate.set(Calendar.DAY_OF_MONTH, currentView.get(Calendar.DAY_OF_MONTH));

        recurringStartDate.setTimeInMillis(startDate.getTimeInMillis());

        weekViewEvents.clear();
        weekViewEvents.addAll(list);
        // copyOfRemoved is reset before the exclusions receive their ids and is refilled after, so
        // every exclusion can be matched once during this expansion.
        copyOfRemoved.clear();
        assignTempIdsToExcludedSlots();
        copyOfRemoved.addAll(removedRecurringEventSlots);
        // Templates need their series ids before expansion, because each occurrence copies its
        // template's recurringId.
        assignTempIdsToRecurring();
        addRecurringEvents();
        // Cached server events are added after the suggestions, so a rebuild keeps what was
        // already fetched without a new request.
        addServerEvents(events);
        mWeekView.notifyDatasetChanged();

    }


    private void addServerEvents(Events events) {

        int offSet = 0;
        // Timed server events are moved by the minute difference between the device zone and the
        // selected zone at the current instant. The difference stays 0 when both zones have the
        // same id.
        if (!TimeZone.getDefault().getID().equals(selectedTimeZone.getID())) {
            offSet = Dates.getTimeDifference(TimeZone.getDefault(), selectedTimeZone, System.currentTimeMillis());
        }

        if (events != null) {
            for (Events.Event event : events.events) {
                WeekViewEvent evt = new WeekViewEvent();
                evt.setId(dayCount.incrementAndGet());
                evt.setName(event.title);
                try {
                    // All-day events keep their date: the zone offset is replaced by UTC
                    if (event.start.contains("Z")) {
                        event.start = event.start.replace("Z", "+0000");
                    } else if (event.allDay) {
                        // Splitting at "T" first keeps the hyphens of the date from being read as
                        // a negative offset. For example, DT00:00:00-05:00 becomes
                        // DT00:00:00+0000. This assumes the value contains a T.
                        String[] dateString = event.start.split("T");
                        String str = dateString[1];
                        if (str.contains("-")) {
                            String[] breakFormatter = str.split("-");
                            str = breakFormatter[0] + "+0000";
                        } else if (str.contains("+")) {
                            String[] breakFormatter = str.split("\\+");
                            str = breakFormatter[0] + "+0000";
                        }
                        event.start = dateString[0] + "T" + str;
                    }
                    if (event.end.contains("Z")) {
                        event.end = event.end.replace("Z", "+0000");
                    } else if (event.allDay) {
                        String[] dateString = event.end.split("T");
                        String str = dateString[1];
                        if (str.contains("-")) {
                            String[] breakFormatter = str.split("-");
                            str = breakFormatter[0] + "+0000";
                        } else if (str.contains("+")) {
                            String[] breakFormatter = str.split("\\+");
                            str = breakFormatter[0] + "+0000";
                        }
                        event.end = dateString[0] + "T" + str;
                    }
                    // All-day dates are converted with Dates.localToUTC. Timed dates receive the
                    // zone offset in minutes instead.
                    Date start = Dates.iso8601Format.parse(event.start);
                    if (start != null) {
                        if (event.allDay) {
                            start = new Date(Dates.localToUTC(start.getTime()));
                        }
                        Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTime(start);
                        evt.setStartTime(startCalendar);
                        if (!event.allDay) {
                            evt.getStartTime().add(Calendar.MINUTE, offSet);
                        }
                    }
                    Date end = Dates.iso8601Format.parse(event.end);
                    if (end != null) {
                        if (event.allDay) {
                            end = new Date(Dates.localToUTC(end.getTime()));
                        }
                        Calendar endCalendar = Calendar.getInstance();
                        endCalendar.setTime(end);
                        evt.setEndTime(endCalendar);
                        if (!event.allDay) {
                            evt.getEndTime().add(Calendar.MINUTE, offSet);
                        }
                    }
                } catch (ParseException e) {
                    App.getTracker().sendException("Calendar event date parsing error " + event.title, false);
                }
                evt.setLocation(event.location);
                evt.setAllDay(event.allDay);
                evt.setOwnerEvents(true);
                // Color.parseColor throws an IllegalArgumentException for a color string it cannot
                // read.
                evt.setColor(Color.parseColor(event.color));
                weekViewEvents.add(evt);
                dayCount.incrementAndGet();
            }
        }
    }

    private boolean getMoreEventsIfNeeded(boolean isCalledFromMonthLoadingListener) {
        // Nothing is fetched when no calendar is selected. Callers that clear the selection
        // therefore empty the cache and rebuild themselves. This method only ever returns false.
        if (selectedCalendars != null && !selectedCalendars.isEmpty()) {
            isUpdatingEvents = true;
            PostData params = new PostData();
            // A full reload always starts from today's date, whatever earlier month loads left in
            // startDate.
            if (!isCalledFromMonthLoadingListener) {
                Calendar calendar = Calendar.getInstance();
                startDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                startDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
                startDate.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
            }
            // The server receives the range as Unix seconds.
            params.put("start", startDate.getTimeInMillis() / 1000);
            params.put("end", endDate.getTimeInMillis() / 1000);
            StringBuilder calendarIds = new StringBuilder();
            // Selected calendar ids are joined with commas. Three calendars a, b and c give
            // "a,b,c", and a single one gives its id alone.
            if (selectedCalendars.size() > 1) {
                for (int i = 0; i < selectedCalendars.size(); i++) {
                    if (i != 0) {
                        calendarIds.append(",");
                    }
                    calendarIds.append(selectedCalendars.get(i).calendarId);
                }
            } else if (selectedCalendars.size() == 1) {
                calendarIds.append(selectedCalendars.get(0).calendarId);
            }
            if (selectedCalendars.size() != 0) {
                params.put("calendarIds", calendarIds.toString());
                Locator.getStorageFacade().getCalendarEvents(params, result -> {
                    isUpdatingEvents = false;
                    // Errors and null results are ignored, and the cache stays as it was.
                    if (result != null && !result.hasError()) {
                        Events eventsFromServer = new Gson().fromJson(result.getResult().toString(), Events.class);
                        // A month load appends to the cache and adds only the new events to the
                        // display list. A full reload replaces the cache and rebuilds everything
                        // through setData.
                        if (isCalledFromMonthLoadingListener) {
                            if (events == null) {
                                events = eventsFromServer;
                            } else {
                                events.events.addAll(eventsFromServer.events);
                            }
                            addServerEvents(eventsFromServer);
                            mWeekView.notifyDatasetChanged();
                        } else {
                            events = eventsFromServer;
                            setData();
                        }

                    }
                });
            } else {
                if (events != null && events.events != null)
                    events.events.clear();
                isUpdatingEvents = false;
                setData();
            }

        }
        return false;
    }

    private void navigateToCalenderSelection() {

        choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars, new ChoiceCalendarsDialog.Listener() {
            @Override
            public void onDismiss(List<CalendarSettings.Calendar> calendars) {
                // An empty selection clears the cached server events and rebuilds right away,
                // because getMoreEventsIfNeeded makes no request for an empty list.
                selectedCalendars = calendars;
                if (selectedCalendars.isEmpty() && events != null && events.events != null) {
                    events.events.clear();
                    setData();
                }
                BookableSingleton.getInstance().setSelectedCalendars(selectedCalendars);
                getMoreEventsIfNeeded(false);
            }

            @Override
            public void setSelectedCalendars(List<CalendarSettings.Calendar> calendars) {
            }
        }, getString(R.string.check_for_conflicts));
        // Before the dialog opens, every calendar's selection type is set to ShareFreeBusy.
        for (CalendarSettings.Calendar s : calendars) {
            s.calendarSelectionType = Enums.CalendarSelectionType.ShareFreeBusy;
        }
        choiceCalendarsDialog.show(getParentFragmentManager(), "ChoiceCalendarsDialog");
    }

    private void navigateToTimePicker(int day, long start, long end) {
        ScheduleTimePicker scheduleTimePicker = ScheduleTimePicker.getNetInstance(day, start, end, duration, false);
        scheduleTimePicker.show(getParentFragmentManager(), ScheduleTimePicker.TAG);
        scheduleTimePicker.setBookableScheduleTimeListener((startCalendar, endCalendar, recurring) -> {

            // This hides the duration field. The millisecond difference is cast to int before the
            // division, so 90 minutes (5,400,000 ms) gives 90.
            int duration = (int) (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / 60000;

            if (recurring) {

                final Calendar current = Calendar.getInstance();
                int currentDay = current.get(Calendar.DAY_OF_WEEK);
                int selectionDay = startCalendar.get(Calendar.DAY_OF_WEEK);
                Calendar weekAfterCal = Calendar.getInstance();

                // Moves now forward to the next day with the chosen weekday. For example, from
                // weekday 5 to weekday 2 the move is 7-5+2 = 4 days, and from 5 to 6 it is 1 day.
                // The same weekday stays today. Seconds and milliseconds stay those of now.
                if (selectionDay < currentDay) {
                    current.add(Calendar.DAY_OF_MONTH, 7 - currentDay + selectionDay);
                    weekAfterCal.add(Calendar.DAY_OF_MONTH, 7);
                } else if (selectionDay > currentDay) {
                    current.add(Calendar.DAY_OF_MONTH, selectionDay - currentDay);
                }

                current.set(Calendar.HOUR_OF_DAY, startCalendar.get(Calendar.HOUR_OF_DAY));
                current.set(Calendar.MINUTE, startCalendar.get(Calendar.MINUTE));

                WeekViewEvent weekViewEvent = WeekViewUtil.createEvent(current, dayCount.incrementAndGet()
                        , ThemeManager.getCurrentMultiSelectDrawerColor(), duration);
                weekViewEvent.setEventType(WeekViewEventType.RECURRING);
                // The series id is the first occurrence's start in milliseconds.
                // assignTempIdsToRecurring uses the same rule when no server id is set.
                weekViewEvent.setRecurringId(weekViewEvent.getStartTime().getTimeInMillis());

                if (isRecurringExistOnSameTime(weekViewEvent))
                    return;

                recurringEvents.add(weekViewEvent);

                // If the first occurrence is today and already past, it is kept as the template
                // but not shown.
                if (weekViewEvent.getStartTime().getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
                    weekViewEvents.add(weekViewEvent);
                    eventCount++;
                }

                // weekAfterCal runs one week ahead of each generated occurrence. Further weekly
                // copies are added, each 7, 14, 21… days after the first, while the counter stays
                // before the recurring window end.
                weekAfterCal.add(Calendar.DAY_OF_MONTH, 7);
                int noOfDaysToAdd = 0;

                while (weekAfterCal.getTimeInMillis() < recurringEndDate.getTimeInMillis()) {
                    Calendar startTimeCal = Calendar.getInstance();
                    startTimeCal.setTimeInMillis(weekViewEvent.getStartTime().getTime().getTime());
                    WeekViewEvent nextEvent = WeekViewUtil.createEvent(startTimeCal, dayCount.incrementAndGet()
                            , weekViewEvent.getColor(), duration);

                    nextEvent.setEventType(WeekViewEventType.RECURRING);
                    nextEvent.setRecurringId(weekViewEvent.getRecurringId());

                    noOfDaysToAdd += 7;
                    nextEvent.getStartTime().add(Calendar.DAY_OF_MONTH, noOfDaysToAdd);
                    nextEvent.getEndTime().add(Calendar.DAY_OF_MONTH, noOfDaysToAdd);

                    weekViewEvents.add(nextEvent);
                    eventCount++;
                    weekAfterCal.add(Calendar.DAY_OF_MONTH, 7);
                }

                callback.setRecurringEvents(recurringEvents);

            } else {

                WeekViewEvent weekViewEvent =
                        WeekViewUtil.createEvent(startCalendar
                                , dayCount.incrementAndGet(), ThemeManager.getCurrentMultiSelectDrawerColor(), duration);

                // A single slot with exactly the same start and end, to the second, as an existing
                // one is dropped silently.
                if (isIndividualEventExistOnSameTime(weekViewEvent))
                    return;

                individualEvents.add(weekViewEvent);

                callback.setIndividualEvents(individualEvents);

                weekViewEvents.add(weekViewEvent);
                eventCount++;
            }
            mWeekView.notifyDatasetChanged();
        });
    }

    private boolean isRecurringExistOnSameTime(WeekViewEvent weekViewEvent) {

        // Start and end are compared in whole seconds. A series counts as a duplicate only when a
        // template has the same weekday and the same absolute start and end.
        long startTime = weekViewEvent.getStartTime().getTimeInMillis() / 1000;
        long endTime = weekViewEvent.getEndTime().getTimeInMillis() / 1000;

        for (WeekViewEvent recurringEvent : recurringEvents) {

            if (recurringEvent.getStartTime().get(Calendar.DAY_OF_WEEK) == weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK)) {
                long recurringStart = recurringEvent.getStartTime().getTimeInMillis() / 1000;
                long recurringEnd = recurringEvent.getEndTime().getTimeInMillis() / 1000;

                if (recurringStart == startTime && recurringEnd == endTime)
                    return true;
            }
        }
        return false;
    }

    private boolean isIndividualEventExistOnSameTime(WeekViewEvent weekViewEvent) {

        long startTime = weekViewEvent.getStartTime().getTimeInMillis() / 1000;
        long endTime = weekViewEvent.getEndTime().getTimeInMillis() / 1000;

        for (WeekViewEvent individualEvent : individualEvents) {

            // Single slots match only on the same weekday with exactly the same start and end
            // seconds.
            if (individualEvent.getStartTime().get(Calendar.DAY_OF_WEEK) == weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK)) {
                long individualStart = individualEvent.getStartTime().getTimeInMillis() / 1000;
                long individualEnd = individualEvent.getEndTime().getTimeInMillis() / 1000;

                if (individualStart == startTime && individualEnd == endTime)
                    return true;
            }
        }
        return false;
    }

    private void navigateToRemoveDialog(WeekViewEvent weekViewEvent) {
        // weekViewEvent may be a clone with its end moved forward a minute. The removal paths
        // match on series id and start, so the moved end does not affect them.
        RecurringRemoveDialog dialog = RecurringRemoveDialog.getNetInstance(weekViewEvent);
        dialog.show(getParentFragmentManager(), RecurringRemoveDialog.TAG);
        dialog.setRemoveEventListener((event, isFromSeries) -> {
                    if (isFromSeries) {

                        removeRecurringEvents(weekViewEvent);
                        removeFromRemovedEventSlots(weekViewEvent);
                        callback.setRecurringEvents(recurringEvents);
                        setData();

                    } else {
                        // Removing one occurrence stores a copy as an exclusion with the server id
                        // cleared, and greys out the displayed occurrence without a rebuild.
                        WeekViewEvent europeRecurringEventSlot = weekViewEvent.clone();
                        europeRecurringEventSlot.setEventServerId(0L);
                        removedRecurringEventSlots.add(europeRecurringEventSlot);
                        removeRecurringSlot(weekViewEvent);
                        mWeekView.notifyDatasetChanged();
                    }
                    callback.setRemovedEvents(removedRecurringEventSlots);
                    eventCount--;
                }
        );
    }

    private void navigateToTimeZoneDialog() {
        TimeZoneSelectorFragment timeZoneSelectorFragment = new TimeZoneSelectorFragment();
        Bundle bundle = new Bundle();
        // The current zone is passed under "time_zone". Picking the same zone id again changes
        // nothing.
        bundle.putSerializable("time_zone", selectedTimeZone);
        timeZoneSelectorFragment.setArguments(bundle);
        timeZoneSelectorFragment.show(getParentFragmentManager(), "tz_fragment");
        timeZoneSelectorFragment.setTimeZoneSelectedListener(timeZone -> {
            if (!timeZone.getID().equals(selectedTimeZone.getID())) {
                setNewTimeZone(timeZone);
            }
        });
    }

    private void setNewTimeZone(TimeZone newTimeZone) {
        // The difference is taken between the old and the new zone before the field is replaced.
        int timeDifference = Dates.getTimeDifference(selectedTimeZone, newTimeZone,
                System.currentTimeMillis());
        selectedTimeZone = newTimeZone;
        tvTimeZones.setText(selectedTimeZone.getDisplayName() + "");
        BookableSingleton.getInstance().setSelectedTimeZone(newTimeZone);

        // Each stored suggestion is shifted by the zone difference and renamed to "Suggested start
        // - end". The name keeps the word Suggested that the filters in setData,
        // addRecurringEvents and the click handler look for.
        for (int i = 0; i < individualEvents.size(); i++) {
            individualEvents.get(i).getStartTime().add(Calendar.MINUTE, timeDifference);
            individualEvents.get(i).getEndTime().add(Calendar.MINUTE, timeDifference);

            String start = WeekViewUtil.getHourFormatter()
                    .format(individualEvents.get(i).getStartTime().getTime());
            String end = WeekViewUtil.getHourFormatter()
                    .format(individualEvents.get(i).getEndTime().getTime());

            individualEvents.get(i).setName("Suggested " + start + " - " + end);
        }

        for (int i = 0; i < recurringEvents.size(); i++) {
            recurringEvents.get(i).getStartTime().add(Calendar.MINUTE, timeDifference);
            recurringEvents.get(i).getEndTime().add(Calendar.MINUTE, timeDifference);

            String start = WeekViewUtil.getHourFormatter().format(recurringEvents.get(i).getStartTime().getTime());
            String end = WeekViewUtil.getHourFormatter()
                    .format(recurringEvents.get(i).getEndTime().getTime());
            recurringEvents.get(i).setName("Suggested " + start + " - " + end);
        }

        // Exclusions shift by the same amount, so they still line up with the shifted occurrences
        // they hide.
        for (int i = 0; i < removedRecurringEventSlots.size(); i++) {

            removedRecurringEventSlots.get(i).getStartTime().add(Calendar.MINUTE, timeDifference);
            removedRecurringEventSlots.get(i).getEndTime().add(Calendar.MINUTE, timeDifference);

            String start = WeekViewUtil.getHourFormatter()
                    .format(removedRecurringEventSlots.get(i).getStartTime().getTime());
            String end = WeekViewUtil.getHourFormatter()
                    .format(removedRecurringEventSlots.get(i).getEndTime().getTime());

            removedRecurringEventSlots.get(i).setName("Suggested " + start + " - " + end);
        }
        callback.setRecurringEvents(recurringEvents);
        callback.setRemovedEvents(removedRecurringEventSlots);
        callback.setIndividualEvents(individualEvents);
        // The parent receives all three shifted lists first, then the view is rebuilt from them.
        setData();
    }

    private void removeFromRemovedEventSlots(WeekViewEvent weekViewEvent) {
        ArrayList<WeekViewEvent> listAfterRemoval = new ArrayList<>();
        for (WeekViewEvent event : removedRecurringEventSlots) {

            // An exclusion is kept when it is on another weekday or belongs to another series. The
            // list is replaced by a new one and pushed to the parent.
            if (event.getStartTime().get(Calendar.DAY_OF_WEEK) == weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK)) {
                if (event.getRecurringId() != weekViewEvent.getRecurringId()) {
                    listAfterRemoval.add(event);
                }
            } else {
                listAfterRemoval.add(event);
            }
        }
        removedRecurringEventSlots = listAfterRemoval;
        callback.setRemovedEvents(removedRecurringEventSlots);
    }

    private ArrayList<WeekViewEvent> getWeekRecurringEvents(Calendar startDay, Calendar endDay) {
        ArrayList<WeekViewEvent> weekViewEvents = new ArrayList<>();

        Calendar startDayCal = Calendar.getInstance();
        startDayCal.setTimeInMillis(startDay.getTimeInMillis());

        Calendar endDayCal = Calendar.getInstance();

        endDayCal.setTimeInMillis(endDay.getTimeInMillis());
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (!recurringEvents.isEmpty()) {
            // Walks every day from the start to the end of the window, both included. For each
            // template on that weekday whose start is not after the window end, an occurrence is
            // made at the template's time of day on that date. Occurrences get id 0 and carry the
            // template's series and server ids.
            while (startDayCal.getTimeInMillis() <= endDayCal.getTimeInMillis()) {
                for (WeekViewEvent weekViewEvent : recurringEvents) {
                    if (weekViewEvent.getEndTime() != null && weekViewEvent.getStartTime().getTimeInMillis()
                            <= endDayCal.getTimeInMillis()
                            && weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK) == startDayCal.get(Calendar.DAY_OF_WEEK)) {
                        // The template's length in minutes, for example 60 for 09:00–10:00, is
                        // reused for each occurrence.
                        int duration = (int) (weekViewEvent.getEndTime().getTimeInMillis() - weekViewEvent.getStartTime().getTimeInMillis()) / 60000;
                        Calendar eventStartDate = Calendar.getInstance();
                        eventStartDate.setTimeInMillis(weekViewEvent.getStartTime().getTimeInMillis());
                        eventStartDate.set(Calendar.DAY_OF_MONTH, startDayCal.get(Calendar.DAY_OF_MONTH));
                        eventStartDate.set(Calendar.MONTH, startDayCal.get(Calendar.MONTH));
                        eventStartDate.set(Calendar.YEAR, startDayCal.get(Calendar.YEAR));
                        WeekViewEvent occurrence = WeekViewUtil.createEvent(eventStartDate, 0, weekViewEvent.getColor(), duration);
                        occurrence.setRecurringId(weekViewEvent.getRecurringId());
                        occurrence.setEventServerId(weekViewEvent.getEventServerId());

                        // Occurrences that are excluded or already past are still added, but typed
                        // REMOVED_SLOT, so they appear greyed instead of disappearing.
                        if (!isSlotExistInRemovedEvents(occurrence) && occurrence.getStartTime().getTimeInMillis() > currentTime) {
                            occurrence.setEventType(WeekViewEventType.RECURRING);
                            weekViewEvents.add(occurrence);
                        } else {
                            occurrence.setEventType(WeekViewEventType.REMOVED_SLOT);
                            weekViewEvents.add(occurrence);
                        }
                    }
                }
                startDayCal.add(Calendar.DATE, 1);
            }
        }
        return weekViewEvents;
    }

    private boolean isSlotExistInRemovedEvents(WeekViewEvent weekViewEvent) {

        // Comparison is at minute precision and includes the date, so an exclusion hides only the
        // occurrence on that date and time.
        String start = Dates.toCustomFormat(weekViewEvent.getStartTime().getTime(), "dd-MM-yyyy HH:mm");
        String end = Dates.toCustomFormat(weekViewEvent.getEndTime().getTime(), "dd-MM-yyyy HH:mm");

        for (WeekViewEvent removed : copyOfRemoved) {
            if (removed.getStartTime().get(Calendar.DAY_OF_WEEK) == weekViewEvent.getStartTime().get(Calendar.DAY_OF_WEEK)) {
                String removedStart = Dates.toCustomFormat(removed.getStartTime().getTime(), "dd-MM-yyyy HH:mm");
                String removedEnd = Dates.toCustomFormat(removed.getEndTime().getTime(), "dd-MM-yyyy HH:mm");
                if (start.equals(removedStart) && end.equals(removedEnd)) {
                    // The matched exclusion is removed from the working copy, so one exclusion can
                    // hide only one occurrence until setData refills the copy. The method returns
                    // right after removing, so iteration does not continue over the changed list.
                    copyOfRemoved.remove(removed);
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void addRecurringEvents() {
        // Only occurrences whose name, as set by WeekViewUtil.createEvent, contains "Suggested"
        // are added to the display list.
        ArrayList<WeekViewEvent> recurringWeekEvents = getWeekRecurringEvents(recurringStartDate, recurringEndDate);
        if (!recurringWeekEvents.isEmpty()) {
            for (WeekViewEvent event : recurringWeekEvents) {
                if (event.getName() != null && (event.getName().contains("Suggested")
                        || event.getName().contains("Suggested "))) {
                    weekViewEvents.add(event);
                }
            }
        }
    }

    private void assignTempIdsToExcludedSlots() {

        // An exclusion without a series id gets its own start in milliseconds as its id.
        for (int i = 0; i < removedRecurringEventSlots.size(); i++) {
            long eventId = removedRecurringEventSlots.get(i).getRecurringId();
            if (eventId == 0) {
                eventId = removedRecurringEventSlots.get(i).getStartTime().getTimeInMillis();
            }
            removedRecurringEventSlots.get(i).setRecurringId(eventId);
        }
    }

    private void assignTempIdsToRecurring() {

        for (int i = 0; i < recurringEvents.size(); i++) {
            // A template's series id is its server id, or its start in milliseconds when the
            // server id is 0.
            long eventId = recurringEvents.get(i).getEventServerId();
            if (eventId == 0) {
                eventId = recurringEvents.get(i).getStartTime().getTimeInMillis();
            }
            recurringEvents.get(i).setRecurringId(eventId);
        }
    }

    private void removeRecurringEvents(WeekViewEvent weekViewEvent) {
        // Only the first template with the matching series id is removed.
        for (int i = 0; i < recurringEvents.size(); i++) {
            if (recurringEvents.get(i).getRecurringId() == weekViewEvent.getRecurringId()) {
                recurringEvents.remove(i);
                break;
            }
        }
    }

    private void removeRecurringSlot(WeekViewEvent weekViewEvent) {
        // Marks the first displayed occurrence with the same series and start as removed. It is
        // not taken out of the list.
        for (int i = 0; i < weekViewEvents.size(); i++) {
            if (weekViewEvents.get(i).getRecurringId() == weekViewEvent.getRecurringId() && weekViewEvents.get(i).getStartTime().getTimeInMillis() == weekViewEvent.getStartTime().getTimeInMillis()) {
                weekViewEvents.get(i).setEventType(WeekViewEventType.REMOVED_SLOT);
                break;
            }
        }
    }

    private void removeExcludedSlot(WeekViewEvent weekViewEvent) {
        // Restoring removes the first exclusion with the same series and start.
        for (int i = 0; i < removedRecurringEventSlots.size(); i++) {
            if (removedRecurringEventSlots.get(i).getRecurringId() == weekViewEvent.getRecurringId() && removedRecurringEventSlots.get(i).getStartTime().getTimeInMillis() == weekViewEvent.getStartTime().getTimeInMillis()) {
                removedRecurringEventSlots.remove(i);
                break;
            }
        }
    }

    private void removeRecurringFromWeekView(WeekViewEvent weekViewEvent) {
        for (int i = 0; i < weekViewEvents.size(); i++) {
            // Matches on series, start and end, and removes only the first match.
            if (weekViewEvents.get(i).getRecurringId() == weekViewEvent.getRecurringId() && weekViewEvents.get(i).getStartTime().getTimeInMillis() == weekViewEvent.getStartTime().getTimeInMillis() && weekViewEvents.get(i).getEndTime().getTimeInMillis() == weekViewEvent.getEndTime().getTimeInMillis()) {
                weekViewEvents.remove(i);
                break;
            }
        }
    }

    private void refreshEvents() {
        // Reloads the zone and the three suggestion lists from the shared state, then rebuilds the
        // display list.
        selectedTimeZone = BookableSingleton.getInstance().getSelectedTimeZone();
        recurringEvents = callback.getRecurringEvents();
        individualEvents = callback.getIndividualEvents();
        removedRecurringEventSlots = callback.getRemovedEvents();
        copyOfRemoved.addAll(removedRecurringEventSlots);
        setData();

    }

    @Override
    public void onUpdatedTimeZone() {
        refreshEvents();
    }

    @Override
    public void onUpdatedSelectedCalendars() {
        selectedCalendars = BookableSingleton.getInstance().getSelectedCalendars();
        // Clears the cached server events and rebuilds when the selection becomes empty, as in the
        // calendar dialog, because a fetch would not run for an empty selection.
        if (selectedCalendars.isEmpty() && events != null && events.events != null) {
            events.events.clear();
            setData();
        }
        getMoreEventsIfNeeded(false);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_bookable_daywise_times;
    }

    private void checkEventsLimit() {
    }
}
