/*
 * Dialog listing a bookable's advanced settings (guest reminder, future-booking window, buffer
 * time, minimum notice, daily meeting cap, start increments) and letting the user change each one
 * through a picker sub-dialog. onCreate takes a BookableAdvanceOptions from the arguments, builds
 * the row list from MetaDataHelper and fills each row's display text from those options by fixed
 * position. Tapping a row calls showMetaAlert, which opens either a flat list picker or an
 * interval picker; their callbacks write the choice into both the options object and that row's
 * text, then redraw the row. The header's cancel action hands the edited options to the registered
 * listener and dismisses.
 */
package com.zalroria.boomerang.ui.bookable;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.BookableAdvanceOptionsListener;
import com.zalroria.boomerang.callbacks.ItemsSelectedListener;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.enums.bookable.AdvanceOptionType;
import com.zalroria.boomerang.enums.bookable.IntervalType;
import com.zalroria.boomerang.models.BookableAdvanceOptions;
import com.zalroria.boomerang.models.meta.AdvanceBookableMeta;
import com.zalroria.boomerang.models.meta.MetaData;
import com.zalroria.boomerang.ui.base.BaseDialogFragment;
import com.zalroria.boomerang.ui.bookable.adapter.BookableAdvanceOptionsAdapter;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.meta.MetaIntervalSelectorFragment;
import com.zalroria.boomerang.ui.meta.MetaListFragment;
import com.zalroria.boomerang.util.MetaDataHelper;

import java.util.ArrayList;

public class BookableAdvanceOptionsFragment extends BaseDialogFragment {

    private View view;
    private BookableAdvanceOptionsAdapter adapter;
    private ArrayList<AdvanceBookableMeta> optionList;
    /**
     * The options being edited; the constructor's default is replaced in onCreate when arguments
     * exist, and the picker callbacks change this same object in place, which is what the cancel
     * action reports.
     */
    private BookableAdvanceOptions advanceOptions;
    private boolean isNewBookable = false;
    /**
     * May stay null; the cancel action checks it before calling.
     */
    private BookableAdvanceOptionsListener advanceOptionsListener;
    private HeaderView headerView;
    private TextView tvTitle;

    /**
     * Passes the options through the arguments under "advance_options" so onCreate can restore
     * them.
     */
    public static BookableAdvanceOptionsFragment getNewInstance(BookableAdvanceOptions advanceOptions) {
        BookableAdvanceOptionsFragment fragment = new BookableAdvanceOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("advance_options", advanceOptions);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Starts with a default options object so onCreate still has one to read when no arguments
     * were set.
     */
    public BookableAdvanceOptionsFragment() {
        advanceOptions = new BookableAdvanceOptions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            advanceOptions = getArguments().getParcelable("advance_options");
        }
        // Rows are matched to options by position: 0 reminder, 1 future booking, 2 buffer time, 3
        // minimum notice, 4 max meetings, 5 start increments, so the list from MetaDataHelper must
        // hold at least six rows in that order.
        optionList = MetaDataHelper.getBookableAdvanceOptions(requireActivity());
        optionList.get(0).selectedValue = advanceOptions.getReminderSelectedDisplay(requireContext());
        optionList.get(1).selectedValue = advanceOptions.getFutureBookingSelectedDisplay(requireContext());
        optionList.get(2).selectedValue = advanceOptions.getBufferTimeSelectedDisplay(requireContext());
        optionList.get(3).selectedValue = advanceOptions.getMinNoticeSelectedDisplay(requireContext());
        optionList.get(4).selectedValue = advanceOptions.getMaxMeetingsSelectedDisplay(requireContext());
        optionList.get(5).selectedValue = advanceOptions.getStartIncrementsSelectedDisplay(requireContext());
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_bookable_advance_options;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadData();
    }

    @Override
    protected void initUI() {
        RecyclerView recyclerView = getView().findViewById(R.id.recyclerView);
        headerView = getView().findViewById(R.id.headerView);
        tvTitle = getView().findViewById(R.id.tvTitle);
        // Row taps arrive as an index into optionList and go to showMetaAlert.
        adapter = new BookableAdvanceOptionsAdapter(optionList, this::showMetaAlert);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        String title = getString(R.string.advanced_options);
        // Capitalises the first letter of the second word, e.g. "Advanced options" becomes
        // "Advanced Options"; only the first two words are used.
        if (title.contains(" ")) {
            String[] splitWords = title.split(" ");
            StringBuilder sb = new StringBuilder(splitWords[1]);
            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
            tvTitle.setText(splitWords[0] + " " + sb);
        } else {
            tvTitle.setText(title);
        }
    }

    private void loadData() {

    }

    @Override
    protected void registerUiEvents() {
        headerView.setListener(new TitleBarActionListener() {
            // Cancel is the path that reports the edited options to the listener; onClickedDone
            // does nothing.
            @Override
            public void onClickedCancel() {
                if (advanceOptionsListener != null) {
                    advanceOptionsListener.onUpdatedAdvanceOptions(advanceOptions);
                }
                dismiss();
            }

            @Override
            public void onClickedDone() {
            }
        });
    }

    /**
     * Gathers the row's type, title key, current value, interval unit, message resource and choice
     * list, then shows one picker whose callbacks update advanceOptions and optionList at the same
     * index and redraw that row.
     */
    private void showMetaAlert(int index) {
        AdvanceOptionType type = optionList.get(index).type;
        String key = optionList.get(index).value;
        String selectedValue = advanceOptions.getSelectedValue(requireContext(), type);
        IntervalType selectedIntervalType = advanceOptions.getIntervalType(type);
        int selectedMessage = MetaDataHelper.getSelectedMessage(type);
        ArrayList<MetaData> msgList = MetaDataHelper.getAdvanceOptionsSubList(requireContext(), type);

        // Buffer time and start increments use a flat list picker; every other type uses the
        // interval selector, which reports through onSelectedInterval.
        DialogFragment dialog = type == AdvanceOptionType.BUFFER_TIME_BETWEEN_MEETINGS || type == AdvanceOptionType.START_INCREMENTS
                ? MetaListFragment.getMetaNewInstance(key, MetaDataHelper.getAdvanceOptionsItemDescription(requireContext(), type), msgList, selectedValue,
                selectedMessage, new ItemsSelectedListener() {
                    @Override
                    public void onSingleItemSelected(MetaData selectedMetaData) {
                        ItemsSelectedListener.super.onSingleItemSelected(selectedMetaData);
                        if (selectedMetaData != null) {

                            // Stores the item name's first word, e.g. "15 minutes" gives "15"; a
                            // name with no space, such as a one-word none item, stores "0".
                            String value = selectedMetaData.getItemName().contains(" ") ? selectedMetaData.getItemName().split(" ")[0] : "0";
                            if (type == AdvanceOptionType.START_INCREMENTS) {
                                advanceOptions.startTimeIncrement = value;
                            } else {
                                advanceOptions.bufferBetween = value;
                            }

                            // A null selection blanks the row text but leaves the stored value as
                            // it was.
                            optionList.get(index).selectedValue = selectedMetaData.getItemName();
                        } else {
                            optionList.get(index).selectedValue = "";
                        }
                        adapter.notifyItemChanged(index);
                    }

                    // Declared by ItemsSelectedListener; the callback writes no state into the
                    // parcel.
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int flags) {
                    }
                })
                : MetaIntervalSelectorFragment.newInstance(key, MetaDataHelper.getAdvanceOptionsItemDescription(requireContext(), type), msgList, type, selectedValue, selectedIntervalType, selectedMessage, new ItemsSelectedListener() {
            @Override
            public void onSingleItemSelected(MetaData selectedMetaData) {
                ItemsSelectedListener.super.onSingleItemSelected(selectedMetaData);
                // For plain items from the interval picker, position decides the field: the last
                // row writes startTimeIncrement and any other row bufferBetween, with the none
                // label mapping to "0" and other names to their first word.
                if (selectedMetaData != null) {
                    optionList.get(index).selectedValue = selectedMetaData.getItemName();
                    // the last option row holds the start increments, the others the buffer time
                    if (index == optionList.size() - 1) {
                        if (selectedMetaData.getItemName().equals(getString(R.string.none))) {
                            advanceOptions.startTimeIncrement = "0";
                        } else {
                            String value = selectedMetaData.getItemName().split(" ")[0];
                            advanceOptions.startTimeIncrement = value;
                        }
                    } else if (selectedMetaData.getItemName().equals(getString(R.string.none))) {
                        advanceOptions.bufferBetween = "0";
                    } else {
                        String value = selectedMetaData.getItemName().split(" ")[0];
                        advanceOptions.bufferBetween = value;
                    }
                } else {
                    optionList.get(index).selectedValue = "";
                }
                adapter.notifyItemChanged(index);
            }

            @Override
            public void onSelectedInterval(MetaData selectedMetaData, int intervalCount, IntervalType intervalType) {
                // Each type maps a null interval type to its off state and otherwise shows a label
                // built from the count and the plural unit name, with intervalCount choosing the
                // plural form.
                if (type == AdvanceOptionType.REMINDER_FOR_GUESTS) {
                    if (intervalType == null) {
                        advanceOptions.reminderMinutes = "0";
                        optionList.get(index).selectedValue = getString(R.string.reminder_dont_send);
                    } else {
                        optionList.get(index).selectedValue = getString(R.string.reminder_selected_display, String.valueOf(intervalCount),
                                getResources().getQuantityString(intervalType.getStringResourceId(), intervalCount));
                        // Reminder and minimum notice are stored as total minutes from
                        // intervalToMinutes, with the chosen unit kept alongside.
                        advanceOptions.reminderMinutes = "" + MetaDataHelper.intervalToMinutes(intervalCount, intervalType);
                        advanceOptions.reminderUnit = intervalType;
                    }
                } else if (type == AdvanceOptionType.MAX_BOOKING_PER_DAY) {
                    if (intervalType == null) {
                        // The off state for the daily cap keeps unit "d" with a count of "0".
                        advanceOptions.maxMeetingsUnit = "d";
                        advanceOptions.maxMeetings = "0";
                        optionList.get(index).selectedValue = getString(R.string.no_limit);
                    } else {
                        optionList.get(index).selectedValue = getString(R.string.max_booking_per_day_selected_display, String.valueOf(intervalCount),
                                getResources().getQuantityString(intervalType.getStringResourceId(), intervalCount));
                        // The daily cap stores the raw count rather than minutes, plus a unit code
                        // from getMaxMeetingUnit and the local unit.
                        advanceOptions.maxMeetings = "" + intervalCount;
                        advanceOptions.maxMeetingsUnit = "" + MetaDataHelper.getMaxMeetingUnit(intervalType);
                        advanceOptions.maxMeetingsLocalUnit = intervalType;
                    }
                } else if (type == AdvanceOptionType.MIN_BOOKING_NOTICE) {
                    if (intervalType == null) {
                        advanceOptions.minNotice = "0";
                        optionList.get(index).selectedValue = getString(R.string.none);
                    } else {
                        optionList.get(index).selectedValue = getString(R.string.min_booking_notice_selected_display, String.valueOf(intervalCount),
                                getResources().getQuantityString(intervalType.getStringResourceId(), intervalCount));
                        advanceOptions.minNotice = "" + MetaDataHelper.intervalToMinutes(intervalCount, intervalType);
                        advanceOptions.minNoticeUnit = intervalType;
                    }
                } else if (type == AdvanceOptionType.ALLOW_FUTUER_BOOKING) {
                    if (intervalType == null) {
                        advanceOptions.maxDays = "0";
                        optionList.get(index).selectedValue = getString(R.string.future_booking_indefinitely);
                    } else {
                        optionList.get(index).selectedValue = getString(R.string.future_booking_selected_display, String.valueOf(intervalCount),
                                getResources().getQuantityString(intervalType.getStringResourceId(), intervalCount));
                        // Stored in whole days by integer division of the minutes by 1440, e.g.
                        // 20160 minutes gives "14" and 720 minutes gives "0".
                        advanceOptions.maxDays = "" + MetaDataHelper.intervalToMinutes(intervalCount, intervalType) / (60 * 24);
                        advanceOptions.maxDaysUnit = intervalType;
                    }
                }
                // Types not matched above change nothing but still redraw the row.
                adapter.notifyItemChanged(index);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int flags) {
            }
        });
        // Shown on the parent fragment manager under the tag "meta_alert".
        dialog.show(getParentFragmentManager(), "meta_alert");
    }

    /**
     * Not stored in the arguments, so only this instance holds it; it must be set before cancel
     * for the edited options to be reported.
     */
    public void setAdvanceOptionsListener(BookableAdvanceOptionsListener advanceOptionsListener) {
        this.advanceOptionsListener = advanceOptionsListener;
    }
}
