/*
 * Stand-in for the app's mail service (not the real service): the calendars of MailStore's
 * accounts, seeded from calendar.json, answered by MailService at calendarsettings,
 * getcalendarevents, createevent, createtentativeevents and createavailability.
 */
package mailservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mailservice.MailStore.Account;
import mailservice.MailStore.Message;

/**
 * Per account: its calendars, their events and the times it suggested. Times are epoch
 * milliseconds; an all-day event runs from UTC midnight of its first day to UTC midnight after
 * its last. The app sends times in epoch seconds, except createevent, which sends milliseconds,
 * and reads event times as "yyyy-MM-dd'T'HH:mm:ss+0000". Callers hold the mail store's lock.
 */
public class CalendarStore {
    /** Plans that may suggest times and share free/busy from Outlook, as the app checks them. */
    private static final List<String> PRO_PLANS = Arrays.asList("pro", "pro - trial", "premium");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final long DAY_MILLIS = 24 * 3600 * 1000L;

    public static class Calendar {
        public String calendarId;
        public String title;
        /** "owner", "writer" or "reader". */
        public String permission;
        public boolean isSynced;
        public boolean isDefault;
        public String color;

        boolean writable() {
            return "owner".equalsIgnoreCase(permission) || "writer".equalsIgnoreCase(permission);
        }
    }

    public static class Event {
        public final String id;
        public String calendarId;
        public String title;
        public String location;
        public String description;
        public long start;
        public long end;
        public boolean allDay;
        /** A hold on a suggested time. */
        public boolean tentative;
        public String timeZone;
        /** Guests' addresses. */
        public final List<String> attendees = new ArrayList<>();
        public boolean sendInvites;
        public Long reminderAt;
        public Long returnToInboxAt;
        public String threadId;

        Event(String id) {
            this.id = id;
        }
    }

    /** Times suggested for a meeting, with their holds when the times were reserved. */
    public static class Suggestion {
        public final String id;
        public String title;
        public String recipients;
        public String calendarId;
        public String location;
        /** Pairs of start and end, and whether each takes the whole day. */
        public final List<long[]> times = new ArrayList<>();
        public final List<Boolean> allDay = new ArrayList<>();
        public final List<Event> holds = new ArrayList<>();
        public boolean preventDoubleBooking;
        public String html;

        Suggestion(String id) {
            this.id = id;
        }
    }

    public static class Book {
        public final List<Calendar> calendars = new ArrayList<>();
        public final List<Event> events = new ArrayList<>();
        public final List<Suggestion> suggestions = new ArrayList<>();
        public boolean hasZoomCredentials;
        /** The zone of the seeded events and the fallback for replies. */
        public String timeZone = "UTC";
    }

    private final MailStore mail;
    private final JsonObject seed;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private int nextId = 1;

    public CalendarStore(MailStore mail) {
        this.mail = mail;
        InputStream in = CalendarStore.class.getResourceAsStream("/calendar.json");
        if (in == null) {
            throw new IllegalStateException("calendar.json is not on the class path");
        }
        seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The account's calendars, seeded on first use; an account not in the seed has just its own calendar. */
    public Book book(Account account) {
        Book book = books.get(account.address);
        if (book != null) {
            return book;
        }
        book = new Book();
        books.put(account.address, book);
        JsonObject s = seed.getAsJsonObject("accounts").getAsJsonObject(account.address);
        if (s == null) {
            Calendar own = new Calendar();
            own.calendarId = account.address;
            own.title = account.name != null ? account.name : account.address;
            own.permission = "owner";
            own.isSynced = true;
            own.isDefault = true;
            own.color = "#4285F4";
            book.calendars.add(own);
            return book;
        }
        book.timeZone = s.get("timeZone").getAsString();
        book.hasZoomCredentials = s.get("hasZoomCredentials").getAsBoolean();
        for (JsonElement c : s.getAsJsonArray("calendars")) {
            JsonObject o = c.getAsJsonObject();
            Calendar calendar = new Calendar();
            calendar.calendarId = o.get("calendarId").getAsString();
            calendar.title = o.get("title").getAsString();
            calendar.permission = o.get("permission").getAsString();
            calendar.isSynced = o.get("isSynced").getAsBoolean();
            calendar.isDefault = o.get("isDefault").getAsBoolean();
            calendar.color = o.get("color").getAsString();
            book.calendars.add(calendar);
        }
        ZoneId zone = ZoneId.of(book.timeZone);
        LocalDate today = Instant.ofEpochMilli(mail.now()).atZone(zone).toLocalDate();
        for (JsonElement e : s.getAsJsonArray("events")) {
            JsonObject o = e.getAsJsonObject();
            Event event = new Event(newId("evt"));
            event.calendarId = o.get("calendarId").getAsString();
            event.title = o.get("title").getAsString();
            event.location = o.has("location") ? o.get("location").getAsString() : null;
            event.timeZone = book.timeZone;
            LocalDate day = today.plusDays(o.get("day").getAsInt());
            event.allDay = o.has("allDay") && o.get("allDay").getAsBoolean();
            if (event.allDay) {
                event.start = day.toEpochDay() * DAY_MILLIS;
                event.end = event.start + DAY_MILLIS;
            } else {
                event.start = day.atTime(LocalTime.parse(o.get("start").getAsString())).atZone(zone).toInstant().toEpochMilli();
                event.end = day.atTime(LocalTime.parse(o.get("end").getAsString())).atZone(zone).toInstant().toEpochMilli();
            }
            book.events.add(event);
        }
        return book;
    }

    private String newId(String prefix) {
        return prefix + String.format(Locale.ROOT, "%05d", nextId++);
    }

    /**
     * Answers one calendar endpoint. Throws IllegalArgumentException with the error's name for a
     * request the service refuses.
     */
    JsonObject handle(Account account, String endpoint, MailService.Request r) {
        switch (endpoint) {
            case "calendarsettings":
                return settings(account);
            case "getcalendarevents":
                return events(account, seconds(r.get("start")) * 1000, seconds(r.get("end")) * 1000, r.list("calendarIds"));
            case "createevent":
                return createEvent(account, r);
            case "createtentativeevents":
                checkPlan(account);
                return suggestTimes(account, r);
            default:
                checkPlan(account);
                return availability(account, r);
        }
    }

    /** Outlook accounts suggest times and share free/busy only on a Pro plan, as the app checks. */
    private static void checkPlan(Account account) {
        if (account.type.equals("outlook") && !PRO_PLANS.contains(account.getPlan())) {
            throw new IllegalArgumentException("upgrade_required");
        }
    }

    /** Epoch seconds as the app sends them: "1700000000" or "1700000000.0". */
    private static long seconds(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing_time");
        }
        return (long) Double.parseDouble(value);
    }

    private JsonObject settings(Account account) {
        Book book = book(account);
        JsonArray calendars = new JsonArray();
        for (Calendar c : book.calendars) {
            JsonObject o = new JsonObject();
            o.addProperty("calendarId", c.calendarId);
            o.addProperty("title", c.title);
            o.addProperty("permission", c.permission);
            o.addProperty("isSynced", c.isSynced);
            o.addProperty("isDefault", c.isDefault);
            calendars.add(o);
        }
        JsonObject settings = new JsonObject();
        settings.add("calendars", calendars);
        JsonArray zones = new JsonArray();
        for (JsonElement id : seed.getAsJsonArray("timezones")) {
            JsonObject zone = new JsonObject();
            zone.addProperty("id", id.getAsString());
            String offset = ZoneId.of(id.getAsString()).getRules().getOffset(Instant.ofEpochMilli(mail.now())).getId();
            zone.addProperty("utcOffset", offset.equals("Z") ? "+00:00" : offset);
            zones.add(zone);
        }
        JsonObject body = new JsonObject();
        body.add("settings", settings);
        body.add("timezones", zones);
        body.addProperty("hasZoomCredentials", book.hasZoomCredentials);
        return body;
    }

    private Calendar calendar(Book book, String calendarId) {
        for (Calendar c : book.calendars) {
            if (c.calendarId.equals(calendarId)) {
                return c;
            }
        }
        return null;
    }

    /** The events of the named calendars (of all synced ones when none is named) touching [from, to), by start. */
    private List<Event> eventsBetween(Book book, long from, long to, List<String> calendarIds) {
        List<Event> result = new ArrayList<>();
        for (Event e : book.events) {
            Calendar c = calendar(book, e.calendarId);
            boolean named = calendarIds.isEmpty() ? c != null && c.isSynced : calendarIds.contains(e.calendarId);
            if (named && e.start < to && e.end > from) {
                result.add(e);
            }
        }
        result.sort(Comparator.comparingLong(e -> e.start));
        return result;
    }

    /**
     * The events of the named calendars on a day of zone, by start: timed ones that touch it, and
     * all-day ones whose dates include it.
     */
    private List<Event> eventsOn(Book book, LocalDate day, ZoneId zone, List<String> calendarIds) {
        long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
        long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<Event> result = new ArrayList<>();
        for (Event e : eventsBetween(book, Math.min(dayStart, day.toEpochDay() * DAY_MILLIS),
                Math.max(dayEnd, (day.toEpochDay() + 1) * DAY_MILLIS), calendarIds)) {
            boolean on = e.allDay ? e.start <= day.toEpochDay() * DAY_MILLIS && e.end > day.toEpochDay() * DAY_MILLIS
                    : e.start < dayEnd && e.end > dayStart;
            if (on) {
                result.add(e);
            }
        }
        return result;
    }

    private JsonObject events(Account account, long from, long to, List<String> calendarIds) {
        Book book = book(account);
        JsonArray events = new JsonArray();
        if (!calendarIds.isEmpty()) {
            for (Event e : eventsBetween(book, from, to, calendarIds)) {
                events.add(toJson(book, e));
            }
        }
        JsonObject body = new JsonObject();
        body.add("events", events);
        return body;
    }

    public JsonObject toJson(Book book, Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("calendarId", e.calendarId);
        o.addProperty("title", e.title);
        o.addProperty("start", ISO.format(Instant.ofEpochMilli(e.start)));
        o.addProperty("end", ISO.format(Instant.ofEpochMilli(e.end)));
        o.addProperty("allDay", e.allDay);
        Calendar c = calendar(book, e.calendarId);
        o.addProperty("color", c != null ? c.color : "#4285F4");
        if (e.location != null) {
            o.addProperty("location", e.location);
        }
        o.addProperty("tentative", e.tentative);
        return o;
    }

    /** A new event on a calendar the account may write to, ending after it starts. */
    private Event newEvent(Book book, String calendarId, long start, long end) {
        Calendar c = calendar(book, calendarId);
        if (c == null || !c.writable()) {
            throw new IllegalArgumentException("calendar_not_writable");
        }
        if (end <= start) {
            throw new IllegalArgumentException("end_before_start");
        }
        Event event = new Event(newId("evt"));
        event.calendarId = calendarId;
        event.start = start;
        event.end = end;
        book.events.add(event);
        return event;
    }

    /**
     * From a thread: the event, invitations mailed to the guests when asked, a reminder mailed to
     * them at reminderTime, and the thread back in the inbox at boomerangTime.
     */
    private JsonObject createEvent(Account account, MailService.Request r) {
        Book book = book(account);
        long start = Long.parseLong(r.get("start", "0"));
        long end = Long.parseLong(r.get("end", "0"));
        String timeZone = r.get("timezone", book.timeZone);
        boolean allDay = "True".equalsIgnoreCase(r.get("allDay"));
        if (allDay) {
            // whole days in the event's zone, the last one included
            ZoneId zone = ZoneId.of(timeZone);
            long first = Instant.ofEpochMilli(start).atZone(zone).toLocalDate().toEpochDay();
            long last = Math.max(first, Instant.ofEpochMilli(end).atZone(zone).toLocalDate().toEpochDay());
            if (end < start) {
                throw new IllegalArgumentException("end_before_start");
            }
            start = first * DAY_MILLIS;
            end = (last + 1) * DAY_MILLIS;
        }
        Event event = newEvent(book, r.get("calendarId"), start, end);
        event.allDay = allDay;
        event.title = r.get("title", "(No title)");
        event.location = r.get("location", null);
        event.description = r.get("description", null);
        event.timeZone = timeZone;
        event.threadId = r.get("gmailId");
        JsonElement attendees = JsonParser.parseString(r.get("attendees", "[]"));
        for (JsonElement a : attendees.getAsJsonArray()) {
            // "Name<address>", where the name may be the address again
            MailStore.addresses(a.getAsString()).stream().filter(x -> !event.attendees.contains(x)).forEach(event.attendees::add);
        }
        event.sendInvites = "True".equalsIgnoreCase(r.get("sendInvites"));
        if (event.sendInvites && !event.attendees.isEmpty()) {
            mailGuests(account, event, "Invitation: ", null);
        }
        if (r.get("reminderTime") != null && !event.attendees.isEmpty()) {
            event.reminderAt = Long.parseLong(r.get("reminderTime"));
            mailGuests(account, event, "Reminder: ", event.reminderAt);
        }
        if (r.get("boomerangTime") != null && event.threadId != null) {
            event.returnToInboxAt = Long.parseLong(r.get("boomerangTime"));
            List<Message> thread = mail.thread(account, event.threadId);
            if (!thread.isEmpty()) {
                mail.setReturnLater(thread.get(thread.size() - 1), event.returnToInboxAt, "N");
            }
        }
        JsonObject body = new JsonObject();
        body.add("event", toJson(book, event));
        return body;
    }

    /** Mails the event to its guests from the account, now or at sendAt. */
    private void mailGuests(Account account, Event event, String subjectPrefix, Long sendAt) {
        String when = when(event.start, event.end, event.allDay, event.allDay ? ZoneOffset.UTC : ZoneId.of(event.timeZone));
        MailStore.Draft d = new MailStore.Draft();
        d.to = String.join(", ", event.attendees);
        d.subject = subjectPrefix + event.title + " @ " + when;
        d.html = "<p><b>" + esc(event.title) + "</b></p><p>" + when
                + " (" + esc(event.timeZone) + ")</p>"
                + (event.location != null ? "<p>Where: " + esc(event.location) + "</p>" : "")
                + (event.description != null ? "<p>" + esc(event.description) + "</p>" : "");
        mail.send(account, d, sendAt, false, null, null, null, null);
    }

    /**
     * Suggested meeting times: holds on the calendar when blockTimes, and the HTML the app puts in
     * the message, with a calendar of the days (busy times shown when shareFreeBusy) when
     * visualCalendar.
     */
    private JsonObject suggestTimes(Account account, MailService.Request r) {
        Book book = book(account);
        Calendar target = calendar(book, r.get("calendarId"));
        if (target == null || !target.writable()) {
            throw new IllegalArgumentException("calendar_not_writable");
        }
        Suggestion s = new Suggestion(newId("sug"));
        s.title = r.get("title", "Meeting");
        s.recipients = r.get("recipient", "");
        s.calendarId = target.calendarId;
        s.location = r.get("location", null);
        s.preventDoubleBooking = "True".equalsIgnoreCase(r.get("preventDoubleBooking"));
        for (JsonElement t : JsonParser.parseString(r.get("events", "[]")).getAsJsonArray()) {
            JsonObject o = t.getAsJsonObject();
            long start = o.get("start").getAsLong() * 1000;
            long end = o.get("end").getAsLong() * 1000;
            if (end <= start) {
                throw new IllegalArgumentException("end_before_start");
            }
            s.times.add(new long[] {start, end});
            s.allDay.add(o.has("allDay") && o.get("allDay").getAsBoolean());
        }
        if (s.times.isEmpty()) {
            throw new IllegalArgumentException("no_times");
        }
        ZoneId zone = ZoneId.of(r.get("userTimeZone", book.timeZone));
        if ("True".equalsIgnoreCase(r.get("blockTimes"))) {
            for (int i = 0; i < s.times.size(); i++) {
                long start = s.times.get(i)[0];
                long end = s.times.get(i)[1];
                if (s.allDay.get(i)) {
                    start = Instant.ofEpochMilli(start).atZone(zone).toLocalDate().toEpochDay() * DAY_MILLIS;
                    end = start + DAY_MILLIS;
                }
                Event hold = newEvent(book, s.calendarId, start, end);
                hold.title = "Hold: " + s.title;
                hold.tentative = true;
                hold.allDay = s.allDay.get(i);
                hold.location = s.location;
                hold.description = r.get("description", null);
                hold.timeZone = zone.getId();
                hold.attendees.addAll(new java.util.LinkedHashSet<>(MailStore.addresses(s.recipients)));
                s.holds.add(hold);
            }
        }

        StringBuilder table = new StringBuilder("<ul>");
        for (int i = 0; i < s.times.size(); i++) {
            table.append("<li>").append(when(s.times.get(i)[0], s.times.get(i)[1], s.allDay.get(i), zone)).append("</li>");
        }
        table.append("</ul>");
        StringBuilder map = new StringBuilder();
        if ("True".equalsIgnoreCase(r.get("visualCalendar"))) {
            LocalDate first = Instant.ofEpochMilli(seconds(r.get("startAvailability")) * 1000).atZone(zone).toLocalDate();
            LocalDate last = Instant.ofEpochMilli(seconds(r.get("endAvailability")) * 1000 - 1).atZone(zone).toLocalDate();
            boolean freeBusy = "True".equalsIgnoreCase(r.get("shareFreeBusy"));
            map.append("<table class='boomerang-suggested-times'>");
            for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
                long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
                long dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
                List<String> offered = new ArrayList<>();
                for (int i = 0; i < s.times.size(); i++) {
                    if (s.times.get(i)[0] < dayEnd && s.times.get(i)[1] > dayStart) {
                        offered.add(s.allDay.get(i) ? "all day" : hours(s.times.get(i)[0], s.times.get(i)[1], zone));
                    }
                }
                List<String> busy = new ArrayList<>();
                if (freeBusy) {
                    for (Event e : eventsOn(book, day, zone, r.list("syncedCalendarIds"))) {
                        if (!s.holds.contains(e)) {
                            busy.add(e.allDay ? "all day" : hours(e.start, e.end, zone));
                        }
                    }
                }
                map.append("<tr><td>").append(DAY.format(day)).append("</td><td>")
                        .append(offered.isEmpty() ? "" : "Suggested: " + String.join(", ", offered)).append("</td><td>")
                        .append(busy.isEmpty() ? "" : "Busy: " + String.join(", ", busy)).append("</td></tr>");
            }
            map.append("</table>");
        }
        JsonObject body = new JsonObject();
        body.addProperty("explanationHtml", "<p>Would one of these times work for <b>" + esc(s.title) + "</b>? Times are in "
                + esc(zone.getId()) + "." + (s.location != null ? " Where: " + esc(s.location) + "." : "") + "</p>");
        body.addProperty("mapHtml", map.toString());
        body.addProperty("tableHtml", table.toString());
        s.html = body.get("explanationHtml").getAsString() + (map.length() > 0 ? map : table);
        book.suggestions.add(s);
        body.addProperty("suggestionId", s.id);
        return body;
    }

    /**
     * Free times for a range of days: each day between startTime and endTime (HH:mm) in timeZone,
     * less the events of the synced calendars and the time already past; weekends only with
     * includeWeekend. The app sends
     * its local midnights moved by the zone's offset from UTC, so the days are found by taking
     * that offset back off and rounding to whole days.
     */
    private JsonObject availability(Account account, MailService.Request r) {
        Book book = book(account);
        ZoneId zone = ZoneId.of(r.get("timeZone", book.timeZone));
        long offset = zone.getRules().getOffset(Instant.ofEpochMilli(mail.now())).getTotalSeconds() * 1000L;
        LocalDate first = LocalDate.ofEpochDay(Math.round((seconds(r.get("startDate")) * 1000 - offset) / (double) DAY_MILLIS));
        LocalDate end = LocalDate.ofEpochDay(Math.round((seconds(r.get("endDate")) * 1000 - offset) / (double) DAY_MILLIS));
        LocalTime from = LocalTime.parse(r.get("startTime", "09:00"));
        LocalTime to = LocalTime.parse(r.get("endTime", "17:00"));
        if (!to.isAfter(from)) {
            throw new IllegalArgumentException("end_before_start");
        }
        boolean weekends = "True".equalsIgnoreCase(r.get("includeWeekend"));
        StringBuilder table = new StringBuilder("<table class='boomerang-availability'>");
        for (LocalDate day = first; day.isBefore(end); day = day.plusDays(1)) {
            if (!weekends && (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY)) {
                continue;
            }
            long windowStart = day.atTime(from).atZone(zone).toInstant().toEpochMilli();
            long windowEnd = day.atTime(to).atZone(zone).toInstant().toEpochMilli();
            if (windowEnd <= mail.now()) {
                continue;
            }
            List<String> free = new ArrayList<>();
            // what has passed is not free any more
            long cursor = Math.max(windowStart, mail.now());
            for (Event e : eventsOn(book, day, zone, r.list("syncedCalendarIds"))) {
                if (e.allDay) {
                    // a whole day away
                    free.clear();
                    cursor = windowEnd;
                    break;
                }
                if (e.start > cursor && cursor < windowEnd) {
                    free.add(hours(cursor, Math.min(e.start, windowEnd), zone));
                }
                cursor = Math.max(cursor, e.end);
            }
            if (cursor < windowEnd) {
                free.add(hours(cursor, windowEnd, zone));
            }
            table.append("<tr><td>").append(DAY.format(day)).append("</td><td>")
                    .append(free.isEmpty() ? "Busy" : String.join(", ", free)).append("</td></tr>");
        }
        table.append("</table>");
        JsonObject body = new JsonObject();
        body.addProperty("explanationHtml", "<p>Here is when I am free (times in " + esc(zone.getId()) + "):</p>");
        body.addProperty("insertedHtml", table.toString());
        return body;
    }

    private static String hours(long start, long end, ZoneId zone) {
        return TIME.format(Instant.ofEpochMilli(start).atZone(zone)) + " - " + TIME.format(Instant.ofEpochMilli(end).atZone(zone));
    }

    /** "Tue, May 6, 10:00 AM - 11:00 AM", or "Tue, May 6, all day", in zone. */
    private static String when(long start, long end, boolean allDay, ZoneId zone) {
        if (allDay) {
            return DAY.format(Instant.ofEpochMilli(start).atZone(zone)) + ", all day";
        }
        return DAY.format(Instant.ofEpochMilli(start).atZone(zone)) + ", " + hours(start, end, zone);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
