package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.RequestResult;
import com.zalroria.boomerang.util.InAppNotification;

/**
 * Shown where a feature needs a paid plan: the message says what upgrading gives, and "Email me
 * how" asks the server to send the account an email on how to upgrade from the desktop.
 */
public class EmailMeHowDialog extends DialogFragment {
    private final String address;
    private final String message;

    public EmailMeHowDialog() {
        this(null, null);
    }

    public EmailMeHowDialog(String address, String message) {
        this.address = address;
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the message is gone, so the dialog closes.
        if (message == null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()))
                .setTitle(R.string.email_me_how_title)
                .setMessage(message)
                .setPositiveButton(R.string.email_me_how, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendUpgradeEmail();
                    }
                })
                .setNegativeButton(R.string.email_me_how_not_now, null)
                .create();
    }

    private void sendUpgradeEmail() {
        Locator.getStorageFacade(address).emailMeHow(new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                // A failed request has already shown its error.
                if (result != null && !result.hasError()) {
                    InAppNotification.showToast(R.string.email_me_how_sent, address);
                }
            }
        });
        App.getTracker().sendEvent("Upgrade", "Email me how");
    }
}
