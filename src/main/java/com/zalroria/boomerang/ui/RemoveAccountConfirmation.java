/*
 * Asks the user to confirm removing the account named in the "address" argument and, on Yes,
 * removes it through the host SettingsMainActivity. The dialog then stays open and shows a
 * signing-out message with both buttons hidden. The account's row is removed from the settings
 * list; its view id comes from the numeric "index" argument. The host must be a
 * SettingsMainActivity and "index" must parse as an int, or the Yes handler throws.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.SettingsMainActivity;
import com.zalroria.boomerang.util.Fonts;

/**
 * Fragment to show confirmation to remove an account.
 */

public class RemoveAccountConfirmation extends DialogFragment {
    /**
     * Set when the dialog is created; the Yes handler uses it to hide both buttons.
     */
    private AlertDialog alertDialog;

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Remove Account Confirmation Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get the arguments
        final Bundle arguments = getArguments();
        final String address = arguments.getString("address");

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View fragLayout = inflater.inflate(R.layout.fragment_confirm_remove, null);
        TextView text = fragLayout.findViewById(R.id.remove_confirm_text);
        // Wraps the address in bold tags, passes it as the format argument, and parses the whole
        // string as HTML.
        text.setText(Html.fromHtml(getString(R.string.confirm_remove_confirmation,
                "<b>" + address + "</b>")));

        // Show title and the dialog
        final DialogInterface.OnClickListener yesListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()))
                .setView(fragLayout)
                .setPositiveButton(R.string.yes, yesListener = new DialogInterface.OnClickListener() {
                    // Removes the account, swaps the prompt for the signing-out text, deletes the
                    // account's row from the activity's list and hides the buttons, all without
                    // closing the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((SettingsMainActivity)getActivity()).removeAccount(address);
                        TextView text = fragLayout.findViewById(R.id.remove_confirm_text);
                        text.setText(R.string.confirm_remove_signing_out);
                        text.setGravity(Gravity.CENTER);

                        // Remove the account from the list
                        LinearLayout linearLayout =
                                getActivity().findViewById(R.id.settings_main_linear_layout);
                        // The "index" argument holds the row's view id as a decimal string;
                        // Integer.parseInt throws NumberFormatException if it is not one.
                        linearLayout.removeView((getActivity().findViewById(Integer.parseInt(
                                arguments.getString("index")))));

                        // Hide dialog buttons
                        if(alertDialog != null) {
                            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                            alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                        }
                        App.getTracker().sendEvent("Main settings",
                                "Removed account confirmed");
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        App.getTracker().sendEvent("Main settings",
                                "Removed account cancelled");
                    }
                });

        // Change the fonts
        Fonts.makeLight((TextView) fragLayout.findViewById(R.id.remove_confirm_title));

        // Create alert dialog
        alertDialog = builder.create();
        // Show the dialog
        alertDialog.show();
        // Keep the dialog open after Yes so the signing-out text stays visible
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons exist only after show(), so the override comes after it. Replacing the
                // button's listener bypasses AlertDialog's own handler, which would dismiss the
                // dialog after calling yesListener.
                yesListener.onClick(alertDialog, Dialog.BUTTON_POSITIVE);
            }
        });
        return alertDialog;
    }
}
