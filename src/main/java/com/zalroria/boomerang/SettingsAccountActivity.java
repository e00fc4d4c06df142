/*
 * Shows and edits the settings of the one mail account whose address arrives in the launching
 * intent under "address". onCreate loads stored values into the views and wires each row to a
 * dialog fragment, a switch written back to Preferences, or another activity. The
 * background-fetch, archive-folder and send-as rows appear only when AccountCapabilities allows
 * them for this address. Dialogs report back through the two listener interfaces: the archive
 * callback refreshes the folder label, and the notification callback re-enables its button and may
 * turn background fetch on. Send-as rows are inflated one per EmailAddress and kept in sendAsMap,
 * so that checking one default can uncheck the rest.
 */
package com.zalroria.boomerang;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.ui.AddSendAsDialogFragment;
import com.zalroria.boomerang.ui.ArchiveFolderDialogFragment;
import com.zalroria.boomerang.ui.BoomerangSettingsDialogFragment;
import com.zalroria.boomerang.ui.EditNameDialogFragment;
import com.zalroria.boomerang.ui.EmailMeHowDialog;
import com.zalroria.boomerang.ui.MobileSignatureDialogFragment;
import com.zalroria.boomerang.ui.NotificationSettingsDialogFragment;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.TypefaceSpan;
import com.zalroria.boomerang.util.AccountCapabilities;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.zalroria.boomerang.util.SubscriptionChecker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the archive-folder and notification dialog listeners so those fragments can call back
 * into this activity once the user has finished with them.
 */
public class SettingsAccountActivity extends AppCompatActivity implements
        ArchiveFolderDialogFragment.ArchiveFolderDialogListener,
        NotificationSettingsDialogFragment.NotificationDialogListener {

    /**
     * Key for every Preferences read and write on this screen. It is set first thing in onCreate,
     * so onStart and all listeners can rely on it.
     */
    private String address;

    /**
     * Disabled while the notification dialog is open and re-enabled by onFinishNotificationDialog
     * or enableButton, so a second dialog cannot be opened on top of the first.
     */
    private Button notificationSettings;
    /**
     * Maps a send-as address to its inflated row. A repeated address replaces the earlier entry,
     * leaving only the last row for that address reachable here.
     */
    private final Map<String, View> sendAsMap = new HashMap<>();

    private TextView tvPlanType;
    private LinearLayout layoutUpgradeToPro;
    private ProgressBar progressBar;

    /**
     * Runs after onCreate and again on every return to this screen, for example back from
     * SettingsThemeActivity, so the background, tint and theme preview pick up a theme changed
     * elsewhere.
     */
    @Override
    protected void onStart() {
        super.onStart();

        getWindow().setBackgroundDrawableResource(ThemeManager.getCurrentBackground());

        findViewById(R.id.layoutUpgradeToPro).setBackgroundTintList(
                ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        final ImageView themePreview = findViewById(R.id.settings_account_theme_preview);
        themePreview.setImageResource(ThemeManager.getBackgroundPreviewResId(address));

        App.getTracker().sendView("Account settings");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transition_slide_in_up, R.anim.transition_slide_out_back);
        setContentView(R.layout.activity_settings_account);

        // Requires extras holding "address". With no extras, getExtras() returns null and this
        // call throws a NullPointerException.
        address = getIntent().getExtras().getString("address");
        final AccountCapabilities accountCapabilities = new AccountCapabilities(address);

        final TextView addressView = findViewById(R.id.settings_account_address_text);
        addressView.setText(address.toUpperCase(Locale.getDefault()));
        Fonts.makeRegular(addressView);

        final TextView mobileSignatureView = findViewById(R.id.current_mobile_signature);
        // Replaces each CR or LF with one space so the signature fits on one line. For example,
        // "Hi\r\nBob" becomes "Hi  Bob" with two spaces.
        mobileSignatureView.setText(Preferences.getMobileSignature(address).replaceAll("(\\r|\\n)", " "));
        Fonts.makeRegular(mobileSignatureView);

        final TextView displayNameView = findViewById(R.id.current_name);
        displayNameView.setText(Preferences.getName(address).replaceAll("(\\r|\\n)", " "));
        Fonts.makeRegular(displayNameView);

        tvPlanType = findViewById(R.id.tvPlanType);
        layoutUpgradeToPro = findViewById(R.id.layoutUpgradeToPro);

        layoutUpgradeToPro.setBackgroundTintList(
                ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor()));

        progressBar = findViewById(R.id.progressBar);

        // Uses the locally stored plan. Pro, Premium and Personal show their name. Any other plan
        // shows the upgrade row, which asks the server again on click.
        Enums.PlanType planType = Preferences.getPlanType(address);

        if (planType == Enums.PlanType.Pro || planType == Enums.PlanType.Premium || planType == Enums.PlanType.Personal) {
            tvPlanType.setText(getCapitalizePlanType(planType.rawValue));
        } else {
            // Shows the upgrade row and hides the plan label until a paid plan is confirmed.
            enableOptions(true);

            layoutUpgradeToPro.setOnClickListener(view -> {

                showProgressBar();

                // Hides the progress bar whatever the result. A null plan leaves the rest of the
                // screen as it was.
                SubscriptionChecker.checkPlan(address, planType1 -> {
                    if (planType1 != null) {
                        if (planType1 == Enums.PlanType.Pro || planType1 == Enums.PlanType.Premium || planType1 == Enums.PlanType.Personal) {

                            tvPlanType.setText(getCapitalizePlanType(planType1.rawValue));
                            // The server reports a paid plan, so the plan label replaces the
                            // upgrade row.
                            enableOptions(false);

                        } else {

                            // Still not a paid plan, so the user is pointed to upgrading another
                            // way.
                            new EmailMeHowDialog(address, getString(R.string.upgrade_your_boomerang_in_our_desktop)).show(getSupportFragmentManager(), "EmailMeHowDialog");
                        }
                    }

                    hideProgressBar();
                });
            });
        }

        // Reused for several rows. Each listener keeps the lambda it was given, so later
        // reassignments do not change earlier buttons.
        View.OnClickListener clickHandler;

        clickHandler = v -> {
            final Bundle args = new Bundle();
            args.putString("address", address);
            final EditNameDialogFragment dialog = new EditNameDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "Set display name");
            App.getTracker().sendEvent("Account settings", "Click change name");
        };

        final Button displayName = findViewById(R.id.settings_account_name);
        displayName.setOnClickListener(clickHandler);
        displayNameView.setOnClickListener(clickHandler);
        Fonts.makeRegular(displayName);
        Fonts.makeRegular(displayNameView);

        clickHandler = v -> {
            final Bundle args = new Bundle();
            args.putString("address", address);
            final MobileSignatureDialogFragment dialog = new MobileSignatureDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "Set signature");
            App.getTracker().sendEvent("Account settings", "Click change signature");
        };

        final Button signature = findViewById(R.id.settings_account_signature);
        signature.setOnClickListener(clickHandler);
        mobileSignatureView.setOnClickListener(clickHandler);
        Fonts.makeRegular(signature);
        Fonts.makeRegular(mobileSignatureView);

        LinearLayout notificationsLinearLyt = findViewById(R.id.settings_account_notification_linear_lyt);
        notificationsLinearLyt.setVisibility(View.VISIBLE);
        notificationSettings = findViewById(R.id.settings_account_notification);
        notificationSettings.setOnClickListener(v -> {
            final Bundle args = new Bundle();
            args.putString("address", address);
            final NotificationSettingsDialogFragment dialog = new NotificationSettingsDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), getString(R.string.notification_settings_title));
            App.getTracker().sendEvent("Account settings", "Click notification settings");
            // Stays off until the dialog calls onFinishNotificationDialog or enableButton.
            notificationSettings.setEnabled(false);
        });
        Fonts.makeRegular(notificationSettings);

        if (accountCapabilities.canSeparateNotificationsAndBackgroundFetch()) {
            LinearLayout bgNotLinearLayt = findViewById(R.id.settings_account_background_fetch_linear_lyt);
            bgNotLinearLayt.setVisibility(View.VISIBLE);

            final CompoundButton bgSwitch = findViewById(R.id.settings_account_background_switch);
            // Set before the listener is attached, so restoring the saved state does not trigger a
            // server call.
            if (Preferences.getBackgroundFetchStatus(address)) {
                bgSwitch.setChecked(true);
            }

            bgSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                // Fetch cannot be turned off while notifications are on. Setting the switch back
                // to true runs this listener again with b true, and that pass only saves true,
                // because notifications are on and the server call is skipped.
                if (!b && Preferences.checkIfNotificationsAreOn(address)) {
                    bgSwitch.setChecked(true);
                    InAppNotification.showToast(getString(R.string.background_fetch_with_notifications_explanation));
                } else {
                    final String registrationId = Locator.getCloudMessagingRegistration().getRegistrationId();
                    final StorageFacade storageFacade = Locator.getStorageFacade();
                    // When notifications are already on, only the preference is saved and the
                    // server is not called.
                    if (b) {
                        if (!Preferences.checkIfNotificationsAreOn(address)) {
                            storageFacade.enableBackgroundFetchOnBoomerangServer(registrationId, address, true);
                        }
                    } else {
                        storageFacade.disableBackgroundFetchOnBoomerangServer(registrationId, address, true);
                    }
                    Preferences.setBackgroundFetchStatus(address, b);
                }
            });

            final Button backgroundFetch = findViewById(R.id.settings_account_background_fetch);
            // performClick toggles the switch, so the row button goes through the same listener
            // and server logic.
            backgroundFetch.setOnClickListener(v -> bgSwitch.performClick());

            // Called after the listener is attached, so forcing the switch on here also saves the
            // preference.
            enableBackgroundFetchIfNecessary();
        }

        LinearLayout threadLabelsLinearLyt = findViewById(R.id.settings_account_thread_labels_linear_lyt);
        threadLabelsLinearLyt.setVisibility(View.VISIBLE);
        final CompoundButton threadLabelsSwitch = findViewById(R.id.settings_account_thread_labels_switch);

        // Restored before the listener exists, so the initial state is not written back or
        // tracked.
        if (Preferences.getThreadLabelsStatus(address)) {
            threadLabelsSwitch.setChecked(true);
        }

        threadLabelsSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            Preferences.setThreadLabelsStatus(address, b);
            App.getTracker().sendEvent("View labels in threadview", String.valueOf(b));
        });

        Button threadLabels = findViewById(R.id.settings_account_thread_labels);
        threadLabels.setOnClickListener(v -> threadLabelsSwitch.performClick());

        clickHandler = v -> {
            final Bundle args = new Bundle();
            args.putString("address", address);
            final BoomerangSettingsDialogFragment dialog = new BoomerangSettingsDialogFragment();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), getString(R.string.boomerang_settings));
            App.getTracker().sendEvent("Account settings", "Click boomerang settings");
        };

        final Button boomerangSettings = findViewById(R.id.settings_account_boomerang);
        boomerangSettings.setOnClickListener(clickHandler);
        Fonts.makeRegular(boomerangSettings);

        // The archive folder row is shown only for accounts whose capabilities allow it.
        // onFinishArchiveDialog later updates the label set here.
        if (accountCapabilities.canSpecifyArchiveFolder()) {
            LinearLayout archiveFolderLinearLayt;
            archiveFolderLinearLayt = findViewById(R.id.settings_account_archive_folder_linear_lyt);
            archiveFolderLinearLayt.setVisibility(View.VISIBLE);

            final TextView currentArchiveFolderView = findViewById(R.id.current_archive_folder);
            final Button archiveFolderButton = findViewById(R.id.settings_account_archive_folder);
            currentArchiveFolderView.setText(Preferences.getArchiveFolder(address)
                    .replaceAll("(\\r|\\n)", " "));

            clickHandler = v -> {
                final Bundle args = new Bundle();
                args.putString("address", address);
                final ArchiveFolderDialogFragment dialog = new ArchiveFolderDialogFragment();
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), getString(R.string.settings_archive_folder));
                App.getTracker().sendEvent("Account settings", "Click archive folder");
            };

            archiveFolderButton.setOnClickListener(clickHandler);
            currentArchiveFolderView.setOnClickListener(clickHandler);
            Fonts.makeRegular(archiveFolderButton);
            Fonts.makeRegular(currentArchiveFolderView);
        }

        final Button theme = findViewById(R.id.settings_account_theme);
        final ImageView themePreview = findViewById(R.id.settings_account_theme_preview);

        // Opening the theme screen leads back through onStart, which refreshes the preview image
        // when the user returns.
        clickHandler = v -> {
            final Intent intent = new Intent(getApplicationContext(), SettingsThemeActivity.class);
            intent.putExtra("address", address);
            startActivity(intent);
            App.getTracker().sendEvent("Account settings", "Click theme settings");
        };

        theme.setOnClickListener(clickHandler);
        themePreview.setOnClickListener(clickHandler);
        Fonts.makeRegular(theme);


        if (accountCapabilities.canUseSendAs()) {
            final RelativeLayout relativeLayout = findViewById(R.id.settings_sendas_relative_lyt);
            relativeLayout.setVisibility(View.VISIBLE);

            View.OnClickListener sendAsAddClickListener = v -> {
                final Bundle args = new Bundle();
                // The add dialog reads the account under the key "email", not "address" as the
                // other dialogs do.
                args.putString("email", address);
                final AddSendAsDialogFragment dialog = new AddSendAsDialogFragment();
                dialog.setListener(new AddSendAsDialogFragment.OnAddSendAsOption() {
                    @Override
                    public void onCancel() {
                        //nothing to do when dialog is cancelled
                    }

                    @Override
                    public void onAddedSendAsOption(EmailAddress entry) {
                        // Adds a row only for the new entry. Existing rows are left as they are.
                        addSendAsUi(entry);
                    }
                });
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "somshet");
                App.getTracker().sendEvent("Account settings", "Click add send-as");
            };
            final TextView sendAsAdd = findViewById(R.id.settings_sendas_add_text);
            sendAsAdd.setOnClickListener(sendAsAddClickListener);
            findViewById(R.id.settings_sendas_add_icon).setOnClickListener(sendAsAddClickListener);
            Fonts.makeRegular(sendAsAdd);
            Fonts.makeRegular((TextView) findViewById(R.id.settings_sendas_title));

            // Builds one row per stored send-as option and fills sendAsMap, which
            // toggleDefaultSendAs depends on.
            for (EmailAddress e : Preferences.getSendAsOptions(address)) {
                addSendAsUi(e);
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString(getString(R.string.title_activity_settings_account));
        // Applies the Lato-Light typeface to the whole title, from index 0 to its length.
        s.setSpan(new TypefaceSpan("Lato-Light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        initUnreadView();
    }

    /**
     * Sets the stored value before attaching the listener, so loading it does not save it again or
     * send a tracking event.
     */
    private void initUnreadView() {
        final CompoundButton unreadViewSwitch = findViewById(R.id.settings_account_unred_view_switch);
        unreadViewSwitch.setChecked(Preferences.getUnreadViewStatus(address));

        unreadViewSwitch.setOnCheckedChangeListener((compoundButton, value) -> {
            Preferences.setUnreadViewStatus(address, value);
            App.getTracker().sendEvent("View Unread view", String.valueOf(value));
        });
    }

    /**
     * Upper-cases the first character in the default locale and keeps the rest, so "pro" becomes
     * "Pro". An empty string throws, because substring(0, 1) needs at least one character.
     */
    private String getCapitalizePlanType(String planType) {
        return planType.substring(0, 1).toUpperCase() + planType.substring(1);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * true shows the upgrade row and hides the plan label, and false does the reverse, so exactly
     * one of the two is visible.
     */
    private void enableOptions(boolean enable) {
        if (enable) {
            layoutUpgradeToPro.setVisibility(View.VISIBLE);
            tvPlanType.setVisibility(View.GONE);
        } else {
            layoutUpgradeToPro.setVisibility(View.GONE);
            tvPlanType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one send-as row without a parent and appends it to the options list. It is used
     * both for stored options at startup and for entries returned by the add dialog.
     */
    public void addSendAsUi(final EmailAddress add) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View sendAsOption = layoutInflater.inflate(R.layout.settings_sendas_option, null);

        final TextView email = sendAsOption.findViewById(R.id.settings_sendas_option_email_text);
        final TextView name = sendAsOption.findViewById(R.id.settings_sendas_option_name_text);
        final TextView remove = sendAsOption.findViewById(R.id.settings_sendas_option_remove_text);
        final CheckBox setDefault = sendAsOption.findViewById(R.id.settings_sendas_option_set_default);

        Fonts.makeRegular(email);
        Fonts.makeRegular(name);
        Fonts.makeRegular(remove);
        Fonts.makeRegular((TextView) sendAsOption.findViewById(R.id.settings_sendas_option_email_icon));
        Fonts.makeRegular((TextView) sendAsOption.findViewById(R.id.settings_sendas_option_name_icon));

        final String safeAddress = add.getAddress();
        final String safeName = add.getName();

        email.setText(safeAddress);
        name.setText(safeName);

        sendAsMap.put(safeAddress, sendAsOption);

        // The box is checked before its listener is attached, so restoring the default does not
        // run toggleDefaultSendAs.
        if (Preferences.getSendAsDefault(address).equals(add.getAddress())) {
            setDefault.setChecked(true);
        }

        // Removes the row from the layout, the map and the stored options, so the three stay in
        // step.
        remove.setOnClickListener(v -> {
            ((LinearLayout) findViewById(R.id.settings_sendas_options)).removeView(sendAsOption);
            sendAsMap.remove(safeAddress);
            // delete from preferences
            Preferences.removeSendAsOption(address, add);
            App.getTracker().sendEvent("Account settings", "Removed send-as");
        });

        // Order matters when checking. toggleDefaultSendAs unchecks the other boxes first, and
        // each one that was checked fires its own listener with false, which clears the default.
        // Only after that is this address saved as the default. Boxes that were already unchecked
        // fire nothing.
        setDefault.setOnCheckedChangeListener((compoundButton, value) -> {
            if (!value) {
                // "delete" default from preferences
                Preferences.setSendAsDefault(address, null);
                App.getTracker().sendEvent("Account settings", "Remove default send-as");
            } else {
                // uncheck all the other options
                toggleDefaultSendAs(add.getAddress());
                // set this one as default in preferences
                Preferences.setSendAsDefault(address, add.getAddress());
                App.getTracker().sendEvent("Account settings", "Set default send-as");
            }
        });

        ((LinearLayout) findViewById(R.id.settings_sendas_options)).addView(sendAsOption);
    }

    /**
     * Plays the reverse of the open animation set in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
    }

    /**
     * The action-bar up arrow closes the screen with the same animation as Back. Other items go to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.transition_slide_in_back, R.anim.transition_slide_down_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for the soft keyboard to stay hidden, which covers keyboards left open by the
     * text-entry dialogs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The folder label is flattened the same way as in onCreate, so a folder name with line breaks
     * shows on one line.
     */
    @Override
    public void onFinishArchiveDialog(String folder) {
        final TextView currentArchiveFolderView = findViewById(R.id.current_archive_folder);
        currentArchiveFolderView.setText(folder.replaceAll("(\\r|\\n)", " "));

        final String toastText = getString(R.string.settings_archive_folder_saved);
        Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
    }

    /**
     * The notification setting may have just been turned on, so background fetch is checked and
     * forced on if needed.
     */
    @Override
    public void onFinishNotificationDialog() {
        notificationSettings.setEnabled(true);
        enableBackgroundFetchIfNecessary();
    }

    /**
     * Re-enables the notification button without checking background fetch.
     */
    @Override
    public void enableButton() {
        notificationSettings.setEnabled(true);
    }

    /**
     * Builds new capabilities because the onCreate instance is local. When the switch is off while
     * notifications are on, setChecked(true) goes through the switch listener, which saves the
     * preference.
     */
    private void enableBackgroundFetchIfNecessary() {

        if (new AccountCapabilities(address).canSeparateNotificationsAndBackgroundFetch()) {
            CompoundButton bgSwitch = findViewById(R.id.settings_account_background_switch);
            if (Preferences.checkIfNotificationsAreOn(address) && !bgSwitch.isChecked()) {
                bgSwitch.setChecked(true);
            }
        }
    }

    /**
     * Walks the stored options and unchecks every row except add. It requires each stored address
     * to have a row in sendAsMap. Unchecking a row that was checked fires its listener, which
     * clears the stored default.
     */
    public void toggleDefaultSendAs(String add) {
        for (EmailAddress e : Preferences.getSendAsOptions(address)) {
            if (!e.getAddress().equals(add)) {
                View view = sendAsMap.get(e.getAddress());
                CheckBox isDefault = view.findViewById(R.id.settings_sendas_option_set_default);
                isDefault.setChecked(false);
            }
        }
    }
}
