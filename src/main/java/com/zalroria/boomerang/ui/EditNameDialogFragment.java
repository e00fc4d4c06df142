/*
 * Shows a themed dialog for editing the display name saved for one address, which comes from the
 * fragment arguments under "address". The text field is prefilled from Preferences. Save writes
 * the text back to Preferences, copies it into the activity's current_name view, shows a toast and
 * logs an event. Cancel only cancels the dialog and logs. The dialog is built, shown and returned
 * inside onCreateDialog.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

public class EditNameDialogFragment extends DialogFragment {

    @Override
    public void onStart () {
        super.onStart();
        // Runs on every start of the fragment, so the view is logged again each time the dialog
        // becomes visible, not only on first creation.
        App.getTracker().sendView("Edit Name Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle; without one getArguments()
        // returns null and this line throws.
        final String address = getArguments().getString("address");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_edit_name, null);
        final EditText nameText = dialogView.findViewById(R.id.settings_name_text);
        nameText.setText(Preferences.getName(address));
        // Puts the cursor after the prefilled text, for example at index 3 for "Ann", so typing
        // appends to the name.
        nameText.setSelection(nameText.getText().length());
        Fonts.makeRegular(nameText);

        // Wrapping the activity gives the builder the dialog theme from ThemeManager instead of
        // the activity's own theme.
        Context context = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String name = nameText.getText().toString();

                        // save the name on the preferences
                        Preferences.saveName(address, name);
                        // set the full name in the activity
                        TextView currentName = getActivity().findViewById(R.id.current_name);
                        // Each \r or \n is replaced on its own, so "A\r\nB" is shown as "A  B"
                        // with two spaces, while the saved preference keeps the original line
                        // breaks.
                        currentName.setText(name.replaceAll("(\\r|\\n)", " "));

                        // add a confirmation Toast
                        String msg = getString(R.string.settings_name_saved);
                        Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        App.getTracker().sendEvent("Account settings", "Saved name change");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        App.getTracker().sendEvent("Account settings", "Cancelled name change");
                    }
                });

        // font for the prompt
        TextView nameTitle = dialogView.findViewById(R.id.settings_name_prompt);
        Fonts.makeLight(nameTitle);

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
