/*
 * Shows a dialog with a radio choice of small, medium, large or xl font size, with the stored
 * preference preselected. A selection saves the size, updates the setting text in the hosting
 * activity, logs an analytics event and dismisses the dialog. translateToReadable maps each stored
 * value to its display string, and unknown values map to an unrecognized-setting string.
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

public class FontSizeSettingsDialogFragment extends DialogFragment {
    private AlertDialog dialog;

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start of the dialog, not only on its first creation.
        App.getTracker().sendView("Font Size Settings Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String currentFontSize = Preferences.getFontSize();

        View layout = getActivity().getLayoutInflater().inflate(R.layout.fragment_font_size_settings, null);

        RadioGroup options = layout.findViewById(R.id.font_size_options_group);

        if ("small".equals(currentFontSize)) {
            options.check(R.id.dialog_font_size_options_small);

        } else if ("large".equals(currentFontSize)) {
            options.check(R.id.dialog_font_size_options_large);
        } else if ("xl".equals(currentFontSize)) {
            options.check(R.id.dialog_font_size_options_xl);
        } else {
            // A missing or unknown stored size preselects medium.
            options.check(R.id.dialog_font_size_options_medium);
        }

        // The listener is attached only after the initial check, so preselecting the stored size
        // does not save it or dismiss the dialog.
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String fontSize;
                switch (checkedId) {
                    case R.id.dialog_font_size_options_small:
                        fontSize = "small";
                        break;
                    case R.id.dialog_font_size_options_large:
                        fontSize = "large";
                        break;
                    case R.id.dialog_font_size_options_xl:
                        fontSize = "xl";
                        break;
                    case R.id.dialog_font_size_options_medium:
                    // Any unexpected id is saved as medium.
                    default:
                        fontSize = "medium";
                        break;
                }
                // The stored value is saved as is, and its readable form is used both for the
                // screen and for the analytics action.
                String readableFontSize = translateToReadable(fontSize);
                Preferences.saveFontSize(fontSize);

                // update UI
                TextView currentSettingFontSize = getActivity().findViewById(R.id.current_setting_font_size);
                currentSettingFontSize.setText(readableFontSize);

                // report to analytics
                String action = "Change font size to " + readableFontSize;
                App.getTracker().sendEvent("Main settings", action);

                // dismiss the dialog
                dismiss();
            }
        });

        // set font
        TextView promptTextView = layout.findViewById(R.id.font_size_settings_prompt);
        Fonts.makeRegular(promptTextView);
        TextView largeTextView = layout.findViewById(R.id.dialog_font_size_options_large);
        Fonts.makeRegular(largeTextView);
        TextView smallTextView = layout.findViewById(R.id.dialog_font_size_options_small);
        Fonts.makeRegular(smallTextView);
        TextView xlTextView = layout.findViewById(R.id.dialog_font_size_options_xl);
        Fonts.makeRegular(xlTextView);
        TextView mediumTextView = layout.findViewById(R.id.dialog_font_size_options_medium);
        Fonts.makeRegular(mediumTextView);

        // The dialog is built on a context wrapped with the theme from ThemeManager.
        ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(cw)
                .setView(layout);

        TextView titleTextView = layout.findViewById(R.id.font_size_settings_title);
        Fonts.makeLight(titleTextView);

        dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public String translateToReadable(String fontSize) {
        // Stays at the unrecognized-setting string unless one of the four known values matches, so
        // "huge" shows that string.
        int resInt = R.string.settings_unrecognized_setting;
        if ("small".equals(fontSize)) {
            resInt = R.string.setting_font_size_small;
        } else if ("medium".equals(fontSize)) {
            resInt = R.string.setting_font_size_medium;
        } else if ("large".equals(fontSize)) {
            resInt = R.string.setting_font_size_large;
        } else if ("xl".equals(fontSize)) {
            resInt = R.string.setting_font_size_xl;
        }
        return getString(resInt);
    }
}
