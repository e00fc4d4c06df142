/*
 * Shows a settings dialog for one account's Boomerang options in two stages: a loading dialog is
 * built and shown at once, the preferences are fetched asynchronously, and when they arrive a
 * second dialog with four checkboxes replaces the first. The checkboxes write straight into the
 * fetched preferences object held in a field. Only the Save button of the second dialog persists
 * that object under the same address. Toggles, saves and cancels each send an analytics event.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.BoomerangPreferences;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

public class BoomerangSettingsDialogFragment extends DialogFragment {
    private BoomerangPreferences currPreferences;
    /**
     * Points first to the loading dialog and later to the settings dialog. The callback reads the
     * old value before replacing it.
     */
    private AlertDialog dialog;
    private String emailAddress;

    @Override
    public void onStart() {
        super.onStart();
        // Send analytics data
        App.getTracker().sendView("Boomerang Settings Dialog");
    }

    /**
     * Builds and shows the loading dialog itself, then starts the preferences request. The field
     * is assigned before the request starts, so the callback finds a non-null loading dialog to
     * dismiss even if it runs at once.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get account address from fragment arguments
        emailAddress = getArguments().getString("address");

        // Create loading view
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_boomerang_loading, null);
        // Set up alertdialog builder
        final Context themedContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());

        // No preferences have been fetched at this stage, so Save here only dismisses, just like
        // Cancel apart from the cancel callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext)
            .setView(view)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        // Set fonts
        TextView title = view.findViewById(R.id.boomerang_settings_title);
        Fonts.makeLight(title);
        TextView prompt = view.findViewById(R.id.boomerang_settings_prompt);
        Fonts.makeRegular(prompt);
        TextView loading = view.findViewById(R.id.boomerang_settings_loading);
        Fonts.makeRegular(loading);

        // Create and show dialog
        dialog = builder.create();
        dialog.show();

        // Get boomerang preferences
        Preferences.getBoomerangPreferences(emailAddress, new BoomerangPreferencesCallback());

        return dialog;
    }

    /**
     * Receives the fetched preferences and rebuilds the dialog around them. The same object is
     * kept in currPreferences, so later checkbox changes edit it in place until Save writes it
     * out.
     */
    private class BoomerangPreferencesCallback implements AsyncResult<BoomerangPreferences> {
        @Override
        public void onResult(BoomerangPreferences result) {
            currPreferences = result;

            // Create settings view
            if (getActivity() == null) return;
            // The result is stored before the attached-activity check, so a detached fragment
            // keeps the preferences but shows no settings dialog and leaves the loading dialog as
            // it is.
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_boomerang_settings, null);
            // Set up checkboxes in settings
            final CheckBox unreadCheckBox = view.findViewById(R.id.settings_boomerang_unread);
            final CheckBox topOfInboxCheckBox = view.findViewById(R.id.settings_boomerang_top_of_inbox);
            final CheckBox labeledCheckBox = view.findViewById(R.id.settings_boomerang_labeled);
            final CheckBox starredCheckBox = view.findViewById(R.id.settings_boomerang_starred);

            // Reflect current settings
            unreadCheckBox.setChecked(result.unread);
            // Initial states are set before any listener is attached, so loading them neither
            // changes currPreferences nor sends analytics events.
            starredCheckBox.setChecked(result.starred);
            topOfInboxCheckBox.setChecked(result.topInbox);
            labeledCheckBox.setChecked(result.labelled);

            // Set fonts
            TextView prompt = view.findViewById(R.id.boomerang_settings_prompt);
            Fonts.makeRegular(prompt);
            TextView unread = view.findViewById(R.id.text_unread);
            Fonts.makeRegular(unread);
            TextView starred = view.findViewById(R.id.text_starred);
            Fonts.makeRegular(starred);
            TextView top = view.findViewById(R.id.text_top);
            Fonts.makeRegular(top);
            TextView label = view.findViewById(R.id.text_label);
            Fonts.makeRegular(label);

            final CheckBox[] checkBoxes = {unreadCheckBox, starredCheckBox, topOfInboxCheckBox, labeledCheckBox};

            // One listener is attached per box, and each identifies its box by identity against
            // the four final locals. For example, unticking the starred box sets starred to false
            // and sends "Disabled star messages".
            for (CheckBox checkBox : checkBoxes) {

            	// Set checkbox listener
                checkBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            String action = "Enabled";
                            if (!isChecked) {
                                action = "Disabled";
                            }

                            if (buttonView == unreadCheckBox) {
                                currPreferences.unread = isChecked;
                                App.getTracker().sendEvent("Boomerang Settings", action + " mark as read");
                            } else if (buttonView == starredCheckBox) {
                                currPreferences.starred = isChecked;
                                App.getTracker().sendEvent("Boomerang Settings", action + " star messages");
                            } else if (buttonView == topOfInboxCheckBox) {
                                currPreferences.topInbox = isChecked;
                                App.getTracker().sendEvent("Boomerang Settings", action + " 'At the top of inbox'");
                            } else if (buttonView == labeledCheckBox) {
                                currPreferences.labelled = isChecked;
                                App.getTracker().sendEvent("Boomerang Settings", action + " boomerang label");
                            }
                        }
                    }
                );
            }

            // Set up alertdialog builder
            final Context themedContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());

            final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only this button persists anything. Cancel leaves the stored settings
                        // alone, even though currPreferences may already have been changed in
                        // memory.
                        Preferences.saveBoomerangPreferences(emailAddress, currPreferences);
                        dialog.dismiss();
                        App.getTracker().sendEvent("Boomerang settings", "Saved changes");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        App.getTracker().sendEvent("Boomerang settings", "Cancelled changes");
                    }
                });

            // Set title font
            TextView title = view.findViewById(R.id.boomerang_settings_title);
            Fonts.makeLight(title);

            // Keep reference to old loading dialog
            AlertDialog tempDialog = dialog;

            // Create and show dialog
            dialog = builder.create();
            // The new dialog is shown before the old one is dismissed, and the old reference was
            // captured before the field was reassigned, so the loading dialog can still be reached
            // and closed.
            dialog.show();

            // Dismiss old dialog
            tempDialog.dismiss();
        }
    }
}
