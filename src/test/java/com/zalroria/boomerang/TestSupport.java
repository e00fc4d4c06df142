package com.zalroria.boomerang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mailservice.MailService;

/**
 * Test helper: runs the mail service stand-in, signs accounts in the way the sign-in screens
 * store them, and waits for the app's background requests.
 */
public final class TestSupport {
    public static final String GMAIL = "ava@gmail.example";
    public static final String OUTLOOK = "ben@outlook.example";
    public static final String EXCHANGE = "cara@exchange.example";

    private TestSupport() {
    }

    /**
     * Starts a freshly seeded stand-in and points the app at it. The app's database outlives a
     * test in the shared sandbox, so it starts empty too.
     */
    public static MailService startService() throws Exception {
        EmailDatabase.resetDatabase();
        MailService service = new MailService();
        System.setProperty(MailService.SERVER_PROPERTY, service.start());
        return service;
    }

    public static void signIn(MailService service, String address, AccountType type) {
        Preferences.saveAccountType(address, type);
        Preferences.writeAuthenticationTokenToStorage(address, service.store().account(address).token);
        Preferences.saveCurrentAddress(address);
        // past the first start, whose tutorial the sign-in tests meet
        Preferences.saveTutorialStatus(true);
    }

    /**
     * Starts compose with the intent and waits, as a user does, until its recipient fields take
     * addresses: they hold them back until the account's contacts have loaded.
     */
    public static ComposeEmailActivity compose(Intent intent) {
        assertEquals(ComposeEmailActivity.class.getName(), intent.getComponent().getClassName());
        ComposeEmailActivity compose = Robolectric.buildActivity(ComposeEmailActivity.class, intent).setup().get();
        waitForContacts();
        return compose;
    }

    /**
     * Waits for the account's contacts to load: recipient fields (compose's, the calendar's guests)
     * take addresses only then.
     */
    public static void waitForContacts() {
        boolean[] loaded = new boolean[1];
        Locator.getEmailContactsManager().getLoadedContacts(contacts -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /** Runs the main looper until the condition holds, waiting for network threads in between. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the shown TextViews below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
