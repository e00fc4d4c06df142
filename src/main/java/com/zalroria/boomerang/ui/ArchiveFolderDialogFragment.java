/*
 * Shows the account's current archive folder for editing and saves the result when Save is
 * pressed. Save trims the name and replaces an empty one with the default folder. It then stores
 * the name before telling the hosting activity and logging a tracker event. Cancel only cancels
 * the dialog and logs, so the stored folder and the activity stay untouched.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Fonts;
import com.zalroria.boomerang.util.Preferences;

/**
 * Dialog for naming the folder that archived messages of an account (Exchange) are moved to. The
 * "address" argument names the account; the hosting activity hears of the saved folder through
 * ArchiveFolderDialogListener.
 */
public class ArchiveFolderDialogFragment extends DialogFragment {

    /**
     * Implemented by the activities that show this dialog.
     */
    public interface ArchiveFolderDialogListener {
        /**
         * Called with the folder name after it has been saved.
         */
        void onFinishArchiveDialog(String folder);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("Archive Folder Dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments bundle must be set before the dialog is created. The same address is used
        // both to read the current folder and to save the new one.
        final String address = getArguments().getString("address");

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_archive_folder, null);
        final EditText folderText = dialogView.findViewById(R.id.settings_archive_folder_text);
        folderText.setText(Preferences.getArchiveFolder(address));
        // The cursor is put after the prefilled name, so typing adds to it instead of going before
        // it.
        folderText.setSelection(folderText.getText().length());
        Fonts.makeRegular(folderText);
        Fonts.makeRegular((TextView) dialogView.findViewById(R.id.settings_archive_folder_prompt));
        Fonts.makeLight((TextView) dialogView.findViewById(R.id.settings_archive_folder_title));

        Context context = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty name falls back to the default folder, since archiving needs one.
                        String folder = folderText.getText().toString().trim();
                        if (TextUtils.isEmpty(folder)) {
                            folder = Preferences.DEFAULT_EXCHANGE_ARCHIVED_FOLDER;
                        }
                        // The trimmed value is stored, so "  Old Mail " is saved as "Old Mail".
                        // The activity is then cast to ArchiveFolderDialogListener, so any
                        // activity showing this dialog must implement it, or the cast throws after
                        // the folder is already saved.
                        Preferences.saveArchiveFolder(address, folder);
                        ((ArchiveFolderDialogListener) getActivity()).onFinishArchiveDialog(folder);
                        // The event is logged only after both the save and the activity call have
                        // finished.
                        App.getTracker().sendEvent("Account settings", "Saved archive folder");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling neither saves anything nor calls the activity, so the
                        // previously stored folder is kept.
                        dialog.cancel();
                        App.getTracker().sendEvent("Account settings", "Cancelled archive folder");
                    }
                });

        return builder.create();
    }
}
