/*
 * Shows the saved auto-advance choice as a checked radio button, and on any new pick saves it
 * through Preferences, updates the activity's current-setting label, reports the change to the
 * tracker and closes. The layout is inflated without a parent and wrapped in an AlertDialog styled
 * by ThemeManager's dialog theme.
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
 * Dialog for picking where a thread view goes after the thread is archived or deleted: the newer
 * thread ("newer"), the older one ("older") or back to the list ("list"). Choosing one saves it and
 * closes the dialog.
 */
public class AutoAdvanceSettingsDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start of the dialog, so a view is reported each time the dialog comes to
        // the foreground, not just when it is first created.
        App.getTracker().sendView("Auto-advance Settings Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String currentAction = Preferences.getAutoAdvanceAction();

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_auto_advance_settings, null);

        Fonts.makeLight((TextView) layout.findViewById(R.id.auto_advance_settings_title));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.auto_advance_settings_prompt));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.dialog_auto_advance_options_newer));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.dialog_auto_advance_options_older));
        Fonts.makeRegular((TextView) layout.findViewById(R.id.dialog_auto_advance_options_list));

        RadioGroup options = layout.findViewById(R.id.auto_advance_options_group);
        // A saved value equal to none of the three constants leaves every button unchecked.
        if (Preferences.NEWER.equals(currentAction)) {
            options.check(R.id.dialog_auto_advance_options_newer);
        } else if (Preferences.OLDER.equals(currentAction)) {
            options.check(R.id.dialog_auto_advance_options_older);
        } else if (Preferences.LIST.equals(currentAction)) {
            options.check(R.id.dialog_auto_advance_options_list);
        }

        // Attached after the initial check, so showing the current choice saves nothing.
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String action;
                int readable;
                // Any id other than newer or list, including older, falls to the default branch
                // and saves OLDER, so every pick stores one of the three values.
                switch (checkedId) {
                    case R.id.dialog_auto_advance_options_newer:
                        action = Preferences.NEWER;
                        readable = R.string.settings_newer;
                        break;
                    case R.id.dialog_auto_advance_options_list:
                        action = Preferences.LIST;
                        readable = R.string.settings_list;
                        break;
                    case R.id.dialog_auto_advance_options_older:
                    default:
                        action = Preferences.OLDER;
                        readable = R.string.settings_older;
                        break;
                }
                Preferences.saveAutoAdvanceAction(action);

                // The label being updated is in the hosting activity's layout, not in the dialog,
                // so it is looked up through getActivity().
                TextView current = getActivity().findViewById(R.id.current_setting_auto_advance);
                current.setText(readable);

                // The event text carries the stored constant, e.g. "Change auto-advance to "
                // followed by Preferences.LIST for the list option.
                App.getTracker().sendEvent("Main settings", "Change auto-advance to " + action);
                dismiss();
            }
        });

        // Wrapping the activity in the dialog theme makes the AlertDialog and its view take
        // ThemeManager's current look.
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(cw).setView(layout).create();
    }
}
