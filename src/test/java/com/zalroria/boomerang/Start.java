/*
 * Runs the app interactively under Robolectric against a MailService it starts: main runs the one
 * test method through JUnit, which launches the manifest's launcher activity, then reads commands
 * from standard input and, after each, lets time pass and prints the top screen. The class keeps
 * its own stack of Screen records for the app's activities, browser pages and other apps' intents;
 * launch, startScreens and finishScreens drive their lifecycles and deliver results to the screen
 * that asked. Pages come from the service by HttpURLConnection and Jsoup, and go to WebView
 * clients or browser screens. The @Config shadows route Filter, WebView and navigateUpTo through
 * this code.
 */
package com.zalroria.boomerang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;

import jp.wasabeef.richeditor.RichEditor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowFilter;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import mailservice.MailService;
import mailservice.MailStore;

/**
 * The start command (README, "Start"): runs the mail service stand-in and the app under
 * Robolectric from the manifest's launcher, prints what the current screen shows and reads
 * commands from standard input. Robolectric stands in for the device: this class keeps the
 * activities the app starts as a stack, hands results back, and loads the stand-in's pages where
 * the app opens a browser or a WebView. It is no test: main runs it through JUnit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {Start.ScriptUrls.class, Start.NavigateUp.class, Start.LaterFilter.class,
        Device.PlayServices.class, Device.Locations.class, Device.Geocoding.class, Device.Maps.class})
public class Start {
    // Printed by help, at start and after an unknown command; the T syntax is resolved by find.
    static final String HELP = "commands: tap T | long T | swipe T left|right|up|down | type ID TEXT | enter ID"
            + " | menu ITEM (or home) | back | scroll [T] [up] | web FIELD=VALUE... | open ACTIVITY [KEY=VALUE...]"
            + " | pick PATH" + Device.HELP + " | wait SECONDS | zone ZONE_ID | show | help | quit"
            + "   (T: a shown text or #id, T#N its Nth match; each command lets 1 s pass)";

    // Every print goes through this one stream, the standard output when the class loads.
    private static final PrintStream out = System.out;

    /**
     * Filters as a device does, after the text change that asked (Robolectric's filter answers
     * within it, so a tapped suggestion was gone before the field's listener read it).
     */
    @Implements(Filter.class)
    public static class LaterFilter extends ShadowFilter {
        @Override
        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // Posting to a main-looper handler defers ShadowFilter's work to a later turn, which
            // the idle and settle calls run after the current text change has returned.
            new Handler(Looper.getMainLooper()).post(() -> super.filter(constraint, listener));
        }
    }

    /** An activity the app started, or a page of the device's browser, or an intent for another app. */
    private static final class Screen {
        /**
         * controller and activity stay null for a browser page or another app's intent; those
         * screens have no lifecycle to drive.
         */
        ActivityController<? extends Activity> controller;
        Activity activity;
        /**
         * The screen that started this one; a result reaches it only while it is still on the
         * stack with an activity.
         */
        Screen opener;
        Intent intent;
        /**
         * -1 means no result is wanted; only values of 0 or more lead to receiveResult.
         */
        int requestCode = -1;
        boolean resumed;
        /** Paused under the system's permission prompt, not stopped. */
        boolean paused;
        /**
         * Set only for browser screens, opened for an http or https ACTION_VIEW intent.
         */
        Page page;
    }

    /** A page of the stand-in, as the browser or a WebView got it. */
    private static final class Page {
        /**
         * The address asked for, the Location header when the answer was a 3xx redirect (else
         * null), and the parsed body, parsed with url as its base so absUrl resolves form actions.
         */
        String url;
        String location;
        Document doc;
    }

    /** The device's WebView runs a javascript: URL in the shown page, which keeps its address and title. */
    @Implements(WebView.class)
    public static class ScriptUrls extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // Dropping javascript: URLs keeps the shadow's last loaded URL at the page's own, so
            // loadWebViews does not take a script call for a new page to fetch.
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url, headers);
            }
        }
    }

    /** The system's part of Activity.navigateUpTo (NavUtils.navigateUpTo), done by the running start. */
    @Implements(Activity.class)
    public static class NavigateUp extends ShadowActivity {
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Robolectric creates this shadow itself, so it reaches the running instance through
            // the static field; the answer is whether up found the target activity below.
            return running.up(realActivity, upIntent);
        }
    }

    // Set at the start of run; the static shadows reach the instance through it.
    private static Start running;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    // For each WebView, the last URL string or load-data object already handled, so each load is
    // fetched or finished once; a data load is told apart from the last by object identity.
    private final Map<WebView, Object> webLoads = new HashMap<>();
    // The service page each WebView shows, read by print and by web to find a form.
    private final Map<WebView, Page> webPages = new HashMap<>();
    // The most recently created activity; startScreens reads the next started intent from its
    // shadow.
    private Activity last;
    /** The app's task went to the background (Activity.moveTaskToBack): no screen of it shows. */
    private boolean background;
    // How many toasts have been printed so far; a toast is printed only when Robolectric's shown
    // count grows past it.
    private int toasts;
    private String baseUrl;
    private Device device;

    public static void main(String[] args) {
        // Robolectric instruments the Android jars at run time instead of using its
        // preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // the app's request log (okhttp's logging interceptor) would bury the screens
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        // Running the class through JUnit lets RobolectricTestRunner set up the Android
        // environment and the @Config shadows; any failure's trace is printed and the exit code
        // becomes 1.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        running = this;
        // The service starts and its base URL is published under MailService.SERVER_PROPERTY
        // before the app launches; every account is printed with its password so the user can sign
        // in.
        MailService service = new MailService();
        baseUrl = service.start();
        System.setProperty(MailService.SERVER_PROPERTY, baseUrl);
        out.println("mail service stand-in at " + baseUrl + "; its accounts:");
        for (MailStore.Account account : service.store().accounts()) {
            out.println("  " + account.type + " " + account.address + " password " + account.password);
        }
        out.println(HELP);
        device = new Device(app);
        // as on a device that has been touched: no list marks a row as selected unless the app does
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The launcher intent is launched with request code -1 and no opener, so nothing receives
        // its result.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null);
        step();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Blank lines are skipped without a step; any other line is echoed, run and followed
            // by step, and an exception from a command is printed without ending the loop.
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (Throwable e) {
                out.println("! " + e);
            }
            step();
        }
        // Reached on quit or at the end of input.
        service.stop();
    }

    private void command(String line) throws Exception {
        // Commands the Device claims are handled there and never reach the switch below.
        if (device.command(line)) {
            return;
        }
        // Splits off the verb; the rest, possibly empty, is the argument.
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                // While a permission prompt is on top, tap answers it: exactly "Allow" grants, any
                // other target denies.
                if (permissions() != null) {
                    permit(arg.equals("Allow"));
                } else {
                    touch(find(arg), 0, 0, 10);
                }
                break;
            case "long":
                // The press is held 100 ms past the platform's long-press timeout so the view's
                // long-press handling fires.
                touch(find(arg), 0, 0, ViewConfiguration.getLongPressTimeout() + 100);
                break;
            case "swipe": {
                // The last word is the direction and the rest the target: "swipe Draft row left"
                // gives target "Draft row", dx -1 and dy 0; "up" gives dx 0 and dy -1, "down" dy
                // 1.
                int cut = arg.lastIndexOf(' ');
                String way = arg.substring(cut + 1);
                List<String> ways = Arrays.asList("left", "right", "up", "down");
                if (cut < 0 || !ways.contains(way)) {
                    throw new IllegalArgumentException("swipe T left|right|up|down");
                }
                int dx = way.equals("left") ? -1 : way.equals("right") ? 1 : 0;
                touch(find(arg.substring(0, cut)), dx, dx == 0 ? (way.equals("up") ? -1 : 1) : 0, 10);
                break;
            }
            case "type": {
                // The first word names the field and the rest is the text; with no text the field
                // is emptied.
                String[] parts = arg.split(" ", 2);
                View view = find(parts[0]);
                // A RichEditor is a WebView, not an EditText, so its HTML is set directly and the
                // change reported through its client.
                if (view instanceof RichEditor) {
                    ((RichEditor) view).setHtml(parts.length > 1 ? parts[1] : "");
                    // the editor's script reports typing by loading re-callback://HTML, which its client hands to the listener
                    shadowOf((RichEditor) view).getWebViewClient().shouldOverrideUrlLoading((RichEditor) view,
                            "re-callback://" + Uri.encode(((RichEditor) view).getHtml()));
                    break;
                }
                // Any other view must be an EditText; otherwise the cast throws and run prints the
                // error.
                EditText edit = (EditText) view;
                // as on a device, the window typed in is shown and focused (Robolectric's are neither, and a
                // recipient field lists suggestions only then), and the keyboard types at the cursor
                Object window = edit.getRootView().getParent();
                // window is the root view's parent; its AttachInfo visibility field and
                // windowFocusChanged are reached through reflection.
                ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
                ReflectionHelpers.callInstanceMethod(window, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, true));
                edit.requestFocus();
                edit.setSelection(edit.length());
                // The whole text is replaced in one edit, so text watchers see a single change.
                edit.getText().replace(0, edit.length(), parts.length > 1 ? parts[1] : "");
                break;
            }
            case "enter": {
                TextView view = (TextView) find(arg);
                // The action bits of imeOptions pick the path: an action above IME_ACTION_NONE,
                // such as search or send, goes to onEditorAction; unspecified or none sends an
                // Enter key down and up.
                int action = view.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                if (action > EditorInfo.IME_ACTION_NONE) {
                    view.onEditorAction(action);
                } else {
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                }
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "back":
                back();
                break;
            case "scroll":
                scroll(arg);
                break;
            case "web":
                web(fields(arg));
                break;
            case "open":
                open(arg);
                break;
            case "pick": {
                // Only a screen with neither activity nor page, another app asked for content, can
                // take a file.
                if (top() == null || top().activity != null || top().page != null) {
                    throw new IllegalStateException("no other app is asking for a file");
                }
                java.io.File file = new java.io.File(arg).getAbsoluteFile();
                // The type is guessed from the file name, falling back to
                // application/octet-stream; the file URI and type go back to the opener as a
                // RESULT_OK result.
                String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
                close(top(), Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(file), type == null ? "application/octet-stream" : type));
                break;
            }
            case "wait":
                // Advances the main looper's clock by that many whole seconds; step then adds its
                // own second.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "zone":
                // as the device's settings do, through the system's AlarmManager (the app has no receiver for the zone's broadcast)
                app.getSystemService(AlarmManager.class).setTimeZone(arg);
                break;
            case "show":
                // Does nothing, so step only prints the screen again.
                break;
            case "help":
                out.println(HELP);
                break;
            default:
                out.println("! unknown command; " + HELP);
        }
    }

    // ---- running the app ----

    /** Lets the command's work finish, a second pass, the app's screens come and go, then prints the screen. */
    private void step() {
        // Up to 20 rounds; the non-short-circuit | runs all four checks every round, and the loop
        // ends after a round in which none of them changed anything. A failure is printed and the
        // screen is still printed.
        try {
            for (int i = 0; i < 20; i++) {
                settle();
                // Each round lets one second of looper time pass between two settles.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle();
                if (!(finishScreens() | startScreens() | loadWebViews() | device.runServices())) {
                    break;
                }
            }
        } catch (Throwable e) {
            out.println("! " + e);
        }
        print();
    }

    /** Runs the main looper until it and the background requests (AsyncTask's pool) are idle, like TestSupport.waitFor. */
    private void settle() {
        // Background work is judged by AsyncTask's shared executor: nothing running and nothing
        // queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 20 seconds of real time even if the app never goes quiet.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Three quiet checks in a row, 20 ms apart, are needed, and any busy check resets the
        // count to 0, so work a finishing request posts back to the main looper is still run.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                // quiet is judged before the redraw below, which may queue a frame on every pass
                boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
                quiet = idle ? quiet + 1 : 0;
                // drawing runs the views' animations and scrolls (a drawer opening, a row fading out)
                for (View root : roots()) {
                    if (root.getWidth() > 0 && root.getHeight() > 0) {
                        // Each root with a size is drawn into a fresh bitmap of that size; roots
                        // with no size are skipped.
                        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                    }
                }
            } catch (Throwable e) {
                out.println("! " + e);
            }
            sleep(20);
        }
    }

    // An interruption is rethrown unchecked, and step or run prints it.
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts what the app asked for: its own activity, the browser for a web page, or another app. */
    private boolean startScreens() {
        // Only the last created activity's shadow is read, and one started intent per call; step's
        // further rounds pick up the rest. The new screen's opener is the current top.
        IntentForResult next = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        launch(next.intent, next.requestCode, top());
        return true;
    }

    private void launch(Intent intent, int requestCode, Screen opener) {
        // resolve returns null for any intent the app's own activities do not handle, which here
        // becomes a browser page, a permission prompt or another app.
        ActivityInfo info = resolve(intent);
        background = false;
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        screen.opener = opener;
        if (info == null) {
            // An http or https ACTION_VIEW opens a browser screen by fetching the page now.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && intent.getData().getScheme() != null && intent.getData().getScheme().startsWith("http")) {
                screen.page = fetch(intent.getDataString(), null);
            }
            if (intent.hasExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) {
                // the system's prompt only pauses the screen under it
                if (top() != null && top().resumed && top().activity != null) {
                    top().controller.pause();
                    top().resumed = false;
                    top().paused = true;
                }
            } else {
                leave(top());
            }
            stack.add(screen);
            return;
        }
        int flags = intent.getFlags();
        // reuse holds for singleTask and singleTop activities and for FLAG_ACTIVITY_SINGLE_TOP.
        boolean reuse = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // Walks down from the top. With FLAG_ACTIVITY_CLEAR_TASK every screen matches, so all are
        // destroyed top first; otherwise a screen of the same class matches when reuse or
        // FLAG_ACTIVITY_CLEAR_TOP applies, and the screens above it are destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen old = stack.get(i);
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || old.activity != null && old.activity.getClass().getName().equals(info.name)
                    && (reuse || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                while (stack.size() > i + 1) {
                    destroy(stack.remove(stack.size() - 1));
                }
                // A reused match gets the intent through onNewIntent and comes to the front, and
                // no new activity is made.
                if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0 && reuse) {
                    pause(old);
                    old.controller.newIntent(intent);
                    resume(old);
                    return;
                }
                // A CLEAR_TOP match without reuse is destroyed and a new instance made; the walk
                // goes on below, so lower instances of the class are handled alike.
                destroy(stack.remove(i));
            }
        }
        // The screen under the new one is paused and stopped, or closed if it was started with
        // FLAG_ACTIVITY_NO_HISTORY.
        leave(top());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            screen.controller = Robolectric.buildActivity(type, intent);
            screen.activity = screen.controller.get();
            // last is set before create, so intents started in onCreate are read by the next
            // startScreens.
            last = screen.activity;
            stack.add(screen);
            // as on a device, an activity that finishes in onCreate is never shown, and the shown one's
            // window has the focus (the keyboard's Enter from a search action reaches it)
            if (!screen.controller.create().get().isFinishing()) {
                screen.controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
                // An activity that finished in create stays not resumed, and finishScreens removes
                // it next.
                screen.resumed = true;
            }
        } catch (ClassNotFoundException e) {
            // A manifest name not on the class path is reported as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private ActivityInfo resolve(Intent intent) {
        // An explicit component is looked up directly; one the package manager does not know gives
        // null.
        if (intent.getComponent() != null) {
            try {
                return app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (Exception e) {
                return null;
            }
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An implicit intent counts only when it resolves to an activity of this package.
        return info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo : null;
    }

    /** Takes finished activities off the stack and hands their result to the screen that asked for it. */
    private boolean finishScreens() {
        boolean changed = false;
        // The shadow's flag is cleared so the move is seen once; the top screen stops and nothing
        // is shown until a new launch clears background.
        if (top() != null && top().activity != null && shadowOf(top().activity).isTaskMovedToBack()) {
            ReflectionHelpers.setField(shadowOf(top().activity), "isTaskMovedToBack", false);
            pause(top());
            background = true;
        }
        // Walks down from the top so removals do not shift screens not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.activity != null && screen.activity.isFinishing()) {
                stack.remove(i);
                destroy(screen);
                // A result goes back only when a request code was given and the opener is still on
                // the stack with an activity.
                if (screen.requestCode >= 0 && stack.contains(screen.opener) && screen.opener.activity != null) {
                    shadowOf(screen.opener.activity).receiveResult(screen.intent,
                            shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
                }
                changed = true;
            }
        }
        Screen top = top();
        // The new top is resumed only if it is an activity that is not itself finishing and the
        // task is not in the background.
        if (top != null && !top.resumed && !background && top.activity != null && !top.activity.isFinishing()) {
            resume(top);
            changed = true;
        }
        return changed;
    }

    /**
     * As the system navigates up: finishes the screen; when the up intent's activity is below it,
     * the screens over that one close and it gets the intent; else the screen below comes forward.
     */
    private boolean up(Activity activity, Intent upIntent) {
        // The activity finishes in any case; only the screens below it, from the bottom up, are
        // searched for the up intent's class.
        activity.finish();
        for (Screen screen : stack) {
            if (screen.activity == activity) {
                break;
            }
            if (screen.activity != null && screen.activity.getClass().getName().equals(upIntent.getComponent().getClassName())) {
                // FLAG_ACTIVITY_CLEAR_TOP makes launch destroy the screens above the target;
                // unless the target reuses, it is recreated with the up intent.
                activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
        }
        // With no such screen below, finishScreens removes the finished activity and resumes the
        // screen under it.
        return false;
    }

    /** The permissions the system dialog on top asks for, or null. */
    private String[] permissions() {
        // A screen with neither activity nor page is a permission prompt only if its intent
        // carries the names extra; for other apps this gives null.
        Screen top = top();
        return top != null && top.activity == null && top.page == null
                ? top.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") : null;
    }

    private void permit(boolean allow) {
        String[] names = permissions();
        // Every asked permission gets the same answer; granting also grants them on the
        // application's shadow, and names and results go back as extras of a RESULT_OK result.
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(names);
        }
        close(top(), Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private void close(Screen screen, int resultCode, Intent data) {
        // The screen leaves the stack with no lifecycle calls; the opener gets the result now and
        // is resumed by the next finishScreens.
        stack.remove(screen);
        if (screen.requestCode >= 0 && screen.opener != null && screen.opener.activity != null) {
            shadowOf(screen.opener.activity).receiveResult(screen.intent, resultCode, data);
        }
    }

    private void pause(Screen screen) {
        // A screen paused under a prompt is already paused, so only stop is called; a resumed one
        // is paused, then stopped. The flags are cleared for any screen, with or without an
        // activity.
        if (screen != null && (screen.resumed || screen.paused) && screen.activity != null) {
            (screen.paused ? screen.controller : screen.controller.pause()).stop();
        }
        if (screen != null) {
            screen.resumed = false;
            screen.paused = false;
        }
    }

    /** Pauses the screen another comes over; one started with FLAG_ACTIVITY_NO_HISTORY closes, as the system does. */
    private void leave(Screen screen) {
        pause(screen);
        // A NO_HISTORY activity is removed and destroyed as soon as another screen covers it.
        if (screen != null && screen.activity != null && (screen.intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            stack.remove(screen);
            destroy(screen);
        }
    }

    private void resume(Screen screen) {
        // A paused screen only needs onResume; a stopped one goes through restart first.
        if (screen.activity != null) {
            (screen.paused ? screen.controller : screen.controller.restart()).resume();
        }
        screen.resumed = true;
        screen.paused = false;
    }

    private void destroy(Screen screen) {
        // Stopping first lets destroy run from the stopped state.
        pause(screen);
        if (screen.activity != null) {
            screen.controller.destroy();
        }
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // Commands that act on the app's own window go through this, so they fail while the top is a
    // browser, another app, or the task is in the background.
    private Activity activity() {
        if (top() == null || top().activity == null || background) {
            throw new IllegalStateException("no screen of the app is shown");
        }
        return top().activity;
    }

    // ---- the screen ----

    /** The windows of the top activity: its own, then its dialogs and popups. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Screen top = top();
        if (top == null || top.activity == null || background) {
            return roots;
        }
        roots.add(top.activity.getWindow().getDecorView());
        // The open windows are read from WindowManagerGlobal's mViews list by reflection and a
        // copy is iterated; the decor view comes first and the others in that list's order, so
        // find and back treat the last root as the topmost.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        for (View view : new ArrayList<>(views)) {
            // A window is kept only when shown and created from the top activity's context.
            if (!roots.contains(view) && view.isShown() && activityOf(view.getContext()) == top.activity) {
                roots.add(view);
            }
        }
        return roots;
    }

    private static Activity activityOf(Context context) {
        // Unwraps context wrappers, such as a dialog's themed context, down to the activity; a
        // chain that ends without one, like the application's, gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The screen, then the home screen's widgets and the notifications. */
    private void print() {
        // The app's screen comes first; an error while reading widgets or notifications is printed
        // below it.
        printScreen();
        try {
            for (Map.Entry<String, View> widget : device.widgets().entrySet()) {
                out.println(" -- " + widget.getKey() + ":");
                List<String> lines = new ArrayList<>();
                describe(widget.getValue(), null, lines);
                lines.forEach(out::println);
            }
            device.notifications().forEach(out::println);
        } catch (Exception e) {
            out.println("! " + e);
        }
    }

    private void printScreen() {
        Screen top = top();
        if (top == null) {
            out.println("== (no screen: the app has closed; open EmailListActivity starts it again)");
            return;
        }
        if (background) {
            out.println("== (no screen: the app has gone to the background; open EmailListActivity starts it again)");
            return;
        }
        // A screen without an activity prints as a browser page, a permission prompt with its two
        // answers, or another app, showing the intent inside EXTRA_INTENT when there is one.
        if (top.activity == null) {
            if (top.page != null) {
                out.println("== browser: " + top.page.url);
                printPage(top.page, "  ");
            } else if (permissions() != null) {
                out.println("== the system asks: allow " + String.join(", ", permissions()) + "?");
                out.println("  \"Allow\"\n  \"Don't allow\"");
            } else {
                Intent asked = top.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                out.println("== another app: " + (asked != null ? asked : top.intent) + " (pick PATH hands it a file; back returns)");
            }
            return;
        }
        out.println("== " + top.activity.getClass().getSimpleName());
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                out.println(" -- over it:");
            }
            List<String> lines = new ArrayList<>();
            describe(roots.get(i), null, lines);
            lines.forEach(out::println);
        }
        // The menu line is printed only when no dialog or popup is over the activity.
        if (roots.size() == 1) {
            List<String> items = new ArrayList<>();
            if (hasHome(top.activity)) {
                items.add("home");
            }
            Menu menu = menu(top.activity);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.add(menu.getItem(i).getTitle() + idSuffix(menu.getItem(i).getItemId()));
                }
            }
            out.println("  menu: " + String.join(", ", items));
        }
        // Comparing Robolectric's growing count with toasts prints each step's newest toast once.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** One line per shown text or control; the rows of a list one line each. */
    private void describe(View view, StringBuilder row, List<String> lines) {
        // a WebView shows nothing here, so it may have no size
        if (view instanceof WebView ? !view.isShown() : view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Inside a row, items are joined with " | ": a list row holding two texts prints as   -
        // "first" | "second"; outside rows each item is a line of its own.
        String item = item(view);
        if (item != null) {
            if (row != null) {
                row.append(row.length() > 0 ? " | " : "").append(item);
            } else {
                lines.add("  " + item);
            }
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            // Each child of an AdapterView or RecyclerView starts its own row; plain groups nested
            // inside add to the row they are in.
            boolean rows = group instanceof AdapterView || group instanceof RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                StringBuilder childRow = rows ? new StringBuilder() : row;
                describe(group.getChildAt(i), childRow, lines);
                if (rows && childRow.length() > 0) {
                    lines.add("  - " + childRow);
                }
            }
        }
    }

    private String item(View view) {
        String id = idSuffix(view.getId());
        if (view instanceof WebView) {
            // A page from the service prints its body text, a RichEditor its HTML as text, any
            // other WebView the text of its last data load; text is cut at 400 characters and
            // marked with "...".
            Page page = webPages.get(view);
            String text = page != null ? page.doc.body().text() : view instanceof RichEditor
                    ? Jsoup.parse(String.valueOf(((RichEditor) view).getHtml())).text() : webData((WebView) view);
            return "web" + id + ": " + (text.length() > 400 ? text.substring(0, 400) + "..." : text)
                    + (page != null ? fieldsOf(page) : "");
        }
        if (view instanceof WeekView) {
            return "week" + id + ":" + weekEvents((WeekView) view);
        }
        if (view instanceof EditText) {
            TextView edit = (TextView) view;
            // An EditText prints as [text] with its id, and its hint in parentheses while it is
            // empty.
            return "[" + edit.getText() + "]" + id + (edit.length() == 0 && edit.getHint() != null ? " (" + edit.getHint() + ")" : "");
        }
        // checkable views (compound buttons, checked rows and days) show their state, as a screen reader hears it; other selectable ones when selected
        AccessibilityNodeInfo info = view.createAccessibilityNodeInfo();
        String check = info.isCheckable() ? (info.isChecked() ? "(x) " : "( ) ") : info.isSelected() ? "(x) " : "";
        // A TextView with text prints quoted; a view without text prints only if it has an id and
        // can be clicked or long-clicked or is a CompoundButton. Null leaves a view unprinted, but
        // its children are still described.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            return check + "\"" + ((TextView) view).getText().toString().trim() + "\"" + id;
        }
        if (!id.isEmpty() && (view.isClickable() || view.isLongClickable() || view instanceof CompoundButton)) {
            return check + id.trim();
        }
        return null;
    }

    /** The week view's events on its shown days, as it places them: a line each with the day, the times and the title. */
    private static String weekEvents(WeekView view) {
        StringBuilder text = new StringBuilder();
        // visibleDays and eventsOn are called by reflection. Each shown day gets a header of
        // weekday, month and day of month, then its all-day events and then its timed ones, each
        // group sorted by start time; a timed event prints like  9:05 AM-10:00 AM "title"; and an
        // untitled one as (empty).
        int days = ReflectionHelpers.callInstanceMethod(view, "visibleDays");
        for (int i = 0; i < days; i++) {
            Calendar day = view.getFirstVisibleDay();
            day.add(Calendar.DATE, i);
            text.append(String.format(Locale.US, "\n    %ta %<tb %<te:", day));
            for (boolean allDay : new boolean[] {true, false}) {
                List<WeekViewEvent> events = ReflectionHelpers.callInstanceMethod(view, "eventsOn",
                        ReflectionHelpers.ClassParameter.from(Calendar.class, day), ReflectionHelpers.ClassParameter.from(boolean.class, allDay));
                events.sort((a, b) -> a.getStartTime().compareTo(b.getStartTime()));
                for (WeekViewEvent event : events) {
                    text.append(allDay ? " all day" : String.format(Locale.US, " %tl:%<tM %<Tp-%tl:%<tM %<Tp", event.getStartTime(), event.getEndTime()))
                            .append(event.getName() == null ? " (empty)" : " \"" + event.getName() + "\"").append(';');
                }
            }
        }
        return text.toString();
    }

    private String idSuffix(int id) {
        // NO_ID and 0 both mean no id, and an id with no resource entry also gives an empty
        // suffix; the leading space lets callers append the suffix directly.
        if (id == View.NO_ID || id == 0) {
            return "";
        }
        try {
            return " #" + app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean hasHome(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            // The home item counts only for an AppCompatActivity whose action bar is showing and
            // displays home as up.
            return bar != null && bar.isShowing() && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        }
        return false;
    }

    /** The options menu as the activity and its fragments build it. */
    private static Menu menu(Activity activity) {
        // A new menu is built on every call, so visibility follows the activity's state at that
        // moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    // ---- commands ----

    /** The shown view with that id ("#id" or "id"), text or description; the topmost window first, exact before partial matches; "T#N" the Nth. */
    private View find(String target) {
        // "Reply#2" gives key "Reply" and index 1; a leading # is dropped, so "#send" and "send"
        // both look up the id send. Pass 0 takes exact id, text or content-description matches,
        // pass 1 case-insensitive text containment, and pass 1 runs only when pass 0 found too
        // few.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(target);
        int index = nth.matches() ? Integer.parseInt(nth.group(2)) - 1 : 0;
        String key = nth.matches() ? nth.group(1) : target;
        key = key.startsWith("#") ? key.substring(1) : key;
        List<View> roots = roots();
        for (int pass = 0; pass < 2; pass++) {
            List<View> found = new ArrayList<>();
            // Windows are searched from the last root back, so dialogs and popups come before the
            // activity's window.
            for (int i = roots.size() - 1; i >= 0; i--) {
                find(roots.get(i), key, pass == 1, found);
            }
            if (found.size() > index) {
                return found.get(index);
            }
        }
        throw new IllegalArgumentException("nothing shown matches \"" + target + "\"");
    }

    private void find(View view, String key, boolean partial, List<View> found) {
        if (view instanceof WebView ? !view.isShown() : view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        String description = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        // A matching view is added without searching its children, so nested views with the same
        // text do not count twice.
        if (partial ? text.toLowerCase().contains(key.toLowerCase())
                : idSuffix(view.getId()).equals(" #" + key) || text.equals(key) || description.equals(key)) {
            found.add(view);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), key, partial, found);
            }
        }
    }

    /**
     * A finger on the middle of the view, held for the given time (real and the looper's, since the
     * app measures both), moved along (dx, dy) near the window's edge when given, then lifted.
     */
    private void touch(View view, int dx, int dy, long holdMillis) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        View root = view.getRootView();
        float x = rect.exactCenterX();
        float y = rect.exactCenterY();
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        // A down event that no view takes falls back to performClick, and no move or up is sent.
        if (!root.dispatchTouchEvent(event)) {
            view.performClick();
            return;
        }
        sleep(holdMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            // Ten moves step toward the window's edge at i/10.5 of the distance and stop short of
            // it: with a center x of 200 in a 1080-wide root, a right swipe ends at 200 + 880 ×
            // 10/10.5 ≈ 1038. Left and up aim at 0.
            x = rect.exactCenterX() + (dx < 0 ? -rect.exactCenterX() : dx * (root.getWidth() - rect.exactCenterX())) * i / 10.5f;
            y = rect.exactCenterY() + (dy < 0 ? -rect.exactCenterY() : dy * (root.getHeight() - rect.exactCenterY())) * i / 10.5f;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The finger lifts where the last move ended, or at the center when nothing moved.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void menu(String name) {
        // "home" goes to onMenuItemSelected as android.R.id.home; otherwise the first visible item
        // whose title matches ignoring case, or whose id matches with any # removed, is selected.
        Activity activity = activity();
        if (name.equals("home")) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
            return;
        }
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (name.equalsIgnoreCase(String.valueOf(item.getTitle()))
                    || idSuffix(item.getItemId()).equals(" #" + name.replace("#", "")))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item \"" + name + "\"");
    }

    /** The Back key on the topmost window: a dialog or popup, else the activity's (its onKeyDown, then onBackPressed). */
    private void back() {
        Screen top = top();
        // A browser page, prompt or other app closes with RESULT_CANCELED to its opener.
        if (top != null && top.activity == null) {
            close(top, Activity.RESULT_CANCELED, null);
            return;
        }
        activity(); // throws when no screen of the app is shown
        List<View> roots = roots();
        // Back goes to the last root, the topmost window.
        View root = roots.get(roots.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Scrolls the list or scroll view (the first shown one when none is named) to its end, or its top. */
    private void scroll(String arg) {
        // A trailing "up" scrolls to the start: "scroll Inbox up" scrolls what "Inbox" matches to
        // its top, and "scroll" alone scrolls the first scrollable view to its end.
        boolean up = arg.endsWith("up");
        String target = (up ? arg.substring(0, arg.length() - 2) : arg).trim();
        View view = target.isEmpty() ? null : find(target);
        // With no target, the first scrollable view found is used, the activity's window searched
        // first.
        for (View root : roots()) {
            view = view != null ? view : scrollable(root);
        }
        // A matched view that cannot scroll itself is replaced by its nearest ancestor that can.
        while (view != null && scrollable(view) != view) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Lists jump to their first or last position; scroll views use fullScroll.
            list.setSelection(up ? 0 : list.getCount() - 1);
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(up ? 0 : list.getAdapter().getItemCount() - 1);
        } else if (view instanceof ScrollView) {
            ((ScrollView) view).fullScroll(up ? View.FOCUS_UP : View.FOCUS_DOWN);
        } else if (view instanceof NestedScrollView) {
            ((NestedScrollView) view).fullScroll(up ? View.FOCUS_UP : View.FOCUS_DOWN);
        } else {
            throw new IllegalArgumentException("nothing to scroll");
        }
    }

    private static View scrollable(View view) {
        // Depth-first: a hidden view and its children are skipped, and the first visible list or
        // scroll view wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AdapterView || view instanceof RecyclerView || view instanceof ScrollView || view instanceof NestedScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void open(String arg) throws Exception {
        String[] parts = arg.split("\\s+", 2);
        // The first manifest activity whose name ends with "." and the given name is started with
        // FLAG_ACTIVITY_NEW_TASK, needed for a start from the application context.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("." + parts[0])) {
                Intent intent = new Intent().setClassName(app, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (Map.Entry<String, String> field : fields(parts.length > 1 ? parts[1] : "").entrySet()) {
                    String value = field.getValue();
                    // Values of up to nine digits, with an optional minus, become int extras and
                    // so cannot overflow; "true" and "false" become booleans, anything else a
                    // string. open X count=3 on=true name=a b gives 3, true and "a b".
                    if (value.matches("-?\\d{1,9}")) {
                        intent.putExtra(field.getKey(), Integer.parseInt(value));
                    } else if (value.equals("true") || value.equals("false")) {
                        intent.putExtra(field.getKey(), Boolean.parseBoolean(value));
                    } else {
                        intent.putExtra(field.getKey(), value);
                    }
                }
                app.startActivity(intent);
                return;
            }
        }
        throw new IllegalArgumentException("no activity " + parts[0] + " in the manifest");
    }

    /** "a=1 b=two words" as a=1, b=two words: a value runs to the next NAME=. */
    static Map<String, String> fields(String arg) {
        Map<String, String> fields = new LinkedHashMap<>();
        // A value runs lazily up to whitespace followed by another NAME= or the end, so values may
        // hold spaces; names are word characters, dots and dashes. A repeated name keeps its last
        // value, and the order given is kept.
        java.util.regex.Matcher field = java.util.regex.Pattern.compile("([\\w.-]+)=(.*?)(?=\\s+[\\w.-]+=|$)").matcher(arg.trim());
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        return fields;
    }

    // ---- web pages ----

    /**
     * Submits the form of the shown page with these fields. In the browser (a custom tab) a
     * redirect goes back to the screen that opened it, as the device hands the app its sign-in
     * link; a WebView gets the redirect through its client, and a page through onPageFinished.
     */
    private void web(Map<String, String> fields) {
        // The top screen's own page is used unless its activity shows WebViews holding service
        // pages; then the last such one found is taken.
        Screen top = top();
        WebView view = null;
        Page page = top.page;
        if (top.activity != null) {
            for (WebView shown : webPages.keySet()) {
                if (shown.isShown() && activityOf(shown.getContext()) == top.activity) {
                    view = shown;
                    page = webPages.get(shown);
                }
            }
        }
        // Only the first form counts; its named inputs give the defaults, and the command's fields
        // override or add to them.
        Element form = page == null ? null : page.doc.selectFirst("form");
        if (form == null) {
            throw new IllegalArgumentException("no form shown");
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Element input : form.select("input[name], textarea[name], select[name]")) {
            values.put(input.attr("name"), input.val());
        }
        values.putAll(fields);
        Page result = fetch(form.absUrl("action"), values);
        // In a WebView the answer goes through show, so a redirect reaches the client's
        // shouldOverrideUrlLoading.
        if (view != null) {
            show(view, result);
        } else if (result.location != null && top.opener != null) {
            // A browser that gets a redirect closes, and the opener receives the redirect through
            // onNewIntent; finishScreens then resumes it in the same step.
            stack.remove(top);
            Screen opener = top.opener;
            opener.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(result.location)));
        } else {
            // Otherwise the browser follows one redirect, or shows the answer itself.
            top.page = result.location != null ? fetch(result.location, null) : result;
        }
    }

    /** Finishes loading what the shown WebViews were asked to load: the stand-in's pages, or HTML given as data. */
    private boolean loadWebViews() {
        // Each shown WebView's last URL and last data load are compared with what was handled for
        // it before.
        boolean changed = false;
        for (View root : roots()) {
            for (WebView view : webViews(root, new ArrayList<>())) {
                ShadowWebView shadow = shadowOf(view);
                Object load = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL() : shadow.getLastLoadData();
                String url = shadow.getLastLoadedUrl();
                // A URL equal to the handled one plus "#" counts as the same page.
                if (url != null && !url.equals(webLoads.get(view)) && !url.equals(webLoads.get(view) + "#")) {
                    webLoads.put(view, url);
                    // http and https URLs are fetched from the service and shown; others only get
                    // onPageFinished.
                    if (url.startsWith("http")) {
                        show(view, fetch(url, null));
                    } else if (view.getWebViewClient() != null) {
                        // a local page (the rich editor's file:///android_asset/editor.html) finishes loading as on a device
                        view.getWebViewClient().onPageFinished(view, url);
                    }
                    changed = true;
                } else if (load != null && load != webLoads.get(view)) {
                    // A new data-load object finishes as about:blank, and no page is kept for it.
                    webLoads.put(view, load);
                    if (view.getWebViewClient() != null) {
                        view.getWebViewClient().onPageFinished(view, "about:blank");
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    private void show(WebView view, Page page) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A redirect is offered to the client first; if the client does not take it, loadUrl
        // records the address and the next loadWebViews fetches it.
        if (page.location != null) {
            if (client == null || !client.shouldOverrideUrlLoading(view, page.location)) {
                view.loadUrl(page.location);
            }
            return;
        }
        // webLoads records the page's address so loadWebViews does not fetch it again.
        webPages.put(view, page);
        webLoads.put(view, page.url);
        ShadowWebView shadow = shadowOf(view);
        // the page's address is the WebView's last request (a form's answer too), so no settle loads the first page again
        ReflectionHelpers.setField(shadow, "lastUrl", page.url);
        shadow.pushEntryToHistory(page.url);
        // Robolectric's WebView answers getTitle with this field: give it the page's title
        ReflectionHelpers.setField(shadow, "originalUrl", page.doc.title());
        // The client hears of the page only after the shadow reports its address and title.
        if (client != null) {
            client.onPageFinished(view, page.url);
        }
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        // Collects shown WebViews without looking inside them.
        if (view instanceof WebView && view.isShown()) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static String webData(WebView view) {
        // The text of the last loadDataWithBaseURL call, else of the last loadData call, else
        // empty.
        ShadowWebView shadow = shadowOf(view);
        String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : "";
        return Jsoup.parse(html).text();
    }

    private void printPage(Page page, String indent) {
        // One line: the quoted title, the body text and the form's fields.
        out.println(indent + "\"" + page.doc.title() + "\" " + page.doc.body().text() + fieldsOf(page));
    }

    private static String fieldsOf(Page page) {
        List<String> names = new ArrayList<>();
        for (Element input : page.doc.select("form input[name], form textarea[name], form select[name]")) {
            // Password inputs print with an empty value, as in  (form: emailAddress=value
            // password=); a page with no form fields adds nothing.
            names.add(input.attr("name") + "=" + (input.attr("type").equals("password") ? "" : input.val()));
        }
        return names.isEmpty() ? "" : "  (form: " + String.join(" ", names) + ")";
    }

    /** Gets a page of the stand-in, posting the fields when given; other hosts are not reached. */
    private Page fetch(String url, Map<String, String> fields) {
        Page page = new Page();
        page.url = url;
        try {
            // Only the host is compared, not scheme or port; a URL with no host throws here and
            // ends as an unloaded page.
            if (!Uri.parse(url).getHost().equals(Uri.parse(baseUrl).getHost())) {
                throw new IllegalArgumentException("only the stand-in's pages load here");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx answer keeps its Location for the caller.
            connection.setInstanceFollowRedirects(false);
            // as a WebView's loads, with the cookies the app set for the page's address
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (fields != null) {
                // The fields go in a UTF-8 form-urlencoded POST body with keys and values encoded:
                // a=1 and b=x y give a=1&b=x+y.
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Only 3xx statuses set location.
            page.location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bodies of status 400 and above come from the error stream, which can be null and
            // then gives an empty page.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (stream != null) {
                    stream.transferTo(bytes);
                }
            }
            page.doc = Jsoup.parse(bytes.toString(StandardCharsets.UTF_8), url);
        } catch (Exception e) {
            // Any failure, a refused host, a network error or a parse error, yields a page titled
            // "not loaded" with the exception's message as its body, so the screen shows the
            // failure instead of the command throwing.
            page.doc = Jsoup.parse("<title>not loaded</title><p>" + e.getMessage() + "</p>");
        }
        return page;
    }
}
