package com.zalroria.boomerang.storage;

import com.zalroria.boomerang.models.RecurringInfoModel;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Helper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The recurrence of a recurring message, as the server keeps it: frequency 0 yearly, 1 monthly,
 * 2 weekly, 3 daily; weekdays in UTC, 0 Monday to 6 Sunday; the set position of a monthly rule
 * (e.g. 2 for "second Tuesday", -1 for the last) or null; start, next and end times.
 *
 * JSON: {"id": long, "frequency": int, "interval": int, "weekdays": [int], "setPosition": int or
 * null, "start": epoch millis, "next": epoch millis or null, "end": epoch millis or null}.
 */
public class RecurringInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String ID = "id";
    private static final String FREQUENCY = "frequency";
    private static final String INTERVAL = "interval";
    private static final String WEEKDAYS = "weekdays";
    private static final String SET_POSITION = "setPosition";
    private static final String START = "start";
    private static final String NEXT = "next";
    private static final String END = "end";

    private final long id;
    private final int frequency;
    private final int interval;
    private final ArrayList<Integer> weekdays;
    private final Integer setPosition;
    private final Date start;
    private final Date next;
    private final Date end;

    private RecurringInfo(long id, int frequency, int interval, ArrayList<Integer> weekdays,
                          Integer setPosition, Date start, Date next, Date end) {
        this.id = id;
        this.frequency = frequency;
        this.interval = interval;
        this.weekdays = weekdays;
        this.setPosition = setPosition;
        this.start = start;
        this.next = next;
        this.end = end;
    }

    public RecurringInfo(JsonObject json) {
        this.id = json.get(ID).getAsLong();
        this.frequency = json.get(FREQUENCY).getAsInt();
        this.interval = json.get(INTERVAL).getAsInt();
        this.weekdays = new ArrayList<>();
        if (json.has(WEEKDAYS) && !json.get(WEEKDAYS).isJsonNull()) {
            for (JsonElement day : json.getAsJsonArray(WEEKDAYS)) {
                weekdays.add(day.getAsInt());
            }
        }
        this.setPosition = isSet(json, SET_POSITION) ? json.get(SET_POSITION).getAsInt() : null;
        this.start = new Date(json.get(START).getAsLong());
        this.next = isSet(json, NEXT) ? new Date(json.get(NEXT).getAsLong()) : null;
        this.end = isSet(json, END) ? new Date(json.get(END).getAsLong()) : null;
    }

    private static boolean isSet(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    /**
     * The recurrence as rescheduled with the given model. Its weekdays are turned from local to
     * UTC the way DraftedEmail sends them; its first message goes at its start.
     */
    public static RecurringInfo withRecurringInfoModel(RecurringInfoModel model) {
        String weekdays = model.weekdays;
        if (model.setPosition == 0 || !"MONTHLY".equals(model.frequency)) {
            weekdays = Helper.getUTCWeekDays(model.weekdays, model.start);
        }
        ArrayList<Integer> days = new ArrayList<>();
        for (String day : weekdays.replace("(", "").replace(")", "").split(",")) {
            if (!day.trim().isEmpty()) {
                days.add(Integer.parseInt(day.trim()));
            }
        }
        return new RecurringInfo(
                model.id,
                Dates.getFrequencyNumFromText(model.frequency),
                model.interval,
                days,
                model.setPosition == 0 ? null : model.setPosition,
                new Date(model.start),
                new Date(model.start),
                model.end == null ? null : new Date(model.end));
    }

    public RecurringInfo withNext(Date next) {
        return new RecurringInfo(id, frequency, interval, weekdays, setPosition, start, next, end);
    }

    public long getId() {
        return id;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getInterval() {
        return interval;
    }

    public List<Integer> getWeekdays() {
        return Collections.unmodifiableList(weekdays);
    }

    /**
     * Null unless the rule is "the n-th weekday of the month".
     */
    public Integer getSetPosition() {
        return setPosition;
    }

    public Date getStart() {
        return start;
    }

    /**
     * When the next message goes out; null when none will.
     */
    public Date getNext() {
        return next;
    }

    /**
     * Null when the recurrence has no end date.
     */
    public Date getEnd() {
        return end;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(ID, id);
        json.addProperty(FREQUENCY, frequency);
        json.addProperty(INTERVAL, interval);
        JsonArray days = new JsonArray();
        for (Integer day : weekdays) {
            days.add(day);
        }
        json.add(WEEKDAYS, days);
        if (setPosition != null) {
            json.addProperty(SET_POSITION, setPosition);
        }
        json.addProperty(START, start.getTime());
        if (next != null) {
            json.addProperty(NEXT, next.getTime());
        }
        if (end != null) {
            json.addProperty(END, end.getTime());
        }
        return json;
    }
}
