/*
 * Builds an AlertDialog whose Add button gets its real click handler only once the dialog is
 * showing. That handler checks the address, stores the option in Preferences and then tells the
 * optional listener. Cancel, and any other cancel of the dialog, reaches the listener through
 * onCancel. A successful add dismisses instead of cancelling, so each showing reports either an
 * added option or a cancel.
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

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;
import com.zalroria.boomerang.util.Preferences;

/**
 * Asks for a name and an address to send as, stores it among the account's send-as options and
 * hands it to the listener. The account is read from the "email" argument.
 */
public class AddSendAsDialogFragment extends DialogFragment {

    /**
     * May stay null, since it is only set through setListener; every use below checks it first.
     */
    private OnAddSendAsOption listener;

    public void setListener(OnAddSendAsOption listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Add Send-As Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments bundle must be set before the dialog is created. If the "email" key is
        // missing, the account is null.
        final String account = getArguments().getString("email");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_add_sendas, null);
        final EditText nameText = dialogView.findViewById(R.id.sendas_add_name);
        final EditText addressText = dialogView.findViewById(R.id.sendas_add_address);
        Fonts.makeLight((TextView) dialogView.findViewById(R.id.sendas_add_prompt));
        Fonts.makeRegular(nameText);
        Fonts.makeRegular(addressText);

        Context context = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                // The click handler is replaced once the dialog shows, so an invalid address
                // keeps the dialog open.
                .setPositiveButton(R.string.sendas_add, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Goes through onCancel, which tells the listener.
                        dialog.cancel();
                    }
                })
                .create();

        // The dialog's buttons exist only after it is shown, so the positive button's handler can
        // only be replaced here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Setting a View.OnClickListener replaces AlertDialog's own handler, which would
                // close the dialog on any click. This dialog closes only through the explicit
                // dismiss below.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String address = EmailAddress.extractEmailAddress(addressText.getText().toString());
                        // If no address can be found in the text, a toast is shown and the method
                        // returns, leaving the dialog open so the user can correct the entry.
                        if (address == null) {
                            InAppNotification.showToast(R.string.sendas_add_invalid_address);
                            return;
                        }
                        // The extracted address is stored, not the raw text. The name is kept
                        // exactly as typed: untrimmed, and possibly empty.
                        EmailAddress sendAs = new EmailAddress(address, nameText.getText().toString());
                        // The option is stored before the listener is told, so the listener can
                        // already read it back from Preferences.
                        Preferences.addSendAsOption(account, sendAs);
                        if (listener != null) {
                            listener.onAddedSendAsOption(sendAs);
                        }
                        // dismiss does not fire onCancel, so after a successful add the listener
                        // gets only onAddedSendAsOption.
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Also runs for a back press or an outside touch that cancels the dialog, not only for the
        // Cancel button.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Told about the address added, or that the dialog was closed without adding one.
     */
    public interface OnAddSendAsOption {
        void onAddedSendAsOption(EmailAddress sendAs);

        void onCancel();
    }
}
