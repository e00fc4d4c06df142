/*
 * Stand-in for the app's mail service (not the real service): the scheduling links of MailStore's
 * accounts, seeded from bookables.json, answered by MailService at getbookableschedules,
 * createbookableschedule, editbookableschedule, getbookablescheduleslots,
 * getbookablescheduleimage, getteambookablescheduleimage and saveavailabilityset.
 */
package mailservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import mailservice.MailStore.Account;

/**
 * Per account: its availability sets, its scheduling links and the teams whose links it may share.
 * Slots travel in the app's form (SuggestCalendarEvent): a weekly slot has dayOfWeek (0 Sunday to
 * 6 Saturday), hour, minute and duration as wall time of its set's or link's time zone, and its
 * id doubles as its recurringId; a one-off or removed slot has start and end in epoch seconds. A
 * link's url is its booking name, unique over all links. customStart and customEnd come in epoch
 * seconds (or "None") and are answered in milliseconds, the form the edit screen reads. Free times
 * follow the link's slots and options and leave out, with the buffer around them, the busy times
 * of the owner's synced calendars in CalendarStore. Callers hold the mail store's lock.
 */
public class BookableStore {
    /** Plans on which an Outlook account may save scheduling links, as the app checks them. */
    private static final List<String> PRO_PLANS = Arrays.asList("pro", "pro - trial", "premium");
    private static final String[] OPTION_KEYS = {"minNotice", "maxDays", "maxMeetings", "maxMeetingsUnit",
            "reminderMinutes", "bufferBetween", "startTimeIncrement"};
    private static final String[] DAY_NAMES = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    public static class Slot {
        public int id;
        public int dayOfWeek;
        public int hour;
        public int minute;
        public int duration;
        /** Epoch seconds of a one-off or removed slot; null for a weekly one. */
        public Long start;
        public Long end;
    }

    public static class AvailabilitySet {
        public final String id;
        public String name;
        public String timezone;
        public boolean isDefault;
        public final List<String> syncedCalendarIds = new ArrayList<>();
        public final List<Slot> recurring = new ArrayList<>();
        public final List<Slot> individual = new ArrayList<>();
        public final List<Slot> removed = new ArrayList<>();

        AvailabilitySet(String id) {
            this.id = id;
        }
    }

    public static class Schedule {
        public String url;
        public String title;
        public String description;
        public String location;
        public int duration = 30;
        public String timezone = "UTC";
        public boolean active = true;
        /** Epoch milliseconds, or null for no bound. */
        public Long customStart;
        public Long customEnd;
        public String calendarToAddTo;
        /** Set on a team's link only. */
        public String teamBookableCalendarId;
        /** The set the link follows; its own slots are used when null. */
        public AvailabilitySet availabilitySet;
        public final List<String> syncedCalendars = new ArrayList<>();
        public final List<Slot> recurring = new ArrayList<>();
        public final List<Slot> individual = new ArrayList<>();
        public final List<Slot> removed = new ArrayList<>();
        public final Map<String, String> advanceOptions = new LinkedHashMap<>();
        /** Extra guests as {email, displayName}. */
        public final List<String[]> additionalRecipients = new ArrayList<>();
    }

    public static class Team {
        public String name;
        public String encodedTeamId;
        public String scheduleUrl;
        public final List<Schedule> schedules = new ArrayList<>();
    }

    public static class Book {
        public final List<AvailabilitySet> availabilitySets = new ArrayList<>();
        public final List<Schedule> schedules = new ArrayList<>();
        public final List<Team> teams = new ArrayList<>();
    }

    private final MailStore mail;
    private final CalendarStore calendars;
    private final JsonObject seed;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private int nextId = 1;
    private int nextSlotId = 100;

    public BookableStore(MailStore mail, CalendarStore calendars) {
        this.mail = mail;
        this.calendars = calendars;
        InputStream in = BookableStore.class.getResourceAsStream("/bookables.json");
        if (in == null) {
            throw new IllegalStateException("bookables.json is not on the class path");
        }
        seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- the store ----

    /** The account's links, seeded on first use; an account not in the seed starts with none. */
    public Book book(Account account) {
        Book book = books.get(account.address);
        if (book != null) {
            return book;
        }
        book = new Book();
        books.put(account.address, book);
        JsonObject s = seed.getAsJsonObject("accounts").getAsJsonObject(account.address);
        if (s == null) {
            return book;
        }
        for (JsonElement e : s.getAsJsonArray("availabilitySets")) {
            JsonObject o = e.getAsJsonObject();
            AvailabilitySet set = new AvailabilitySet(newId("avs"));
            set.name = o.get("name").getAsString();
            set.timezone = o.get("timezone").getAsString();
            set.isDefault = o.get("isDefault").getAsBoolean();
            for (JsonElement id : o.getAsJsonArray("syncedCalendarIds")) {
                set.syncedCalendarIds.add(id.getAsString());
            }
            set.recurring.addAll(seedWeekly(o.getAsJsonArray("weekly")));
            book.availabilitySets.add(set);
        }
        for (JsonElement e : s.getAsJsonArray("schedules")) {
            book.schedules.add(seedSchedule(book, e.getAsJsonObject()));
        }
        for (JsonElement e : s.getAsJsonArray("teams")) {
            JsonObject o = e.getAsJsonObject();
            Team team = new Team();
            team.name = o.get("name").getAsString();
            team.encodedTeamId = o.get("encodedTeamId").getAsString();
            team.scheduleUrl = o.get("scheduleUrl").getAsString();
            for (JsonElement t : o.getAsJsonArray("schedules")) {
                Schedule schedule = seedSchedule(book, t.getAsJsonObject());
                schedule.teamBookableCalendarId = newId("tbc");
                team.schedules.add(schedule);
            }
            book.teams.add(team);
        }
        return book;
    }

    private Schedule seedSchedule(Book book, JsonObject o) {
        Schedule schedule = new Schedule();
        schedule.url = o.get("url").getAsString();
        schedule.title = o.get("title").getAsString();
        schedule.description = o.has("description") ? o.get("description").getAsString() : null;
        schedule.duration = o.get("duration").getAsInt();
        schedule.timezone = o.get("timezone").getAsString();
        schedule.calendarToAddTo = o.has("calendarToAddTo") ? o.get("calendarToAddTo").getAsString() : null;
        if (o.has("availabilitySet")) {
            for (AvailabilitySet set : book.availabilitySets) {
                if (set.name.equals(o.get("availabilitySet").getAsString())) {
                    schedule.availabilitySet = set;
                }
            }
        } else {
            schedule.recurring.addAll(seedWeekly(o.getAsJsonArray("weekly")));
        }
        if (o.has("advanceOptions")) {
            for (Map.Entry<String, JsonElement> option : o.getAsJsonObject("advanceOptions").entrySet()) {
                schedule.advanceOptions.put(option.getKey(), option.getValue().getAsString());
            }
        }
        return schedule;
    }

    /** [day, "HH:mm", minutes] triples. */
    private List<Slot> seedWeekly(JsonArray weekly) {
        List<Slot> slots = new ArrayList<>();
        for (JsonElement e : weekly) {
            JsonArray a = e.getAsJsonArray();
            LocalTime time = LocalTime.parse(a.get(1).getAsString());
            Slot slot = new Slot();
            slot.id = nextSlotId++;
            slot.dayOfWeek = a.get(0).getAsInt();
            slot.hour = time.getHour();
            slot.minute = time.getMinute();
            slot.duration = a.get(2).getAsInt();
            slots.add(slot);
        }
        return slots;
    }

    private String newId(String prefix) {
        return prefix + String.format(Locale.ROOT, "%05d", nextId++);
    }

    /** The account's own link with this url, or null. */
    public Schedule schedule(Account account, String url) {
        for (Schedule s : book(account).schedules) {
            if (s.url.equalsIgnoreCase(url)) {
                return s;
            }
        }
        return null;
    }

    /** Whether any account's link, or any team's, other than the given one, has the url. */
    private boolean urlTaken(String url, Schedule except) {
        for (Account a : mail.accounts()) {
            Book b = book(a);
            List<Schedule> all = new ArrayList<>(b.schedules);
            for (Team team : b.teams) {
                all.addAll(team.schedules);
            }
            for (Schedule s : all) {
                if (s != except && s.url.equalsIgnoreCase(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- requests ----

    /**
     * Answers one scheduling-link endpoint. Throws IllegalArgumentException with the error's name
     * for a request the service refuses.
     */
    JsonObject handle(Account account, String endpoint, MailService.Request r) {
        JsonObject body = new JsonObject();
        switch (endpoint) {
            case "getbookableschedules":
                return list(account);
            case "createbookableschedule":
            case "editbookableschedule":
                if (account.type.equals("outlook") && !PRO_PLANS.contains(account.getPlan())) {
                    throw new IllegalArgumentException("upgrade_required");
                }
                body.add("bookableSchedule", toJson(save(account, r, endpoint.startsWith("edit"))));
                return body;
            case "saveavailabilityset":
                body.add("availabilitySet", toJson(saveSet(account, r)));
                return body;
            case "getbookablescheduleslots":
                Schedule s = find(account, r.get("bookableCalendarId"), r.get("teamId"));
                JsonArray slots = new JsonArray();
                for (long[] free : freeTimes(account, s, Math.max(1, Math.min(r.getInt("days", 7), 60)))) {
                    JsonObject slot = new JsonObject();
                    slot.addProperty("start", free[0] / 1000);
                    slot.addProperty("end", free[1] / 1000);
                    slots.add(slot);
                }
                body.add("slots", slots);
                body.addProperty("timezone", zone(s).getId());
                return body;
            case "getbookablescheduleimage":
                body.addProperty("image", image(account, find(account, r.get("bookableCalendarId"), null)));
                return body;
            default:
                body.addProperty("image", image(account, find(account, r.get("bookableCalendarId"), r.get("teamId"))));
                return body;
        }
    }

    private JsonObject list(Account account) {
        Book book = book(account);
        JsonArray schedules = new JsonArray();
        for (Schedule s : book.schedules) {
            schedules.add(toJson(s));
        }
        JsonArray sets = new JsonArray();
        for (AvailabilitySet set : book.availabilitySets) {
            sets.add(toJson(set));
        }
        JsonArray teams = new JsonArray();
        for (Team team : book.teams) {
            JsonObject t = new JsonObject();
            t.addProperty("name", team.name);
            t.addProperty("encodedTeamId", team.encodedTeamId);
            t.addProperty("scheduleUrl", team.scheduleUrl);
            JsonArray teamSchedules = new JsonArray();
            for (Schedule s : team.schedules) {
                teamSchedules.add(toJson(s));
            }
            t.add("bookableSchedules", teamSchedules);
            teams.add(t);
        }
        JsonObject body = new JsonObject();
        body.add("bookableSchedules", schedules);
        body.add("availabilitySets", sets);
        body.add("teams", teams);
        return body;
    }

    /** The account's link by url, or with a team id the team's link by its calendar id. */
    private Schedule find(Account account, String id, String teamId) {
        if (id != null && teamId == null) {
            Schedule s = schedule(account, id);
            if (s != null) {
                return s;
            }
        }
        for (Team team : book(account).teams) {
            if (team.encodedTeamId.equals(teamId)) {
                for (Schedule s : team.schedules) {
                    if (s.teamBookableCalendarId.equals(id)) {
                        return s;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no_such_schedule");
    }

    /**
     * Creates a link, or replaces the one whose url is "id" (edit), from the form NewBookableSchedule
     * sends. Nothing changes when the form is refused.
     */
    private Schedule save(Account account, MailService.Request r, boolean edit) {
        Book book = book(account);
        Schedule existing = null;
        if (edit) {
            existing = schedule(account, r.get("id", ""));
            if (existing == null) {
                throw new IllegalArgumentException("no_such_schedule");
            }
        }
        Schedule s = new Schedule();
        s.title = r.get("title", "").trim();
        if (s.title.isEmpty()) {
            throw new IllegalArgumentException("missing_title");
        }
        s.url = r.get("url", "").trim();
        if (s.url.isEmpty()) {
            throw new IllegalArgumentException("missing_url");
        }
        if (!s.url.matches("[A-Za-z0-9][A-Za-z0-9_-]*")) {
            throw new IllegalArgumentException("invalid_url");
        }
        if (urlTaken(s.url, existing)) {
            throw new IllegalArgumentException("url_taken");
        }
        s.duration = r.getInt("duration", 0);
        if (s.duration <= 0) {
            throw new IllegalArgumentException("invalid_duration");
        }
        s.description = r.get("description");
        s.location = r.get("location");
        s.timezone = zoneId(r.get("timezone", "UTC"));
        s.calendarToAddTo = r.get("calendarId", null);
        s.syncedCalendars.addAll(r.list("syncedCalendarIds"));
        s.customStart = millisOfSeconds(r.get("customStart"));
        s.customEnd = millisOfSeconds(r.get("customEnd"));
        for (String key : OPTION_KEYS) {
            if (r.get(key) != null) {
                s.advanceOptions.put(key, r.get(key));
            }
        }
        for (JsonElement e : array(r.get("additionalRecipients"))) {
            JsonObject o = e.getAsJsonObject();
            s.additionalRecipients.add(new String[] {string(o, "email"), string(o, "displayName")});
        }
        String setId = r.get("availabilitySetId");
        if (setId != null) {
            s.availabilitySet = set(book, setId);
            s.timezone = s.availabilitySet.timezone;
        } else {
            readSlots(s.recurring, s.individual, s.removed, r);
        }
        if (edit) {
            s.active = r.get("active") == null ? existing.active : "True".equalsIgnoreCase(r.get("active"));
            book.schedules.set(book.schedules.indexOf(existing), s);
        } else {
            book.schedules.add(s);
        }
        return s;
    }

    /**
     * Creates a set, or updates the one named by availabilitySetId, from the form
     * BookableAvailabilitySet.getPostData sends. An account's first set is its default.
     */
    private AvailabilitySet saveSet(Account account, MailService.Request r) {
        Book book = book(account);
        String id = r.get("availabilitySetId");
        AvailabilitySet existing = id == null ? null : set(book, id);
        String name = r.get("name", "").trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("missing_name");
        }
        String timezone = zoneId(r.get("timezone", "UTC"));
        List<Slot> recurring = new ArrayList<>();
        List<Slot> individual = new ArrayList<>();
        List<Slot> removed = new ArrayList<>();
        readSlots(recurring, individual, removed, r);
        AvailabilitySet set = existing != null ? existing : new AvailabilitySet(newId("avs"));
        set.name = name;
        set.timezone = timezone;
        set.syncedCalendarIds.clear();
        set.syncedCalendarIds.addAll(r.list("syncedCalendarIds"));
        set.recurring.clear();
        set.recurring.addAll(recurring);
        set.individual.clear();
        set.individual.addAll(individual);
        set.removed.clear();
        set.removed.addAll(removed);
        if (existing == null) {
            set.isDefault = book.availabilitySets.isEmpty();
            book.availabilitySets.add(set);
        }
        return set;
    }

    private static AvailabilitySet set(Book book, String id) {
        for (AvailabilitySet set : book.availabilitySets) {
            if (set.id.equals(id)) {
                return set;
            }
        }
        throw new IllegalArgumentException("no_such_availability_set");
    }

    /** The three slot lists of a form; a link or set needs a weekly or a one-off slot. */
    private void readSlots(List<Slot> recurring, List<Slot> individual, List<Slot> removed, MailService.Request r) {
        for (JsonElement e : array(r.get("recurringEvents"))) {
            JsonObject o = e.getAsJsonObject();
            Slot slot = slot(o);
            slot.dayOfWeek = integer(o, "dayOfWeek");
            slot.hour = integer(o, "hour");
            slot.minute = integer(o, "minute");
            slot.duration = integer(o, "duration");
            if (slot.dayOfWeek < 0 || slot.dayOfWeek > 6 || slot.duration <= 0) {
                throw new IllegalArgumentException("invalid_slot");
            }
            recurring.add(slot);
        }
        for (String key : new String[] {"individualEvents", "removedRecurringEvents"}) {
            for (JsonElement e : array(r.get(key))) {
                JsonObject o = e.getAsJsonObject();
                Slot slot = slot(o);
                if (!o.has("start") || !o.has("end") || o.get("end").getAsLong() <= o.get("start").getAsLong()) {
                    throw new IllegalArgumentException("invalid_slot");
                }
                slot.start = o.get("start").getAsLong();
                slot.end = o.get("end").getAsLong();
                slot.dayOfWeek = o.has("dayOfWeek") ? integer(o, "dayOfWeek") : 0;
                slot.hour = o.has("hour") ? integer(o, "hour") : 0;
                slot.minute = o.has("minute") ? integer(o, "minute") : 0;
                slot.duration = (int) ((slot.end - slot.start) / 60);
                (key.equals("individualEvents") ? individual : removed).add(slot);
            }
        }
        if (recurring.isEmpty() && individual.isEmpty()) {
            throw new IllegalArgumentException("no_times");
        }
    }

    /** A slot keeping the numeric id the app sent back, or with a new one. */
    private Slot slot(JsonObject o) {
        Slot slot = new Slot();
        String id = string(o, "id");
        slot.id = id != null && id.matches("\\d{1,9}") ? Integer.parseInt(id) : nextSlotId++;
        return slot;
    }

    private static JsonArray array(String json) {
        if (json == null || json.isEmpty()) {
            return new JsonArray();
        }
        try {
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid_json");
        }
    }

    private static int integer(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) {
            throw new IllegalArgumentException("invalid_slot");
        }
        return o.get(key).getAsInt();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String zoneId(String id) {
        try {
            return ZoneId.of(id).getId();
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("invalid_timezone");
        }
    }

    /** "None", empty or absent is no bound; otherwise epoch seconds, such as "1700000000". */
    private static Long millisOfSeconds(String value) {
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("None")) {
            return null;
        }
        try {
            return (long) (Double.parseDouble(value) * 1000);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid_date");
        }
    }

    // ---- free times ----

    private static ZoneId zone(Schedule s) {
        return ZoneId.of(s.availabilitySet != null ? s.availabilitySet.timezone : s.timezone);
    }

    private static int option(Schedule s, String key) {
        try {
            return (int) Double.parseDouble(s.advanceOptions.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The link's free meeting times over the next days, as [start, end] in epoch milliseconds,
     * earliest first: each weekly slot on the days of its weekday, except on a day where it was
     * removed, and each one-off slot, cut into meetings of the link's length starting every
     * startTimeIncrement minutes (or every meeting length), within the minimum notice, the future
     * limit and the link's start and end dates, and clear of busy times. A link not taking
     * bookings has none.
     */
    List<long[]> freeTimes(Account account, Schedule s, int days) {
        List<long[]> free = new ArrayList<>();
        if (!s.active) {
            return free;
        }
        ZoneId zone = zone(s);
        List<Slot> weekly = s.availabilitySet != null ? s.availabilitySet.recurring : s.recurring;
        List<Slot> individual = s.availabilitySet != null ? s.availabilitySet.individual : s.individual;
        List<Slot> removed = s.availabilitySet != null ? s.availabilitySet.removed : s.removed;
        long now = mail.now();
        long earliest = now + option(s, "minNotice") * MINUTE;
        long horizon = now + days * DAY;
        if (option(s, "maxDays") > 0) {
            horizon = Math.min(horizon, now + option(s, "maxDays") * DAY);
        }
        if (s.customStart != null) {
            earliest = Math.max(earliest, s.customStart);
        }
        if (s.customEnd != null) {
            LocalDate lastDay = Instant.ofEpochMilli(s.customEnd).atZone(zone).toLocalDate();
            horizon = Math.min(horizon, lastDay.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli());
        }
        List<long[]> windows = new ArrayList<>();
        LocalDate last = Instant.ofEpochMilli(horizon).atZone(zone).toLocalDate();
        for (LocalDate day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate(); !day.isAfter(last); day = day.plusDays(1)) {
            for (Slot w : weekly) {
                if (w.dayOfWeek == day.getDayOfWeek().getValue() % 7 && !isRemoved(removed, w, day, zone)) {
                    long start = day.atTime(w.hour, w.minute).atZone(zone).toInstant().toEpochMilli();
                    windows.add(new long[] {start, start + w.duration * MINUTE});
                }
            }
        }
        for (Slot o : individual) {
            windows.add(new long[] {o.start * 1000, o.end * 1000});
        }
        List<long[]> busy = busy(account, s);
        long length = s.duration * MINUTE;
        long step = (option(s, "startTimeIncrement") > 0 ? option(s, "startTimeIncrement") : s.duration) * MINUTE;
        TreeSet<Long> starts = new TreeSet<>();
        for (long[] window : windows) {
            for (long t = window[0]; t + length <= window[1]; t += step) {
                if (t >= earliest && t + length <= horizon && !overlaps(busy, t, t + length)) {
                    starts.add(t);
                }
            }
        }
        for (long start : starts) {
            free.add(new long[] {start, start + length});
        }
        return free;
    }

    /** A weekly slot is removed on a day when a removed slot starts at its time on that day. */
    private static boolean isRemoved(List<Slot> removed, Slot weekly, LocalDate day, ZoneId zone) {
        for (Slot r : removed) {
            ZonedDateTime at = Instant.ofEpochSecond(r.start).atZone(zone);
            if (at.toLocalDate().equals(day) && at.getHour() == weekly.hour && at.getMinute() == weekly.minute) {
                return true;
            }
        }
        return false;
    }

    /**
     * Timed events of the owner's calendars the link checks (its synced calendars, else those
     * synced for availability), widened by the buffer. A team's link checks none.
     */
    private List<long[]> busy(Account account, Schedule s) {
        List<long[]> busy = new ArrayList<>();
        if (s.teamBookableCalendarId != null) {
            return busy;
        }
        List<String> ids = new ArrayList<>(s.availabilitySet != null ? s.availabilitySet.syncedCalendarIds : s.syncedCalendars);
        CalendarStore.Book calendarBook = calendars.book(account);
        if (ids.isEmpty()) {
            for (CalendarStore.Calendar c : calendarBook.calendars) {
                if (c.isSynced) {
                    ids.add(c.calendarId);
                }
            }
        }
        long buffer = option(s, "bufferBetween") * MINUTE;
        for (CalendarStore.Event e : calendarBook.events) {
            if (!e.allDay && ids.contains(e.calendarId)) {
                busy.add(new long[] {e.start - buffer, e.end + buffer});
            }
        }
        return busy;
    }

    private static boolean overlaps(List<long[]> busy, long start, long end) {
        for (long[] b : busy) {
            if (start < b[1] && b[0] < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * A picture of the link's next seven days as a PNG data URI: a column per day from today, the
     * hours of the free times from top to bottom, each free time a green block.
     */
    private String image(Account account, Schedule s) {
        final int columnWidth = 60;
        final int hourHeight = 24;
        ZoneId zone = zone(s);
        List<long[]> free = freeTimes(account, s, 7);
        LocalDate first = Instant.ofEpochMilli(mail.now()).atZone(zone).toLocalDate();
        int fromHour = 8;
        int toHour = 18;
        for (long[] f : free) {
            fromHour = Math.min(fromHour, Instant.ofEpochMilli(f[0]).atZone(zone).getHour());
            ZonedDateTime end = Instant.ofEpochMilli(f[1]).atZone(zone);
            toHour = Math.max(toHour, end.getHour() + (end.getMinute() > 0 ? 1 : 0));
        }
        toHour = Math.min(toHour, 24);
        BufferedImage picture = new BufferedImage(7 * columnWidth, (toHour - fromHour) * hourHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        g.setColor(new Color(0x81C784));
        for (long[] f : free) {
            ZonedDateTime start = Instant.ofEpochMilli(f[0]).atZone(zone);
            int column = (int) (start.toLocalDate().toEpochDay() - first.toEpochDay());
            if (column >= 0 && column < 7) {
                int top = ((start.getHour() - fromHour) * 60 + start.getMinute()) * hourHeight / 60;
                g.fillRect(column * columnWidth + 2, top + 1, columnWidth - 4, (int) ((f[1] - f[0]) / MINUTE) * hourHeight / 60 - 2);
            }
        }
        g.setColor(new Color(0xE0E0E0));
        for (int hour = 1; hour < toHour - fromHour; hour++) {
            g.drawLine(0, hour * hourHeight, picture.getWidth(), hour * hourHeight);
        }
        for (int column = 1; column < 7; column++) {
            g.drawLine(column * columnWidth, 0, column * columnWidth, picture.getHeight());
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    // ---- JSON in the shape the app's BookableSchedule and BookableAvailabilitySet read ----

    private JsonObject toJson(Schedule s) {
        JsonObject o = new JsonObject();
        o.addProperty("url", s.url);
        o.addProperty("title", s.title);
        o.addProperty("description", s.description);
        o.addProperty("location", s.location);
        o.addProperty("duration", s.duration);
        o.addProperty("timezone", zone(s).getId());
        o.addProperty("active", s.active);
        o.addProperty("customStart", s.customStart == null ? null : String.valueOf(s.customStart));
        o.addProperty("customEnd", s.customEnd == null ? null : String.valueOf(s.customEnd));
        o.addProperty("calendarToAddTo", s.calendarToAddTo);
        o.addProperty("teamBookableCalendarId", s.teamBookableCalendarId);
        JsonArray synced = new JsonArray();
        for (String id : s.availabilitySet != null ? s.availabilitySet.syncedCalendarIds : s.syncedCalendars) {
            synced.add(id);
        }
        o.add("syncedCalendars", synced);
        if (s.availabilitySet != null) {
            o.add("availabilitySet", toJson(s.availabilitySet));
        } else {
            addSlots(o, s.recurring, s.individual, s.removed);
        }
        JsonObject options = new JsonObject();
        for (Map.Entry<String, String> option : s.advanceOptions.entrySet()) {
            options.addProperty(option.getKey(), option.getValue());
        }
        o.add("advanceOptions", options);
        JsonArray recipients = new JsonArray();
        for (String[] recipient : s.additionalRecipients) {
            JsonObject contact = new JsonObject();
            contact.addProperty("email", recipient[0]);
            contact.addProperty("displayName", recipient[1]);
            recipients.add(contact);
        }
        o.add("additionalRecipients", recipients);
        return o;
    }

    private JsonObject toJson(AvailabilitySet set) {
        JsonObject o = new JsonObject();
        o.addProperty("availabilitySetId", set.id);
        o.addProperty("isDefault", set.isDefault);
        o.addProperty("name", set.name);
        o.addProperty("timezone", set.timezone);
        JsonArray synced = new JsonArray();
        for (String id : set.syncedCalendarIds) {
            JsonObject calendar = new JsonObject();
            calendar.addProperty("calendarId", id);
            synced.add(calendar);
        }
        o.add("syncedCalendars", synced);
        // the week's hours by day, Monday first
        JsonObject schedules = new JsonObject();
        JsonArray previews = new JsonArray();
        for (int i = 1; i <= 7; i++) {
            int day = i % 7;
            List<String> hours = new ArrayList<>();
            for (Slot w : set.recurring) {
                if (w.dayOfWeek == day) {
                    LocalTime start = LocalTime.of(w.hour, w.minute);
                    hours.add(TIME.format(start) + " - " + TIME.format(start.plusMinutes(w.duration)));
                }
            }
            String text = hours.isEmpty() ? "Unavailable" : String.join(", ", hours);
            schedules.addProperty(DAY_NAMES[day], text);
            JsonObject preview = new JsonObject();
            preview.addProperty("day", DAY_NAMES[day]);
            preview.addProperty("hours", text);
            previews.add(preview);
        }
        o.add("schedules", schedules);
        o.add("schedulePreviews", previews);
        addSlots(o, set.recurring, set.individual, set.removed);
        return o;
    }

    /** "recurring", "individual" and "removed" in SuggestCalendarEvent's form. */
    private static void addSlots(JsonObject o, List<Slot> recurring, List<Slot> individual, List<Slot> removed) {
        JsonArray weekly = new JsonArray();
        for (Slot w : recurring) {
            JsonObject slot = new JsonObject();
            slot.addProperty("id", String.valueOf(w.id));
            slot.addProperty("recurringId", w.id);
            slot.addProperty("dayOfWeek", w.dayOfWeek);
            slot.addProperty("hour", w.hour);
            slot.addProperty("minute", w.minute);
            slot.addProperty("duration", w.duration);
            weekly.add(slot);
        }
        JsonArray oneOff = new JsonArray();
        for (Slot d : individual) {
            JsonObject slot = new JsonObject();
            slot.addProperty("id", String.valueOf(d.id));
            slot.addProperty("start", d.start);
            slot.addProperty("end", d.end);
            slot.addProperty("allDay", false);
            oneOff.add(slot);
        }
        JsonArray gone = new JsonArray();
        for (Slot d : removed) {
            JsonObject slot = new JsonObject();
            slot.addProperty("id", String.valueOf(d.id));
            slot.addProperty("start", d.start);
            slot.addProperty("end", d.end);
            slot.addProperty("dayOfWeek", d.dayOfWeek);
            slot.addProperty("hour", d.hour);
            slot.addProperty("minute", d.minute);
            slot.addProperty("duration", d.duration);
            // tied to the weekly slot it removes, as the app's week view groups them
            for (Slot w : recurring) {
                if (w.dayOfWeek == d.dayOfWeek && w.hour == d.hour && w.minute == d.minute) {
                    slot.addProperty("recurringId", w.id);
                    break;
                }
            }
            gone.add(slot);
        }
        o.add("recurring", weekly);
        o.add("individual", oneOff);
        o.add("removed", gone);
    }
}
