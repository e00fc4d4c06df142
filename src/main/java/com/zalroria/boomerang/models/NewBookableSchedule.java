package com.zalroria.boomerang.models;

import com.alamkanak.weekview.WeekViewEvent;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.util.Dates;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A scheduling link as the create and edit screen sends it. getPostData builds the form of the
 * create and edit requests; id (the url of the schedule being edited) and active are sent only for
 * an edit. A schedule on an availability set sends the set's id instead of its own slots.
 */
public class NewBookableSchedule {

    public String id;
    public String title;
    public String url;
    public String description;
    public String location;
    public String duration;
    public String timeZoneId;
    public boolean isActive = true;
    public String calendarId;
    public String syncedCalendarIds;
    /**
     * Epoch seconds, or "None" when the schedule has no such bound.
     */
    public String customStartDate;
    public String customEndDate;
    public String minNotice;
    public String maxDays;
    public String maxMeetings;
    public String maxMeetingsUnit;
    public String reminderMinutes;
    public String bufferBetween;
    public String startTimeIncrement;
    public ArrayList<BookableEmailContact> additionalRecipients = new ArrayList<>();
    public BookableAvailabilitySet selectedAvailability;
    public ArrayList<WeekViewEvent> recurringEvents = new ArrayList<>();
    public ArrayList<WeekViewEvent> individualEvents = new ArrayList<>();
    public ArrayList<WeekViewEvent> removedRecurringEvents = new ArrayList<>();

    /**
     * The slots go out as JSON arrays in the form of an availability set's slots. As there, dated
     * slots (one-off and removed) are moved from the shown time zone to the device's, since their
     * times were picked as wall times of timeZoneId; weekly slots are sent as they are.
     */
    public PostData getPostData() {
        PostData data = new PostData();
        Gson gson = new Gson();
        if (id != null) {
            data.put("id", id);
            data.put("active", isActive);
        }
        data.put("title", title);
        data.put("url", url);
        data.put("description", description);
        data.put("location", location);
        data.put("duration", duration);
        data.put("timezone", timeZoneId);
        data.put("calendarId", calendarId);
        data.put("syncedCalendarIds", syncedCalendarIds);
        data.put("customStart", customStartDate);
        data.put("customEnd", customEndDate);
        data.put("minNotice", minNotice);
        data.put("maxDays", maxDays);
        data.put("maxMeetings", maxMeetings);
        data.put("maxMeetingsUnit", maxMeetingsUnit);
        data.put("reminderMinutes", reminderMinutes);
        data.put("bufferBetween", bufferBetween);
        data.put("startTimeIncrement", startTimeIncrement);

        JsonArray recipients = new JsonArray();
        if (additionalRecipients != null) {
            for (BookableEmailContact contact : additionalRecipients) {
                JsonObject recipient = new JsonObject();
                recipient.addProperty("email", contact.email);
                recipient.addProperty("displayName", contact.displayName);
                recipients.add(recipient);
            }
        }
        data.put("additionalRecipients", recipients.toString());

        if (selectedAvailability != null) {
            data.put("availabilitySetId", selectedAvailability.getId());
            return data;
        }
        ArrayList<SuggestCalendarEvent> recurring = new ArrayList<>();
        ArrayList<SuggestCalendarEvent> individual = new ArrayList<>();
        ArrayList<SuggestCalendarEvent> removed = new ArrayList<>();
        if (recurringEvents != null) {
            for (WeekViewEvent event : recurringEvents) {
                recurring.add(SuggestCalendarEvent.WeekViewEventToThis(event, false, false));
            }
        }
        if (individualEvents != null) {
            for (WeekViewEvent event : individualEvents) {
                SuggestCalendarEvent slot = SuggestCalendarEvent.IndividualWeekViewEventToThis(event, false);
                long offsetSeconds = offsetSeconds(slot.getStartDate());
                slot.setStartDate(slot.getStartDate() - offsetSeconds);
                slot.setEndDate(slot.getEndDate() - offsetSeconds);
                individual.add(slot);
            }
        }
        if (removedRecurringEvents != null) {
            for (WeekViewEvent event : removedRecurringEvents) {
                SuggestCalendarEvent slot = SuggestCalendarEvent.WeekViewEventToThis(event, true, false);
                long offsetSeconds = offsetSeconds(slot.getStartDate());
                slot.setStartDate(slot.getStartDate() - offsetSeconds);
                slot.setEndDate(slot.getEndDate() - offsetSeconds);
                removed.add(slot);
            }
        }
        data.put("recurringEvents", gson.toJson(recurring));
        data.put("individualEvents", gson.toJson(individual));
        data.put("removedRecurringEvents", gson.toJson(removed));
        return data;
    }

    /**
     * Seconds from the shown zone to the device's at the slot's start (epoch seconds), so a slot
     * past a daylight-saving change keeps its wall-clock time; 0 in the device's own zone.
     */
    private long offsetSeconds(long start) {
        if (timeZoneId == null || timeZoneId.equals(TimeZone.getDefault().getID())) {
            return 0;
        }
        return 60L * Dates.getTimeDifference(TimeZone.getDefault(), TimeZone.getTimeZone(timeZoneId), start * 1000);
    }
}
