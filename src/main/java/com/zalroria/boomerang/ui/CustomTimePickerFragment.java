package com.zalroria.boomerang.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.util.InAppNotification;

import java.util.Calendar;

/**
 * Time picker for the start or the end of a daily time range. It opens on the time being edited
 * and hands the picked hour (0-23) and minute to the Listener only when the range stays in order:
 * an end must come after the start, a start before the end. Only the times of day are compared.
 */
public class CustomTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private final Listener listener;
    private final boolean isStartTime;
    private final ContextThemeWrapper themeWrapper;
    private boolean endTimeCheck;
    private Calendar editedTime;
    private Calendar otherTime;

    public CustomTimePickerFragment() {
        this(null, false, null);
    }

    public CustomTimePickerFragment(Listener listener, boolean isStartTime, ContextThemeWrapper themeWrapper) {
        this.listener = listener;
        this.isStartTime = isStartTime;
        this.themeWrapper = themeWrapper;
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
        void onTimeSet(int hourOfDay, int minute);
    }

    /**
     * Whether the end of the range is picked.
     */
    public void setEndTimeCheck(boolean endTimeCheck) {
        this.endTimeCheck = endTimeCheck;
    }

    /**
     * The time being edited, which the picker opens on, and the other end of the range.
     */
    public void validatingTimes(Calendar editedTime, Calendar otherTime) {
        this.editedTime = editedTime;
        this.otherTime = otherTime;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = editedTime != null ? editedTime : Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(themeWrapper, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
        dialog.setTitle(getString(isStartTime ? R.string.start_time : R.string.end_time));
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (otherTime != null) {
            int picked = hourOfDay * 60 + minute;
            int other = otherTime.get(Calendar.HOUR_OF_DAY) * 60 + otherTime.get(Calendar.MINUTE);
            if (endTimeCheck && picked <= other) {
                InAppNotification.showToast(getString(R.string.end_time_must_be_after_start_time));
                return;
            }
            if (!endTimeCheck && picked >= other) {
                InAppNotification.showToast(getString(R.string.start_time_must_be_before_end_time));
                return;
            }
        }
        listener.onTimeSet(hourOfDay, minute);
    }
}
