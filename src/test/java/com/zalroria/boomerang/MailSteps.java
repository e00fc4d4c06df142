package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.wasabeef.richeditor.RichEditor;
import mailservice.MailService;
import mailservice.MailStore;

/**
 * What a user does on the list, thread and compose screens, for the compose and scheduling tests,
 * and what then reaches the mail service stand-in (messages it did not hold at the start).
 */
final class MailSteps {
    private final MailService service;
    private final Set<String> seeded = new HashSet<>();
    EmailListActivity list;

    MailSteps(MailService service) {
        this.service = service;
        for (MailStore.Account account : service.store().accounts()) {
            account.messages.forEach(m -> seeded.add(m.id));
        }
    }

    EmailListActivity openList() {
        list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        return list;
    }

    /** Starts compose the way the list's compose button does. */
    ComposeEmailActivity openCompose() {
        openList();
        shadowOf(list).clickMenuItem(R.id.menu_compose);
        return TestSupport.compose(shadowOf(list).getNextStartedActivity());
    }

    /** Opens the thread of the list row showing the subject. */
    EmailThreadActivity openThread(String subject) {
        openList();
        return Robolectric.buildActivity(EmailThreadActivity.class, tapRow(subject)).setup().get();
    }

    /** Picks the thread menu item once the thread has loaded and the menu takes actions. */
    static void clickThreadMenu(EmailThreadActivity thread, int id) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shadowOf(thread).clickMenuItem(id);
            return shadowOf(thread).peekNextStartedActivity() != null;
        });
    }

    /** Picks the label in the list's drawer. */
    void showLabel(String title) {
        ListView drawer = list.findViewById(R.id.email_list_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(drawer.getAdapter().getItem(i).toString())) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no label " + title);
    }

    /**
     * Taps the list row showing the subject and returns the screen it starts. The tap is made
     * again while the list is still being refilled under it.
     */
    Intent tapRow(String subject) {
        waitFor(() -> {
            View row = row(subject);
            if (row != null) {
                long down = SystemClock.uptimeMillis();
                long start = System.currentTimeMillis();
                row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
                waitFor(() -> System.currentTimeMillis() - start >= 20);
                row.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 10, 10, 0));
            }
            return shadowOf(list).peekNextStartedActivity() != null;
        });
        return shadowOf(list).getNextStartedActivity();
    }

    /** The row showing the subject, once the rows' sliders have parked off screen. */
    private View row(String subject) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView rows = list.findViewById(R.id.email_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(subject)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Types before what the editor holds: its script reports each change with the whole body
     * through its callback URL, so the test hands it the same.
     */
    static void typeBody(Activity activity, String html) {
        RichEditor editor = activity.findViewById(R.id.compose_body2);
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor,
                "re-callback://" + Uri.encode(html + editor.getHtml()));
    }

    static String lastDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the label of the account holds a new message with the subject. */
    MailStore.Message waitForMessage(MailStore.Account account, String label, String subject) {
        List<MailStore.Message> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            service.store().byLabel(account, label).stream().filter(m -> subject.equals(m.subject) && !seeded.contains(m.id)).forEach(found::add);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Waits until the account holds a new message with the subject, in a label or not. */
    MailStore.Message waitForNew(MailStore.Account account, String subject) {
        List<MailStore.Message> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            synchronized (service.store()) {
                account.messages.stream().filter(m -> subject.equals(m.subject) && !seeded.contains(m.id)).forEach(found::add);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    boolean onlySeeded(MailStore.Account account) {
        synchronized (service.store()) {
            return account.messages.stream().allMatch(m -> seeded.contains(m.id));
        }
    }
}
