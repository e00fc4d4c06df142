/*
 * Builds a single-choice list with one row per AutomaticUnpauseOption value, in declaration order,
 * and checks the option read from the arguments' model. Tapping a fixed option turns it into a
 * date with Dates.getConvertedDateAndOption. The specific-time option opens a date picker and then
 * a time picker. Either path ends in select, which hands the option and date to the
 * PauseYourInboxFragment found by its TAG, or pops the back stack when there is none.
 */
package com.zalroria.boomerang.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.ui.base.BaseFragment;
import com.zalroria.boomerang.ui.custom.HeaderView;
import com.zalroria.boomerang.ui.inboxpause.PauseYourInboxFragment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.Enums.AutomaticUnpauseOption;
import com.zalroria.boomerang.util.InAppNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Picks when a paused inbox unpauses by itself: one of the AutomaticUnpauseOption choices, or a
 * date and time of the user's own. The choice goes to the PauseYourInboxFragment of the same
 * fragment manager (found by its TAG), which closes this screen. The arguments are those of
 * PauseYourInboxFragment: "isGmail" and its model under "data", whose option starts checked.
 */
public class SelectUnpauseTimeFragment extends BaseFragment {

    /**
     * Row n of the list is options[n]. values() returns the constants in ordinal order, so initUI
     * can check a row by ordinal.
     */
    private final AutomaticUnpauseOption[] options = AutomaticUnpauseOption.values();
    /**
     * Stays null when there are no arguments or no model under "data"; then no row starts checked.
     */
    private AutomaticUnpauseOption currentOption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The Gmail and Outlook models are different classes, but each carries
            // stickySettings.unPauseOption, so both branches read the same field.
            if (getArguments().getBoolean("isGmail")) {
                InboxPauseGmailModel model = getArguments().getParcelable("data");
                currentOption = model != null ? model.stickySettings.unPauseOption : null;
            } else {
                InboxPauseOutlookModel model = getArguments().getParcelable("data");
                currentOption = model != null ? model.stickySettings.unPauseOption : null;
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_select_unpause_time;
    }

    @Override
    protected void initUI() {
        HeaderView navHeader = view.findViewById(R.id.navHeader);
        navHeader.setTitleText(getString(R.string.unpause_automatically));
        navHeader.setBackButtonTintColor(ThemeManager.getCurrentMultiSelectDrawerColor());
        navHeader.setListener(new TitleBarActionListener() {
            @Override
            public void onClickedCancel() {
                // Leaves without a choice; PauseYourInboxFragment is not told anything.
                getParentFragmentManager().popBackStack();
            }

            // Intentionally empty: a choice is made by tapping a row, not with Done.
            @Override
            public void onClickedDone() {
            }
        });

        List<String> labels = new ArrayList<>();
        for (AutomaticUnpauseOption option : options) {
            labels.add(AutomaticUnpauseOption.enumToText(requireContext(), option));
        }
        ListView lvUnpauseOptions = view.findViewById(R.id.lvUnpauseOptions);
        lvUnpauseOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvUnpauseOptions.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, labels));
        if (currentOption != null) {
            // For example, if currentOption is the third constant, its ordinal is 2, so the third
            // row shows as checked.
            lvUnpauseOptions.setItemChecked(currentOption.ordinal(), true);
        }
    }

    @Override
    protected void registerUiEvents() {
        ListView lvUnpauseOptions = view.findViewById(R.id.lvUnpauseOptions);
        lvUnpauseOptions.setOnItemClickListener((parent, itemView, position, id) -> {
            AutomaticUnpauseOption option = options[position];
            // This option has no fixed date of its own, so the user supplies one.
            if (option == AutomaticUnpauseOption.atSpecificTime) {
                pickSpecificTime();
            } else {
                // The first element of the returned list is cast to Date; it is the moment worked
                // out from the option's rawValue.
                select(option, (Date) Dates.getConvertedDateAndOption(requireContext(), option.rawValue).get(0));
            }
        });
    }

    /**
     * A date, then a time of that day; a moment already past is refused.
     */
    private void pickSpecificTime() {
        // One Calendar is shared by both pickers: the date picker sets its day, then the time
        // picker sets hour and minute on that day. Both pickers open on the current date and time.
        Calendar calendar = Calendar.getInstance();
        ContextThemeWrapper theme = new ContextThemeWrapper(requireContext(), ThemeManager.getDialogTheme());
        new DatePickerDialog(theme, (datePicker, year, month, dayOfMonth) -> {
            // The hour and minute of now stay in place until the time picker overwrites them.
            calendar.set(year, month, dayOfMonth);
            new TimePickerDialog(theme, (timePicker, hourOfDay, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // A moment equal to now counts as past. For example, at 10:30:45, picking today at
                // 10:30 gives 10:30:00, which is not later than now, so a toast is shown.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    InAppNotification.showToast(getString(R.string.unpause_time_in_past));
                } else {
                    // Only a future moment gets here; after a refusal the screen stays open so
                    // another row can be tapped.
                    select(AutomaticUnpauseOption.atSpecificTime, calendar.getTime());
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(requireContext())).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void select(AutomaticUnpauseOption option, Date dateTime) {
        PauseYourInboxFragment pauseYourInboxFragment =
                (PauseYourInboxFragment) getParentFragmentManager().findFragmentByTag(PauseYourInboxFragment.TAG);
        // If that fragment is not in the parent manager, the screen just closes and the choice is
        // dropped.
        if (pauseYourInboxFragment != null) {
            pauseYourInboxFragment.setSelectFragmentData(option, dateTime);
        } else {
            getParentFragmentManager().popBackStack();
        }
    }
}
