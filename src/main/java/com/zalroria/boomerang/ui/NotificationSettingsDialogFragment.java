/*
 * Shows a per-account notification settings dialog. onCreateDialog loads the account's saved type,
 * sound, vibrate, light and per-message flags from Preferences and wires a three-tab selector, an
 * enable switch and checkboxes. On Save it sends the chosen type to the server through the
 * account's StorageFacade and writes the changed local flags straight away. The tab listener and
 * the Save handler share the notificationType field, so the tab selected when Save is pressed is
 * the type that gets registered. The sound row opens a second dialog, built from a cursor of
 * device sounds, that previews and saves a sound and updates the label kept in fragLayout. The
 * host activity hears through NotificationDialogListener when a server request finishes and when
 * the dialog is dismissed.
 */
package com.zalroria.boomerang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.gcm.NotificationChannelHelper;
import com.zalroria.boomerang.gcm.NotificationsManager;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.CosmeticUtil;
import com.zalroria.boomerang.util.Enums;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * Fragment to show settings options for notifications.
 */
public class NotificationSettingsDialogFragment extends DialogFragment {

    /**
     * Callbacks to the hosting activity.
     */
    public interface NotificationDialogListener {

        /**
         * Called from onDismiss on every dismissal, whether by Save, Cancel or the back key.
         */
        void enableButton();
        /**
         * Called after the server answers a Save with a non-null result, on success or on error; a
         * successful switch to the None type returns early and does not call it.
         */
        void onFinishNotificationDialog();
    }

    /**
     * The fragment manager finds the fragment by this tag.
     */
    public static final String TAG = "NotificationSettingsDialogFragment";

    /**
     * Type the Save handler registers: read from Preferences, defaulted to AllOn when no branch
     * matches, and overwritten by every tab selection.
     */
    private Enums.NotificationType notificationType;
    /**
     * Holds the main settings dialog until showSoundDialog runs and reassigns it to the sound
     * picker, whose back-key handler then cancels through this field.
     */
    private AlertDialog dialog;
    /**
     * Kept as a field so the sound picker can update the current-sound label after the main dialog
     * has been built.
     */
    private View fragLayout;
    /**
     * Account address from the "address" argument; it keys every Preferences read and write, the
     * storage facade and the channel id.
     */
    private String emailAddress;
    /**
     * Host activity cast to the callback interface; it stays null if there was no activity when
     * the dialog was created, and every use checks for null.
     */
    private NotificationDialogListener listener;

    /**
     * Requests cloud messaging registration in the background when needed, since both the switch
     * check and Save depend on having a registration id.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register for notifications.
        Locator.getCloudMessagingRegistration().backgroundRegisterIfNeccessary();
        App.getTracker().sendView("Notification Settings Dialog");
    }

    /**
     * Builds the dialog from the account's stored settings and wires all controls. The arguments
     * must carry an "address" string, and the host activity must implement
     * NotificationDialogListener or the cast throws ClassCastException.
     */
    @SuppressWarnings("RedundantCast")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        emailAddress = arguments.getString("address");

        Activity activity = new WeakReference<Activity>(getActivity()).get();
        if (activity != null) {
            listener = (NotificationDialogListener) activity;
        }

        // Get the existing settings.
        notificationType = Preferences.getNotificationType(emailAddress);

        // Inflate the view for the dialog.
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        fragLayout = inflater.inflate(R.layout.fragment_notification_settings, null);
        // The application context, not the activity, is used for the ringtone title lookups below.
        final Context context = App.getContext();

        // Initialize each element.
        TextView notificationText = fragLayout.findViewById(R.id.text_notification_switch);
        final CompoundButton notificationSwitch = fragLayout.findViewById(R.id.notification_settings_switch);
        final RelativeLayout soundLayout = fragLayout.findViewById(R.id.text_sound);
        final CheckBox vibrateBox = fragLayout.findViewById(R.id.settings_notification_vibrate);
        CheckBox lightBox = fragLayout.findViewById(R.id.settings_notification_light);
        CheckBox notifyEachNewMessage =
                fragLayout.findViewById(R.id.settings_notification_each_message);
        RelativeLayout launchNotificationChannel =
                fragLayout.findViewById(R.id.launch_notification_channel_relative_lyt);
        TextView launchNotificationChannelIcon =
                fragLayout.findViewById(R.id.launch_notification_channel_icon);

        // Change the fonts.
        Fonts.makeRegular((TextView) fragLayout.findViewById(R.id.notification_settings_sound));
        Fonts.makeRegular((TextView) fragLayout.findViewById(R.id.text_sound_current));
        Fonts.makeRegular((TextView) fragLayout.findViewById(R.id.text_vibrate));
        Fonts.makeRegular((TextView) fragLayout.findViewById(R.id.text_light));
        Fonts.makeRegular((TextView) fragLayout.findViewById(R.id.text_each_new_message));
        Fonts.makeRegular((TextView) fragLayout.findViewById(R.id.launch_notification_channel));

        final TabLayout notificationTabLayout =
                fragLayout.findViewById(R.id.notificationTabLayout);
        // Styles tab 0 before any selection is made; after that the listener restyles whichever
        // tab becomes selected.
        CosmeticUtil.setBackgroundForTab(0,
                getResources(), notificationTabLayout, false, "NotificationSettingsDialogFragment");

        // Tabs: 0 = all on, 1 = none, 2 = priority only.
        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            // Maps the tab position to the type Save will send and updates the caption. None
            // disables the channel launcher and the per-message checkbox, while AllOn and Priority
            // enable them again. Positions other than 0, 1 and 2 change nothing.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                CosmeticUtil.setBackgroundForTab(tab.getPosition(), getResources(),
                        notificationTabLayout, true, "NotificationSettingsDialogFragment");
                if (tab.getPosition() == 0) {
                    notificationType = Enums.NotificationType.AllOn;
                    notificationText.setText(getString(R.string.get_notified));
                    launchNotificationChannel.setEnabled(true);
                    launchNotificationChannelIcon.setEnabled(true);
                    notifyEachNewMessage.setEnabled(true);
                } else if (tab.getPosition() == 1) {
                    notificationType = Enums.NotificationType.None;
                    notificationText.setText(getString(R.string.no_notification));
                    launchNotificationChannel.setEnabled(false);
                    launchNotificationChannelIcon.setEnabled(false);
                    notifyEachNewMessage.setEnabled(false);
                } else if (tab.getPosition() == 2) {
                    notificationType = Enums.NotificationType.Priority;
                    notificationText.setText(getString(R.string.only_get_notified));
                    launchNotificationChannel.setEnabled(true);
                    launchNotificationChannelIcon.setEnabled(true);
                    notifyEachNewMessage.setEnabled(true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };

        // Added before the saved tab is selected below, so selecting tab 1 or 2 runs onTabSelected
        // and applies its enable state as well as its caption.
        notificationTabLayout.addOnTabSelectedListener(tabSelectedListener);

        // If tab 0 is already selected, selectTab reports a reselection, which the listener
        // ignores, so each branch sets the caption itself instead of relying on the listener.
        if (notificationType == Enums.NotificationType.AllOn) {
            notificationText.setText(getString(R.string.get_notified));
            notificationTabLayout.selectTab(notificationTabLayout.getTabAt(0));
        } else if (notificationType == Enums.NotificationType.None) {
            notificationText.setText(getString(R.string.no_notification));
            notificationTabLayout.selectTab(notificationTabLayout.getTabAt(1));
        } else if (notificationType == Enums.NotificationType.Priority) {
            notificationText.setText(getString(R.string.only_get_notified));
            notificationTabLayout.selectTab(notificationTabLayout.getTabAt(2));
        } else {
            // Nothing stored yet: the first tab, "All", starts selected and is what Save sends.
            notificationType = Enums.NotificationType.AllOn;
        }

        // If Oreo, hide vibrate, sound, and light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, sound, vibration and light are set on the notification channel, so
            // these rows are hidden and the channel launcher is shown in their place.
            fragLayout.findViewById(R.id.text_vibrate_relative_lyt).setVisibility(View.GONE);
            soundLayout.setVisibility(View.GONE);
            fragLayout.findViewById(R.id.text_light_relative_lyt).setVisibility(View.GONE);
        } else {
            // If not Oreo, hide the launch button.
            launchNotificationChannel.setVisibility(View.GONE);
        }

        // Load the old settings.
        if (Preferences.checkIfNotificationsAreOn(emailAddress)) {
            // The switch starts unchecked. When notifications are off but the type is AllOn or
            // Priority, the detail controls are still left enabled.
            notificationSwitch.setChecked(true);
        } else {
            // If the notification setting is set to none, disable everything but the toggle/switch.
            if (notificationType == Enums.NotificationType.None) {
                soundLayout.setEnabled(false);
                vibrateBox.setEnabled(false);
                lightBox.setEnabled(false);
                notifyEachNewMessage.setEnabled(false);
                launchNotificationChannel.setEnabled(false);
                launchNotificationChannelIcon.setEnabled(false);
            }
        }

        // Setup listeners for the toggle/switch.
        notificationSwitch.setOnClickListener(view -> {
            // isChecked already reflects the click. canEnableNotifications runs only when
            // switching on; if it fails, the switch is forced back off and every detail control is
            // disabled. Save never reads the switch and sends the tab-driven notificationType
            // instead.
            if (notificationSwitch.isChecked() && canEnableNotifications()) {
                soundLayout.setEnabled(true);
                vibrateBox.setEnabled(true);
                lightBox.setEnabled(true);
                notifyEachNewMessage.setEnabled(true);
                launchNotificationChannel.setEnabled(true);
                launchNotificationChannelIcon.setEnabled(true);
            } else {
                notificationSwitch.setChecked(false);
                soundLayout.setEnabled(false);
                vibrateBox.setEnabled(false);
                lightBox.setEnabled(false);
                notifyEachNewMessage.setEnabled(false);
                launchNotificationChannel.setEnabled(false);
                launchNotificationChannelIcon.setEnabled(false);
            }
        });

        // Setup the sound textview.
        Uri notificationSound = Preferences.getNotificationSound(emailAddress);
        final TextView soundCurrentText = fragLayout.findViewById(R.id.text_sound_current);
        // The label defaults to the none text and is replaced only when the stored URI resolves to
        // a ringtone.
        soundCurrentText.setText(R.string.notification_settings_sound_none);
        if (notificationSound != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, notificationSound);
            if (ringtone != null) {
                soundCurrentText.setText(ringtone.getTitle(context));
            }
        }

        // Setup the checkboxes.
        final boolean settingVibrate = Preferences.getVibratePreference(emailAddress);
        // Boxes are only ever checked here, so a false preference leaves a box as the layout
        // defines it. The loaded values are also the baseline that Save compares against.
        if (settingVibrate) {
            vibrateBox.setChecked(true);
        }

        final boolean settingLight = Preferences.getLightPreference(emailAddress);
        if (settingLight) {
            lightBox.setChecked(true);
        }

        final boolean settingNotifyEachMailInThread =
                Preferences.getNotifyEachEmailPreference(emailAddress);
        if (settingNotifyEachMailInThread) {
            notifyEachNewMessage.setChecked(true);
        }

        // If the launch button is shown, open the channel settings on click.
        if (launchNotificationChannel.getVisibility() == View.VISIBLE) {
            // The launcher is visible only from Oreo on, which the channel settings intent needs;
            // the intent opens the channel whose id NotificationChannelHelper derives from this
            // account.
            launchNotificationChannel.setOnClickListener(view -> {
                // Go to the app settings.
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, App.getContext().getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                        NotificationChannelHelper.getChannelId(emailAddress));
                startActivity(intent);
            });
        }

        // Set the click listener for the notification sound dialog.
        soundLayout.setOnClickListener(view -> {
            // Opens the sound picker, which saves its choice on its own and refreshes the label in
            // fragLayout.
            showSoundDialog();
            App.getTracker().sendEvent("Account settings",
                "Click notification sound settings");
        });

        // Show title and the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(
                getActivity(), ThemeManager.getDialogTheme()))
                        .setView(fragLayout)
                        .setPositiveButton(R.string.save,
                                (dialogInterface, i) -> {
                                    // Checkbox states are read when Save is pressed; the local
                                    // preferences below are written from them whatever happens to
                                    // the server request.
                                    final boolean vibrate = vibrateBox.isChecked();
                                    final boolean light = lightBox.isChecked();
                                    final boolean notifyEachMailInThread = notifyEachNewMessage.isChecked();

                                    // Based on the values the user has set, we should call the API
                                    // to save the settings on the server, so that we receive push
                                    // notifications when desired.
                                    String registrationId =
                                            Locator.getCloudMessagingRegistration().getRegistrationId();
                                    StorageFacade storageFacade = Locator.getStorageFacade(emailAddress);
                                    // Without a registration id, no server call is made and only
                                    // the error toast and event are sent; the local vibrate, light
                                    // and per-message preferences are still saved below.
                                    if (TextUtils.isEmpty(registrationId)) {
                                        InAppNotification.showToast(R.string.error_notifications_unspecified);
                                        App.getTracker().sendEvent(
                                                "Notification settings",
                                                "Turned on error");
                                    } else {
                                        // Save the changes.
                                        storageFacade.registerNotifications(notificationType,
                                                requestResult -> {
                                            // A null result is ignored entirely, including the
                                            // listener call.
                                            if (requestResult != null) {
                                                if (!requestResult.hasError()) {
                                        // The type is stored locally only after the server accepts
                                        // it, so a failed request leaves the previous type in
                                        // Preferences.
                                        Preferences.saveNotificationType(notificationType, emailAddress);
                                        App.getTracker().sendEvent("Notification settings",
                                                "Saved changes");

                                        // If notifications were disabled, then reflect that in the settings.
                                        if (notificationType == Enums.NotificationType.None) {
                                            Preferences.setNotifications(emailAddress, false);
                                            App.getTracker().sendEvent("Notification settings",
                                                    "Turned off notifications");
                                            InAppNotification.showToast(R.string.settings_notifications_unreg_worked);
                                            // Returning here skips the onFinishNotificationDialog
                                            // call below.
                                            return;
                                        } else {
                                            if (notificationType == Enums.NotificationType.AllOn) {
                                            InAppNotification.showToast(R.string.settings_notifications_reg_worked);
                                        } else if (notificationType == Enums.NotificationType.Priority) {
                                            InAppNotification.showToast(R.string.priority_settings_notifications_reg_worked);
                                        }

                                        // Save the notification info for this account.
                                        Preferences.setNotifications(emailAddress, true);
                                        // For AllOn or Priority, the account is marked on,
                                        // background fetch is enabled for the registration id, and
                                        // NotificationsManager applies this account's settings.
                                        Preferences.setBackgroundFetchStatus(registrationId, true);
                                        NotificationsManager.setNotificationSettings(emailAddress);
                                        App.getTracker().sendEvent("Notification settings",
                                                        "Turned on notifications");
                                                }
                                            } else {
                                                // A result with an error shows that error and leaves
                                                // the stored type and on/off flag unchanged.
                                                InAppNotification.showError(R.string.error_notifications_register,
                                                        requestResult.getError());
                                            }
                                            if (listener != null) {
                                                listener.onFinishNotificationDialog();
                                            }
                                        }
                                    });
                                }

                                // Save the local notification preferences.
                                if (settingVibrate != vibrate) {
                                    // Each local preference is written and tracked only when it
                                    // differs from the value loaded when the dialog opened. From
                                    // Oreo on, the hidden vibrate and light boxes keep their
                                    // loaded state, so nothing is written for them.
                                    Preferences.saveVibratePreference(emailAddress, vibrate);
                                    // For example, unchecked at load and checked at Save gives the
                                    // event text "Enabled vibrate".
                                    String toggled = (vibrate ? "Enabled" : "Disabled") + " vibrate";
                                    App.getTracker().sendEvent(
                                            "Notification settings", toggled);
                                }

                                if (settingLight != light) {
                                    Preferences.saveLightPreference(emailAddress, light);
                                    String enabledLight = (light ? "Enabled" : "Disabled") + " light";
                                    App.getTracker().sendEvent(
                                            "Notification settings", enabledLight);
                                }

                                if (settingNotifyEachMailInThread != notifyEachMailInThread) {
                                    Preferences.saveNotifyEachEmailPreference(
                                            emailAddress, notifyEachMailInThread);
                                    String enabledNotifyEach = (notifyEachMailInThread ? "Enabled" : "Disabled") +
                                            " for new messages";
                                    App.getTracker().sendEvent(
                                            "Notification settings", enabledNotifyEach);
                                }
                                dialogInterface.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    App.getTracker().sendEvent("Notification settings",
                            "Cancelled changes");
                });

        // Change the fonts.
        Fonts.makeLight((TextView)fragLayout.findViewById(R.id.notification_settings_title));

        // Create alert dialog.
        dialog = builder.create();

        // Show the dialog.
        dialog.show();
        return dialog;
    }

    /**
     * Shows a single-choice list with the none row plus the device sounds and previews each tapped
     * entry through one MediaPlayer, which every exit path releases. Select saves the checked
     * entry's URI, or null for none, and refreshes the main dialog's label. Afterwards the dialog
     * field points at this picker.
     */
    private void showSoundDialog() {
        Context context = App.getContext();
        // Show the notification sound cursor dialog.
        final MediaPlayer player = new MediaPlayer();
        final Cursor alarmsCursor = createRingtoneCursor();
        // Gives -1 when no sound is stored or no row matches, which leaves no item checked.
        // Indices line up with alarmsCursor because both cursors come from createRingtoneCursor
        // with the none row at position 0.
        int selectedIdx = getRingtoneCursorIdx(Preferences.getNotificationSound(emailAddress));

         AlertDialog.Builder builder = new AlertDialog.Builder(
                 new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()))
                    .setTitle("Notification Sound")
                    .setSingleChoiceItems(alarmsCursor, selectedIdx, alarmsCursor.getColumnName(1),
                            (dialogInterface, i) -> {
                                // Position 0 is the none row, so tapping it selects without
                                // playing anything.
                                if (i <= 0) {
                                    // Don't play anything for the "none" ringtone
                                    return;
                                }
                                alarmsCursor.moveToPosition(i);
                                String ringtoneUri = alarmsCursor.getString(2) + "/" +
                                        alarmsCursor.getInt(0);
                                // reset returns the player to the idle state that setDataSource
                                // requires, so tapping another entry replaces the preview that is
                                // playing.
                                player.reset();
                                try {
                                    Uri ringToneUri = Uri.parse(ringtoneUri);
                                    player.setDataSource(App.getContext(), ringToneUri);
                                    player.prepare();
                                    player.start();
                                } catch (Exception e) {
                                    // A sound that fails to load or play is only reported to the
                                    // tracker; the list selection still stands.
                                    App.getTracker().sendException(e.getMessage(), e, false);
                                }
                                App.getTracker().sendEvent("Notification sound settings",
                                        "Play Sound");
                    })
                    .setPositiveButton(R.string.select, (dialogInterface, i) -> {
                        player.reset();
                        player.release();
                        ListView locationListView =
                                (ListView)((AlertDialog) dialogInterface).getListView();
                        // Uses the list's checked position rather than the last tap, which is -1
                        // when nothing is checked.
                        int which = locationListView.getCheckedItemPosition();
                        // Looked up in the main dialog's layout, so the settings dialog shows the
                        // new choice at once.
                        TextView soundCurrentText = fragLayout.findViewById(R.id.text_sound_current);
                        soundCurrentText.setText(R.string.notification_settings_sound_none);
                        Uri ringToneUri = null;
                        // Only positions above 0 are real sounds; position 0 (none) and -1 both
                        // save a null sound.
                        if (which > 0) {
                            alarmsCursor.moveToPosition(which);
                            ringToneUri = Uri.parse(alarmsCursor.getString(2) + "/" +
                                    alarmsCursor.getInt(0));
                            if (ringToneUri != null) {
                                Ringtone ringtone = RingtoneManager.getRingtone(context, ringToneUri);
                                if (ringtone != null) {
                                    soundCurrentText.setText(ringtone.getTitle(context));
                                }
                            }
                        }
                        // Saved at once, whether or not the main dialog is later saved or
                        // cancelled.
                        Preferences.saveNotificationSound(emailAddress, ringToneUri);
                        // Dismiss the dialog.
                        dialogInterface.dismiss();

                        String soundEnabledOrDisabled =
                                (ringToneUri != null ?
                                        "Enabled" : "Disabled") + " for new messages";
                        App.getTracker().sendEvent("Notification settings",
                                soundEnabledOrDisabled);
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        // Stops any preview and frees the player; the cancel that follows also
                        // runs the cancel listener, which calls release again.
                        player.reset();
                        player.release();
                        dialogInterface.cancel();
                        App.getTracker().sendEvent(
                                "Notification sound settings",
                                "Cancelled changes");
                    })
                    .setOnCancelListener(dialogInterface -> player.release())
                    .setOnKeyListener((dialogInterface, i, keyEvent) -> {
                        // Handles back here and returns true to consume it. dialog is the field,
                        // which by now points at this picker, so the picker is cancelled and not
                        // the settings dialog.
                        if (i == KeyEvent.KEYCODE_BACK) {
                            player.reset();
                            player.release();
                            dialog.cancel();
                            App.getTracker().sendEvent("Notification sound settings",
                                    "Cancelled changes -- back button");
                            return true;
                        }
                        return false;
                    });

        // Overwrites the field that held the main settings dialog.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs three checks in order: network, Play services, then registration id. It stops at the
     * first failure, each failure shows its own dialog, and true means all three passed.
     */
    private boolean canEnableNotifications() {
        if (!Network.isOnline()) {
            showError(R.string.error_no_internet);
            return false;
        }

        if (!checkPlayServices()) {
            return false;
        }

        // If the registration id is not available, then notifications aren't supported for this
        // device.
        if (TextUtils.isEmpty(
                Locator.getCloudMessagingRegistration().getRegistrationId())) {
            showError(R.string.error_notifications_not_supported);
            return false;
        }

        return true;
    }

    /**
     * Plain message dialog whose OK button only closes it.
     */
    private void showError(int errorMessage) {
        // Create a generic dialog to show the error.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()));
        builder.setMessage(App.getContext().getText(errorMessage))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does not, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * @return False if there was an error, true otherwise.
     */
    private boolean checkPlayServices() {
        // A failure the user can fix gets the Play services resolution dialog, and any other
        // failure gets the generic unsupported message; either way the result is false.
        int resultCode =
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(
                        resultCode,
                        getActivity(),
                        9000).show();
                App.getTracker().sendEvent("Notification settings",
                        "Asked user to install GCM");
            } else {
                showError(R.string.error_notifications_not_supported);
                App.getTracker().sendEvent("Notification settings",
                        "Showed notifications unsupported error");
            }
            return false;
        }
        return true;
    }

    /**
     * Rebuilds each row's URI the same way the picker does and returns the first matching
     * position, counting the none row as 0. Returns -1 for a null URI or when no row matches.
     */
    private int getRingtoneCursorIdx(Uri uri) {
        if (uri == null) {
            return -1;
        }
        Cursor cursor = createRingtoneCursor();
        while(cursor.moveToNext()){
            String alarmUriString = cursor.getString(2) + "/" +
                    cursor.getInt(0);
            Uri alarmUri = Uri.parse(alarmUriString);
            if (uri.equals(alarmUri)) {
                return cursor.getPosition();
            }
        }
        return -1;
    }

    /**
     * Builds an in-memory cursor with columns _id, title and uri. Row 0 is the none entry with id
     * -1 and an empty uri, followed by every sound RingtoneManager lists for TYPE_ALL. Copying the
     * rows lets the RingtoneManager cursor be closed before returning.
     */
    private Cursor createRingtoneCursor() {
        RingtoneManager manager = new RingtoneManager(App.getContext());
        manager.setType(RingtoneManager.TYPE_ALL);
        String disabledTitle =
                App.getContext().getString(R.string.notification_settings_sound_none);
        MatrixCursor cursors = new MatrixCursor(new String[]{"_id", "title", "uri"});
        // The none row puts each real sound one position after its RingtoneManager index, which is
        // why position 0 means no sound.
        cursors.addRow(new String[]{"-1", disabledTitle, ""});
        Cursor ringTones = manager.getCursor();
        // Columns 0, 1 and 2 of the RingtoneManager cursor are its id, title and base URI. An
        // empty cursor leaves only the none row.
        ringTones.moveToFirst();
        while(!ringTones.isAfterLast()){
            String idStr = ringTones.getString(0);
            String title = ringTones.getString(1);
            String uri = ringTones.getString(2);
            cursors.addRow(new String[]{idStr, title, uri});
            ringTones.moveToNext();
        }
        ringTones.close();
        return cursors;
    }

    /**
     * Tells the host on every dismissal, cancel included, before the fragment's own dismiss
     * handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.enableButton();
        }
        super.onDismiss(dialog);
    }
}
