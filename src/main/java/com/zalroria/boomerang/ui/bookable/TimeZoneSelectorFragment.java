/*
 * Dialog that lists every time zone ID known to the JVM, ordered by raw UTC offset, and reports
 * the picked zone to a TimeZoneSelector before closing. An optional "time_zone" argument marks the
 * current zone, and the list scrolls to it when the view is built. Typing in the search field
 * hands the text to the adapter on each change. The listener has to be set through
 * setTimeZoneSelectedListener before onCreate runs.
 */
package com.zalroria.boomerang.ui.bookable;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TimeZoneSelector;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.models.meta.TimeZoneData;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.bookable.adapter.TimeZonesAdapter;
import com.zalroria.boomerang.ui.custom.HeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

public class TimeZoneSelectorFragment extends BaseDialogFragment {
    ArrayList<TimeZoneData> timeZones = new ArrayList<>();
    private TimeZonesAdapter tImeZoneAdapter;
    private RecyclerView recyclerView;

    private TimeZone selectedTimeZone;
    private TimeZoneSelector timeZoneSelector;
    private SearchView searchView;
    private HeaderView headerView;

    public TimeZoneSelectorFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the dialog, the listener is gone, so the dialog closes.
        if (timeZoneSelector == null) {
            dismiss();
        }

        if (getArguments() != null) {
            // The argument is optional; with no arguments selectedTimeZone stays null and no
            // initial scroll happens.
            selectedTimeZone = (TimeZone) getArguments().getSerializable("time_zone");
        }

        String[] availableIDs = TimeZone.getAvailableIDs();
        for (int i = 0; i < availableIDs.length; i++) {
            timeZones.add(new TimeZoneData(TimeZone.getTimeZone(availableIDs[i])));
        }
        // Raw offsets ignore daylight saving, so a zone at UTC-5 (-18,000,000 ms) sorts before one
        // at UTC+1 (3,600,000 ms); zones with equal offsets keep their order, as Collections.sort
        // is stable.
        Collections.sort(timeZones, (o1, o2) -> Long.compare(o1.timeZone.getRawOffset(), o2.timeZone.getRawOffset()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_time_zone_selector;
    }

    @Override
    protected void initUI() {
        searchView = view.findViewById(R.id.searchView);
        recyclerView = view.findViewById(R.id.timeZonesRecyclerView);
        headerView = view.findViewById(R.id.headerView);

        tImeZoneAdapter = new TimeZonesAdapter(timeZones, selectedTimeZone, position -> {
            // The tapped position is resolved through the adapter, which also handles searching,
            // rather than by indexing timeZones here.
            TimeZone timeZone = tImeZoneAdapter.getTimeZoneByPosition(position).timeZone;
            timeZoneSelector.onSelectedTimeZone(timeZone);
            dismiss();
        });
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(tImeZoneAdapter);

        if (selectedTimeZone != null) {
            // Matching is by zone ID; if no ID matches, pos stays 0 and the list starts at the
            // top.
            int pos = 0;
            for (int i = 0; i < timeZones.size(); i++) {
                if (timeZones.get(i).timeZone.getID().equals(selectedTimeZone.getID())) {
                    pos = i;
                    break;
                }
            }
            recyclerView.scrollToPosition(pos);
        }
    }

    @Override
    protected void registerUiEvents() {
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            @Override
            public void onClickedDone() {

            }
        });
        // Opens the search field expanded instead of as a collapsed icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every change; returning false leaves any further handling to
                // SearchView.
                tImeZoneAdapter.search(newText);
                return false;
            }
        });
    }

    /**
     * Must be called before the dialog's onCreate; a dialog recreated by the system without it
     * dismisses itself.
     */
    public void setTimeZoneSelectedListener(TimeZoneSelector timeZoneSelectedListener) {
        this.timeZoneSelector = timeZoneSelectedListener;
    }
}
