/*
 * Exercises account settings under Robolectric against a running mail service with one signed-in
 * account: the signature, the theme and the plan check. Each test goes from the list's menu
 * through the main settings screen to the account's own screen. started moves between screens as
 * the system would: it takes the intent the previous activity asked for, checks its class and
 * builds that activity from it. Dialogs are found by their fragment tag, and sent mail is looked
 * up in the service's store while holding the store's lock.
 */
package com.zalroria.boomerang;

import static com.zalroria.boomerang.TestSupport.texts;
import static com.zalroria.boomerang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailservice.MailService;
import mailservice.MailStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MailService service;
    private EmailListActivity list;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        TestSupport.signIn(service, TestSupport.GMAIL, AccountType.GMAIL);
        // the sign-in screens list the account among those signed in before
        Preferences.saveSignedInAddressforAuthenticationScreen(TestSupport.GMAIL);
        list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void signatureSavedInAccountSettingsEndsTheMailComposeSends() {
        SettingsAccountActivity account = openAccountSettings();
        account.findViewById(R.id.settings_account_signature).performClick();
        // The signature dialog is the AlertDialog of the fragment tagged Set signature.
        AlertDialog dialog = dialog(account, "Set signature");
        ((EditText) dialog.findViewById(R.id.settings_signature_text)).setText("Ava, on the train");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The account screen shows the saved signature without being reopened.
        assertEquals("Ava, on the train", ((TextView) account.findViewById(R.id.current_mobile_signature)).getText().toString());

        // the user lets compose read the contacts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(list).clickMenuItem(R.id.menu_compose);
        // Compose is started from the list the account screen came from, with its own intent.
        ComposeEmailActivity compose = TestSupport.compose(shadowOf(list).getNextStartedActivity());
        ((EditText) compose.findViewById(R.id.compose_to)).setText("ben@outlook.example,");
        ((EditText) compose.findViewById(R.id.compose_subject)).setText("Lunch tomorrow");
        compose.findViewById(R.id.compose_send).performClick();

        // The message is looked for in the service's store, not on the compose screen.
        MailStore.Message sent = waitForSent("Lunch tomorrow");
        // The signature may be in the plain text or in the HTML body, so both are searched
        // together.
        assertTrue(sent.text + sent.html, (sent.text + sent.html).contains("Ava, on the train"));
    }

    @Test
    public void themeIsKeptOnlyWhenConfirmed() {
        SettingsAccountActivity account = openAccountSettings();
        SettingsThemeActivity theme = openTheme(account);
        pickTheme(theme, "Wood");
        theme.findViewById(R.id.settings_account_theme_cancel).performClick();
        // Cancel finishes the theme screen and leaves the background on the blue default.
        assertTrue(theme.isFinishing());
        assertEquals(R.string.theme_thumbnail_blue, ThemeManager.getBackgroundStringId(TestSupport.GMAIL));

        theme = openTheme(account);
        pickTheme(theme, "Wood");
        theme.findViewById(R.id.settings_account_theme_confirm).performClick();
        assertTrue(theme.isFinishing());
        // the account screen and the list show it when they come back
        ImageView preview = Robolectric.buildActivity(SettingsAccountActivity.class, account.getIntent()).setup().get()
                .findViewById(R.id.settings_account_theme_preview);
        // getCreatedFromResId tells which drawable resource the preview image was loaded from.
        assertEquals(R.drawable.theme_thumbnail_wood, shadowOf(preview.getDrawable()).getCreatedFromResId());
        EmailListActivity again = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        // A newly built list paints its window background in the wood theme colour.
        assertEquals(ContextCompat.getColor(again, R.color.theme_wood_background),
                ((ColorDrawable) again.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void planCheckOffersTheUpgradeOnTheFreePlanAndNamesAPaidOne() {
        SettingsAccountActivity account = openAccountSettings();
        View upgrade = account.findViewById(R.id.layoutUpgradeToPro);
        TextView plan = account.findViewById(R.id.tvPlanType);
        upgrade.performClick();
        waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("EmailMeHowDialog") != null);
        // On the free plan, the tap opens the EmailMeHowDialog while the upgrade row stays visible
        // and the plan label stays hidden.
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(View.GONE, plan.getVisibility());
        ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("EmailMeHowDialog")).dismiss();

        // setPlan changes the account's plan on the service, so the next tap gets a paid plan
        // back.
        service.setPlan(TestSupport.GMAIL, "pro");
        upgrade.performClick();
        // The plan label appears only once the check has an answer, so the test waits for it.
        waitFor(() -> plan.getVisibility() == View.VISIBLE);
        assertEquals("Pro", plan.getText().toString());
        assertEquals(View.GONE, upgrade.getVisibility());
    }

    /** Settings from the list's menu, then the account's own settings. */
    private SettingsAccountActivity openAccountSettings() {
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        SettingsMainActivity main = started(list, SettingsMainActivity.class);
        ViewGroup accounts = main.findViewById(R.id.view_individual_accounts);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) accounts.getChildAt(i);
            if (texts(row).contains(TestSupport.GMAIL)) {
                // The account row's second child is the view that opens that account's settings.
                row.getChildAt(1).performClick();
                return started(main, SettingsAccountActivity.class);
            }
        }
        throw new AssertionError("no account row in " + texts(accounts));
    }

    private static SettingsThemeActivity openTheme(SettingsAccountActivity account) {
        account.findViewById(R.id.settings_account_theme).performClick();
        return started(account, SettingsThemeActivity.class);
    }

    private static void pickTheme(SettingsThemeActivity theme, String name) {
        GridView grid = theme.findViewById(R.id.settings_account_theme_list);
        grid.measure(0, 0);
        // The grid is laid out 1080 by 2000 so that its theme cells exist as children to search.
        grid.layout(0, 0, 1080, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                // Clicks the matching cell at its position, as a tap on that theme would.
                grid.performItemClick(grid.getChildAt(i), i, 0);
                return;
            }
        }
        throw new AssertionError("no theme " + name);
    }

    /** Starts the screen the activity asked for, as the system would. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent out of the queue, so each call sees the next
        // start request.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    private static AlertDialog dialog(SettingsAccountActivity activity, String tag) {
        waitFor(() -> true);
        // The dialog is read from its DialogFragment, which is found by the tag it was shown with.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private MailStore.Message waitForSent(String subject) {
        MailStore store = service.store();
        // A one-element array lets the lambda store the match, since a captured local must be
        // effectively final.
        MailStore.Message[] found = new MailStore.Message[1];
        waitFor(() -> {
            // The account's messages are walked while holding the store's lock, the same lock
            // MailSteps takes to read them.
            synchronized (store) {
                for (MailStore.Message m : store.account(TestSupport.GMAIL).messages) {
                    // Only a message labelled \Sent counts; if several match, the last one found
                    // is kept.
                    if (subject.equals(m.subject) && m.labels.contains("\\Sent")) {
                        found[0] = m;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
