/*
 * Lets the user pick proposed meeting slots on a week calendar and hands them back to a caller,
 * next to busy events fetched for the chosen calendars. Tapping an empty future slot adds a timed
 * "Suggested" event of the current duration, and tapping an unnamed all-day entry adds a whole-day
 * suggestion. The duration dialog resizes the timed suggestions. The list weekViewEvents holds
 * both the suggestions and the server events; every handler edits that list and then asks the
 * WeekView to redraw. A startDate to endDate window records which months were already requested
 * from storage; each newly shown month extends it and starts an asynchronous fetch whose results
 * are merged into the list.
 */
package com.zalroria.boomerang.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewUtil;
import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.models.Events;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also implements Parcelable, but only analyticsCategory is written and read, so a rebuilt
 * instance has no listener, events or selection.
 */
public class CalendarViewFragment extends BaseFragment implements Parcelable {

    public static final String TAG = "CalendarViewFragment";
    /**
     * Source of event ids. setData resets it to -1, so the first id after a reset is 0. It then
     * advances for each server event, new suggestion and day placeholder.
     */
    private final AtomicInteger dayCount = new AtomicInteger();
    /**
     * Working list the view draws from: the suggestions plus the parsed server events. Day
     * placeholders made by getMonthlyEvents are never stored here.
     */
    private final List<WeekViewEvent> weekViewEvents = new ArrayList<>();
    private String analyticsCategory;
    private WeekView mWeekView;
    private Listener listener;
    private Events events;
    /**
     * Duration given to new timed suggestions. It is replaced by the "duration" argument and by
     * the duration dialog.
     */
    private int duration = 60;
    private SelectDurationDialog selectDurationDialog;
    private List<CalendarSettings.Calendar> calendars = new ArrayList<>();
    /**
     * Calendars whose events are fetched; when this list is empty, getMoreEventsIfNeeded sends no
     * request.
     */
    private List<CalendarSettings.Calendar> selectedCalendars = new LinkedList<>();
    private ChoiceCalendarsDialog choiceCalendarsDialog;
    /**
     * startDate and endDate bound the range already requested from storage; the month listener
     * checks requested months against endDate to decide whether to fetch.
     */
    private Calendar startDate;
    private Calendar endDate;
    private boolean isUpdatingEvents = false;
    /**
     * The list received in the arguments. It is kept unedited and is what the close button
     * returns.
     */
    private List<WeekViewEvent> weekViewEventsOfParentFrag;
    /**
     * Number of suggestions currently placed. It starts from the "Suggested" entries in the
     * arguments and is checked by checkEventsLimit.
     */
    private int eventCount = 0;

    /**
     * Restores only analyticsCategory, the one field writeToParcel stores.
     */
    protected CalendarViewFragment(Parcel in) {
        analyticsCategory = in.readString();
    }

    public CalendarViewFragment() {
    }

    /**
     * The only constructor that sets listener; on any other path it stays null and onCreate pops
     * the screen.
     */
    public CalendarViewFragment(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the screen, the listener is gone, so the screen closes.
        if (listener == null) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStart() {
        // Filled here rather than in a constructor because getString needs the fragment to be
        // attached to a context.
        analyticsCategory = getString(R.string.bookable_schedule);
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // weekViewEvents gets the parent's entries through addAll, so adding and removing here
            // leaves the parent's list itself as it was.
            weekViewEventsOfParentFrag = getArguments().getParcelableArrayList("weekViewEvents");
            weekViewEvents.addAll(weekViewEventsOfParentFrag);
            for (WeekViewEvent parentEvent : weekViewEventsOfParentFrag) {
                if (parentEvent.getName() != null && parentEvent.getName().contains("Suggested")) {
                    eventCount++;
                }
            }
            List<CalendarSettings.Calendar> calendarsOfParentFrag = getArguments().getParcelableArrayList("calendars");
            calendars.clear();
            for (CalendarSettings.Calendar calendarOfParentFrag : calendarsOfParentFrag) {
                // Each calendar is cloned and unselected, so the selection flags set below go to
                // the clones.
                CalendarSettings.Calendar calendar = calendarOfParentFrag.clone();
                calendar.isSelected = false;
                calendars.add(calendar);
            }
            // Restores a selection saved in BookableSingleton: each clone whose calendarId matches
            // a saved calendar is marked selected, and so is the saved entry. With nothing saved,
            // no calendar starts selected.
            if (BookableSingleton.getInstance().getSelectedCalendars().size() > 0) {
                this.selectedCalendars = BookableSingleton.getInstance().getSelectedCalendars();
                for (CalendarSettings.Calendar calendar : calendars) {
                    for (CalendarSettings.Calendar selectedCalendar : selectedCalendars) {
                        if (calendar.calendarId.equals(selectedCalendar.calendarId)) {
                            selectedCalendar.isSelected = true;
                            calendar.isSelected = true;
                            break;
                        }
                    }
                }
            }
            // Bundle.getInt gives 0 when the key is absent, and that value replaces the default of
            // 60.
            duration = getArguments().getInt("duration");
        }

        startDate = Calendar.getInstance();
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        startDate.set(Calendar.MONTH, -1);

        // endDate starts one day before startDate, so the first month the view asks for lies after
        // it and starts a fetch.
        endDate = Calendar.getInstance();
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        endDate.add(Calendar.DAY_OF_MONTH, -1);

        View background = view.findViewById(R.id.calendarView);
        background.setBackgroundResource(ThemeManager.getCurrentBackground());

        View close = view.findViewById(R.id.compose_close);
        close.setOnClickListener(v -> {
            // Close returns the argument list rather than weekViewEvents, so suggestions made on
            // this screen are not passed back; events still carries whatever was fetched.
            listener.setResults(events, weekViewEventsOfParentFrag, duration);
            requireActivity().onBackPressed();
            App.getTracker().sendEvent(analyticsCategory, "Click close");
        });

        Button done = view.findViewById(R.id.done);
        done.setBackgroundResource(ThemeManager.getCurrentSendLaterResId());

        TextView tvMonth = view.findViewById(R.id.tvMonth);
        TextView tvAllDay = view.findViewById(R.id.tvAllDay);
        View allDayView = view.findViewById(R.id.allDayView);
        // Get a reference for the week view in the layout.
        mWeekView = view.findViewById(R.id.weekView);

        mWeekView.setRemoveIcon(ContextCompat.getDrawable(requireActivity(), R.drawable.quick_bar_cancel));

        // Runs before any listener is attached. On first creation events is still null, so this
        // only strips the non-suggestion entries from the copied list.
        setData();

        final Calendar today = Calendar.getInstance();
        // todayStart is midnight of the current day and is used for event clicks; empty-slot taps
        // compare against today, the moment the view was built.
        final Calendar todayStart = Dates.getStartOfDayAt12Am((Calendar) today.clone());

        int color = ThemeManager.getCurrentMultiSelectDrawerColor();
        tvMonth.setTextColor(color);
        mWeekView.setNowLineColor(color);
        mWeekView.setTodayHeaderTextColor(color);

        // The week view reports whether its all-day row is in use; the label and the spacer
        // outside it are shown or hidden to match.
        mWeekView.setOnAllDayViewListener(isAllDayView -> {
            if (isAllDayView) {
                tvAllDay.setVisibility(View.VISIBLE);
                allDayView.setVisibility(View.VISIBLE);
            } else {
                tvAllDay.setVisibility(View.GONE);
                allDayView.setVisibility(View.GONE);
            }
        });
        mWeekView.setScrollListener((oldFirstVisibleDay, newFirstVisibleDay) -> {

        });

        //Set up a date time interpreter to interpret how the date and time will be formatted in
        //the week view. This is optional.
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                String weekday = Dates.weekdayNameFormat.format(date.getTime());

                // The month label changes only while dates later than now are interpreted, and it
                // shows the month of the first visible day, not of date.
                if (date.getTime().getTime() > Calendar.getInstance().getTimeInMillis()) {
                    tvMonth.setText(Dates.monthFormat.format(mWeekView.getFirstVisibleDay().getTime()));
                }
                // The header is the upper-cased weekday, a space, then the date in Dates.format.
                return weekday.toUpperCase() + " " + Dates.format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Turns the 0 to 23 hour into a zero-padded 12-hour label: 0 gives "12:00 AM", 9
                // gives "09:00 AM", 12 gives "12:00 PM", 13 gives "01:00 PM" and 22 gives "10:00
                // PM".
                String time;
                if (hour > 11) {
                    int minus = hour - 12;
                    if (minus < 10) {
                        if (minus == 0) {
                            time = "12:00 PM";
                        } else {
                            time = "0" + minus + ":00 PM";
                        }
                    } else {
                        time = minus + ":00 PM";
                    }
                } else {
                    if (hour == 0) {
                        time = "12:00 AM";
                    } else {
                        if (hour < 10) {
                            time = "0" + hour + ":00 AM";
                        } else {
                            time = hour + ":00 AM";
                        }
                    }
                }
                return time;
            }
        });

        mWeekView.setOnEventClickListener((event, eventRect) -> {
            // Events that start before today's midnight ignore clicks.
            if (event.getStartTime().getTimeInMillis() >= todayStart.getTimeInMillis()) {
                // Timed suggestions skip this branch and are removed below. This branch takes
                // all-day events, unnamed events and anything that is not a suggestion.
                if (event.isAllDay() || event.getName() == null || !event.getName().contains("Suggested")) {
                    // An unnamed event is replaced by a whole-day "Suggested" copy.
                    if (event.getName() == null) {
                        addAllDayEvent(event);

                        eventCount++;
                    } else if (event.getName().equals("Suggested")) {
                        deleteAllDayEvent(event);

                        eventCount--;
                    }
                } else {
                    weekViewEvents.remove(event);

                    eventCount--;
                }
                // The redraw and the limit check run after every click on a current event, even
                // when nothing changed.
                mWeekView.notifyDatasetChanged();
                checkEventsLimit();
            }
        });

        mWeekView.setMonthChangeListener((newYear, newMonth) -> {

            // The view's months are 1-based while Calendar's are 0-based, so May arrives as 5 and
            // becomes 4.
            int month = newMonth - 1;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, newYear);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            // A month more than one before the current one gets no events. With March 2024 as the
            // current month, January gives 2024*12+0, which is less than 2024*12+2-1, so it is
            // empty; February gives equal values and goes on.
            if (newYear * 12 + month < Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH) - 1) {
                return new ArrayList<>();
            } else {
                // A month whose first day is not after endDate was already requested, so it is
                // served from the list without a new fetch.
                if (endDate.getTimeInMillis() >= calendar.getTimeInMillis()) {
                    return getMonthlyEvents(newYear, month);
                }

                // For the current month the window starts at today's date, so the earlier days of
                // this month are not requested.
                if (Calendar.getInstance().get(Calendar.YEAR) == newYear && month == Calendar.getInstance().get(Calendar.MONTH)) {
                    startDate.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    startDate.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
                    startDate.set(Calendar.YEAR, newYear);
                } else {
                    // Otherwise the window continues from the day after the last one requested.
                    // endDate sits late on its last day, so clearing the time and adding a day
                    // gives the next midnight.
                    startDate.setTimeInMillis(endDate.getTimeInMillis());
                    startDate.set(Calendar.HOUR_OF_DAY, 0);
                    startDate.set(Calendar.MINUTE, 0);
                    startDate.set(Calendar.SECOND, 0);
                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Moves endDate to the 1st of the requested month, then one month on less a day,
                // to the end of that month's last day.
                endDate.set(Calendar.DAY_OF_MONTH, 1);
                // Setting the day to 1 before the month stops a date such as the 31st from rolling
                // into the following month when the requested month is shorter.
                endDate.set(Calendar.MONTH, month);
                endDate.set(Calendar.YEAR, newYear);
                endDate.add(Calendar.MONTH, 1);
                endDate.add(Calendar.DAY_OF_MONTH, -1);
                endDate = Dates.getEndOfDayBefore12Am(endDate);

                // The fetch is asynchronous. This call returns what the list holds now, and the
                // callback later adds the fetched events and redraws.
                getMoreEventsIfNeeded(true);

                return getMonthlyEvents(newYear, month);
            }

        });

        mWeekView.setEmptyViewClickListener(time -> {
            // A slot is accepted only at or after the moment the view was built, and only when no
            // suggestion already starts at exactly that time.
            if (time.getTimeInMillis() >= today.getTimeInMillis()
                    && !isEventAlreadyExist(time)) {
                // The new suggestion gets the next id, the theme colour and the current duration.
                WeekViewEvent event = WeekViewUtil.createSuggestedEvent(time, dayCount.incrementAndGet(),
                        ThemeManager.getCurrentMultiSelectDrawerColor(), duration);
                weekViewEvents.add(event);
                mWeekView.notifyDatasetChanged();

                eventCount++;
                checkEventsLimit();
            }
        });

        done.setOnClickListener(v -> {
            // Done returns the edited list, which includes both the suggestions and the server
            // events.
            listener.setResults(events, weekViewEvents, duration);
            requireActivity().onBackPressed();
        });

        TextView tvToday = view.findViewById(R.id.today);
        tvToday.setTextColor(color);
        tvToday.setOnClickListener(view1 -> mWeekView.goToToday());

        TextView tvCalendars = view.findViewById(R.id.calendars);
        tvCalendars.setTextColor(color);
        tvCalendars.setOnClickListener(view1 -> {
            if (calendars != null) {
                navigateToCalenderSelection();
            }
        });

        TextView tvDuration = view.findViewById(R.id.duration);
        tvDuration.setTextColor(color);
        tvDuration.setOnClickListener(view1 -> {
            navigateToDurationSelector();
        });
    }

    /**
     * Matches only suggestions whose start equals time to the millisecond.
     */
    private boolean isEventAlreadyExist(Calendar time) {
        for (WeekViewEvent event : weekViewEvents) {
            if (event.getName() != null &&
                    (event.getName().contains("Suggested") || event.getName().contains("Suggested "))
                    && event.getStartTime().getTimeInMillis() == time.getTimeInMillis())
                return true;
        }
        return false;
    }

    /**
     * The listener's flag turns on above ten suggestions: 11 gives true, 10 gives false.
     */
    private void checkEventsLimit() {
        listener.setMagicLiveCalendar(eventCount > 10);
    }

    /**
     * Rebuilds the list from its suggestions and the current events. Every other entry is dropped,
     * the server events are parsed again, and ids restart from 0.
     */
    private void setData() {
        dayCount.set(-1);
        List<WeekViewEvent> suggestedList = new LinkedList<>();
        for (WeekViewEvent event : weekViewEvents) {
            if (event.getName() != null &&
                    (event.getName().contains("Suggested") || event.getName().contains("Suggested "))) {
                suggestedList.add(event);
            }
        }
        weekViewEvents.clear();
        weekViewEvents.addAll(suggestedList);
        addServerEvents(events);
        mWeekView.notifyDatasetChanged();
    }

    /**
     * Returns the events that start in one 0-based month, plus a placeholder all-day event for
     * each day of that month not marked by an all-day event. Placeholders are made fresh on every
     * call and not stored, and each takes a new id.
     */
    private ArrayList<WeekViewEvent> getMonthlyEvents(int newYear, int newMonth) {
        Set<String> eventsDates = new HashSet<>();
        ArrayList<WeekViewEvent> result = new ArrayList<>();
        for (WeekViewEvent event : weekViewEvents) {
            if (event.getStartTime() != null && newMonth == event.getStartTime().get(Calendar.MONTH)
                    && newYear == event.getStartTime().get(Calendar.YEAR)) {
                // All-day events mark their start and end dates as covered and are returned as
                // they are.
                if (event.isAllDay()) {
                    eventsDates.add(Dates.suggestedEventDateFormat.format(event.getStartTime().getTime()));
                    eventsDates.add(Dates.suggestedEventDateFormat.format(event.getEndTime().getTime()));
                    result.add(event);
                } else {
                    // A timed event that ends exactly at midnight is shown through a copy that
                    // ends one minute earlier, so 22:00 to 00:00 becomes 22:00 to 23:59 and stays
                    // on its start day. The stored event is unchanged.
                    if (event.getEndTime().get(Calendar.HOUR_OF_DAY) == 0
                            && event.getEndTime().get(Calendar.MINUTE) == 0) {
                        WeekViewEvent weekViewEvent = event.clone();
                        weekViewEvent.getEndTime().add(Calendar.MINUTE, -1);
                        result.add(weekViewEvent);
                    } else {
                        result.add(event);
                    }
                }
            }
        }

        // Walks day by day from the 1st at midnight up to, but not including, the 1st of the next
        // month.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.MONTH, newMonth);
        startTime.set(Calendar.YEAR, newYear);
        startTime.set(Calendar.DAY_OF_MONTH, 1);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);

        // This local endDate hides the field of the same name, which this method leaves alone.
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(startTime.getTimeInMillis());
        endDate.add(Calendar.MONTH, 1);
        while (startTime.getTimeInMillis() < endDate.getTimeInMillis()) {
            String dateStr = Dates.suggestedEventDateFormat.format(startTime.getTime());
            if (!eventsDates.contains(dateStr)) {
                WeekViewEvent dummyAllDayEvent = WeekViewUtil.getDummyAllDayEvent(dayCount.incrementAndGet());
                Calendar sTime = Calendar.getInstance();
                sTime.setTimeInMillis(startTime.getTimeInMillis());
                dummyAllDayEvent.setStartTime(sTime);
                Calendar eTime = Calendar.getInstance();
                eTime.setTimeInMillis(startTime.getTimeInMillis());
                // Each placeholder runs from 00:00 to 23:59 of its day.
                eTime.set(Calendar.HOUR_OF_DAY, 23);
                eTime.set(Calendar.MINUTE, 59);
                dummyAllDayEvent.setEndTime(eTime);
                result.add(dummyAllDayEvent);
            }
            startTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        return result;
    }

    /**
     * Turns each server event into a WeekViewEvent marked as owned and appends it to the list; a
     * null events does nothing.
     */
    private void addServerEvents(Events events) {
        if (events == null) {
            return;
        }
        for (Events.Event event : events.events) {
            WeekViewEvent weekViewEvent = new WeekViewEvent();
            // dayCount advances once here and once at the end of the loop, so the ids of server
            // events step by two.
            weekViewEvent.setId(dayCount.incrementAndGet());
            weekViewEvent.setName(event.title);
            try {
                // "Z" becomes "+0000" before parsing with iso8601Format.
                if (event.start.contains("Z")) {
                    event.start = event.start.replace("Z", "+0000");
                } else {
                    // For all-day events the offset is stripped and forced to UTC, e.g. time
                    // "00:00:00-05:00" becomes "00:00:00+0000". Only the part after "T" is split,
                    // so the hyphens in the date are untouched.
                    if (event.allDay) {
                        String[] startDate = event.start.split("T");
                        String time = startDate[1];
                        if (time.contains("-")) {
                            time = time.split("-")[0];
                            time += "+0000";
                        } else if (time.contains("+")) {
                            time = time.split("\\+")[0];
                            time += "+0000";
                        }
                        // event.start is rewritten in place in the Events object; a second pass
                        // through setData finds "+0000" and gives the same string.
                        event.start = startDate[0] + "T" + time;
                    }
                }
                if (event.end.contains("Z")) {
                    event.end = event.end.replace("Z", "+0000");
                } else {
                    if (event.allDay) {
                        String[] endDate = event.end.split("T");
                        String time = endDate[1];
                        if (time.contains("-")) {
                            time = time.split("-")[0];
                            time += "+0000";
                        } else if (time.contains("+")) {
                            time = time.split("\\+")[0];
                            time += "+0000";
                        }
                        event.end = endDate[0] + "T" + time;
                    }
                }
                Date date = Dates.iso8601Format.parse(event.start);
                if (date != null) {
                    // For all-day events the parsed instant is passed through Dates.localToUTC
                    // before it is used.
                    if (event.allDay) {
                        date = new Date(Dates.localToUTC(date.getTime()));
                    }
                    Calendar sTime = Calendar.getInstance();
                    sTime.setTime(date);
                    weekViewEvent.setStartTime(sTime);
                }
                date = Dates.iso8601Format.parse(event.end);
                if (date != null) {
                    if (event.allDay) {
                        date = new Date(Dates.localToUTC(date.getTime()));
                    }
                    Calendar eTime = Calendar.getInstance();
                    eTime.setTime(date);
                    weekViewEvent.setEndTime(eTime);
                }
            } catch (ParseException e) {
                App.getTracker().sendException("Calendar event date parsing error " + event.title, false);
            }
            weekViewEvent.setLocation(event.location);
            weekViewEvent.setAllDay(event.allDay);
            weekViewEvent.setOwnerEvents(true);
            // Color.parseColor throws IllegalArgumentException for a colour string it does not
            // recognise, and that is not caught here.
            weekViewEvent.setColor(Color.parseColor(event.color));
            weekViewEvents.add(weekViewEvent);
            dayCount.incrementAndGet();
        }
    }

    /**
     * Requests events for selectedCalendars between startDate and endDate. isMonthChanged chooses
     * between appending to the loaded events (month scroll) and replacing them (calendar change).
     */
    private void getMoreEventsIfNeeded(boolean isMonthChanged) {
        if (selectedCalendars != null && !selectedCalendars.isEmpty()) {
            PostData data = new PostData();
            // A calendar change (false) restarts the window at today's date, keeping endDate.
            if (!isMonthChanged) {
                Calendar cal = Calendar.getInstance();
                startDate.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                startDate.set(Calendar.MONTH, cal.get(Calendar.MONTH));
                startDate.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
            }
            // Both bounds are sent as whole seconds since the epoch, so 1,700,000,000,500 ms
            // becomes 1,700,000,000.
            data.put("start", startDate.getTimeInMillis() / 1000);
            data.put("end", endDate.getTimeInMillis() / 1000);
            // Ids are joined with commas: calendars a and b give "a,b", and a single calendar
            // gives just its id.
            StringBuilder builder = new StringBuilder();
            if (selectedCalendars.size() > 1) {
                for (int i = 0; i < selectedCalendars.size(); i++) {
                    if (i != 0) {
                        builder.append(",");
                    }
                    builder.append(selectedCalendars.get(i).calendarId);
                }
            } else if (selectedCalendars.size() == 1) {
                builder.append(selectedCalendars.get(0).calendarId);
            }
            data.put("calendarIds", builder.toString());

            Locator.getStorageFacade().getCalendarEvents(data, result -> {
                isUpdatingEvents = false;
                // A null or failed result leaves events and the list unchanged.
                if (result != null && !result.hasError()) {
                    final Events newEvents = new Gson().fromJson(result.getResult().toString(), Events.class);
                    if (isMonthChanged) {
                        if (events == null) {
                            events = newEvents;
                        } else {
                            // On a month scroll the new events are added to events, and only they
                            // are parsed into the list, so existing entries keep their ids.
                            events.events.addAll(newEvents.events);
                        }
                        addServerEvents(newEvents);
                        mWeekView.notifyDatasetChanged();
                    } else {
                        // On a calendar change the fetched set replaces events, and setData
                        // rebuilds the list, dropping events from calendars no longer chosen.
                        events = newEvents;
                        setData();
                    }
                }
            });
        }
    }

    /**
     * Opens the calendar picker on the cloned calendars; the dismiss callback carries the user's
     * choice.
     */
    private void navigateToCalenderSelection() {
        choiceCalendarsDialog = new ChoiceCalendarsDialog(calendars, new ChoiceCalendarsDialog.Listener() {
            @Override
            public void setSelectedCalendars(List<CalendarSettings.Calendar> calendars) {
            }

            @Override
            public void onDismiss(List<CalendarSettings.Calendar> selectedCalendars) {
                CalendarViewFragment.this.selectedCalendars = selectedCalendars;
                // With no calendar left, the server events are cleared and the list rebuilt,
                // because the fetch below will then send nothing.
                if (CalendarViewFragment.this.selectedCalendars.isEmpty()) {
                    if (events != null && events.events != null) {
                        events.events.clear();
                        setData();
                    }
                }
                // The choice is stored in BookableSingleton so that onViewCreated restores it on
                // the next visit.
                BookableSingleton.getInstance().setSelectedCalendars(CalendarViewFragment.this.selectedCalendars);
                getMoreEventsIfNeeded(false);
            }
        }, getString(R.string.include_availability_from));
        // Every calendar's selection type is set to ShareFreeBusy before the dialog opens.
        for (CalendarSettings.Calendar calendar : calendars) {
            calendar.calendarSelectionType = Enums.CalendarSelectionType.ShareFreeBusy;
        }
        choiceCalendarsDialog.show(getParentFragmentManager(), "ChoiceCalendarsDialog");
    }

    /**
     * The dialog is built once and reused; its arguments are reset on each show so it opens on the
     * current duration.
     */
    private void navigateToDurationSelector() {
        if (selectDurationDialog == null) {
            selectDurationDialog = new SelectDurationDialog(duration -> {
                this.duration = duration;

                for (int i = 0; i < weekViewEvents.size(); i++) {
                    WeekViewEvent event = weekViewEvents.get(i);
                    // Only names containing "Suggested " with the trailing space are rebuilt with
                    // the new duration, keeping start, id and colour. Whole-day suggestions, named
                    // exactly "Suggested", stay as they are.
                    if (event.getName() != null && event.getName().contains("Suggested ")) {
                        WeekViewEvent weekViewEvent = WeekViewUtil.createSuggestedEvent(event.getStartTime(),
                                (int) event.getId(), event.getColor(), this.duration);
                        weekViewEvents.set(i, weekViewEvent);
                    }
                }
                mWeekView.notifyDatasetChanged();
            });
        }
        Bundle arguments = new Bundle();
        arguments.putInt("duration", duration);
        selectDurationDialog.setArguments(arguments);
        selectDurationDialog.show(getChildFragmentManager(), "SelectDurationDialog");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only analyticsCategory, matching the Parcel constructor.
        dest.writeString(analyticsCategory);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.calendar_view_layout;
    }

    @Override
    protected void initUI() {

    }

    @Override
    protected void registerUiEvents() {

    }

    /**
     * Replaces event with an all-day "Suggested" copy whose id is its start time in milliseconds;
     * deleteAllDayEvent later finds it by that id. The remove does nothing if the original was not
     * in the list.
     */
    private void addAllDayEvent(WeekViewEvent event) {
        WeekViewEvent weekViewEvent = event.clone();
        weekViewEvent.setAllDay(true);
        weekViewEvent.setColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        weekViewEvent.setId(weekViewEvent.getStartTime().getTimeInMillis());
        weekViewEvent.setName("Suggested");
        weekViewEvents.remove(event);
        weekViewEvents.add(weekViewEvent);

        mWeekView.notifyDatasetChanged();
    }

    /**
     * Removes the first all-day entry in the list with the same id as event, then redraws; if none
     * matches, only the redraw happens.
     */
    private void deleteAllDayEvent(WeekViewEvent event) {
        WeekViewEvent deletedEvent = null;
        for (WeekViewEvent item : weekViewEvents) {
            if (item.isAllDay() && event.getId() == item.getId()) {
                deletedEvent = item;
                break;
            }
        }
        if (deletedEvent != null) {
            weekViewEvents.remove(deletedEvent);
        }

        mWeekView.notifyDatasetChanged();
    }

    /**
     * Receives the screen's results and the flag that is on when there are more than ten
     * suggestions.
     */
    public interface Listener {
        void setResults(Events events, List<WeekViewEvent> weekViewEvents, int duration);

        void setMagicLiveCalendar(boolean enable);
    }

    /**
     * Rebuilds the fragment from a Parcel with only analyticsCategory restored.
     */
    public static final Parcelable.Creator<CalendarViewFragment> CREATOR = new Parcelable.Creator<CalendarViewFragment>() {

        @Override
        public CalendarViewFragment createFromParcel(Parcel in) {
            return new CalendarViewFragment(in);
        }

        @Override
        public CalendarViewFragment[] newArray(int capacity) {
            return new CalendarViewFragment[capacity];
        }
    };
}
