package com.zalroria.boomerang.storage;

import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What is scheduled on an email: a send-later, a return-later, a recurrence, and the read
 * tracking of a sent message. Each part is null when absent. It is immutable; the with* methods
 * return changed copies.
 *
 * It is the "schedule-data" of the server's email JSON and is stored in the same form:
 * {"sendLater": SendLater JSON, "returnLater": ReturnLater JSON, "recurring": RecurringInfo JSON,
 * "tracking": TrackingData JSON}, each key present only when that part is.
 */
public class ScheduledEmailData {
    private static final String SEND_LATER = "sendLater";
    private static final String RETURN_LATER = "returnLater";
    private static final String RECURRING = "recurring";
    private static final String TRACKING = "tracking";

    public static final ScheduledEmailData empty = new ScheduledEmailData(null, null, null, null);

    private final SendLater sendLater;
    private final ReturnLater returnLater;
    private final RecurringInfo recurring;
    private final TrackingData tracking;

    private ScheduledEmailData(SendLater sendLater, ReturnLater returnLater, RecurringInfo recurring,
                               TrackingData tracking) {
        this.sendLater = sendLater;
        // A return-later with neither a time nor a place left is no return-later.
        this.returnLater = returnLater == null || returnLater.isEmpty() ? null : returnLater;
        this.recurring = recurring;
        this.tracking = tracking;
    }

    public ScheduledEmailData(JsonObject json) {
        this(isSet(json, SEND_LATER) ? new SendLater(json.getAsJsonObject(SEND_LATER)) : null,
                isSet(json, RETURN_LATER) ? new ReturnLater(json.getAsJsonObject(RETURN_LATER)) : null,
                isSet(json, RECURRING) ? new RecurringInfo(json.getAsJsonObject(RECURRING)) : null,
                isSet(json, TRACKING) ? new TrackingData(json.getAsJsonObject(TRACKING)) : null);
    }

    private static boolean isSet(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }

    /**
     * Reads the text written from toJson. Null, empty or malformed text gives empty.
     */
    public static ScheduledEmailData fromJsonString(String json) {
        if (TextUtils.isEmpty(json)) {
            return empty;
        }
        try {
            return new ScheduledEmailData(JsonParser.parseString(json).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            App.getTracker().sendException("Malformed schedule data JSON: " + json, e, false);
            return empty;
        }
    }

    public boolean hasSendLater() {
        return sendLater != null;
    }

    public SendLater getSendLater() {
        return sendLater;
    }

    public boolean hasReturnLater() {
        return returnLater != null;
    }

    public ReturnLater getReturnLater() {
        return returnLater;
    }

    public boolean hasRecurring() {
        return recurring != null;
    }

    public RecurringInfo getRecurring() {
        return recurring;
    }

    public boolean hasTracking() {
        return tracking != null;
    }

    public TrackingData getTracking() {
        return tracking;
    }

    /**
     * A null or empty return-later removes it.
     */
    public ScheduledEmailData withReturnLater(ReturnLater returnLater) {
        return new ScheduledEmailData(sendLater, returnLater, recurring, tracking);
    }

    /**
     * A null recurrence removes it.
     */
    public ScheduledEmailData withRecurring(RecurringInfo recurring) {
        return new ScheduledEmailData(sendLater, returnLater, recurring, tracking);
    }

    /**
     * Merges newer data onto older (updateWith). An email JSON without "schedule-data" (parsed
     * as empty) says nothing about the schedule, so the older data is kept; a "schedule-data"
     * the server sent is its current word, even when parts were dropped, and replaces it.
     */
    public ScheduledEmailData withSoftUpdate(ScheduledEmailData updateWith) {
        if (this == empty && updateWith != null) {
            return updateWith;
        }
        return this;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (sendLater != null) {
            json.add(SEND_LATER, sendLater.toJson());
        }
        if (returnLater != null) {
            json.add(RETURN_LATER, returnLater.toJson());
        }
        if (recurring != null) {
            json.add(RECURRING, recurring.toJson());
        }
        if (tracking != null) {
            json.add(TRACKING, tracking.toJson());
        }
        return json;
    }

    /**
     * How often a sent message was opened, and its links clicked.
     *
     * JSON: {"openCount": int, "firstOpen": epoch millis, "lastOpen": epoch millis,
     * "links": [LinkTracking JSON]}; the open times are left out before the first open.
     */
    public static class TrackingData {
        private static final String OPEN_COUNT = "openCount";
        private static final String FIRST_OPEN = "firstOpen";
        private static final String LAST_OPEN = "lastOpen";
        private static final String LINKS = "links";

        public final int openCount;
        public final Date firstOpen;
        public final Date lastOpen;
        public final List<LinkTracking> linksTracking;

        public TrackingData(JsonObject json) {
            openCount = isSet(json, OPEN_COUNT) ? json.get(OPEN_COUNT).getAsInt() : 0;
            firstOpen = isSet(json, FIRST_OPEN) ? new Date(json.get(FIRST_OPEN).getAsLong()) : null;
            lastOpen = isSet(json, LAST_OPEN) ? new Date(json.get(LAST_OPEN).getAsLong()) : null;
            List<LinkTracking> links = new ArrayList<>();
            if (isSet(json, LINKS)) {
                for (JsonElement link : json.getAsJsonArray(LINKS)) {
                    links.add(new LinkTracking(link.getAsJsonObject()));
                }
            }
            linksTracking = Collections.unmodifiableList(links);
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty(OPEN_COUNT, openCount);
            if (firstOpen != null) {
                json.addProperty(FIRST_OPEN, firstOpen.getTime());
            }
            if (lastOpen != null) {
                json.addProperty(LAST_OPEN, lastOpen.getTime());
            }
            JsonArray links = new JsonArray();
            for (LinkTracking link : linksTracking) {
                links.add(link.toJson());
            }
            json.add(LINKS, links);
            return json;
        }

        /**
         * The clicks on one tracked link.
         *
         * JSON: {"url": "...", "clicks": int, "firstClick": epoch millis,
         * "lastClick": epoch millis}.
         */
        public static class LinkTracking {
            private static final String URL = "url";
            private static final String CLICKS = "clicks";
            private static final String FIRST_CLICK = "firstClick";
            private static final String LAST_CLICK = "lastClick";

            public final String url;
            public final int clicks;
            public final Date firstClick;
            public final Date lastClick;

            public LinkTracking(JsonObject json) {
                url = json.get(URL).getAsString();
                clicks = json.get(CLICKS).getAsInt();
                firstClick = new Date(json.get(FIRST_CLICK).getAsLong());
                lastClick = new Date(json.get(LAST_CLICK).getAsLong());
            }

            public JsonObject toJson() {
                JsonObject json = new JsonObject();
                json.addProperty(URL, url);
                json.addProperty(CLICKS, clicks);
                json.addProperty(FIRST_CLICK, firstClick.getTime());
                json.addProperty(LAST_CLICK, lastClick.getTime());
                return json;
            }
        }
    }
}
