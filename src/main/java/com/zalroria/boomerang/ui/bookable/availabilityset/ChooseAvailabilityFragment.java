/*
 * Builds its rows by hand in a LinearLayout instead of a RecyclerView. showAvailabilitySets
 * empties the container and inflates one row per set held by BookableSingleton, and onResume calls
 * it each time the fragment comes back. The set in use arrives in the arguments, is read in
 * onCreate, and is matched by id to place the check mark. The selector set by getNewInstance
 * receives both a chosen set and a set to edit, and getPreview turns a set's day summaries and
 * time zone into the text under its name.
 */
package com.zalroria.boomerang.ui.bookable.availabilityset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.AvailabilitySelector;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.models.BookableSingleton;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;
import com.zalroria.boomerang.models.bookable.DaySchedulePreview;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;

import java.util.TimeZone;

/**
 * Lists the account's availability sets, as kept in BookableSingleton, each with its weekly hours
 * and time zone; the set in use is checked. Choosing a set reports it and closes the list; Edit
 * reports the set to open its times and leaves the list open. onResume lists the sets again, so a
 * caller that changed them calls it to refresh the list.
 */
public class ChooseAvailabilityFragment extends BaseDialogFragment {

    /**
     * Set only by getNewInstance; row and Edit clicks call it directly.
     */
    private AvailabilitySelector availabilitySelector;
    /**
     * Null when no set was passed; a tapped row replaces it before the fragment closes.
     */
    private BookableAvailabilitySet selectedAvailability;
    private HeaderView headerView;
    private LinearLayout availabilityContainer;

    /**
     * The set in use travels in the arguments; the selector only in a field.
     */
    public static ChooseAvailabilityFragment getNewInstance(BookableAvailabilitySet selectedAvailability, AvailabilitySelector availabilitySelector) {
        ChooseAvailabilityFragment fragment = new ChooseAvailabilityFragment();
        Bundle args = new Bundle();
        // The key is left out for null, which keeps onCreate's containsKey check false and the
        // field null.
        if (selectedAvailability != null) {
            args.putParcelable("selected_availability", selectedAvailability);
        }
        fragment.setArguments(args);
        fragment.availabilitySelector = availabilitySelector;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("selected_availability")) {
            selectedAvailability = getArguments().getParcelable("selected_availability");
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_choose_availability;
    }

    @Override
    protected void initUI() {
        headerView = view.findViewById(R.id.headerView);
        availabilityContainer = view.findViewById(R.id.availabilityContainer);
    }

    @Override
    protected void registerUiEvents() {
        // Only Cancel acts here; Done does nothing, since a choice is made by tapping a row.
        headerView.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                dismiss();
            }

            @Override
            public void onClickedDone() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows go into the container found in initUI, so they are built only once the view
        // exists.
        if (getView() != null) {
            showAvailabilitySets();
        }
    }

    private void showAvailabilitySets() {
        // Without clearing, each resume would add the sets a second time below the first.
        availabilityContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        int color = ThemeManager.getCurrentMultiSelectDrawerColor();
        for (BookableAvailabilitySet set : BookableSingleton.getInstance().getBookableAvailabilitySets()) {
            View row = inflater.inflate(R.layout.item_availability_set, availabilityContainer, false);
            ((TextView) row.findViewById(R.id.tvAvailabilityName)).setText(set.isDefault()
                    ? getString(R.string.availability_default_name, set.getName()) : set.getName());
            ((TextView) row.findViewById(R.id.tvAvailabilityPreview)).setText(getPreview(set));
            ImageView check = row.findViewById(R.id.imvCheck);
            // A selection with a null id never checks any row.
            check.setVisibility(selectedAvailability != null && selectedAvailability.getId() != null
                    && selectedAvailability.getId().equals(set.getId()) ? View.VISIBLE : View.INVISIBLE);
            TextView edit = row.findViewById(R.id.tvEditAvailability);
            edit.setTextColor(color);
            // Edit reports the set but leaves this list open, unlike tapping the row.
            edit.setOnClickListener(v -> availabilitySelector.onSelectedItemToEdit(set));
            row.setOnClickListener(v -> {
                selectedAvailability = set;
                availabilitySelector.onSelectedItem(set);
                dismiss();
            });
            availabilityContainer.addView(row);
        }
    }

    /**
     * One line per day of the set's summary, then its time zone.
     */
    private String getPreview(BookableAvailabilitySet set) {
        StringBuilder preview = new StringBuilder();
        if (set.getSchedulePreviews() != null) {
            for (DaySchedulePreview day : set.getSchedulePreviews()) {
                // A day "Mon" with hours "9:00 - 17:00" becomes "Mon  9:00 - 17:00" and a newline,
                // with two spaces between.
                preview.append(day.getDay()).append("  ").append(day.getHours()).append('\n');
            }
        }
        if (set.getTimeZone() != null) {
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown id
            // still yields a name.
            preview.append(TimeZone.getTimeZone(set.getTimeZone()).getDisplayName());
        }
        // Trimming drops the last newline when no time zone follows; a set with neither part gives
        // an empty string.
        return preview.toString().trim();
    }
}
