/*
 * Shows the server's time zones in a single-choice list. Each label is built from a zone's
 * utcOffset and id, and the row whose id equals the selected TimeZone's ID is checked and scrolled
 * to. A tap turns the zone id into a TimeZone kept in selectedTimeZone, so reopening this instance
 * checks that row. It then passes the server's entry to the listener and closes. updateData only
 * replaces the list, and the rows change when the dialog is next created.
 */
package com.zalroria.boomerang.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.models.CalendarSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the time zones the server offers, in the given order, as "(UTC+05:30) Asia/Kolkata",
 * with the selected one checked. A tap hands that zone to the Listener and closes the dialog; it
 * stays checked for the next opening.
 */
public class TimeZonesDialog extends DialogFragment {

    /**
     * Must be non-null by the time onCreateDialog runs; the no-argument constructor leaves it
     * null.
     */
    private List<CalendarSettings.Timezone> timezones;
    private final Listener listener;
    private TimeZone selectedTimeZone;

    /**
     * The fragment framework uses this constructor when it recreates the dialog, which leaves
     * every field null.
     */
    public TimeZonesDialog() {
        this(null, null, null);
    }

    public TimeZonesDialog(List<CalendarSettings.Timezone> timezones, Listener listener, TimeZone selectedTimeZone) {
        this.timezones = timezones;
        this.listener = listener;
        this.selectedTimeZone = selectedTimeZone;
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
        void onTimeZoneSelected(CalendarSettings.Timezone timezone);
    }

    /**
     * The zones shown the next time the dialog opens.
     */
    public void updateData(List<CalendarSettings.Timezone> timezones) {
        this.timezones = timezones;
    }

    @Override
    public void onStart() {
        super.onStart();
        App.getTracker().sendView("TimeZonesDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_time_zones, null);
        v.findViewById(R.id.close).setOnClickListener(v1 -> dismiss());

        List<String> labels = new ArrayList<>();
        // Stays -1 when no id matches, and then no row is checked; if two entries share an id, the
        // later index wins.
        int selected = -1;
        for (int i = 0; i < timezones.size(); i++) {
            CalendarSettings.Timezone timezone = timezones.get(i);
            labels.add("(UTC" + timezone.utcOffset + ") " + timezone.id);
            if (selectedTimeZone != null && timezone.id.equals(selectedTimeZone.getID())) {
                selected = i;
            }
        }
        ListView listView = v.findViewById(R.id.lvTimeZones);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(v.getContext(), android.R.layout.simple_list_item_single_choice, labels));
        if (selected >= 0) {
            listView.setItemChecked(selected, true);
            // setSelection scrolls the list so the checked row is in view when the dialog opens.
            listView.setSelection(selected);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position lines up with the labels because both come from timezones in the same
            // order.
            CalendarSettings.Timezone timezone = timezones.get(position);
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, and the next
            // opening then finds no matching row.
            selectedTimeZone = TimeZone.getTimeZone(timezone.id);
            listener.onTimeZoneSelected(timezone);
            dismiss();
        });

        Context themeContext = new ContextThemeWrapper(getActivity(), ThemeManager.getDialogTheme());
        return new AlertDialog.Builder(themeContext).setView(v).create();
    }
}
