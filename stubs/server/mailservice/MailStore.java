/*
 * Stand-in for the app's mail service (not the real service): the in-memory store behind
 * MailService. It is seeded from seed.json on the class path and does the mail work itself:
 * labels, read state, search, drafts, sending, uploads, contacts, preferences, registrations and
 * the scheduled work (send later, return later, recurring), carried out when a request comes in
 * after its due time.
 */
package mailservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jsoup.Jsoup;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts and their mail. Every public method locks the store, so the server threads and a test
 * can use it at once. Labels use the app's names ("\\Inbox", "\\Sent", "\\Draft", "\\Starred",
 * "\\Important", "\\Spam", "\\Trash" and user labels); unread mail has seen == false.
 */
public class MailStore {
    /** The plan every account has: the plan check is a purchase check and nobody bought one. */
    public static final String FREE_PLAN = "basic";

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    public static class Account {
        public final String address;
        /** "gmail", "outlook" or "exchange". */
        public final String type;
        public final String name;
        public final String password;
        public final String token;
        public final String server;
        public final String username;
        public final boolean ssl;
        String plan = FREE_PLAN;
        public final List<String> labels = new ArrayList<>();
        public final List<Message> messages = new ArrayList<>();
        public final List<Contact> contacts = new ArrayList<>();
        public final Map<String, Boolean> preferences = new LinkedHashMap<>();
        /** Registration id to the notification type it asked for ("all", "priority", ...; "" when none). */
        public final Map<String, String> notificationIds = new LinkedHashMap<>();
        public final Set<String> backgroundFetchIds = new LinkedHashSet<>();
        public final List<String> feedback = new ArrayList<>();
        public final List<Map<String, String>> garbledReports = new ArrayList<>();
        public final Map<String, Attachment> uploads = new LinkedHashMap<>();

        Account(JsonObject seed) {
            address = seed.get("address").getAsString();
            type = seed.get("type").getAsString();
            name = str(seed, "name");
            password = str(seed, "password");
            token = seed.get("token").getAsString();
            server = str(seed, "server");
            username = str(seed, "username");
            ssl = seed.has("ssl") && seed.get("ssl").getAsBoolean();
            preferences.put("unread", false);
            preferences.put("topInbox", true);
            preferences.put("starred", false);
            preferences.put("labelled", false);
        }

        public String getPlan() {
            return plan;
        }

        public String fromHeader() {
            return name == null ? address : name + " <" + address + ">";
        }
    }

    public static class Contact {
        public final String name;
        public final String address;
        public final long updated;

        Contact(String name, String address, long updated) {
            this.name = name;
            this.address = address;
            this.updated = updated;
        }
    }

    public static class Attachment {
        public final String attachmentId;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Attachment(String attachmentId, String filename, String contentType, byte[] data) {
            this.attachmentId = attachmentId;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** A repeating send: the template message stays scheduled and each due time sends a copy. */
    public static class Recurring {
        public final long id;
        /** YEARLY, MONTHLY, WEEKLY or DAILY. */
        public String frequency;
        public int interval = 1;
        public long start;
        public Long end;
        public Integer occurrences;
        /** Days of the week in UTC, 1 = Monday ... 7 = Sunday. */
        public Set<Integer> weekdays = new TreeSet<>();
        public int setPosition;
        public long next;
        public int sent;

        Recurring(long id) {
            this.id = id;
        }
    }

    public static class Message {
        public final String id;
        public final long uid;
        public String threadId;
        public String messageId;
        public String inReplyTo;
        public List<String> references = new ArrayList<>();
        public String from;
        public String to;
        public String cc;
        public String bcc;
        public String subject;
        public String text;
        public String html;
        public long date;
        public final Set<String> labels = new LinkedHashSet<>();
        public boolean seen;
        public String category = "primary";
        public final List<Attachment> attachments = new ArrayList<>();
        public String trackingCode;
        public int opens;
        public long firstOpen;
        public long lastOpen;
        /** Send later: due time, and whether a reply in the thread cancels the send. */
        public Long sendLaterAt;
        public boolean sendLaterIfNoReply;
        /** Return later: due time and condition (N always, R no reply, O not opened, C no click). */
        public Long returnLaterAt;
        public String returnLaterCondition;
        public int returnLaterId;
        public long returnLaterSince;
        public String notes;
        public Recurring recurring;

        Message(String id, long uid) {
            this.id = id;
            this.uid = uid;
        }

        /** Waiting to be sent: a send-later or recurring template, in no label yet. */
        public boolean isScheduled() {
            return sendLaterAt != null || recurring != null;
        }

        boolean inTrashOrSpam() {
            return labels.contains("\\Trash") || labels.contains("\\Spam");
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> oneTimePasswords = new HashMap<>();
    /** Inbox pause: holds mail back from paused inboxes. */
    final PauseStore pauses = new PauseStore(this);
    private Clock clock = Clock.systemUTC();
    private long nextUid = 1;
    private long nextId = 1;

    /** Loads seed.json from the class path. */
    public static MailStore fromSeed() {
        InputStream in = MailStore.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        return new MailStore(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public MailStore(JsonObject seed) {
        List<Object[]> seeded = new ArrayList<>();
        for (JsonElement a : seed.getAsJsonArray("accounts")) {
            JsonObject accountSeed = a.getAsJsonObject();
            Account account = new Account(accountSeed);
            accounts.put(account.address.toLowerCase(Locale.ROOT), account);
            for (JsonElement l : accountSeed.getAsJsonArray("labels")) {
                account.labels.add(l.getAsString());
            }
            for (JsonElement c : accountSeed.getAsJsonArray("contacts")) {
                JsonObject contact = c.getAsJsonObject();
                account.contacts.add(new Contact(str(contact, "name"), contact.get("address").getAsString(), clock.millis()));
            }
            for (JsonElement m : accountSeed.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                // "repeat": n stands for n messages, "%d" in them numbered 1..n, each a day older
                for (int n = 1; n <= (message.has("repeat") ? message.get("repeat").getAsInt() : 0); n++) {
                    JsonObject copy = JsonParser.parseString(message.toString().replace("%d", Integer.toString(n))).getAsJsonObject();
                    copy.addProperty("date", Instant.parse(str(copy, "date")).minusSeconds(86_400L * (n - 1)).toString());
                    seeded.add(new Object[] {account, copy});
                }
                if (!message.has("repeat")) {
                    seeded.add(new Object[] {account, message});
                }
            }
        }
        // uids follow the dates, so paging by uid pages by date
        seeded.sort(Comparator.comparing(o -> ((JsonObject) o[1]).get("date").getAsString()));
        for (Object[] entry : seeded) {
            Account account = (Account) entry[0];
            JsonObject m = (JsonObject) entry[1];
            Message message = new Message(m.get("id").getAsString(), nextUid++);
            message.threadId = m.get("threadId").getAsString();
            message.messageId = m.has("messageId") ? m.get("messageId").getAsString() : "<" + message.id + "@mailservice.example>";
            message.from = m.get("from").getAsString();
            message.to = str(m, "to");
            message.cc = str(m, "cc");
            message.subject = str(m, "subject");
            message.text = str(m, "text");
            message.html = str(m, "html");
            message.date = Instant.parse(m.get("date").getAsString()).toEpochMilli();
            for (JsonElement l : m.getAsJsonArray("labels")) {
                message.labels.add(l.getAsString());
            }
            message.seen = m.get("seen").getAsBoolean();
            if (m.has("category")) {
                message.category = m.get("category").getAsString();
            }
            if (m.has("attachments")) {
                for (JsonElement att : m.getAsJsonArray("attachments")) {
                    JsonObject a = att.getAsJsonObject();
                    message.attachments.add(new Attachment(newId("att"), a.get("filename").getAsString(),
                            a.get("contentType").getAsString(), Base64.getDecoder().decode(a.get("data").getAsString())));
                }
            }
            // a reply refers to the message before it in its thread
            Message previous = null;
            for (Message other : account.messages) {
                if (other.threadId.equals(message.threadId)) {
                    previous = other;
                }
            }
            if (previous != null) {
                message.inReplyTo = previous.messageId;
                message.references.addAll(previous.references);
                message.references.add(previous.messageId);
            }
            account.messages.add(message);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private String newId(String prefix) {
        return prefix + String.format(Locale.ROOT, "%05d", nextId++);
    }

    /** A new message's id: a Gmail id is a lowercase hex number, as a push names it by its decimal. */
    private String newMessageId(Account account) {
        return account.type.equals("gmail") ? Long.toHexString(0x100000L + nextId++) : newId("msg");
    }

    // ---- time ----

    /** Tests may move the store's clock; the due times are compared with it. */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized long now() {
        return clock.millis();
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    // ---- accounts ----

    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public synchronized Account account(String address) {
        return address == null ? null : accounts.get(address.trim().toLowerCase(Locale.ROOT));
    }

    public synchronized Account accountByToken(String token) {
        for (Account account : accounts.values()) {
            if (account.token.equals(token)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Meant for tests only: the service itself answers the free plan for every account, and no
     * start option or setting changes that.
     */
    public synchronized void setPlan(String address, String plan) {
        account(address).plan = plan;
    }

    /** The inbox pause of the accounts. */
    public synchronized PauseStore pauses() {
        return pauses;
    }

    /**
     * Checks a form sign-in. Returns the account, or throws with the app's error name for a
     * wrong address, a wrong kind of account or a wrong password.
     */
    public synchronized Account signIn(String type, String address, String password) {
        Account account = account(address);
        if (account == null) {
            throw new IllegalArgumentException("login_exchange_error_wrong_email");
        }
        if (!account.type.equals(type)) {
            throw new IllegalArgumentException("login_exchange_error_not_exchange");
        }
        if (password == null || !password.equals(account.password)) {
            throw new IllegalArgumentException("login_exchange_error_no_wrong_password");
        }
        return account;
    }

    /** Hands out a password good for one exchange against the account's session. */
    public synchronized String issueOneTimePassword(String address) {
        String password = Long.toHexString(Double.doubleToLongBits(Math.random())) + nextId++;
        oneTimePasswords.put(password, account(address).address);
        return password;
    }

    public synchronized Account redeemOneTimePassword(String address, String password) {
        String owner = oneTimePasswords.get(password);
        if (owner == null || !owner.equalsIgnoreCase(address)) {
            return null;
        }
        oneTimePasswords.remove(password);
        return account(owner);
    }

    // ---- reading ----

    public synchronized Message message(Account account, String id) {
        for (Message m : account.messages) {
            if (m.id.equals(id) || Long.toString(m.uid).equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** Messages of a thread, oldest first. */
    public synchronized List<Message> thread(Account account, String threadId) {
        List<Message> result = new ArrayList<>();
        for (Message m : account.messages) {
            if (m.threadId.equals(threadId)) {
                result.add(m);
            }
        }
        result.sort(Comparator.comparingLong((Message m) -> m.date).thenComparingLong(m -> m.uid));
        return result;
    }

    /**
     * The thread as the app names it: "t-trash" and "t-spam" are the trashed or spam part of "t",
     * and a plain id is the rest.
     */
    synchronized List<Message> threadPart(Account account, String appThreadId) {
        String label = null;
        String threadId = appThreadId;
        if (appThreadId.endsWith("-trash")) {
            label = "\\Trash";
            threadId = appThreadId.substring(0, appThreadId.length() - 6);
        } else if (appThreadId.endsWith("-spam")) {
            label = "\\Spam";
            threadId = appThreadId.substring(0, appThreadId.length() - 5);
        }
        List<Message> result = new ArrayList<>();
        for (Message m : thread(account, threadId)) {
            if (label != null ? m.labels.contains(label) : !m.inTrashOrSpam() && !m.labels.contains("\\Draft")) {
                result.add(m);
            }
        }
        return result;
    }

    /** Newest first. "\\All" is all mail but spam, trash and drafts; "\\Unread" is unread inbox mail. */
    public synchronized List<Message> byLabel(Account account, String label) {
        List<Message> result = new ArrayList<>();
        for (Message m : account.messages) {
            boolean in;
            if ("\\All".equals(label)) {
                in = !m.inTrashOrSpam() && !m.labels.contains("\\Draft") && !m.isScheduled();
            } else if ("\\Unread".equals(label)) {
                in = !m.seen && m.labels.contains("\\Inbox");
            } else {
                in = m.labels.contains(label);
            }
            if (in) {
                result.add(m);
            }
        }
        return newestFirst(result);
    }

    static List<Message> newestFirst(List<Message> messages) {
        messages.sort(Comparator.comparingLong((Message m) -> m.date).thenComparingLong(m -> m.uid).reversed());
        return messages;
    }

    // ---- changing labels and read state ----

    public synchronized void relabelThreads(Account account, Collection<String> threadIds, Collection<String> add, Collection<String> remove) {
        for (String threadId : threadIds) {
            for (Message m : threadPart(account, threadId)) {
                relabel(account, m, add, remove);
            }
        }
    }

    public synchronized void relabelMessages(Account account, Collection<Message> messages, Collection<String> add, Collection<String> remove) {
        for (Message m : messages) {
            relabel(account, m, add, remove);
        }
    }

    /**
     * "\\Unread" stands for the read state. Trash and spam exclude each other and leave the inbox.
     * A new user label joins the account's labels.
     */
    private void relabel(Account account, Message m, Collection<String> add, Collection<String> remove) {
        for (String label : remove) {
            if ("\\Unread".equals(label)) {
                m.seen = true;
            } else {
                m.labels.remove(label);
            }
        }
        for (String label : add) {
            if (label.isEmpty()) {
                continue;
            }
            if ("\\Unread".equals(label)) {
                m.seen = false;
                continue;
            }
            if ("\\Trash".equals(label) || "\\Spam".equals(label)) {
                m.labels.remove("\\Inbox");
                m.labels.remove("\\Trash".equals(label) ? "\\Spam" : "\\Trash");
            }
            m.labels.add(label);
            if (!label.startsWith("\\") && !account.labels.contains(label)) {
                account.labels.add(label);
            }
        }
    }

    public synchronized void markRead(Collection<Message> messages, boolean seen) {
        for (Message m : messages) {
            m.seen = seen;
        }
    }

    // ---- search ----

    private static final String[] MULTI_WORD_VALUES = {"phone number", "all mail", "last week", "last month",
            "last year", "need to respond", "waiting for response", "new unread messages", "unanswered items"};
    private static final Set<String> OPERATORS = new TreeSet<>(Arrays.asList("from", "to", "cc", "bcc", "subject",
            "label", "in", "is", "has", "before", "after", "older", "newer", "category", "iq", "exclude"));
    private static final Pattern PHONE = Pattern.compile("\\b(\\(?\\d{3}\\)?)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}\\b");
    private static final Pattern ADDRESS = Pattern.compile("\\b\\d+\\s+\\w+(\\s\\w+)*\\s(street|st|avenue|ave|road|rd|lane|ln|drive|dr|boulevard|blvd)\\b", Pattern.CASE_INSENSITIVE);

    /** One search term: an operator (null for a plain word or "quoted phrase") and its value. */
    private static final class Term {
        final String op;
        String value;
        final boolean quoted;

        Term(String op, String value, boolean quoted) {
            this.op = op;
            this.value = value;
            this.quoted = quoted;
        }
    }

    /**
     * Runs a query in the app's search syntax, as typed on the search screen and as the app
     * rewrites the iq: filters: words (all must appear), "quoted phrases", from:, to:, cc:, bcc:
     * (me is the account's own address), subject:, label:/in: (Inbox, Anywhere, Trash, Spam,
     * All Mail, Sent or a label), is: (unread, read, starred, important), has: (attachment,
     * document, spreadsheet, presentation, phone number, address, Drive, YouTube), before: and
     * after: (yyyy-MM-dd, seconds since 1970, or last week/month/year), category:, iq:, and
     * exclude: or -term. "a OR b" takes either; (...) groups terms, -(...) negates a group, and
     * op:(a OR b) applies op to each value inside. A tag followed by a space takes the next word
     * ("from: ann"), a tag with nothing after it narrows nothing, and a word whose colon follows
     * no known operator is a plain word, as the app's own search treats them. Spam and trash are
     * only searched with in:Anywhere, in:Trash or in:Spam. Newest first.
     */
    public synchronized List<Message> search(Account account, String query) {
        List<Object> tokens = tokenize(query == null ? "" : query, account);
        boolean anywhere = false;
        boolean inTrashOrSpam = false;
        for (Object token : tokens) {
            if (token instanceof Term && ("in".equals(((Term) token).op) || "label".equals(((Term) token).op))) {
                String v = ((Term) token).value.trim().toLowerCase(Locale.ROOT);
                anywhere |= v.equals("anywhere");
                inTrashOrSpam |= v.equals("trash") || v.equals("spam");
            }
        }
        int[] pos = {0};
        Predicate<Message> wanted = m -> true;
        while (pos[0] < tokens.size()) {
            wanted = wanted.and(parseAll(account, tokens, pos));
            pos[0]++; // a ")" without its "("
        }
        List<Message> result = new ArrayList<>();
        for (Message m : account.messages) {
            if (m.isScheduled()) {
                continue;
            }
            if (m.inTrashOrSpam() && !anywhere && !inTrashOrSpam) {
                continue;
            }
            if (wanted.test(m)) {
                result.add(m);
            }
        }
        return newestFirst(result);
    }

    /**
     * Splits the query into Terms and the strings "(", ")", "-" and "OR". A term of an op:(...)
     * group gets that op. Afterwards a tag is joined with the word after it when typed as
     * "from: ann", and with the following words that complete a known value of several words
     * ("has:phone number", "in:All Mail", a label with spaces).
     */
    private List<Object> tokenize(String query, Account account) {
        List<Object> raw = new ArrayList<>();
        List<String> groupOps = new ArrayList<>();
        int i = 0;
        int n = query.length();
        while (i < n) {
            char c = query.charAt(i);
            String groupOp = groupOps.isEmpty() ? null : groupOps.get(groupOps.size() - 1);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                raw.add("(");
                groupOps.add(groupOp);
                i++;
            } else if (c == ')') {
                raw.add(")");
                if (!groupOps.isEmpty()) {
                    groupOps.remove(groupOps.size() - 1);
                }
                i++;
            } else if (c == '-' && i + 1 < n && !Character.isWhitespace(query.charAt(i + 1))) {
                raw.add("-");
                i++;
            } else if (c == '"') {
                int end = query.indexOf('"', i + 1);
                end = end < 0 ? n : end;
                raw.add(new Term(groupOp, query.substring(i + 1, end), true));
                i = end + 1;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(query.charAt(i)) && "()\"".indexOf(query.charAt(i)) < 0) {
                    i++;
                }
                String word = query.substring(start, i);
                int colon = word.indexOf(':');
                String op = colon > 0 ? word.substring(0, colon).toLowerCase(Locale.ROOT) : null;
                if (op != null && !OPERATORS.contains(op)) {
                    op = null;
                }
                boolean bareTag = op != null && colon == word.length() - 1;
                if (bareTag && i < n && query.charAt(i) == '(') {
                    raw.add("(");
                    groupOps.add(op);
                    i++;
                } else if (bareTag && i < n && query.charAt(i) == '"') {
                    int end = query.indexOf('"', i + 1);
                    end = end < 0 ? n : end;
                    raw.add(new Term(op, query.substring(i + 1, end), true));
                    i = end + 1;
                } else if (word.equals("OR")) {
                    raw.add("OR");
                } else if (op != null) {
                    raw.add(new Term(op, word.substring(colon + 1), false));
                } else {
                    raw.add(new Term(groupOp, word, false));
                }
            }
        }

        List<String> known = new ArrayList<>(Arrays.asList(MULTI_WORD_VALUES));
        known.addAll(account.labels);
        List<Object> tokens = new ArrayList<>();
        for (int t = 0; t < raw.size(); t++) {
            Object token = raw.get(t);
            tokens.add(token);
            if (!(token instanceof Term) || ((Term) token).op == null || ((Term) token).quoted) {
                continue;
            }
            Term term = (Term) token;
            if (term.value.isEmpty() && isPlainWord(raw, t + 1)) {
                term.value = ((Term) raw.get(++t)).value;
            }
            int take = 0;
            for (String k : known) {
                String[] words = k.split(" ");
                if (words.length - 1 <= take || !words[0].equalsIgnoreCase(term.value)) {
                    continue;
                }
                boolean all = true;
                for (int w = 1; w < words.length && all; w++) {
                    all = isPlainWord(raw, t + w) && ((Term) raw.get(t + w)).value.equalsIgnoreCase(words[w]);
                }
                if (all) {
                    take = words.length - 1;
                }
            }
            for (int w = 1; w <= take; w++) {
                term.value += " " + ((Term) raw.get(t + w)).value;
            }
            t += take;
        }
        return tokens;
    }

    private static boolean isPlainWord(List<Object> tokens, int index) {
        return index < tokens.size() && tokens.get(index) instanceof Term && ((Term) tokens.get(index)).op == null
                && !((Term) tokens.get(index)).quoted;
    }

    /** Terms side by side must all hold, up to a ")" or the end. */
    private Predicate<Message> parseAll(Account account, List<Object> tokens, int[] pos) {
        Predicate<Message> all = m -> true;
        while (pos[0] < tokens.size() && !")".equals(tokens.get(pos[0]))) {
            all = all.and(parseEither(account, tokens, pos));
        }
        return all;
    }

    /** "a OR b OR c": one of them holds. OR binds tighter than terms side by side. */
    private Predicate<Message> parseEither(Account account, List<Object> tokens, int[] pos) {
        Predicate<Message> any = parseOne(account, tokens, pos);
        while (pos[0] + 1 < tokens.size() && "OR".equals(tokens.get(pos[0])) && !")".equals(tokens.get(pos[0] + 1))) {
            pos[0]++;
            any = any.or(parseOne(account, tokens, pos));
        }
        return any;
    }

    /** A term, -term, or a (group). */
    private Predicate<Message> parseOne(Account account, List<Object> tokens, int[] pos) {
        Object token = tokens.get(pos[0]++);
        if ("-".equals(token)) {
            if (pos[0] >= tokens.size() || ")".equals(tokens.get(pos[0]))) {
                return m -> true;
            }
            return parseOne(account, tokens, pos).negate();
        }
        if ("(".equals(token)) {
            Predicate<Message> group = parseAll(account, tokens, pos);
            pos[0]++; // its ")"
            return group;
        }
        Term term = token instanceof Term ? (Term) token : new Term(null, (String) token, false);
        return m -> matches(account, m, term);
    }

    private boolean matches(Account account, Message m, Term term) {
        String v = term.value.trim().toLowerCase(Locale.ROOT);
        if (term.op == null) {
            return has(m.from, v) || has(m.to, v) || has(m.cc, v) || has(m.bcc, v) || has(m.subject, v)
                    || has(m.text, v) || has(m.html, v) || attachmentNamed(m, v);
        }
        if (v.isEmpty()) {
            return true;
        }
        String address = v.equals("me") ? account.address.toLowerCase(Locale.ROOT) : v;
        switch (term.op) {
            case "from":
                return has(m.from, address);
            case "to":
                return has(m.to, address) || has(m.cc, address) || has(m.bcc, address);
            case "cc":
                return has(m.cc, address);
            case "bcc":
                return has(m.bcc, address);
            case "subject":
                return has(m.subject, v);
            case "label":
            case "in":
                return inLabel(m, v);
            case "is":
                switch (v) {
                    case "unread": return !m.seen;
                    case "read": return m.seen;
                    case "starred": return m.labels.contains("\\Starred");
                    case "important": return m.labels.contains("\\Important");
                    default: return false;
                }
            case "has":
                return hasContent(m, v);
            case "before":
            case "older":
                return m.date < dateValue(v);
            case "after":
            case "newer":
                return m.date >= dateValue(v);
            case "category":
                return m.category.equalsIgnoreCase(v);
            case "iq":
                return iq(account, m, v);
            case "exclude":
                return !matches(account, m, new Term(null, v, false));
            default:
                return false;
        }
    }

    private static boolean has(String field, String lowerValue) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(lowerValue);
    }

    private static boolean attachmentNamed(Message m, String lowerValue) {
        for (Attachment a : m.attachments) {
            if (a.filename.toLowerCase(Locale.ROOT).contains(lowerValue)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inLabel(Message m, String v) {
        switch (v) {
            case "inbox": return m.labels.contains("\\Inbox");
            case "anywhere": return true;
            case "trash": return m.labels.contains("\\Trash");
            case "spam": return m.labels.contains("\\Spam");
            case "all mail":
            case "all": return !m.inTrashOrSpam();
            case "sent": return m.labels.contains("\\Sent");
            case "drafts":
            case "draft": return m.labels.contains("\\Draft");
            case "starred": return m.labels.contains("\\Starred");
            case "important": return m.labels.contains("\\Important");
            default:
                for (String label : m.labels) {
                    if (label.equalsIgnoreCase(v) || label.equalsIgnoreCase("\\" + v)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean hasContent(Message m, String v) {
        String body = (m.text == null ? "" : m.text) + " " + (m.html == null ? "" : m.html);
        switch (v) {
            case "attachment": return !m.attachments.isEmpty();
            case "document": return attachmentEnds(m, ".doc", ".docx", ".pdf", ".odt") || body.matches("(?s).*google\\.com/\\S+document.*");
            case "spreadsheet": return attachmentEnds(m, ".xls", ".xlsx", ".csv", ".ods") || body.matches("(?s).*google\\.com/\\S+spreadsheets.*");
            case "presentation": return attachmentEnds(m, ".ppt", ".pptx", ".odp");
            case "phone number": return PHONE.matcher(body).find();
            case "address": return ADDRESS.matcher(body).find();
            case "drive": return body.contains("drive.google.com");
            case "youtube": return body.contains("youtube.com") || body.contains("youtu.be");
            default: return false;
        }
    }

    private static boolean attachmentEnds(Message m, String... endings) {
        for (Attachment a : m.attachments) {
            for (String ending : endings) {
                if (a.filename.toLowerCase(Locale.ROOT).endsWith(ending)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * yyyy-MM-dd or yyyy/MM/dd (UTC midnight), seconds since 1970 (the app's iq: queries), or
     * "last week/month/year" back from now.
     */
    private long dateValue(String v) {
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneOffset.UTC);
        switch (v) {
            case "last week": return now.minusWeeks(1).toInstant().toEpochMilli();
            case "last month": return now.minusMonths(1).toInstant().toEpochMilli();
            case "last year": return now.minusYears(1).toInstant().toEpochMilli();
            default:
                if (v.matches("\\d+")) {
                    return Long.parseLong(v) * 1000;
                }
                try {
                    return Instant.parse(v.replace('/', '-') + "T00:00:00Z").toEpochMilli();
                } catch (RuntimeException e) {
                    return Long.MIN_VALUE;
                }
        }
    }

    /** The "iq" filters look at the whole thread: who wrote last and what is unread. */
    private boolean iq(Account account, Message m, String v) {
        List<Message> thread = new ArrayList<>();
        for (Message t : thread(account, m.threadId)) {
            if (!t.isScheduled() && !t.labels.contains("\\Draft")) {
                thread.add(t);
            }
        }
        if (thread.isEmpty() || thread.get(thread.size() - 1) != m) {
            return false;
        }
        boolean lastIsMine = has(m.from, account.address.toLowerCase(Locale.ROOT));
        switch (v) {
            case "need to respond": return !lastIsMine && m.labels.contains("\\Inbox");
            case "waiting for response":
            case "unanswered items": return lastIsMine;
            case "new unread messages": return !m.seen;
            default: return false;
        }
    }

    // ---- writing mail ----

    /** The form fields the app sends with a draft (see DraftedEmail.serialize). */
    public static class Draft {
        public String to;
        public String cc;
        public String bcc;
        public String subject;
        public String from;
        public String html;
        public String threadId;
        public String inReplyTo;
        public String references;
        public String trackingCode;
        public JsonArray attachmentInfo;
        /** The message a forward or reply refers to, when the form names it. */
        public Message original;
    }

    private Message compose(Account account, Draft d) {
        Message m = new Message(newMessageId(account), nextUid++);
        m.messageId = "<" + m.id + "@mailservice.example>";
        m.from = d.from != null && !d.from.isEmpty() ? d.from : account.fromHeader();
        m.to = emptyToNull(d.to);
        m.cc = emptyToNull(d.cc);
        m.bcc = emptyToNull(d.bcc);
        m.subject = d.subject;
        m.html = d.html;
        m.text = d.html == null ? null : Jsoup.parse(d.html).text();
        m.date = now();
        m.seen = true;
        m.trackingCode = d.trackingCode;
        m.threadId = d.threadId != null && !d.threadId.isEmpty() ? d.threadId.replace("-trash", "").replace("-spam", "") : null;
        if (m.threadId == null && d.original != null) {
            m.threadId = d.original.threadId;
        }
        if (m.threadId == null) {
            m.threadId = newId("thr");
        }
        m.inReplyTo = emptyToNull(d.inReplyTo);
        if (d.references != null && !d.references.isEmpty()) {
            m.references.addAll(Arrays.asList(d.references.split("[,\\s]+")));
        }
        if (d.attachmentInfo != null) {
            for (JsonElement e : d.attachmentInfo) {
                JsonObject info = e.getAsJsonObject();
                if (info.has("is-upload") && info.get("is-upload").getAsBoolean()) {
                    Attachment upload = account.uploads.get(info.get("filename").getAsString());
                    if (upload != null) {
                        m.attachments.add(upload);
                    }
                } else if (info.has("is-forwarded") && d.original != null) {
                    for (Attachment a : d.original.attachments) {
                        if (a.attachmentId.equals(str(info, "attachmentId")) || a.filename.equals(str(info, "filename"))) {
                            m.attachments.add(a);
                        }
                    }
                }
            }
        }
        return m;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Sends now, or keeps the message scheduled when sendLaterAt is in the future or a
     * recurrence is given. returnLaterAt puts the thread back in the inbox then, if the
     * condition holds. An edit names the scheduled message it replaces and keeps its schedule
     * unless the form gives a new one.
     */
    public synchronized Message send(Account account, Draft d, Long sendLaterAt, boolean ifNoReply, Long returnLaterAt,
                                     String returnCondition, Recurring recurring, String replacedId) {
        Message m = compose(account, d);
        Message replaced = replacedId == null ? null : message(account, replacedId);
        Recurring kept = null;
        if (replaced != null && replaced.isScheduled()) {
            account.messages.remove(replaced);
            if (sendLaterAt == null && recurring == null) {
                sendLaterAt = replaced.sendLaterAt;
                ifNoReply = replaced.sendLaterIfNoReply;
                kept = replaced.recurring;
            }
            if (returnLaterAt == null && replaced.returnLaterAt != null) {
                returnLaterAt = replaced.returnLaterAt;
                returnCondition = replaced.returnLaterCondition;
            }
            m.notes = replaced.notes;
            m.threadId = replaced.threadId;
        }
        account.messages.add(m);
        if (returnLaterAt != null) {
            setReturnLater(m, returnLaterAt, returnCondition);
        }
        if (recurring != null) {
            reschedule(m, recurring);
        } else if (kept != null) {
            m.recurring = kept;
        } else if (sendLaterAt != null && sendLaterAt > now()) {
            m.sendLaterAt = sendLaterAt;
            m.sendLaterIfNoReply = ifNoReply;
        } else {
            deliver(account, m);
        }
        runDue();
        return m;
    }

    public synchronized Message saveDraft(Account account, Draft d, String replacesDraftId) {
        if (replacesDraftId != null) {
            Message old = message(account, replacesDraftId);
            if (old != null && old.labels.contains("\\Draft")) {
                account.messages.remove(old);
            }
        }
        Message m = compose(account, d);
        m.labels.add("\\Draft");
        account.messages.add(m);
        return m;
    }

    /** Removes the given drafts; messages that are not drafts stay. Returns how many went. */
    public synchronized int deleteDrafts(Account account, Collection<Message> drafts) {
        int n = 0;
        for (Message m : drafts) {
            if (m != null && m.labels.contains("\\Draft") && account.messages.remove(m)) {
                n++;
            }
        }
        return n;
    }

    public synchronized Attachment upload(Account account, String filename, String contentType, byte[] data) {
        Attachment a = new Attachment(newId("upl"), filename, contentType, data);
        account.uploads.put(a.attachmentId, a);
        return a;
    }

    /** Files the message as sent, adds its recipients to the contacts and hands copies to the store's own accounts. */
    private void deliver(Account account, Message m) {
        m.sendLaterAt = null;
        m.labels.remove("\\Draft");
        m.labels.add("\\Sent");
        m.date = Math.max(m.date, now());
        m.seen = true;
        for (String address : addresses(m.to, m.cc, m.bcc)) {
            boolean known = false;
            for (Contact c : account.contacts) {
                known |= c.address.equalsIgnoreCase(address);
            }
            if (!known) {
                account.contacts.add(new Contact(null, address, now()));
            }
            Account recipient = account(address);
            if (recipient == account) {
                m.labels.add("\\Inbox");
                continue;
            } else if (recipient == null) {
                continue;
            }
            Message copy = new Message(newMessageId(recipient), nextUid++);
            copy.messageId = m.messageId;
            copy.inReplyTo = m.inReplyTo;
            copy.references = new ArrayList<>(m.references);
            copy.from = m.from;
            copy.to = m.to;
            copy.cc = m.cc;
            copy.subject = m.subject;
            copy.text = m.text;
            copy.html = m.html;
            copy.date = m.date;
            copy.attachments.addAll(m.attachments);
            copy.threadId = null;
            for (Message earlier : recipient.messages) {
                if (earlier.messageId != null && (earlier.messageId.equals(m.inReplyTo) || m.references.contains(earlier.messageId))) {
                    copy.threadId = earlier.threadId;
                }
            }
            if (copy.threadId == null) {
                copy.threadId = newId("thr");
            }
            recipient.messages.add(copy);
            if (!pauses.hold(recipient, copy)) {
                copy.labels.add("\\Inbox");
            }
        }
    }

    /** Bare addresses out of address headers. */
    static List<String> addresses(String... headers) {
        List<String> result = new ArrayList<>();
        Matcher matcher = Pattern.compile("[\\w.+'-]+@[\\w.-]+").matcher("");
        for (String header : headers) {
            if (header == null) {
                continue;
            }
            matcher.reset(header);
            while (matcher.find()) {
                result.add(matcher.group());
            }
        }
        return result;
    }

    public synchronized void addContact(Account account, String name, String address) {
        account.contacts.add(new Contact(name, address, now()));
    }

    /** The service writes to the user how to upgrade: the mail lands in the inbox. */
    public synchronized Message emailMeHow(Account account) {
        Message m = new Message(newMessageId(account), nextUid++);
        m.messageId = "<" + m.id + "@mailservice.example>";
        m.threadId = newId("thr");
        m.from = "Mail service <support@mailservice.example>";
        m.to = account.fromHeader();
        m.subject = "How to upgrade your plan";
        m.text = "You are on the " + account.plan + " plan. To upgrade, open Account settings on the web and choose a plan.";
        m.date = now();
        m.labels.add("\\Inbox");
        account.messages.add(m);
        return m;
    }

    // ---- scheduled work ----

    public synchronized void setReturnLater(Message m, long at, String condition) {
        m.returnLaterAt = at;
        m.returnLaterCondition = condition == null || condition.isEmpty() ? "N" : condition;
        m.returnLaterId = m.returnLaterId != 0 ? m.returnLaterId : (int) nextId++;
        m.returnLaterSince = now();
    }

    /** Brings the thread back now, whatever the condition. */
    public synchronized void returnNow(Account account, Message m) {
        m.returnLaterAt = null;
        for (Message t : threadPart(account, m.threadId)) {
            t.labels.add("\\Inbox");
        }
        m.seen = false;
    }

    public synchronized void returnNever(Message m) {
        m.returnLaterAt = null;
        m.returnLaterCondition = null;
    }

    public synchronized void sendNow(Account account, Message m) {
        if (m.recurring != null) {
            sendOccurrence(account, m);
        } else if (m.sendLaterAt != null) {
            deliver(account, m);
        }
    }

    /** Cancels a send later: the message goes back to the drafts. */
    public synchronized void sendNever(Message m) {
        m.sendLaterAt = null;
        m.recurring = null;
        m.labels.add("\\Draft");
    }

    /** Moves a send later to another time; false when the message is not waiting to be sent. */
    public synchronized boolean rescheduleSend(Account account, Message m, Long at, boolean ifNoReply) {
        if (m.sendLaterAt == null || at == null) {
            return false;
        }
        m.sendLaterAt = at;
        m.sendLaterIfNoReply = ifNoReply;
        return true;
    }

    /** Replaces a message's recurrence; the first send is at its start, or the first time after now. */
    public synchronized void reschedule(Message m, Recurring r) {
        r.sent = 0;
        r.next = r.start;
        while (r.next < now() - 60_000) {
            r.next = following(r, r.next);
        }
        m.recurring = r;
    }

    public synchronized void cancelRecurring(Account account, Message m) {
        m.recurring = null;
        account.messages.remove(m);
    }

    /** Skips the next send of a recurrence and returns the one after it (null when none is left). */
    public synchronized Long skipNext(Message m) {
        Recurring r = m.recurring;
        if (r == null) {
            return null;
        }
        r.next = following(r, r.next);
        if (r.end != null && r.next > r.end) {
            m.recurring = null;
            return null;
        }
        return r.next;
    }

    /** The notes kept with a return later; an empty text removes them. */
    public synchronized void updateNotes(Message m, String text) {
        m.notes = text == null || text.isEmpty() ? null : text;
    }

    /** Carries out whatever is due: scheduled sends, recurring sends and returns to the inbox. */
    public synchronized void runDue() {
        long now = now();
        for (Account account : accounts.values()) {
            for (Message m : new ArrayList<>(account.messages)) {
                if (m.sendLaterAt != null && m.sendLaterAt <= now) {
                    if (m.sendLaterIfNoReply && hasReplySince(account, m, m.date)) {
                        sendNever(m);
                    } else {
                        deliver(account, m);
                    }
                }
                for (int guard = 0; m.recurring != null && m.recurring.next <= now && guard < 1000; guard++) {
                    sendOccurrence(account, m);
                }
                if (m.returnLaterAt != null && m.returnLaterAt <= now) {
                    if (returnConditionHolds(account, m)) {
                        returnNow(account, m);
                    } else {
                        returnNever(m);
                    }
                }
            }
        }
        pauses.runDue(now);
    }

    private boolean returnConditionHolds(Account account, Message m) {
        switch (m.returnLaterCondition == null ? "N" : m.returnLaterCondition) {
            case "R": return !hasReplySince(account, m, m.returnLaterSince);
            case "O": return m.opens == 0;
            default: return true;
        }
    }

    /** Whether someone other than the account wrote in the thread after the given time. */
    private boolean hasReplySince(Account account, Message m, long since) {
        for (Message t : thread(account, m.threadId)) {
            if (t != m && t.date >= since && !t.isScheduled() && !has(t.from, account.address.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void sendOccurrence(Account account, Message template) {
        Recurring r = template.recurring;
        Draft d = new Draft();
        d.to = template.to;
        d.cc = template.cc;
        d.bcc = template.bcc;
        d.subject = template.subject;
        d.from = template.from;
        d.html = template.html;
        Message copy = compose(account, d);
        copy.date = Math.max(r.next, template.date);
        copy.attachments.addAll(template.attachments);
        account.messages.add(copy);
        deliver(account, copy);
        r.sent++;
        // one send per due check: times missed while nobody asked are skipped
        do {
            r.next = following(r, r.next);
        } while (r.next <= now());
        if (r.occurrences != null && r.sent >= r.occurrences || r.end != null && r.next > r.end) {
            template.recurring = null;
            account.messages.remove(template);
        }
    }

    /** The send after the given one, in UTC. */
    static long following(Recurring r, long after) {
        ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(after), ZoneOffset.UTC);
        int interval = Math.max(1, r.interval);
        switch (r.frequency == null ? "DAILY" : r.frequency.toUpperCase(Locale.ROOT)) {
            case "WEEKLY":
                if (r.weekdays.isEmpty()) {
                    return t.plusWeeks(interval).toInstant().toEpochMilli();
                }
                ZonedDateTime next = t;
                do {
                    next = next.plusDays(1);
                    if (next.getDayOfWeek() == DayOfWeek.MONDAY && interval > 1) {
                        next = next.plusWeeks(interval - 1);
                    }
                } while (!r.weekdays.contains(next.getDayOfWeek().getValue()));
                return next.toInstant().toEpochMilli();
            case "MONTHLY":
                if (r.setPosition != 0 && !r.weekdays.isEmpty()) {
                    // the n-th (or, for -1, the last) given weekday of the month
                    ZonedDateTime month = t.plusMonths(interval).withDayOfMonth(1);
                    DayOfWeek day = DayOfWeek.of(r.weekdays.iterator().next());
                    ZonedDateTime first = month.with(java.time.temporal.TemporalAdjusters.firstInMonth(day));
                    ZonedDateTime last = month.with(java.time.temporal.TemporalAdjusters.lastInMonth(day));
                    ZonedDateTime nth = r.setPosition < 0 ? last : first.plusWeeks(r.setPosition - 1);
                    return (nth.getMonth() == month.getMonth() ? nth : last).toInstant().toEpochMilli();
                }
                return t.plusMonths(interval).toInstant().toEpochMilli();
            case "YEARLY":
                return t.plusYears(interval).toInstant().toEpochMilli();
            default:
                return t.plusDays(interval).toInstant().toEpochMilli();
        }
    }

    /** "(0,2)" as the app sends them (0 = Monday, in UTC), or "MO,TU". */
    static Set<Integer> weekdays(String text) {
        Set<Integer> days = new TreeSet<>();
        if (text == null) {
            return days;
        }
        for (String part : text.replace("(", "").replace(")", "").split("[,\\s;]+")) {
            String p = part.trim().toUpperCase(Locale.ROOT);
            if (p.isEmpty() || p.equals("NONE")) {
                continue;
            }
            if (p.matches("\\d")) {
                days.add(Integer.parseInt(p) % 7 + 1);
                continue;
            }
            for (DayOfWeek day : DayOfWeek.values()) {
                if (p.length() >= 2 && day.name().startsWith(p.substring(0, Math.min(p.length(), 3)))) {
                    days.add(day.getValue());
                }
            }
        }
        return days;
    }

    /** A read-receipt image was fetched: the message with that tracking code was opened. */
    public synchronized boolean recordOpen(String trackingCode) {
        for (Account account : accounts.values()) {
            for (Message m : account.messages) {
                if (trackingCode.equals(m.trackingCode)) {
                    m.opens++;
                    m.lastOpen = now();
                    if (m.firstOpen == 0) {
                        m.firstOpen = m.lastOpen;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // ---- JSON in the shape the app's Email(JsonObject) reads ----

    /** The id key of the account's kind of mail id. */
    static String idKey(Account account) {
        switch (account.type) {
            case "outlook": return "outlookId";
            case "exchange": return "xchaynjId";
            default: return "gmailId";
        }
    }

    /**
     * One message. Without bodies only the preview goes out. Unread mail carries "\\Unread" as
     * the app's unread views expect; extraLabel (such as "\\Search") is added to the labels.
     */
    public synchronized JsonObject toJson(Account account, Message m, boolean bodies, String extraLabel) {
        JsonObject json = new JsonObject();
        json.addProperty(idKey(account), m.id);
        json.addProperty("uid", m.uid);
        json.addProperty("threadId", m.threadId);
        json.addProperty("messageId", m.messageId);
        if (m.inReplyTo != null) {
            json.addProperty("inReplyTo", m.inReplyTo);
        }
        JsonArray references = new JsonArray();
        for (String r : m.references) {
            references.add(r);
        }
        json.add("references", references);
        json.addProperty("from", m.from);
        if (m.to != null) {
            json.addProperty("to", m.to);
        }
        if (m.cc != null) {
            json.addProperty("cc", m.cc);
        }
        if (m.bcc != null) {
            json.addProperty("bcc", m.bcc);
        }
        json.addProperty("subject", m.subject == null ? "" : m.subject);
        String text = m.text != null ? m.text : m.html == null ? "" : Jsoup.parse(m.html).text();
        json.addProperty("preview", text.length() > 200 ? text.substring(0, 200) : text);
        if (bodies) {
            if (m.text != null) {
                json.addProperty("textpart", m.text);
            }
            if (m.html != null) {
                json.addProperty("htmlpart", m.html);
            }
        }
        json.addProperty("date", iso(m.date));
        json.addProperty("receivedDate", iso(m.date));
        json.addProperty("seen", m.seen);
        JsonArray labels = new JsonArray();
        JsonObject sequenceIds = new JsonObject();
        Set<String> all = new LinkedHashSet<>(m.labels);
        if (!m.seen) {
            all.add("\\Unread");
        }
        if (extraLabel != null) {
            all.add(extraLabel);
        }
        for (String label : all) {
            labels.add(label);
            sequenceIds.addProperty(label, m.uid);
        }
        sequenceIds.addProperty("\\All", m.uid);
        json.add("labels", labels);
        json.add("sequenceIds", sequenceIds);
        JsonArray attachments = new JsonArray();
        for (Attachment a : m.attachments) {
            JsonObject att = new JsonObject();
            att.addProperty("is-inline", false);
            att.addProperty("attachmentId", a.attachmentId);
            att.addProperty("filename", a.filename);
            att.addProperty("content-type", a.contentType);
            att.addProperty("size", a.data.length);
            attachments.add(att);
        }
        json.add("attachment-info", attachments);
        JsonObject schedule = scheduleJson(m);
        if (schedule != null) {
            json.add("schedule-data", schedule);
        }
        return json;
    }

    private static JsonObject timeCondition(String type, long date) {
        JsonObject condition = new JsonObject();
        condition.addProperty("type", type);
        condition.addProperty("date", date);
        return condition;
    }

    /** The frequency numbers of the app's RecurringInfo: 0 yearly, 1 monthly, 2 weekly, 3 daily. */
    static int frequencyNumber(String frequency) {
        switch (frequency == null ? "" : frequency.toUpperCase(Locale.ROOT)) {
            case "YEARLY": return 0;
            case "MONTHLY": return 1;
            case "DAILY": return 3;
            default: return 2;
        }
    }

    /**
     * "schedule-data" as the app's ScheduledEmailData reads it: sendLater and returnLater hold a
     * timeCondition {type, date}, recurring the recurrence, tracking the opens; times in epoch
     * millis.
     */
    private JsonObject scheduleJson(Message m) {
        if (m.sendLaterAt == null && m.returnLaterAt == null && m.recurring == null && m.trackingCode == null && m.notes == null) {
            return null;
        }
        JsonObject data = new JsonObject();
        if (m.sendLaterAt != null) {
            JsonObject sendLater = new JsonObject();
            sendLater.add("timeCondition", timeCondition(m.sendLaterIfNoReply ? "R" : "N", m.sendLaterAt));
            data.add("sendLater", sendLater);
        }
        if (m.returnLaterAt != null || m.notes != null) {
            JsonObject returnLater = new JsonObject();
            returnLater.addProperty("id", m.returnLaterId);
            if (m.returnLaterAt != null) {
                returnLater.add("timeCondition", timeCondition(m.returnLaterCondition, m.returnLaterAt));
            }
            if (m.notes != null) {
                returnLater.addProperty("notes", m.notes);
            }
            data.add("returnLater", returnLater);
        }
        if (m.recurring != null) {
            Recurring r = m.recurring;
            JsonObject recurring = new JsonObject();
            recurring.addProperty("id", r.id);
            recurring.addProperty("frequency", frequencyNumber(r.frequency));
            recurring.addProperty("interval", r.interval);
            JsonArray days = new JsonArray();
            for (int day : r.weekdays) {
                days.add(day - 1);
            }
            recurring.add("weekdays", days);
            if (r.setPosition != 0) {
                recurring.addProperty("setPosition", r.setPosition);
            }
            recurring.addProperty("start", r.start);
            recurring.addProperty("next", r.next);
            if (r.end != null) {
                recurring.addProperty("end", r.end);
            }
            data.add("recurring", recurring);
        }
        if (m.trackingCode != null) {
            JsonObject tracking = new JsonObject();
            tracking.addProperty("openCount", m.opens);
            if (m.firstOpen != 0) {
                tracking.addProperty("firstOpen", m.firstOpen);
                tracking.addProperty("lastOpen", m.lastOpen);
            }
            tracking.add("links", new JsonArray());
            data.add("tracking", tracking);
        }
        return data;
    }

    /** A new recurrence for a send; its first send is at start. */
    public synchronized Recurring newRecurring() {
        return new Recurring(nextId++);
    }
}
