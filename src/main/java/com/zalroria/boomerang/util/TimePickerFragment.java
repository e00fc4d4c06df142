package com.zalroria.boomerang.util;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.ui.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time picker dialog, opened on the current time, that hands the picked hour (0-23) and minute to
 * a listener.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * How pickers' callers show a picked time, e.g. "2:05 PM".
     */
    public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.US);

    private final Listener listener;

    public TimePickerFragment() {
        this(null);
    }

    public TimePickerFragment(Listener listener) {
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
        Calendar c = Calendar.getInstance();
        return new TimePickerDialog(
                new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()),
                this,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        listener.onTimeSet(hourOfDay, minute);
    }

    public interface Listener {
        void onTimeSet(int hourOfDay, int minute);
    }
}
