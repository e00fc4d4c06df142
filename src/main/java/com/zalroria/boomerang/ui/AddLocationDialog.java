/*
 * Builds the location picker and routes all three ways of choosing into choose(), which passes a
 * single string to the Listener and then closes. The Meet and Zoom rows send their own localized
 * label text as the location, and Done sends the trimmed typed text. Done with nothing typed
 * closes without telling the Listener. Whether each shortcut row is shown is decided once, when
 * the dialog is built.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.Helper;

/**
 * Sets where a meeting takes place: a typed place or address, a Google Meet call (not offered to
 * Outlook accounts) or, when the "has_zoom" argument is true, a Zoom meeting. The choice goes to
 * the Listener as the location text and the dialog closes.
 */
public class AddLocationDialog extends DialogFragment {

    private final Listener listener;

    public AddLocationDialog() {
        this(null);
    }

    public AddLocationDialog(Listener listener) {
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

    public interface Listener {
        void setLocation(String link);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("AddLocationDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_add_location, null);
        // With no arguments bundle, or no "has_zoom" key, this is false and the Zoom row stays
        // hidden.
        boolean hasZoom = getArguments() != null && getArguments().getBoolean("has_zoom");
        EditText etLocation = v.findViewById(R.id.etLocation);
        v.findViewById(R.id.close).setOnClickListener(v1 -> {
            Helper.hideKeyboard(requireActivity(), v1);
            dismiss();
        });

        TextView tvGoogleMeet = v.findViewById(R.id.tvGoogleMeet);
        // Every account type except OUTLOOK sees the Meet row.
        tvGoogleMeet.setVisibility(Locator.getStorageFacade().getAccountType() != AccountType.OUTLOOK ? View.VISIBLE : View.GONE);
        // The location handed on is the resource text in the current locale, so the Listener gets
        // the same words the user tapped.
        tvGoogleMeet.setOnClickListener(v1 -> choose(getString(R.string.google_meet)));
        TextView tvZoom = v.findViewById(R.id.tvZoom);
        tvZoom.setVisibility(hasZoom ? View.VISIBLE : View.GONE);
        tvZoom.setOnClickListener(v1 -> choose(getString(R.string.zoom_meeting)));

        TextView done = v.findViewById(R.id.done);
        done.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        done.setOnClickListener(v1 -> {
            Helper.hideKeyboard(requireActivity(), v1);
            // Trimming means whitespace-only input such as "   " counts as empty.
            String location = etLocation.getText().toString().trim();
            if (location.isEmpty()) {
                // The Listener is not called on this path.
                dismiss();
            } else {
                choose(location);
            }
        });

        Context themeContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(themeContext).setView(v).create();
    }

    /**
     * The Listener is called before the dismiss, so it gets the value while the dialog is still
     * attached.
     */
    private void choose(String location) {
        listener.setLocation(location);
        dismiss();
    }
}
