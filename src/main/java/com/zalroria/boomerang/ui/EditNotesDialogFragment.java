/*
 * Shows a dialog for editing the return-later notes of one email, identified by a Bundle stored
 * under "email-id". The storage facade is chosen by whether the unified inbox is active. The email
 * is then loaded from local storage asynchronously, and only when it arrives are its existing
 * notes filled in and the dialog shown. Save trims the text and does nothing if it is unchanged.
 * Otherwise it stores the notes, hands the updated email to the optional onUpdate callback, shows
 * a toast and logs an event.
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
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.InAppNotification;

public class EditNotesDialogFragment extends DialogFragment {
    /**
     * Set only by the local load callback. Save reads it, which works because the dialog is shown
     * only after that callback has run.
     */
    private Email email;
    private AlertDialog dialog;
    /**
     * Optional listener, set through setOnUpdate before Save is pressed; when it is null the
     * update is stored but no one is told.
     */
    private AsyncResult<Email> onUpdate;

    public void setOnUpdate(AsyncResult<Email> onUpdate) {
        this.onUpdate = onUpdate;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Edit Notes Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EmailId emailId = EmailId.make(getArguments().getBundle("email-id"));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_edit_notes, null);
        final EditText notesText = dialogView.findViewById(R.id.edit_notes_text);
        Fonts.makeRegular(notesText);

        Context context = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());

        final StorageFacade storageFacade;
        // In the unified inbox each account has its own storage, looked up by the email id;
        // otherwise the single shared facade is used.
        if (Locator.isUnifiedInbox()) {
            storageFacade = Locator.getStorageByEmailId(emailId);
        } else {
            storageFacade = Locator.getStorageFacade();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String notes = notesText.getText().toString().trim();
                        // The trimmed text is compared with the stored notes, so with stored "call
                        // back" and typed "call back  " nothing is saved and no toast appears.
                        if (notes.equals(email.getScheduleData().getReturnLater().getNotes())) {
                            return;
                        }

                        Email updatedEmail = storageFacade.updateNotes(email, notes);
                        if (onUpdate != null) {
                            onUpdate.onResult(updatedEmail);
                        }

                        InAppNotification.showToast(R.string.edit_notes_notification);
                        App.getTracker().sendEvent("Edit Notes Dialog", "Saved notes update");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        App.getTracker().sendEvent("Edit Notes Dialog", "Cancelled notes update");
                    }
                });

        // font for the title
        TextView notesTitle = dialogView.findViewById(R.id.edit_notes_title);
        Fonts.makeLight(notesTitle);

        dialog = builder.create();
        // Showing is deferred until the email is loaded; the dialog returned below is created but
        // not yet visible.
        storageFacade.getEmailById(emailId).fromLocal(new AsyncResult<Email>() {
            @Override
            public void onResult(Email e) {
                email = e;

                ScheduledEmailData scheduleData = email.getScheduleData();
                // Only prefills when return-later data with notes exists; otherwise the field
                // stays empty.
                if (scheduleData.hasReturnLater() && scheduleData.getReturnLater().hasNotes()) {
                    notesText.setText(scheduleData.getReturnLater().getNotes());
                }

                dialog.show();
            }
        });
        return dialog;
    }
}
