/*
 * Dialog that lets the user pick either the first list row or an interval made of a number from 1
 * to 99 and an interval type, each on its own wheel picker. It reuses MetaListFragment's
 * lifecycle: the parent's onViewCreated runs initUI, registerUiEventListeners, loadData and
 * setSelectedValue, which are overridden or extended here, and this class then applies default
 * wheel positions. Row 0 of metaDataList stands for no interval and row 1 shows the chosen
 * interval text. The wheel container is shown only while row 1 is selected. Wheel changes rewrite
 * row 1's text and the example message, and Done reports row 1 with the number and type, or row 0
 * with 0 and null.
 */
package com.zalroria.boomerang.ui.meta;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aigestudio.wheelpicker.WheelPicker;
import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.ItemsSelectedListener;
import com.zalroria.boomerang.enums.bookable.AdvanceOptionType;
import com.zalroria.boomerang.enums.bookable.IntervalType;
import com.zalroria.boomerang.models.meta.MetaData;
import com.zalroria.boomerang.util.BundleConstants;
import com.zalroria.boomerang.util.Helper;
import com.zalroria.boomerang.util.MetaDataHelper;

import java.util.ArrayList;
import java.util.Locale;

/*
  Meta data selection fragment to be used for selecting interval and interval type from the
  provided lists
 */

public class MetaIntervalSelectorFragment extends MetaListFragment {
    private WheelPicker wheelInterval, wheelIntervalType;
    /**
     * Defaults to REMINDER_FOR_GUESTS in the constructor and is replaced by the "type" argument;
     * MAX_BOOKING_PER_DAY makes every type label use plural quantity 1.
     */
    private AdvanceOptionType optionType;
    private LinearLayout intervalContainer;
    private IntervalType selectedIntervalType;

    /**
     * Wheel values as strings "1" to "99", so the value at wheel position p is p + 1.
     */
    ArrayList<String> intervals = new ArrayList<>();
    ArrayList<IntervalType> intervalsTypes = new ArrayList<>();
    /**
     * Format string taking the interval text and the type label, used to build row 1's displayed
     * value.
     */
    private int displaySelectedStringResource = 0;
    /**
     * A position, not a value: the default 1 means value 2, and setIntervalTypes uses that value
     * as the plural quantity for the type labels.
     */
    private int lastIntervalPosition = 1; // interval position which is used to map with selected interval type

    public MetaIntervalSelectorFragment() {
        // Required empty public constructor
        optionType = AdvanceOptionType.REMINDER_FOR_GUESTS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Runs after super.onCreate, so these reads and the hasFooter reset below override
            // what the parent set; the example text goes to tvExampleMessage instead of a footer
            // row.
            optionType = (AdvanceOptionType) getArguments().getSerializable("type");
            selectedIntervalType =
                (IntervalType) getArguments().getSerializable("selected_interval");
            hasFooter = false;
        }
    }

    /**
     * Packs the same keys the parent reads, plus "type" and "selected_interval", which only this
     * class reads in onCreate.
     */
    public static MetaIntervalSelectorFragment newInstance(String title, String description, ArrayList<MetaData> metaData,
                                                           AdvanceOptionType optionType, String selectedString,
                                                           IntervalType selectedIntervalType, int messageResourceId,
                                                           ItemsSelectedListener callback) {
        Bundle args = new Bundle();
        args.putString(BundleConstants.KEY_TITLE, title);
        args.putString(BundleConstants.KEY_DESCRIPTION, description);
        args.putSerializable("type", optionType);
        args.putParcelable(BundleConstants.CALLBACK, callback);
        args.putParcelableArrayList(BundleConstants.KEY_DATA, metaData);
        args.putString("selected_value", Helper.nullSafeValue(selectedString));
        args.putSerializable("selected_interval", selectedIntervalType);
        args.putInt("message_resource_id", messageResourceId);
        MetaIntervalSelectorFragment fragment = new MetaIntervalSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_meta_interval_alert, container, false);
        // Inflates its own layout, the one holding the wheels, without calling super, and applies
        // the same no-title, white-background window setup as the parent.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);   //remove title bar
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so the adapter and wheels exist and
        // setSelectedValue has already chosen the initial row.
        setDafaultValues();
    }

    /*
     set default interval and interval type options for reminder and booking per day option
      */
    private void setDafaultValues() {
        // Applies defaults only when the adapter's first selected item equals row 0, for example
        // after setSelectedValue handled "0". Positions are set 200 ms later on a Handler for the
        // calling thread: reminders get 30 (position 29) and max-bookings-per-day gets 3 (position
        // 2), both with the first type.
        if (adapter.getSelectedItems().size() != 0 &&
            adapter.getSelectedItems().get(0).equals(metaDataList.get(0))) {
            new Handler().postDelayed(() -> {
                if (optionType == AdvanceOptionType.REMINDER_FOR_GUESTS) {
                    wheelInterval.setSelectedItemPosition(29);
                    wheelIntervalType.setSelectedItemPosition(0);
                } else if (optionType == AdvanceOptionType.MAX_BOOKING_PER_DAY) {
                    wheelInterval.setSelectedItemPosition(2);
                    wheelIntervalType.setSelectedItemPosition(0);
                }
            }, 200);
        }
    }

    @Override
    protected void initUI() {
        super.initUI();
        intervalContainer = view.findViewById(R.id.interaval_container);
        wheelInterval = view.findViewById(R.id.wheel_interval);
        wheelIntervalType = view.findViewById(R.id.wheel_interval_type);
        // Filled only once because the field outlives the view, so re-running initUI does not
        // append a second 1 to 99 run.
        if (intervals.isEmpty()) {
            for (int i = 1; i < 100; i++) {
                intervals.add(i + "");
            }
        }
        // Type list and display format are reloaded on every initUI from the current optionType.
        intervalsTypes = MetaDataHelper.getIntervalTypes(requireContext(), optionType);
        displaySelectedStringResource = MetaDataHelper.getSelectedDisplayStringResource(optionType);
        wheelInterval.setData(intervals);
        setIntervalTypes();
    }

    /*
     set the interval type list data based on the selected interval
     */
    private void setIntervalTypes() {
        ArrayList<String> types = new ArrayList<>();
        // With lastIntervalPosition 1 the quantity is 2, so labels take their plural-2 form. The
        // position must stay within 0 to 98 or get throws.
        int selectedInterval = Integer.parseInt(intervals.get(lastIntervalPosition));
        for (IntervalType type : intervalsTypes) {
            types.add(getResources().getQuantityString(type.getStringResourceId(),
                optionType == AdvanceOptionType.MAX_BOOKING_PER_DAY ? 1 : selectedInterval).
                toLowerCase(Locale.ROOT));
        }
        wheelIntervalType.setData(types);
    }

    @Override
    protected void registerUiEventListeners() {
        super.registerUiEventListeners();
        wheelInterval.setOnItemSelectedListener((picker, data, position) -> {
            // Labels are rebuilt only when the wheel moves onto or off position 0 (value 1).
            // Moving from 5 to 6 keeps the labels built earlier for a quantity above 1.
            if (lastIntervalPosition != position && (lastIntervalPosition == 0 || position == 0)) {
                lastIntervalPosition = position;
                setIntervalTypes();
            }
            // Reads the wheel's current position rather than the callback's position, then
            // rewrites row 1's text and the example message and redraws row 1.
            String selectedInterval = intervals.get(wheelInterval.getCurrentItemPosition());
            metaDataList.get(1).setSelectedValue(
                getString(displaySelectedStringResource, selectedInterval,
                    getSelectedIntervalType(Integer.parseInt(selectedInterval))));
            setSelectedMessage();
            adapter.notifyItemChanged(1);
        });

        // Changing the type does not rebuild labels; it only refreshes row 1's text and the
        // message for the new type.
        wheelIntervalType.setOnItemSelectedListener((picker, data, position) -> {
            String selectedInterval = intervals.get(wheelInterval.getCurrentItemPosition());
            metaDataList.get(1).setSelectedValue(
                getString(displaySelectedStringResource, selectedInterval,
                    getSelectedIntervalType(Integer.parseInt(selectedInterval))));
            setSelectedMessage();
            adapter.notifyItemChanged(1);
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
    }

    private String getSelectedIntervalType(int selectedInterval) {
        // Takes the label of the type wheel's current item, pluralised for selectedInterval, or
        // for 1 under MAX_BOOKING_PER_DAY, then lowercased with Locale.ROOT.
        return getResources().getQuantityString(intervalsTypes.get(wheelIntervalType.getCurrentItemPosition()).getStringResourceId(),
            optionType == AdvanceOptionType.MAX_BOOKING_PER_DAY ? 1 : selectedInterval)
            .toLowerCase(Locale.ROOT);
    }

    /*
     return empty values if the item is not selected else return the selected interval and interval type
     */
    @Override
    protected void onSelectedDone() {
        // Container visibility decides the result: visible means row 1 was chosen, so the wheel
        // value (position + 1) and type are sent; otherwise row 0 is sent with 0 and a null type.
        if (intervalContainer.getVisibility() == View.VISIBLE) {
            String interval = intervals.get(wheelInterval.getCurrentItemPosition());
            IntervalType type = intervalsTypes.get(wheelIntervalType.getCurrentItemPosition());
            itemsSelectedListener.onSelectedInterval(metaDataList.get(1),
                Integer.parseInt(interval), type);
        } else {
            itemsSelectedListener.onSelectedInterval(metaDataList.get(0),
                0, null);
        }
    }

    @Override
    protected void onSelectedItem(MetaData item, int position) {
        // The parent also calls setSelectedMessage for non-zero positions, and that dispatches to
        // this class's override.
        super.onSelectedItem(item, position);
        if (item.isItemSelected() && position == 1) {
            intervalContainer.setVisibility(View.VISIBLE);
            String selectedInterval = intervals.get(wheelInterval.getCurrentItemPosition());
            metaDataList.get(position).setSelectedValue(
                getString(displaySelectedStringResource, selectedInterval,
                    getSelectedIntervalType(Integer.parseInt(selectedInterval))));
            setSelectedMessage();
            adapter.notifyItemChanged(position);
        } else {
            // INVISIBLE rather than GONE, so the wheels keep their space in the layout while
            // hidden.
            intervalContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void setSelectedMessage() {
        // Overrides the parent's footer message. It shows the number and type label, for example
        // "30 " plus the label for quantity 30, in tvExampleMessage, and only when a message
        // resource was given.
        if (messageStringResourceId != 0) {
            tvExampleMessage.setVisibility(View.VISIBLE);
            int selectedInterval = Integer.parseInt(intervals.get(wheelInterval.getCurrentItemPosition()));
            String interval = selectedInterval + " " + getSelectedIntervalType(selectedInterval);
            tvExampleMessage.setText(getString(messageStringResourceId, interval));
        }
    }

    /*
     set selected interval and interval type for none or initial selection values
     */
    @Override
    protected void setSelectedValue() {
        // A non-empty value other than "0" must be a decimal integer, because Integer.parseInt
        // throws otherwise. "0" selects row 0 and clears the message.
        if (selectedValue != null && !selectedValue.isEmpty()) {
            if (!selectedValue.equals("0")) {
                metaDataList.get(1).setIsItemSelected(true);
                adapter.notifyItemChanged(1);
                int selectedType = 0;
                // Finds the index of selectedIntervalType in the type list. It stays at 0 if the
                // type is absent or null.
                for (int i = 0; i < intervalsTypes.size(); i++) {
                    if (intervalsTypes.get(i) == selectedIntervalType) {
                        selectedType = i;
                        break;
                    }
                }
                intervalContainer.setVisibility(View.VISIBLE);
                //reset 99 limit
                if (Integer.parseInt(selectedValue) > 99) {
                    selectedValue = "99";
                }
                // Value to position: "45" gives position 44. The labels are rebuilt for that
                // quantity before the wheels are positioned.
                lastIntervalPosition = (Integer.parseInt(selectedValue) - 1);
                setIntervalTypes();
                final int finalSelectedType = selectedType;
                // After 200 ms the wheels move to the restored positions, and row 1's text is
                // built from those saved indexes instead of the wheels' current positions.
                new Handler().postDelayed(() -> {
                    wheelInterval.setSelectedItemPosition(lastIntervalPosition);
                    wheelIntervalType.setSelectedItemPosition(finalSelectedType);
                    int selectedInterval = Integer.parseInt(intervals.get(lastIntervalPosition));
                    metaDataList.get(1).setSelectedValue(
                        getString(displaySelectedStringResource, intervals.get(lastIntervalPosition),
                            getResources().getQuantityString(intervalsTypes.get(finalSelectedType).getStringResourceId(),
                                optionType == AdvanceOptionType.MAX_BOOKING_PER_DAY ? 1 : selectedInterval)
                                .toLowerCase(Locale.ROOT)));
                    adapter.setSelectedItem(metaDataList.get(1), 1);
                    adapter.notifyItemChanged(1);

                }, 200);
                // Scheduled at 600 ms so it runs after the 200 ms positioning and reads the
                // restored wheel values.
                new Handler().postDelayed(() -> setSelectedMessage(), 600);
            } else {
                metaDataList.get(0).setIsItemSelected(true);
                adapter.setSelectedItem(metaDataList.get(0), 0);
                adapter.notifyItemChanged(0);
                tvExampleMessage.setText("");
            }
        }
    }

}
