/*
 * Stand-in for the app's mail service (not the real service): the inbox pause of MailStore's
 * accounts, answered by MailService under "/inboxpause/".
 */
package mailservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import mailservice.MailStore.Account;
import mailservice.MailStore.Message;

/**
 * Per account: whether the inbox is paused, the settings the pause screens sent (echoed back as
 * "stickySettings", with the app's Gmail or Outlook key names), and a weekly schedule of
 * "pause", "unpause" and "deliver" steps at local times of a time zone. While paused, mail
 * delivered to the account stays out of "\\Inbox" (Gmail ones get the label "Paused" unless
 * hideLabel is set) and goes in at an unpause, a "deliver" step, a periodic delivery time or the
 * automatic unpause time; mail matching a delivery exception goes in at once. An auto reply goes
 * once per sender and pause. Steps come due when a request comes in after their time, like the
 * rest of the store's scheduled work. Callers hold the store's lock.
 */
public class PauseStore {
    /** The label held Gmail mail carries while hideLabel is off. */
    public static final String PAUSED_LABEL = "Paused";
    /** Form fields of a pause that are not sticky settings. */
    private static final Set<String> NOT_SETTINGS = new HashSet<>(Arrays.asList(
            "guser", "timezone", "schedule", "v", "automaticUnpauseTime"));

    public static class Pause {
        public boolean paused;
        public JsonObject settings = new JsonObject();
        /** The schedule as sent: {"action", "day" ("monday"), "localHour", "localMinute"}. */
        public JsonArray schedule = new JsonArray();
        public String timezone = "UTC";
        public Long unpauseAt;
        /** Periodic deliveries in minutes after midnight of timezone, and whether only Monday to Friday. */
        public final List<Integer> deliveryMinutes = new ArrayList<>();
        public boolean weekdaysOnly;
        public final List<Message> held = new ArrayList<>();
        final Set<String> autoReplied = new HashSet<>();
        /** "success" once an unpause has run; null before. */
        public String unpauseTask;
        public boolean timezoneChanged;
        long lastRun;
    }

    private final MailStore store;
    private final Map<Account, Pause> pauses = new HashMap<>();

    PauseStore(MailStore store) {
        this.store = store;
    }

    public Pause pause(Account account) {
        return pauses.computeIfAbsent(account, a -> new Pause());
    }

    /**
     * A pause from the app's form: the settings, and with a non-empty schedule the inbox takes
     * the state the schedule gives it now; without one it is paused now.
     */
    public void pause(Account account, Map<String, String> form) {
        Pause p = pause(account);
        p.settings = new JsonObject();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!NOT_SETTINGS.contains(field.getKey())) {
                String v = field.getValue();
                if ("True".equals(v) || "False".equals(v)) {
                    p.settings.addProperty(field.getKey(), "True".equals(v));
                } else {
                    p.settings.addProperty(field.getKey(), v);
                }
            }
        }
        p.timezone = form.getOrDefault("timezone", p.timezone);
        String schedule = form.get("schedule");
        p.schedule = schedule == null || schedule.isEmpty() ? new JsonArray() : JsonParser.parseString(schedule).getAsJsonArray();
        boolean gmail = !account.type.equals("outlook");
        String unpauseAt = form.get("automaticUnpauseTime");
        p.unpauseAt = flag(p, gmail ? "automaticUnpauseEnabled" : "unpauseAutomaticallyEnabled") && unpauseAt != null
                ? Long.valueOf(unpauseAt) : null;
        p.deliveryMinutes.clear();
        if (flag(p, gmail ? "periodicUnpauseEnabled" : "periodicUnpausesEnabled")) {
            periodic(p, text(p, gmail ? "periodicUnpauseTimes" : "periodicUnpauses"), flag(p, "weekdaysOnly"));
        }
        p.autoReplied.clear();
        p.lastRun = store.now();
        p.paused = stateNow(p);
        if (!p.paused) {
            release(account, p);
        }
    }

    /** Gmail's periodic delivery times on their own: a JSON array of epoch millis, or seconds "28800,61200". */
    public void periodic(Pause p, String times, boolean weekdaysOnly) {
        p.deliveryMinutes.clear();
        p.weekdaysOnly = weekdaysOnly;
        String list = times == null ? "" : times.trim();
        boolean seconds = !list.startsWith("[");
        for (JsonElement e : JsonParser.parseString(seconds ? "[" + list + "]" : list).getAsJsonArray()) {
            long millis = (long) (e.getAsDouble() * (seconds ? 1000 : 1));
            ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(zone(p));
            p.deliveryMinutes.add(t.getHour() * 60 + t.getMinute());
        }
    }

    /** Unpauses now and drops the schedule; the held mail goes into the inbox. */
    public void unpause(Account account) {
        Pause p = pause(account);
        p.paused = false;
        p.schedule = new JsonArray();
        p.deliveryMinutes.clear();
        p.unpauseAt = null;
        p.unpauseTask = "success";
        release(account, p);
    }

    /** Moves the schedule to another zone: its local times now count there. */
    public void changeTimezone(Account account, String timezone) {
        Pause p = pause(account);
        runDue(account, p, store.now());
        p.timezone = timezone;
        if (p.schedule.size() > 0) {
            p.paused = stateNow(p);
            if (!p.paused) {
                release(account, p);
            }
        }
        p.timezoneChanged = true;
    }

    /** The check the app makes before showing its pause screens. */
    public JsonObject toJson(Account account) {
        Pause p = pause(account);
        JsonObject body = new JsonObject();
        body.addProperty("paused", p.paused);
        body.addProperty("hasSchedule", p.schedule.size() > 0);
        body.addProperty("timezone", p.timezone);
        if (p.unpauseAt != null) {
            body.addProperty("automaticUnpauseTime", p.unpauseAt);
        }
        body.addProperty("heldCount", p.held.size());
        body.add("stickySettings", p.settings.deepCopy());
        body.add("schedule", p.schedule.deepCopy());
        return body;
    }

    /**
     * Called as mail reaches the account: true when the pause keeps it out of the inbox.
     */
    boolean hold(Account account, Message m) {
        Pause p = pauses.get(account);
        if (p == null || !p.paused || m.from != null && MailStore.addresses(m.from).contains(account.address)) {
            return false;
        }
        boolean gmail = !account.type.equals("outlook");
        autoReply(account, p, m, gmail);
        if (flag(p, gmail ? "deliveryExceptionEnabled" : "exceptionEnabled") && isException(p, m, gmail)) {
            return false;
        }
        p.held.add(m);
        if (gmail && !flag(p, "hideLabel")) {
            m.labels.add(PAUSED_LABEL);
            if (!account.labels.contains(PAUSED_LABEL)) {
                account.labels.add(PAUSED_LABEL);
            }
        }
        return true;
    }

    /** Carries out the steps that came due for every account. */
    void runDue(long now) {
        for (Map.Entry<Account, Pause> entry : pauses.entrySet()) {
            runDue(entry.getKey(), entry.getValue(), now);
        }
    }

    private void runDue(Account account, Pause p, long now) {
        for (Object[] step : steps(p, p.lastRun, now)) {
            switch ((String) step[1]) {
                case "pause":
                    p.paused = true;
                    p.autoReplied.clear();
                    break;
                case "unpause":
                    p.paused = false;
                    release(account, p);
                    break;
                default:
                    release(account, p);
                    break;
            }
        }
        if (p.unpauseAt != null && p.unpauseAt <= now) {
            p.unpauseAt = null;
            p.paused = false;
            release(account, p);
        }
        p.lastRun = Math.max(p.lastRun, now);
    }

    private void release(Account account, Pause p) {
        for (Message m : p.held) {
            m.labels.remove(PAUSED_LABEL);
            if (account.messages.contains(m) && !m.inTrashOrSpam()) {
                m.labels.add("\\Inbox");
            }
        }
        p.held.clear();
    }

    /** The state the schedule gives now: its last pause or unpause of the past week, else paused. */
    private boolean stateNow(Pause p) {
        long now = store.now();
        boolean paused = true;
        for (Object[] step : steps(p, now - 7L * 24 * 3600 * 1000, now)) {
            if (!step[1].equals("deliver")) {
                paused = step[1].equals("pause");
            }
        }
        return paused;
    }

    /** The schedule's and the periodic deliveries' steps after "from" up to "to" (at most a week back), in time order: {time, action}. */
    private List<Object[]> steps(Pause p, long from, long to) {
        ZoneId zone = zone(p);
        List<Object[]> result = new ArrayList<>();
        LocalDate last = Instant.ofEpochMilli(to).atZone(zone).toLocalDate();
        for (LocalDate day = Instant.ofEpochMilli(Math.max(from, to - 8L * 24 * 3600 * 1000)).atZone(zone).toLocalDate();
             !day.isAfter(last); day = day.plusDays(1)) {
            for (JsonElement e : p.schedule) {
                JsonObject s = e.getAsJsonObject();
                if (DayOfWeek.valueOf(s.get("day").getAsString().toUpperCase(Locale.ROOT)) == day.getDayOfWeek()) {
                    add(result, day.atTime(s.get("localHour").getAsInt(), s.get("localMinute").getAsInt()).atZone(zone),
                            s.get("action").getAsString(), from, to);
                }
            }
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            for (int minutes : p.deliveryMinutes) {
                if (!(p.weekdaysOnly && weekend)) {
                    add(result, day.atTime(minutes / 60, minutes % 60).atZone(zone), "deliver", from, to);
                }
            }
        }
        result.sort(Comparator.comparingLong(step -> (Long) step[0]));
        return result;
    }

    private static void add(List<Object[]> steps, ZonedDateTime at, String action, long from, long to) {
        long time = at.toInstant().toEpochMilli();
        if (time > from && time <= to) {
            steps.add(new Object[] {time, action});
        }
    }

    /** Mail from a listed address or domain, to a listed address, or with a listed word skips the pause. */
    private static boolean isException(Pause p, Message m, boolean gmail) {
        String prefix = gmail ? "deliveryException" : "exception";
        List<String> from = MailStore.addresses(m.from);
        List<String> to = MailStore.addresses(m.to, m.cc);
        String text = ((m.subject == null ? "" : m.subject) + " " + (m.text == null ? "" : m.text)).toLowerCase(Locale.ROOT);
        for (String address : list(p, prefix + "Addresses")) {
            if (from.stream().anyMatch(address::equalsIgnoreCase)) {
                return true;
            }
        }
        for (String address : list(p, prefix + "ToAddresses")) {
            if (to.stream().anyMatch(address::equalsIgnoreCase)) {
                return true;
            }
        }
        for (String domain : list(p, prefix + "Domains")) {
            String d = domain.startsWith("@") ? domain.substring(1) : domain;
            if (from.stream().anyMatch(a -> a.toLowerCase(Locale.ROOT).endsWith("@" + d.toLowerCase(Locale.ROOT)))) {
                return true;
            }
        }
        for (String word : list(p, prefix + "Words")) {
            if (text.contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The auto reply, in the held message's thread; Outlook's has no subject of its own. */
    private void autoReply(Account account, Pause p, Message m, boolean gmail) {
        List<String> senders = MailStore.addresses(m.from);
        if (!flag(p, "autoResponderEnabled") || senders.isEmpty() || !p.autoReplied.add(senders.get(0).toLowerCase(Locale.ROOT))) {
            return;
        }
        MailStore.Draft d = new MailStore.Draft();
        d.to = senders.get(0);
        String subject = gmail ? text(p, "autoResponderSubject") : "";
        d.subject = subject.isEmpty() ? "Re: " + (m.subject == null ? "" : m.subject) : subject;
        d.html = text(p, "autoResponderBody")
                + (flag(p, "addViralHook") ? "<br><br>Sent with Inbox Pause" : "");
        d.original = m;
        d.inReplyTo = m.messageId;
        store.send(account, d, null, false, null, null, null, null);
    }

    private static boolean flag(Pause p, String key) {
        return p.settings.has(key) && p.settings.get(key).isJsonPrimitive() && p.settings.get(key).getAsJsonPrimitive().isBoolean()
                && p.settings.get(key).getAsBoolean();
    }

    private static String text(Pause p, String key) {
        return p.settings.has(key) ? p.settings.get(key).getAsString() : "";
    }

    private static List<String> list(Pause p, String key) {
        List<String> result = new ArrayList<>();
        for (String part : text(p, key).split("[,;\\s]+")) {
            if (!part.isEmpty()) {
                result.add(part);
            }
        }
        return result;
    }

    private static ZoneId zone(Pause p) {
        try {
            return ZoneId.of(p.timezone);
        } catch (RuntimeException e) {
            return ZoneId.of("UTC");
        }
    }
}
