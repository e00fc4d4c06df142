/*
 * Drives the home-screen widgets end to end under Robolectric, against a MailService started for
 * each test and a Gmail account signed in on a freshly reset database. Each test creates a widget
 * through the shadow AppWidgetManager, opens that widget's configure activity with its id, fills
 * the fields and clicks confirm. build then checks the activity's result and runs the
 * UpdateService start that the activity asked for. The tests then read either the widget's root
 * view or, for the list, the rows from a RemoteViewsFactory that UpdateService hands out. Where a
 * result can lag, the tests poll with waitFor instead of asserting once.
 */
package com.zalroria.boomerang.widget;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.TestSupport;
import com.zalroria.boomerang.storage.database.EmailDatabase;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailservice.MailService;

/**
 * Home-screen widgets of the Gmail account: each is added on the launcher, set up on its configure
 * screen, and then built by UpdateService from the mail the app keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private MailService service;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // A fresh service for each test; tearDown stops it, so tests don't share its state.
        service = TestSupport.startService();
        // the app's database stays open from test to test here
        EmailDatabase.resetDatabase();
        // The sign-in comes after the reset, so the account it stores is not cleared by it.
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        Preferences.saveSignedInAddressforAuthenticationScreen(TestSupport.GMAIL);
        // The shadow lets the tests create widget ids and read the views built for them without a
        // launcher.
        widgets = shadowOf(AppWidgetManager.getInstance(App.getContext()));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void fullWidgetListsTheAccountsUnreadInboxThreads() {
        int id = widgets.createWidget(WidgetProviderFull.class, R.layout.widget_full);
        WidgetConfigFull config = Robolectric.buildActivity(WidgetConfigFull.class, configure(id)).setup().get();
        ((Spinner) config.findViewById(R.id.max_email_spinner)).setSelection(1);
        // The click flips the switch from its default before confirm reads it.
        config.findViewById(R.id.display_unread_switch).performClick();
        config.findViewById(R.id.widget_full_config_confirm).performClick();
        build(config);

        assertEquals(TestSupport.GMAIL, ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_full_account)).getText().toString());
        List<List<String>> rows = rows(id, 3);
        // The subject is the third text of the first row but the fourth of the later rows, so
        // those rows show their texts in another number or order.
        assertEquals(Arrays.asList("Lunch on Friday?", "Re: Quarterly report draft", "Re: Team offsite agenda"),
                Arrays.asList(rows.get(0).get(2), rows.get(1).get(3), rows.get(2).get(3)));
    }

    @Test
    public void unreadOnlyWidgetDropsAThreadOnceItIsRead() {
        int id = widgets.createWidget(WidgetProviderFull.class, R.layout.widget_full);
        WidgetConfigFull config = Robolectric.buildActivity(WidgetConfigFull.class, configure(id)).setup().get();
        config.findViewById(R.id.display_unread_switch).performClick();
        config.findViewById(R.id.widget_full_config_confirm).performClick();
        build(config);
        // Kept so that the same factory can be asked again after the read, as the launcher would
        // do.
        RemoteViewsService.RemoteViewsFactory rows = factory(id, 3);

        // "Lunch on Friday?" is read, as showing it in its thread does
        Locator.getStorageFacade(TestSupport.GMAIL).markAsReadThread("thr103");
        // an inbox fetch begun before the read can land after it, so the widget refetches once the
        // server has the read
        waitFor(() -> service.store().thread(service.store().account(TestSupport.GMAIL), "thr103").stream().allMatch(m -> m.seen));
        // Without this second fetch, a stale inbox result could still list the thread as unread.
        UpdateService.refreshWidgetsFromServer();
        // Each poll calls onDataSetChanged, because the factory reloads only then; the count falls
        // from 3 to 2 once thr103 leaves.
        waitFor(() -> {
            rows.onDataSetChanged();
            return rows.getCount() == 2;
        });
    }

    @Test
    public void launcherWidgetCountsTheUnreadInboxThreads() {
        int id = widgets.createWidget(WidgetProviderLauncher.class, R.layout.widget_launcher);
        WidgetConfigLauncher config = Robolectric.buildActivity(WidgetConfigLauncher.class, configure(id)).setup().get();
        ((EditText) config.findViewById(R.id.inbox_name)).setText("Ava");
        config.findViewById(R.id.widget_launcher_config_confirm).performClick();
        build(config);

        View launcher = widgets.getViewFor(id);
        assertEquals("Ava", ((TextView) launcher.findViewById(R.id.widget_launcher_name)).getText().toString());
        // new mail fetched in the background updates the count
        UpdateService.refreshWidgetsFromServer();
        // The view is looked up again after the refresh and not reused from before it.
        TextView count = widgets.getViewFor(id).findViewById(R.id.widget_launcher_count);
        // The count stays hidden until the refresh shows it; 3 matches the three unread threads
        // that the full widget lists.
        waitFor(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("3", count.getText().toString());
    }

    @Test
    public void launcherWithoutANameIsRefused() {
        int id = widgets.createWidget(WidgetProviderLauncher.class, R.layout.widget_launcher);
        WidgetConfigLauncher config = Robolectric.buildActivity(WidgetConfigLauncher.class, configure(id)).setup().get();
        config.findViewById(R.id.widget_launcher_config_confirm).performClick();
        // Runs the main-thread work posted by the click, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.getContext().getString(R.string.widget_error_blank_config), ShadowToast.getTextOfLatestToast());
        // A refused setup cancels and starts no UpdateService, so no widget is built.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertNull(shadowOf(config).getNextStartedService());
    }

    private static Intent configure(int widgetId) {
        // Carries only the widget id, which is what both configure activities are given here.
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    /** Runs the UpdateService start the configure screen asked for. */
    private static void build(Activity config) {
        // Checked first: without an OK result there would be no started service to run.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Intent started = shadowOf(config).getNextStartedService();
        // Creates the service with the exact intent the activity started, then delivers it as
        // start id 1 with no flags, as the system would.
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        // Lets the main-thread work the service posted, such as widget updates, run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list rows' factory, as the launcher binds it for the widget, once it has the rows. */
    private static RemoteViewsService.RemoteViewsFactory factory(int widgetId, int count) {
        // A separately set-up UpdateService acts as host for the list factory, as the launcher
        // binds it.
        UpdateService host = Robolectric.setupService(UpdateService.class);
        RemoteViewsService.RemoteViewsFactory rows = host.onGetViewFactory(
                new Intent(App.getContext(), UpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // onCreate must come before onDataSetChanged, following the RemoteViewsFactory lifecycle.
        rows.onCreate();
        // Polls until the row count matches the expected number, reloading on each poll.
        waitFor(() -> {
            rows.onDataSetChanged();
            return rows.getCount() == count;
        });
        return rows;
    }

    /** The texts of each list row the widget shows. */
    private static List<List<String>> rows(int widgetId, int count) {
        RemoteViewsService.RemoteViewsFactory rows = factory(widgetId, count);
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's RemoteViews is applied into a throwaway FrameLayout to inflate real
            // views, whose texts are then read.
            out.add(texts(rows.getViewAt(i).apply(App.getContext(), new FrameLayout(App.getContext()))));
        }
        return out;
    }
}
