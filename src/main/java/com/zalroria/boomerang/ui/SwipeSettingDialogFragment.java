/*
 * Builds an alert dialog from a layout of three radio options and pre-checks the option that
 * matches the stored action for the chosen side. A change of selection maps the checked id to a
 * preference value and a label string. It then saves the value for the left or right swipe, writes
 * the label into the hosting activity's settings text, logs an analytics event and dismisses. The
 * dialog's context is wrapped in the current theme's dialog style.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

/**
 * Dialog for picking what a swipe on a list row does: "archive", "delete" or "show_action_bar".
 * The boolean argument "left" picks the left swipe, otherwise the right one is set. Choosing an
 * option saves it and closes the dialog.
 */
public class SwipeSettingDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Swipe Settings Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments Bundle must be set before the dialog is shown; a missing "left" key reads
        // as false and selects the right swipe.
        final boolean left = getArguments().getBoolean("left");
        String currentAction = left ? Preferences.getLeftSwipeAction() : Preferences.getRightSwipeAction();

        // Inflated with a null parent because AlertDialog.Builder.setView supplies the container.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_swipe_settings, null);

        TextView titleTextView = layout.findViewById(R.id.swipe_settings_title);
        titleTextView.setText(left ? R.string.settings_left_swipe : R.string.settings_right_swipe);
        Fonts.makeLight(titleTextView);
        Fonts.makeRegular((TextView) layout.findViewById(R.id.swipe_settings_prompt));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.dialog_swipe_options_archive));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.dialog_swipe_options_delete));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.dialog_swipe_options_actions));

        RadioGroup options = layout.findViewById(R.id.swipe_options_group);
        // When the stored action matches none of the three constants, no option starts checked.
        if (Preferences.ARCHIVE.equals(currentAction)) {
            options.check(R.id.dialog_swipe_options_archive);
        } else if (Preferences.DELETE.equals(currentAction)) {
            options.check(R.id.dialog_swipe_options_delete);
        } else if (Preferences.DISPLAY_ACTIONS.equals(currentAction)) {
            options.check(R.id.dialog_swipe_options_actions);
        }

        // Attached after the initial check, so showing the current action saves nothing.
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String action;
                int readable;
                // Any id other than delete or actions falls through to the default case and saves
                // ARCHIVE, along with that option's label.
                switch (checkedId) {
                    case R.id.dialog_swipe_options_delete:
                        action = Preferences.DELETE;
                        readable = R.string.settings_delete;
                        break;
                    case R.id.dialog_swipe_options_actions:
                        action = Preferences.DISPLAY_ACTIONS;
                        readable = R.string.settings_display_actions;
                        break;
                    case R.id.dialog_swipe_options_archive:
                    default:
                        action = Preferences.ARCHIVE;
                        readable = R.string.settings_archive;
                        break;
                }
                if (left) {
                    Preferences.saveLeftSwipeAction(action);
                } else {
                    Preferences.saveRightSwipeAction(action);
                }

                // The hosting activity must contain the view with this id; the label there is
                // updated directly, without a callback to the activity.
                TextView current = getActivity().findViewById(
                        left ? R.id.current_setting_swipe_left : R.id.current_setting_swipe_right);
                current.setText(readable);

                App.getTracker().sendEvent("Main settings",
                        "Change " + (left ? "left" : "right") + " swipe to " + action);
                // Dismissal comes last, after the value is saved, the activity's label is updated
                // and the event is logged.
                dismiss();
            }
        });

        // The wrapper makes the built dialog use the current account's dialog style instead of the
        // activity's own theme.
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(cw).setView(layout).create();
    }
}
