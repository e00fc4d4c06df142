package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.Preferences;

/**
 * Shown once, after the first pause schedule is saved: tells the user how to unpause the inbox.
 * Confirming it records that it was seen and then runs the listener.
 */
public class FirstTimeUnpauseYourInboxDialog extends DialogFragment {

    public interface Listener {
        void onGotIt();
    }

    private final Listener listener;

    public FirstTimeUnpauseYourInboxDialog() {
        this(null);
    }

    public FirstTimeUnpauseYourInboxDialog(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_first_time_unpause_your_inbox, null);
        Button btnGotIt = view.findViewById(R.id.btnGotIt);
        btnGotIt.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        btnGotIt.setOnClickListener(v -> {
            Preferences.saveUserFirstTimeUnpauseInbox(true);
            dismiss();
            listener.onGotIt();
        });
        return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()))
                .setView(view)
                .create();
    }
}
