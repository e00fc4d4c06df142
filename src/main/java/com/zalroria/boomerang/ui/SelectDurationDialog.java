/*
 * Dialog for choosing one of eight fixed durations in minutes, with the duration passed in the
 * arguments marked by a tinted check mark. A tap on any option maps its view id to minutes,
 * reports the value through the Listener given to the constructor and dismisses the dialog. The
 * listener lives only in memory, so an instance created without one is dismissed in onCreate.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;

public class SelectDurationDialog extends DialogFragment implements View.OnClickListener {


    /**
     * Read from the "duration" argument; stays 0 without arguments, which the selection below
     * treats as unknown and marks 60.
     */
    private int duration;
    private final Listener listener;

    /**
     * Fragments need a public no-argument constructor for the framework to create them; this one
     * leaves the listener null.
     */
    public SelectDurationDialog() {
        this(null);
    }

    public SelectDurationDialog(Listener listener) {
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
    public void onStart() {
        super.onStart();
        // Reports a screen view under this dialog's name each time it starts.
        App.getTracker().sendView("SelectDurationDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater()
                .inflate(R.layout.select_duration_layout, null);
        if (getArguments() != null)
            duration = getArguments().getInt("duration");
        v.findViewById(R.id.close).setOnClickListener(v1 -> dismiss());
        // Builds the dialog with the theme ThemeManager returns for dialogs.
        Context themeContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(themeContext).setView(v);

        TextView tv15Minutes = v.findViewById(R.id.tv15Minutes);
        TextView tv25Minutes = v.findViewById(R.id.tv25Minutes);
        TextView tv30Minutes = v.findViewById(R.id.tv30Minutes);
        TextView tv45Minutes = v.findViewById(R.id.tv45Minutes);
        TextView tv50Minutes = v.findViewById(R.id.tv50Minutes);
        TextView tv60Minutes = v.findViewById(R.id.tv60Minutes);
        TextView tv90Minutes = v.findViewById(R.id.tv90Minutes);
        TextView tv120Minutes = v.findViewById(R.id.tv120Minutes);

        // Defaults to the 15-minute option, which covers duration 15; the chain below moves the
        // mark for the other known values.
        TextView selectedView = tv15Minutes;

        tv15Minutes.setOnClickListener(this);
        tv25Minutes.setOnClickListener(this);
        tv30Minutes.setOnClickListener(this);
        tv45Minutes.setOnClickListener(this);
        tv50Minutes.setOnClickListener(this);
        tv60Minutes.setOnClickListener(this);
        tv90Minutes.setOnClickListener(this);
        tv120Minutes.setOnClickListener(this);

        if (duration == 25) {
            selectedView = tv25Minutes;
        } else if (duration == 30) {
            selectedView = tv30Minutes;
        } else if (duration == 45) {
            selectedView = tv45Minutes;
        } else if (duration == 50) {
            selectedView = tv50Minutes;
        } else if (duration == 60) {
            selectedView = tv60Minutes;
        } else if (duration == 90) {
            selectedView = tv90Minutes;
        } else if (duration == 120) {
            selectedView = tv120Minutes;
        } else if (duration != 15) {
            // Unknown durations fall back to 60 minutes
            selectedView = tv60Minutes;
        }
        // Only the preselected option gets the check drawable on its right side, tinted with the
        // current multi-select color.
        selectedView.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_check),
                null);
        TextViewCompat.setCompoundDrawableTintList(
                selectedView,
                ColorStateList.valueOf(ThemeManager.getCurrentMultiSelectDrawerColor())
        );

        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Unmatched ids report 60, the same fallback used for unknown preselected durations.
        int result = 60;
        if (id == R.id.tv15Minutes) result = 15;
        else if (id == R.id.tv25Minutes) result = 25;
        else if (id == R.id.tv30Minutes) result = 30;
        else if (id == R.id.tv45Minutes) result = 45;
        else if (id == R.id.tv50Minutes) result = 50;
        else if (id == R.id.tv60Minutes) result = 60;
        else if (id == R.id.tv90Minutes) result = 90;
        else if (id == R.id.tv120Minutes) result = 120;
        ((TextView)view).setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_check),
                null);
        // The listener receives one of the eight minute values before the dialog closes.
        listener.setResults(result);
        dismiss();
    }

    /**
     * Implemented by the caller to receive the chosen duration in minutes.
     */
    public interface Listener {
        void setResults(int result);
    }

}
