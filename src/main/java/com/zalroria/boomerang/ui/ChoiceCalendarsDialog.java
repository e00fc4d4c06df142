/*
 * Builds one CheckBox per calendar in onCreateDialog and keeps the boxes in checkBoxes in the same
 * order as calendars, so onCalendarClicked can resync every box by index after changing
 * isSelected. The calendar objects carry the state: clicks change their isSelected fields, and
 * selectedCalendars filters them on each change and on close.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.util.Enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's calendars under a title. Calendars tagged ShareFreeBusy are checked on and
 * off, any number of them, as sources of availability; any other tag picks just one calendar to
 * add to. Each change marks the calendars' isSelected and hands the selected ones to the
 * Listener; closing the dialog hands them to Listener.onDismiss.
 */
public class ChoiceCalendarsDialog extends DialogFragment {

    /**
     * Replaced by updateData; only the next onCreateDialog builds boxes for the new list.
     */
    private List<CalendarSettings.Calendar> calendars;
    private final Listener listener;
    private final String title;
    /**
     * Parallel to calendars: the box at index i shows calendars.get(i).
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    /**
     * Used when the system recreates the fragment, which leaves the listener and title null.
     */
    public ChoiceCalendarsDialog() {
        this(null, null, null);
    }

    public ChoiceCalendarsDialog(List<CalendarSettings.Calendar> calendars, Listener listener, String title) {
        this.calendars = calendars;
        this.listener = listener;
        this.title = title;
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
        void setSelectedCalendars(List<CalendarSettings.Calendar> calendars);

        /**
         * Called with the selected calendars when the dialog closes.
         */
        default void onDismiss(List<CalendarSettings.Calendar> selectedCalendars) {
        }
    }

    /**
     * The calendars shown the next time the dialog opens.
     */
    public void updateData(List<CalendarSettings.Calendar> calendars) {
        this.calendars = calendars;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("ChoiceCalendarsDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choice_calendars, null);
        ((TextView) v.findViewById(R.id.tvTitle)).setText(title);
        v.findViewById(R.id.close).setOnClickListener(v1 -> dismiss());
        TextView done = v.findViewById(R.id.done);
        done.setTextColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        done.setOnClickListener(v1 -> dismiss());

        LinearLayout list = v.findViewById(R.id.calendarsList);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        // Cleared so that a rebuilt dialog does not keep boxes from a previous view, which would
        // break the index pairing.
        checkBoxes.clear();
        for (CalendarSettings.Calendar calendar : calendars) {
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.item_choice_calendar, list, false);
            checkBox.setText(calendar.title);
            // The first check comes from isSelected. After a click, onCalendarClicked sets the
            // box's final state, not the box's own toggle.
            checkBox.setChecked(calendar.isSelected);
            checkBox.setOnClickListener(v1 -> onCalendarClicked(calendar));
            checkBoxes.add(checkBox);
            list.addView(checkBox);
        }

        Context themeContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(themeContext).setView(v).create();
    }

    private void onCalendarClicked(CalendarSettings.Calendar clicked) {
        // ShareFreeBusy flips only the clicked calendar. Any other type makes the clicked calendar
        // the sole selection: clicking C among A, B and C leaves just C selected, and clicking the
        // sole selected calendar keeps it selected.
        if (clicked.calendarSelectionType == Enums.CalendarSelectionType.ShareFreeBusy) {
            clicked.isSelected = !clicked.isSelected;
        } else {
            for (CalendarSettings.Calendar calendar : calendars) {
                calendar.isSelected = calendar == clicked;
            }
        }
        // Every box is reset from the model, which undoes the box's own toggle wherever the rule
        // above disagrees, such as a click on the sole selected calendar.
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(calendars.get(i).isSelected);
        }
        // The listener gets a fresh list of the selected calendars after every click, not only on
        // close.
        listener.setSelectedCalendars(selectedCalendars());
    }

    private List<CalendarSettings.Calendar> selectedCalendars() {
        List<CalendarSettings.Calendar> selected = new ArrayList<>();
        for (CalendarSettings.Calendar calendar : calendars) {
            if (calendar.isSelected) {
                selected.add(calendar);
            }
        }
        return selected;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also runs when the close or done button closes the dialog, since both call dismiss.
        listener.onDismiss(selectedCalendars());
    }
}
