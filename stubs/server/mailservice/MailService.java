/*
 * Stand-in for the app's mail service (not the real service): a small HTTP server on a loopback
 * port that answers the endpoints network/Network.java and the storage/requests classes call,
 * with the form fields they send and the JSON they read, working on a MailStore. Tests run it
 * in-process; the start command runs main. Point the app at it with the system property
 * "boomerang.server" set to baseUrl().
 */
package mailservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mailservice.MailStore.Account;
import mailservice.MailStore.Attachment;
import mailservice.MailStore.Message;

/**
 * Paths are the app's: "/android2/x" for Gmail accounts, "/client/x" for Outlook and "/android/x"
 * for Exchange all reach endpoint x; the "sessionid" cookie names the account. Answers carry
 * "status": "success", or "status": "error" with the reason in "message" and "responseCode"
 * (HTTP 200, so that the app's posts read it too; an unknown session gives "not_logged_in").
 */
public class MailService {
    /** The system property Network reads for its domains. */
    public static final String SERVER_PROPERTY = "boomerang.server";

    private static final int DEFAULT_PAGE = 25;

    private final MailStore store;
    private final CalendarStore calendars;
    private final BookableStore bookables;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** A service on a store seeded from seed.json. */
    public MailService() {
        this(MailStore.fromSeed());
    }

    public MailService(MailStore store) {
        this.store = store;
        this.calendars = new CalendarStore(store);
        this.bookables = new BookableStore(store, calendars);
    }

    /** Starts on a free loopback port and returns the base URL, e.g. "http://127.0.0.1:41234". */
    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public MailStore store() {
        return store;
    }

    /** The accounts' calendars; read them under the store's lock. */
    public CalendarStore calendars() {
        return calendars;
    }

    /** The accounts' scheduling links; read them under the store's lock. */
    public BookableStore bookables() {
        return bookables;
    }

    /** Meant for tests only; see MailStore.setPlan. */
    public void setPlan(String address, String plan) {
        store.setPlan(address, plan);
    }

    /** Runs the service until the process ends. The only argument is an optional port. */
    public static void main(String[] args) throws Exception {
        MailService service = new MailService();
        String url = service.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("mail service stand-in at " + url);
        System.out.println("point the app at it with -D" + SERVER_PROPERTY + "=" + url);
        for (Account account : service.store.accounts()) {
            System.out.println("  " + account.type + " " + account.address + " sessionid=" + account.token);
        }
        Thread.currentThread().join();
    }

    // ---- requests ----

    /** A request's query and form fields (the last value of a name wins) and uploaded files. */
    static class Request {
        final String method;
        final String path;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        final Map<String, Part> files = new HashMap<>();
        String token;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }

        String get(String name, String fallback) {
            String value = get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name, Integer.toString(fallback)));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** A comma-separated field as a list, empty parts left out. */
        List<String> list(String name) {
            List<String> result = new ArrayList<>();
            String value = get(name);
            if (value != null) {
                for (String part : value.split(",")) {
                    if (!part.trim().isEmpty()) {
                        result.add(part.trim());
                    }
                }
            }
            return result;
        }

        void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    static class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            // one request at a time works on the store
            synchronized (store) {
                reply = route(request);
            }
        } catch (Exception e) {
            reply = error(500, "server_error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request);
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("sessionid")) {
                    request.token = pair[1];
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            for (Part part : parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))) {
                if (part.filename != null) {
                    request.files.put(part.name, part);
                } else {
                    request.add(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), request);
        }
        return request;
    }

    private static void parseUrlEncoded(String text, Request request) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            request.add(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return parts;
        }
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            for (String header : new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParam(header, "name");
                    part.filename = headerParam(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
            parts.add(part);
            pos = next + delimiter.length;
        }
        return parts;
    }

    private static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.startsWith(name + "=")) {
                return URLDecoder.decode(p.substring(name.length() + 1).replace("\"", "").replace("+", "%2B"), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- replies ----

    private static Reply json(JsonObject body) {
        if (!body.has("status")) {
            body.addProperty("status", "success");
        }
        return new Reply(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok() {
        return json(new JsonObject());
    }

    /** The app's JsonResponse reads "message", and signs out on the responseCode "not_logged_in". */
    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("message", message);
        body.addProperty("responseCode", message);
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // ---- routing ----

    private Reply route(Request r) {
        String path = r.path;
        String prefix = "";
        String endpoint = path;
        for (String p : new String[] {"/android2/", "/android/", "/client/"}) {
            if (path.startsWith(p)) {
                prefix = p;
                endpoint = path.substring(p.length());
                break;
            }
        }
        // entry points with no session
        switch (endpoint) {
            case "app-login":
                return exchangeLogin(r);
            case "loginwithonetimepassword":
                return oneTimePasswordLogin(r);
            case "login":
                return "/client/".equals(prefix) ? outlookLoginPage(r) : gmailLoginPage(r, prefix);
            case "/onetimepassword":
                return html("Signed in", "<p>Signed in. Return to the app.</p>");
            case "help.html":
                return html("Frequently asked questions", "<h1>Frequently asked questions</h1>"
                        + "<h2>How do I send a message later?</h2><p>Write it, tap Send later and pick when it goes out.</p>"
                        + "<h2>How do I bring a message back?</h2><p>In a conversation, tap Boomerang and pick when it returns to the inbox,"
                        + " always or only when nobody answers.</p>"
                        + "<h2>Where are my scheduled messages?</h2><p>Menu, Scheduled messages lists them; change or cancel them there.</p>"
                        + "<h2>How do I take a break from new mail?</h2><p>Menu, Pause inbox holds new mail back until you unpause.</p>");
            default:
                break;
        }
        if (endpoint.startsWith("/tr/") || endpoint.startsWith("/tracking/")) {
            return readReceipt(r, endpoint);
        }
        Account account = store.accountByToken(r.token);
        if (account == null) {
            return error(200, "not_logged_in");
        }
        store.runDue();
        if (endpoint.startsWith("/inboxpause/")) {
            return inboxPause(account, endpoint.substring("/inboxpause/".length()), r);
        }
        switch (endpoint) {
            case "labels":
                return labels(account);
            case "threadheaders":
                return threadHeaders(account, r);
            case "partialmessages":
                return partialMessages(account, r);
            case "threads":
                return threads(account, r);
            case "emails":
                return emails(account, r);
            case "search":
                return search(account, r);
            case "drafts":
                return drafts(account, r);
            case "savedraft":
                return saveDraft(account, r);
            case "deletedrafts":
                return deleteDrafts(account, r);
            case "sendemail":
                return sendEmail(account, r);
            case "relabelthreads":
                store.relabelThreads(account, r.list("threadIds"), r.list("add"), r.list("remove"));
                return ok();
            case "relabelemails":
                store.relabelMessages(account, messagesNamed(account, r), r.list("add"), r.list("remove"));
                return ok();
            case "returnlater":
            case "reschedulereturnlater":
            case "returnlaternow":
            case "returnlaternever":
            case "sendlaternow":
            case "sendlaternever":
            case "reschedulesendlater":
            case "recurringcancel":
            case "recurringskipnext":
            case "recurringreschedule":
            case "updatenotes":
            case "returntoinbox":
                return scheduled(account, endpoint, r);
            case "markread":
            case "markunread":
                store.markRead(messagesNamed(account, r), endpoint.equals("markread"));
                return ok();
            case "upload":
                return upload(account, r);
            case "emailattachment":
            case "downloadattachment":
                return download(account, r);
            case "contacts":
                return contacts(account, r);
            case "getboomerangpreferences":
                return preferences(account);
            case "saveboomerangpreferences":
                for (String key : new ArrayList<>(account.preferences.keySet())) {
                    if (r.get(key) != null) {
                        account.preferences.put(key, "True".equalsIgnoreCase(r.get(key)));
                    }
                }
                return preferences(account);
            case "registernotifications":
                account.notificationIds.put(r.get("registrationId", ""), r.get("notificationType", ""));
                return ok();
            case "unregisternotifications":
                account.notificationIds.remove(r.get("registrationId", ""));
                return ok();
            case "registerbackgroundfetch":
                account.backgroundFetchIds.add(r.get("registrationId", ""));
                return ok();
            case "unregisterbackgroundfetch":
                account.backgroundFetchIds.remove(r.get("registrationId", ""));
                return ok();
            case "replaceregistrationid":
                if (account.notificationIds.containsKey(r.get("old", ""))) {
                    account.notificationIds.put(r.get("new", ""), account.notificationIds.remove(r.get("old", "")));
                }
                if (account.backgroundFetchIds.remove(r.get("old", ""))) {
                    account.backgroundFetchIds.add(r.get("new", ""));
                }
                return ok();
            case "feedback":
                account.feedback.add(r.get("feedback_choice", ""));
                return ok();
            case "submit-garbled-email":
                return garbledEmail(account, r);
            case "calendarsettings":
            case "getcalendarevents":
            case "createevent":
            case "createtentativeevents":
            case "createavailability":
                try {
                    return json(calendars.handle(account, endpoint, r));
                } catch (IllegalArgumentException e) {
                    return error(200, e.getMessage());
                }
            case "getbookableschedules":
            case "createbookableschedule":
            case "editbookableschedule":
            case "getbookablescheduleslots":
            case "getbookablescheduleimage":
            case "getteambookablescheduleimage":
            case "saveavailabilityset":
                try {
                    return json(bookables.handle(account, endpoint, r));
                } catch (IllegalArgumentException e) {
                    return error(200, e.getMessage());
                }
            case "account":
                return plan(account);
            case "sendupgradeemail":
                store.emailMeHow(account);
                return ok();
            case "/manage":
                return manage(account);
            default:
                return error(404, "unknown_endpoint " + path);
        }
    }

    /**
     * Changes to what is scheduled on one message (named by its id fields): return later set,
     * moved, done now or dropped; send later sent now, moved or cancelled; a recurrence
     * cancelled, skipped or rescheduled; notes; and threads brought back to the inbox.
     */
    private Reply scheduled(Account account, String endpoint, Request r) {
        List<Message> named = messagesNamed(account, r);
        if (named.isEmpty()) {
            return error(200, "no_such_email");
        }
        Message m = named.get(0);
        JsonObject body = new JsonObject();
        switch (endpoint) {
            case "returnlater":
                // a boomeranged thread leaves the inbox until it is due
                store.relabelThreads(account, Collections.singletonList(m.threadId), Collections.<String>emptyList(), Collections.singletonList("\\Inbox"));
                // falls through
            case "reschedulereturnlater":
                store.setReturnLater(m, millis(r, "boomerangDate"), r.get("boomerangConditionType"));
                break;
            case "returnlaternow":
                store.returnNow(account, m);
                break;
            case "returnlaternever":
                store.returnNever(m);
                break;
            case "sendlaternow":
                store.sendNow(account, m);
                break;
            case "sendlaternever":
                store.sendNever(m);
                break;
            case "reschedulesendlater":
                store.rescheduleSend(account, m, millis(r, "sendLaterDate"), "True".equalsIgnoreCase(r.get("sendLaterCondition")));
                break;
            case "recurringcancel":
                store.cancelRecurring(account, m);
                break;
            case "recurringskipnext":
                Long next = store.skipNext(m);
                if (next != null) {
                    body.addProperty("next", next);
                }
                break;
            case "recurringreschedule":
                if (m.recurring == null) {
                    return error(200, "not_recurring");
                }
                store.reschedule(m, recurring(r, m.recurring));
                break;
            case "updatenotes":
                store.updateNotes(m, r.get("notes", r.get("note")));
                break;
            default:
                for (Message each : named) {
                    store.returnNow(account, each);
                }
                break;
        }
        store.runDue();
        body.add("email", store.toJson(account, m, false, null));
        return json(body);
    }

    /** The recurrence fields of DraftedEmail.serialize and RecurringRescheduleRequest. */
    private MailStore.Recurring recurring(Request r, MailStore.Recurring into) {
        into.frequency = r.get("frequency", into.frequency);
        into.interval = r.getInt("interval", into.interval);
        Long start = millis(r, "recurringStart") != null ? millis(r, "recurringStart") : millis(r, "start");
        into.start = start != null ? start : into.start != 0 ? into.start : store.now();
        into.end = millis(r, "recurringEnd") != null ? millis(r, "recurringEnd") : millis(r, "end");
        String count = r.get("num_occurences");
        into.occurrences = count == null || count.equals("None") ? null : Integer.valueOf(count);
        into.weekdays = MailStore.weekdays(r.get("utc_weekday"));
        into.setPosition = r.getInt("setPosition", 0);
        return into;
    }

    // ---- sign-in ----

    /** The Exchange form: email and password, with server, username and ssl when typed in. */
    private Reply exchangeLogin(Request r) {
        try {
            Account account = store.signIn("exchange", r.get("email"), r.get("password"));
            if (r.get("server") != null && !r.get("server").equalsIgnoreCase(account.server)) {
                return error(200, "login_exchange_error_url");
            }
            if (r.get("username") != null && !r.get("username").equalsIgnoreCase(account.username)) {
                return error(200, "login_exchange_error_no_wrong_password");
            }
            JsonObject body = new JsonObject();
            body.addProperty("sessionId", account.token);
            body.addProperty("signedInEmail", account.address);
            body.addProperty("server", account.server);
            body.addProperty("username", account.username);
            body.addProperty("ssl", account.ssl);
            return json(body);
        } catch (IllegalArgumentException e) {
            return error(200, e.getMessage());
        }
    }

    /** Trades the one-time password from the Gmail sign-in page for the session. */
    private Reply oneTimePasswordLogin(Request r) {
        Account account = store.redeemOneTimePassword(r.get("emailAddress", ""), r.get("password", ""));
        if (account == null) {
            return error(200, "invalid_one_time_password");
        }
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", account.token);
        body.addProperty("emailAddress", account.address);
        return json(body);
    }

    /** What a sign-in page shows when the address or password is wrong; the error names are the Exchange screen's. */
    private static final String SIGN_IN_FAILED = "Wrong email address or password.";

    private static String loginForm(String action, String address, String problem) {
        return (problem == null ? "" : "<p id='error'>" + escape(problem) + "</p>")
                + "<form method='post' action='" + action + "'>"
                + "<input id='Email' name='emailAddress' type='email' value='" + escape(address) + "'>"
                + "<input id='Passwd' name='password' type='password'>"
                + "<button type='submit'>Sign in</button></form>";
    }

    /**
     * Gmail sign-in page. From the browser (LoginGmailActivity, "/android2/login") a good password
     * sends it on to "/onetimepassword?password=...&emailAddress=...&end", the address the app
     * reads. In the embedded web view (AuthenticationWebViewActivity, "/android/login") the result
     * comes back in the page title instead: "sessionId=...=email=...=accountType=...".
     */
    private Reply gmailLoginPage(Request r, String prefix) {
        String address = r.get("emailAddress", r.get("guser", ""));
        String action = prefix + "login";
        if (!"POST".equals(r.method)) {
            return html("Sign in", loginForm(action, address, null));
        }
        try {
            Account account = store.signIn("gmail", address, r.get("password"));
            if ("/android/".equals(prefix)) {
                return html("sessionId=" + account.token + "=email=" + account.address + "=accountType=" + account.type,
                        "<p>Signed in.</p>");
            }
            String target = baseUrl + "/onetimepassword?password=" + enc(store.issueOneTimePassword(account.address))
                    + "&emailAddress=" + enc(account.address) + "&end";
            Reply reply = new Reply(302, "text/html; charset=utf-8", new byte[0]);
            reply.headers.put("Location", target);
            return reply;
        } catch (IllegalArgumentException e) {
            return html("Sign in", loginForm(action, address, SIGN_IN_FAILED));
        }
    }

    /** Outlook sign-in page: the result comes back in the page title, as LoginOutlookActivity reads it. */
    private Reply outlookLoginPage(Request r) {
        String address = r.get("emailAddress", "");
        if (!"POST".equals(r.method)) {
            return html("Sign in", loginForm("/client/login", address, null));
        }
        try {
            Account account = store.signIn("outlook", address, r.get("password"));
            return html("sessionid=" + account.token + "=email=" + account.address, "<p>Signed in.</p>");
        } catch (IllegalArgumentException e) {
            JsonObject problem = new JsonObject();
            problem.addProperty("message", e.getMessage());
            return html("errorJson=" + escape(problem.toString()), loginForm("/client/login", address, SIGN_IN_FAILED));
        }
    }

    /** Read-receipt images record an open; the opt-out pages just confirm. */
    private Reply readReceipt(Request r, String path) {
        String guid = path.startsWith("/tracking/") ? path.substring(path.lastIndexOf('/') + 1) : r.get("guid", "");
        if (path.startsWith("/tracking/t/") || path.startsWith("/tr/optout-blk-nologo.png")) {
            store.recordOpen(guid);
            byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
            return new Reply(200, "image/gif", gif);
        }
        return html("Read receipts", "<p>Opens of this message are no longer reported.</p>");
    }

    // ---- reading mail ----

    private Reply labels(Account account) {
        JsonObject body = new JsonObject();
        body.add("labels", strings(account.labels));
        return json(body);
    }

    private static JsonArray strings(Iterable<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /** One page of a list: offset tokens (pageToken, outlookSkipToken) or, for Exchange, sequence ids. */
    private static class Page<T> {
        final List<T> items;
        final String nextToken;
        final long nextSequenceId;

        Page(List<T> items, String nextToken, long nextSequenceId) {
            this.items = items;
            this.nextToken = nextToken;
            this.nextSequenceId = nextSequenceId;
        }
    }

    private static <T> Page<T> page(List<T> all, Request r, java.util.function.ToLongFunction<T> uid) {
        int sequenceId = r.getInt("sequenceId", -1);
        List<T> list = all;
        if (sequenceId > -1) {
            list = new ArrayList<>();
            for (T item : all) {
                if (uid.applyAsLong(item) < sequenceId) {
                    list.add(item);
                }
            }
        }
        int offset = 0;
        try {
            offset = Integer.parseInt(r.get("pageToken", r.get("outlookSkipToken", "0")));
        } catch (NumberFormatException e) {
            offset = 0;
        }
        int limit = r.getInt("maxResults", r.getInt("count", DEFAULT_PAGE));
        if (limit <= 0) {
            limit = DEFAULT_PAGE;
        }
        int end = Math.min(list.size(), offset + limit);
        List<T> items = offset < end ? new ArrayList<>(list.subList(offset, end)) : new ArrayList<>();
        boolean more = end < list.size();
        long nextSequenceId = 0;
        if (more && !items.isEmpty()) {
            nextSequenceId = uid.applyAsLong(items.get(items.size() - 1));
        }
        return new Page<>(items, more ? Integer.toString(end) : "", nextSequenceId);
    }

    /** Exchange pages by sequence id, so its lists go by uid. */
    private static List<Message> forPaging(Account account, List<Message> messages) {
        if (account.type.equals("exchange")) {
            messages.sort(Comparator.comparingLong((Message m) -> m.uid).reversed());
        }
        return messages;
    }

    private static Set<String> knownIds(Request r) {
        Set<String> known = new LinkedHashSet<>();
        for (String key : new String[] {"knownGmailIds", "knownXids", "knownEmailIds"}) {
            known.addAll(r.list(key));
        }
        return known;
    }

    /** The part of a thread shown with a label: its trash or spam part, or the rest of it. */
    private List<Message> threadFor(Account account, Message m) {
        String id = m.labels.contains("\\Trash") ? m.threadId + "-trash" : m.labels.contains("\\Spam") ? m.threadId + "-spam" : m.threadId;
        if (m.labels.contains("\\Draft")) {
            return new ArrayList<>(Collections.singletonList(m));
        }
        return store.threadPart(account, id);
    }

    /** Messages grouped into threads, newest thread first. */
    private List<List<Message>> threadsOf(Account account, List<Message> messages) {
        Map<String, List<Message>> threads = new LinkedHashMap<>();
        for (Message m : messages) {
            String key = m.labels.contains("\\Draft") ? m.id : m.threadId + (m.inTrashOrSpam() ? "-x" : "");
            if (!threads.containsKey(key)) {
                threads.put(key, threadFor(account, m));
            }
        }
        return new ArrayList<>(threads.values());
    }

    private JsonObject threadJson(Account account, List<Message> thread, boolean bodies, Set<String> known, String extraLabel) {
        JsonObject json = new JsonObject();
        JsonArray messages = new JsonArray();
        for (Message m : thread) {
            messages.add(store.toJson(account, m, bodies && !known.contains(m.id), extraLabel));
        }
        json.addProperty("threadId", thread.isEmpty() ? "" : thread.get(0).threadId);
        json.add("messages", messages);
        return json;
    }

    /** All mail carries "\\All" in its labels, as the app files a list's answer under the labels it names. */
    private static String allMail(String label) {
        return "\\All".equals(label) ? label : null;
    }

    /** Gmail label list: threads with their messages, paged by pageToken. */
    private Reply threadHeaders(Account account, Request r) {
        String label = r.get("label", "\\Inbox");
        Page<List<Message>> page = page(threadsOf(account, store.byLabel(account, label)), r, t -> t.get(0).uid);
        JsonArray threads = new JsonArray();
        for (List<Message> thread : page.items) {
            threads.add(threadJson(account, thread, false, Collections.emptySet(), allMail(label)));
        }
        JsonObject body = new JsonObject();
        body.add("labels", strings(account.labels));
        body.add("threads", threads);
        body.addProperty("nextPageToken", page.nextToken);
        return json(body);
    }

    /** Outlook and Exchange label list: messages, paged by outlookSkipToken or sequenceId. */
    private Reply partialMessages(Account account, Request r) {
        String label = r.get("label", "\\Inbox");
        Page<Message> page = page(forPaging(account, store.byLabel(account, label)), r, m -> m.uid);
        boolean bodies = "True".equalsIgnoreCase(r.get("includeBodies"));
        JsonArray emails = new JsonArray();
        for (Message m : page.items) {
            emails.add(store.toJson(account, m, bodies, allMail(label)));
        }
        JsonObject body = new JsonObject();
        body.add("labels", strings(account.labels));
        body.add("emails", emails);
        body.addProperty("nextSequenceId", page.nextSequenceId);
        body.addProperty("outlookSkipToken", page.nextToken);
        return json(body);
    }

    /**
     * Whole threads. Gmail gets each thread with its messages; Outlook and Exchange get the
     * messages in one list, and with a label also the ids of all messages in that label (from
     * earliestSequenceId on) so the app can drop the label from the others.
     */
    private Reply threads(Account account, Request r) {
        Set<String> known = knownIds(r);
        JsonObject body = new JsonObject();
        JsonArray threads = new JsonArray();
        for (String threadId : r.list("threadIds")) {
            List<Message> thread = store.threadPart(account, threadId);
            if (account.type.equals("gmail")) {
                threads.add(threadJson(account, thread, true, known, null));
            } else {
                for (Message m : thread) {
                    threads.add(store.toJson(account, m, !known.contains(m.id), null));
                }
            }
        }
        body.add("threads", threads);
        String label = r.get("label");
        if (label != null && !account.type.equals("gmail")) {
            int earliest = r.getInt("earliestSequenceId", 0);
            JsonArray inLabel = new JsonArray();
            for (Message m : store.byLabel(account, label)) {
                if (m.uid >= earliest) {
                    inLabel.add(m.id);
                }
            }
            body.add("emailIdsInLabel", inLabel);
        }
        return json(body);
    }

    /** The messages a form names by id: gmailIds, outlookIds, xid (comma lists) or one id field. */
    private List<Message> messagesNamed(Account account, Request r) {
        List<Message> result = new ArrayList<>();
        for (String key : new String[] {"gmailIds", "outlookIds", "xid", "xids", "gmailId", "outlookId", "xchaynjId", "uid", "id"}) {
            for (String id : r.list(key)) {
                Message m = store.message(account, id);
                if (m != null && !result.contains(m)) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    private Reply emails(Account account, Request r) {
        JsonArray emails = new JsonArray();
        for (Message m : messagesNamed(account, r)) {
            emails.add(store.toJson(account, m, true, null));
        }
        JsonObject body = new JsonObject();
        body.add("emails", emails);
        return json(body);
    }

    /**
     * Search on the store. Gmail gets threads paged by pageToken; Outlook and Exchange get the
     * matching messages, paged by outlookSkipToken or sequenceId. Results carry "\\Search".
     */
    private Reply search(Account account, Request r) {
        List<Message> found = store.search(account, r.get("query", ""));
        JsonObject body = new JsonObject();
        if (account.type.equals("gmail")) {
            List<List<Message>> all = threadsOf(account, found);
            Page<List<Message>> page = page(all, r, t -> t.get(0).uid);
            JsonArray threads = new JsonArray();
            for (List<Message> thread : page.items) {
                threads.add(threadJson(account, thread, !"True".equalsIgnoreCase(r.get("headersOnly")), Collections.emptySet(), "\\Search"));
            }
            body.add("threads", threads);
            body.addProperty("totalCount", all.size());
            body.addProperty("nextPageToken", page.nextToken);
        } else {
            Page<Message> page = page(forPaging(account, found), r, m -> m.uid);
            JsonArray emails = new JsonArray();
            for (Message m : page.items) {
                emails.add(store.toJson(account, m, "True".equalsIgnoreCase(r.get("includeBodies")), "\\Search"));
            }
            body.add("emails", emails);
            body.addProperty("totalCount", found.size());
            body.addProperty("nextSequenceId", page.nextSequenceId);
            body.addProperty("outlookSkipToken", page.nextToken);
        }
        return json(body);
    }

    private Reply drafts(Account account, Request r) {
        Page<Message> page = page(forPaging(account, store.byLabel(account, "\\Draft")), r, m -> m.uid);
        JsonArray emails = new JsonArray();
        for (Message m : page.items) {
            emails.add(store.toJson(account, m, true, null));
        }
        JsonObject body = new JsonObject();
        body.add("emails", emails);
        body.addProperty("nextPageToken", page.nextToken);
        body.addProperty("outlookSkipToken", page.nextToken);
        body.addProperty("nextSequenceId", page.nextSequenceId);
        return json(body);
    }

    // ---- writing mail ----

    /** The fields DraftedEmail.serialize and OutlookStorageFacade send. */
    private MailStore.Draft draft(Account account, Request r) {
        MailStore.Draft d = new MailStore.Draft();
        d.to = r.get("to");
        d.cc = r.get("cc");
        d.bcc = r.get("bcc");
        d.subject = r.get("subject", "");
        d.from = r.get("fromHeader");
        d.html = r.get("htmlContent", "");
        String quoted = r.get("quotedHtmlContent", r.get("quotedTextContent"));
        if (quoted != null && !d.html.contains(quoted)) {
            d.html += "<br><blockquote>" + quoted + "</blockquote>";
        }
        d.threadId = r.get("threadId");
        d.inReplyTo = r.get("inReplyTo");
        d.references = r.get("references");
        d.trackingCode = r.get("trackingCode");
        d.attachmentInfo = r.get("attachment-info") == null ? null : JsonParser.parseString(r.get("attachment-info")).getAsJsonArray();
        String replyTo = r.get("replyOutlookId");
        String forward = r.get("forwardOutlookId");
        if (replyTo != null) {
            d.original = store.message(account, replyTo);
            if (d.original != null && d.inReplyTo == null) {
                d.inReplyTo = d.original.messageId;
            }
        } else if (forward != null) {
            d.original = store.message(account, forward);
        } else {
            List<Message> named = messagesNamed(account, r);
            d.original = named.isEmpty() ? null : named.get(0);
        }
        return d;
    }

    private static Long millis(Request r, String name) {
        String value = r.get(name);
        if (value == null || value.isEmpty() || value.equals("None")) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return (long) (Double.parseDouble(value));
        }
    }

    private Reply sendEmail(Account account, Request r) {
        MailStore.Recurring recurring = r.get("frequency") == null ? null : recurring(r, store.newRecurring());
        Message m = store.send(account, draft(account, r), millis(r, "sendLaterDate"), "True".equalsIgnoreCase(r.get("sendLaterCondition")),
                millis(r, "boomerangDate"), r.get("boomerangConditionType"), recurring, r.get("replacedSendLaterEmailId"));
        JsonObject body = new JsonObject();
        body.add("email", store.toJson(account, m, false, null));
        return json(body);
    }

    private Reply saveDraft(Account account, Request r) {
        Message m = store.saveDraft(account, draft(account, r), r.get("existingOutlookId"));
        JsonObject body = new JsonObject();
        body.add("email", store.toJson(account, m, false, null));
        return json(body);
    }

    private Reply deleteDrafts(Account account, Request r) {
        JsonObject body = new JsonObject();
        body.addProperty("deleted", store.deleteDrafts(account, messagesNamed(account, r)));
        return json(body);
    }

    /** The file comes as the part "attachment", named by the phone's path. */
    private Reply upload(Account account, Request r) {
        Part part = r.files.get("attachment");
        if (part == null) {
            return error(400, "no_attachment");
        }
        String name = part.filename.substring(part.filename.lastIndexOf('/') + 1);
        String type = part.contentType != null && part.contentType.contains("/") ? part.contentType
                : java.net.URLConnection.guessContentTypeFromName(name) != null ? java.net.URLConnection.guessContentTypeFromName(name)
                : "application/octet-stream";
        Attachment a = store.upload(account, name, type, part.data);
        JsonObject body = new JsonObject();
        body.addProperty("attachmentId", a.attachmentId);
        body.addProperty("filename", a.filename);
        body.addProperty("content-type", a.contentType);
        body.addProperty("size", a.data.length);
        return json(body);
    }

    /** The file itself; errors come as JSON, which the app's download tells apart. */
    private Reply download(Account account, Request r) {
        List<Message> named = messagesNamed(account, r);
        if (named.isEmpty()) {
            return error(404, "no_such_email");
        }
        for (Attachment a : named.get(0).attachments) {
            if (a.attachmentId.equals(r.get("attachmentId")) || a.filename.equals(r.get("name"))) {
                return new Reply(200, a.contentType.equals("application/json") ? "application/json; charset=utf-8" : a.contentType, a.data);
            }
        }
        return error(404, "no_such_attachment");
    }

    private Reply contacts(Account account, Request r) {
        long updatedMin = 0;
        try {
            updatedMin = Long.parseLong(r.get("updatedMin", "0"));
        } catch (NumberFormatException e) {
            updatedMin = 0;
        }
        JsonArray contacts = new JsonArray();
        for (MailStore.Contact c : account.contacts) {
            if (c.updated >= updatedMin) {
                JsonObject contact = new JsonObject();
                contact.addProperty("name", c.name == null ? "" : c.name);
                contact.addProperty("address", c.address);
                contact.addProperty("updated", c.updated);
                contacts.add(contact);
            }
        }
        JsonObject body = new JsonObject();
        body.add("contacts", contacts);
        body.addProperty("updated", store.now());
        return json(body);
    }

    private Reply preferences(Account account) {
        JsonObject preferences = new JsonObject();
        for (Map.Entry<String, Boolean> entry : account.preferences.entrySet()) {
            preferences.addProperty(entry.getKey(), entry.getValue());
        }
        JsonObject body = new JsonObject();
        body.add("preferences", preferences);
        return json(body);
    }

    private Reply garbledEmail(Account account, Request r) {
        Map<String, String> report = new LinkedHashMap<>();
        for (String key : new String[] {"thread-id", "subject", "references", "in-reply-to", "stats", "bitmap-count"}) {
            report.put(key, r.get(key));
        }
        int bitmaps = r.getInt("bitmap-count", 0);
        for (int i = 0; i < bitmaps; i++) {
            report.put("bitmap" + i, r.get("bitmap" + i));
        }
        account.garbledReports.add(report);
        return ok();
    }

    /** The purchase check: the plan the account has bought. */
    private Reply plan(Account account) {
        JsonObject body = new JsonObject();
        body.addProperty("emailAddress", account.address);
        body.addProperty("planType", account.getPlan());
        return json(body);
    }

    /**
     * Inbox pause, on the store's PauseStore. checkpaused (Gmail, Exchange) and ispaused (Outlook)
     * give the state with the sticky settings and schedule; pause takes the form of the account's
     * kind (Gmail's keys, or Outlook's for an Outlook session) and answers the new state; unpause
     * unpauses now and drops the schedule, and checktask / checkunpausetask report it as the
     * "taskStatus"; schedulerecurringunpause sets Gmail's periodic deliveries; changetimezone
     * moves the schedule to another zone and checktimezonetask gives the state it left.
     */
    private Reply inboxPause(Account account, String action, Request r) {
        PauseStore pauses = store.pauses();
        PauseStore.Pause p = pauses.pause(account);
        JsonObject body = new JsonObject();
        switch (action) {
            case "checkpaused":
            case "ispaused":
                return json(pauses.toJson(account));
            case "pause":
                Map<String, String> form = new LinkedHashMap<>();
                for (String key : r.fields.keySet()) {
                    form.put(key, r.get(key));
                }
                pauses.pause(account, form);
                return json(pauses.toJson(account));
            case "unpause":
                pauses.unpause(account);
                return ok();
            case "checktask":
            case "checkunpausetask":
                if (p.unpauseTask == null) {
                    return error(200, "no_unpause_task");
                }
                body.addProperty("taskStatus", p.unpauseTask);
                return json(body);
            case "schedulerecurringunpause":
                p.timezone = r.get("timezone", p.timezone);
                pauses.periodic(p, r.get("periodicUnpauseTimes"), "True".equalsIgnoreCase(r.get("weekdaysOnly")));
                return ok();
            case "changetimezone":
                pauses.changeTimezone(account, r.get("timezone", p.timezone));
                return ok();
            case "checktimezonetask":
                if (!p.timezoneChanged) {
                    return error(200, "no_timezone_task");
                }
                JsonObject data = new JsonObject();
                data.addProperty("isDone", true);
                data.addProperty("currentState", p.paused ? "paused" : "unpaused");
                body.add("onAScheduleTzChangeData", data);
                return json(body);
            default:
                return error(404, "unknown_endpoint /inboxpause/" + action);
        }
    }

    /** The scheduled-messages page that ScheduledMessagesActivity shows. */
    private Reply manage(Account account) {
        StringBuilder rows = new StringBuilder();
        for (Message m : account.messages) {
            String when = m.sendLaterAt != null ? "send " + MailStore.iso(m.sendLaterAt)
                    : m.recurring != null ? "repeats, next " + MailStore.iso(m.recurring.next)
                    : m.returnLaterAt != null ? "returns " + MailStore.iso(m.returnLaterAt) : null;
            if (when != null) {
                rows.append("<tr><td>").append(escape(m.subject)).append("</td><td>").append(escape(m.to))
                        .append("</td><td>").append(when).append("</td></tr>");
            }
        }
        return html("Scheduled messages", rows.length() == 0 ? "<p>Nothing scheduled.</p>" : "<table>" + rows + "</table>");
    }
}
