package com.zalroria.boomerang.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.ui.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog that hands the picked date to a listener. The month is zero-based, as
 * Calendar uses it.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * How pickers' callers show a picked date, e.g. "Tue, Mar 5, 2024".
     */
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);

    private final Listener listener;
    /**
     * Date the dialog opens on, read each time it opens; null opens on today.
     */
    private final Calendar initialDate;
    /**
     * Days before today cannot be picked.
     */
    private final boolean disablePastDates;
    /**
     * While endDateCheck is on, nothing later than this many days from today can be picked; 0
     * means no limit.
     */
    private final int maxDaysAhead;
    private boolean endDateCheck;

    public DatePickerFragment() {
        this(null);
    }

    public DatePickerFragment(Listener listener) {
        this(listener, null, false, 0);
    }

    /**
     * @param disablePastDates days before today cannot be picked
     * @param maxDaysAhead     limit, in days from today, applied while picking an end date
     */
    public DatePickerFragment(Listener listener, boolean disablePastDates, int maxDaysAhead) {
        this(listener, null, disablePastDates, maxDaysAhead);
    }

    /**
     * @param initialDate      opened on; the calendar is read when the dialog opens
     * @param disablePastDates days before today cannot be picked
     */
    public DatePickerFragment(Listener listener, Calendar initialDate, boolean disablePastDates) {
        this(listener, initialDate, disablePastDates, 0);
    }

    private DatePickerFragment(Listener listener, Calendar initialDate, boolean disablePastDates, int maxDaysAhead) {
        this.listener = listener;
        this.initialDate = initialDate;
        this.disablePastDates = disablePastDates;
        this.maxDaysAhead = maxDaysAhead;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (listener == null) {
            dismiss();
        }
    }

    /**
     * Whether the next opening picks an end date, which limits it to maxDaysAhead days from today.
     */
    public void setEndDateCheck(boolean endDateCheck) {
        this.endDateCheck = endDateCheck;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = initialDate != null ? initialDate : Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(
                new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme()),
                this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        Calendar today = Calendar.getInstance();
        if (disablePastDates) {
            // A second's slack, since the picker compares against the moment it was set.
            dialog.getDatePicker().setMinDate(today.getTimeInMillis() - 1000);
        }
        if (endDateCheck && maxDaysAhead > 0) {
            Calendar max = (Calendar) today.clone();
            max.add(Calendar.DATE, maxDaysAhead);
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        listener.onDateSet(year, month, day);
    }

    public interface Listener {
        /**
         * month is zero-based.
         */
        void onDateSet(int year, int month, int day);
    }
}
