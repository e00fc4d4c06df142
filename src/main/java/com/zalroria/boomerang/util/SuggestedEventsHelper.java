package com.zalroria.boomerang.util;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventType;
import com.zalroria.boomerang.models.SuggestCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Turns the slots of a scheduling link, as the server sends them, into week view events. One-off
 * and removed slots carry start and end in epoch seconds, the form the app posts them in
 * (SuggestCalendarEvent.IndividualWeekViewEventToThis), and are shown at their wall-clock time in
 * the link's time zone: 9:00 in New York shows as 9:00 on a device in Berlin. Weekly slots are
 * placed in the current week.
 */
public class SuggestedEventsHelper {

    public static ArrayList<WeekViewEvent> suggestedEventsToRecurringSlots(ArrayList<SuggestCalendarEvent> slots) {
        ArrayList<WeekViewEvent> events = new ArrayList<>();
        for (SuggestCalendarEvent slot : slots) {
            events.add(slot.toWeekViewEvent());
        }
        return events;
    }

    public static ArrayList<WeekViewEvent> suggestedEventsToIndividualSlots(ArrayList<SuggestCalendarEvent> slots, String timeZoneId) {
        long shift = zoneShift(timeZoneId);
        ArrayList<WeekViewEvent> events = new ArrayList<>();
        for (SuggestCalendarEvent slot : slots) {
            WeekViewEvent event = inMillis(slot, slotShift(slot, timeZoneId, shift), slot::toWeekViewEvent);
            event.setEventType(WeekViewEventType.INDIVIDUAL);
            events.add(event);
        }
        return events;
    }

    /**
     * A removed slot sent without a recurring id is tied to the weekly slot on the same weekday
     * and time of day.
     */
    public static ArrayList<WeekViewEvent> suggestedEventsToExcludedSlots(ArrayList<SuggestCalendarEvent> slots, String timeZoneId,
                                                                          ArrayList<SuggestCalendarEvent> recurringSlots) {
        long shift = zoneShift(timeZoneId);
        ArrayList<WeekViewEvent> weekly = suggestedEventsToRecurringSlots(recurringSlots);
        ArrayList<WeekViewEvent> events = new ArrayList<>();
        for (SuggestCalendarEvent slot : slots) {
            WeekViewEvent event = inMillis(slot, slotShift(slot, timeZoneId, shift), slot::toRemovedWeekViewEvent);
            if (slot.getRecurringId() == null) {
                Calendar start = event.getStartTime();
                for (WeekViewEvent weeklyEvent : weekly) {
                    Calendar weeklyStart = weeklyEvent.getStartTime();
                    if (weeklyStart.get(Calendar.DAY_OF_WEEK) == start.get(Calendar.DAY_OF_WEEK)
                            && weeklyStart.get(Calendar.HOUR_OF_DAY) == start.get(Calendar.HOUR_OF_DAY)
                            && weeklyStart.get(Calendar.MINUTE) == start.get(Calendar.MINUTE)) {
                        event.setRecurringId(weeklyEvent.getRecurringId());
                        break;
                    }
                }
            }
            events.add(event);
        }
        return events;
    }

    /**
     * Milliseconds to add to an instant to show it at its wall-clock time in the zone; 0 in the
     * device's own zone.
     */
    private static long zoneShift(String timeZoneId) {
        return zoneShift(timeZoneId, System.currentTimeMillis());
    }

    /**
     * The same shift, taken with the offsets in force at the given instant in milliseconds.
     */
    private static long zoneShift(String timeZoneId, long at) {
        return Dates.getTimeDifference(TimeZone.getDefault(), TimeZone.getTimeZone(timeZoneId), at) * 60000L;
    }

    /**
     * The shift at the slot's own start, or the given shift when the slot has no start.
     */
    private static long slotShift(SuggestCalendarEvent slot, String timeZoneId, long shift) {
        Long start = slot.getStartDate();
        return start == null ? shift : zoneShift(timeZoneId, start * 1000);
    }

    /**
     * Runs the slot's conversion, which reads start and end as milliseconds, on its shifted times
     * in milliseconds, then puts the seconds back.
     */
    private static WeekViewEvent inMillis(SuggestCalendarEvent slot, long shift, Supplier<WeekViewEvent> conversion) {
        Long start = slot.getStartDate();
        Long end = slot.getEndDate();
        slot.setStartDate(start == null ? null : start * 1000 + shift);
        slot.setEndDate(end == null ? null : end * 1000 + shift);
        try {
            return conversion.get();
        } finally {
            slot.setStartDate(start);
            slot.setEndDate(end);
        }
    }
}
