package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a moment before an event: 15 minutes, an hour, a day or a week before the "StartDate"
 * argument (a Calendar). The "ScreenType" argument is the title. The moment and the label of the
 * option go to the Listener; the caller closes the dialog.
 */
public class ReturnToInboxDialog extends DialogFragment {

    /** Minutes before the event, and the label of each option. */
    private static final int[] OPTION_MINUTES = {15, 60, 24 * 60, 7 * 24 * 60};
    private static final int[] OPTION_LABELS = {R.string.fifteen_minutes_before, R.string.one_hour_before,
            R.string.one_day_before, R.string.one_week_before};

    private final Listener listener;

    public ReturnToInboxDialog() {
        this(null);
    }

    public ReturnToInboxDialog(Listener listener) {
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
        void onTimeSelected(Date time, String option);
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("ReturnToInboxDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_return_to_inbox, null);
        Calendar start = Calendar.getInstance();
        if (getArguments() != null) {
            if (getArguments().getSerializable("StartDate") != null) {
                start = (Calendar) getArguments().getSerializable("StartDate");
            }
            ((TextView) v.findViewById(R.id.tvTitle)).setText(getArguments().getString("ScreenType"));
        }
        v.findViewById(R.id.close).setOnClickListener(v1 -> dismiss());

        LinearLayout options = v.findViewById(R.id.optionsList);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        for (int i = 0; i < OPTION_MINUTES.length; i++) {
            TextView option = (TextView) inflater.inflate(R.layout.item_return_to_inbox_option, options, false);
            String label = getString(OPTION_LABELS[i]);
            option.setText(label);
            Calendar time = (Calendar) start.clone();
            time.add(Calendar.MINUTE, -OPTION_MINUTES[i]);
            option.setOnClickListener(v1 -> listener.onTimeSelected(time.getTime(), label));
            options.addView(option);
        }

        Context themeContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(themeContext).setView(v).create();
    }
}
