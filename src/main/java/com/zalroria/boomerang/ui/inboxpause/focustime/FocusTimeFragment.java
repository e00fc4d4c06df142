/*
 * Lets the user edit a list of focus-time rows, each with a pause time, an unpause time and a set
 * of weekdays, and checks the rows after every edit. The rows come from JSON saved per email, or
 * start as one default row, and the adapter shows them. After each edit, checkForOverlapping marks
 * rows whose range is empty or reversed as errors, and marks rows that share a day and overlap as
 * warnings. The base class then uses isDataValidated, getWarningMessageAlert and getSchedules, and
 * saves the rows again only through onSchedulesUpdateSuccess.
 */
package com.zalroria.boomerang.ui.inboxpause.focustime;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.FocusTimeListener;
import com.zalroria.boomerang.enums.InboxPauseActionType;
import com.zalroria.boomerang.enums.ValidationErrorType;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.inboxpause.FocusTimings;
import com.zalroria.boomerang.models.inboxpause.InboxTimeSlot;
import com.zalroria.boomerang.models.inboxpause.ScheduleAction;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseFragment;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class FocusTimeFragment extends InboxPauseActionBaseFragment {
	public static final String TAG = "FocusFragment";
	/**
	 * The adapter made in initUI holds this same list object, so parseSchedules has to swap it in
	 * during onCreate, before initUI runs; every later edit changes it in place.
	 */
	private ArrayList<FocusTimings> focusTimingList = new ArrayList<>();
	private FocusTimesRvAdapter rvAdapter;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_inbox_pause_focus_time;
	}

	/**
	 * Only the model that matches isGmail is stored under "data"; the other argument is dropped.
	 */
	public static FocusTimeFragment newInstance(boolean isGmail, InboxPauseGmailModel gmailModel, InboxPauseOutlookModel outlookModel) {
		FocusTimeFragment fragment = new FocusTimeFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("isGmail", isGmail);
		arg.putParcelable("data", isGmail ? gmailModel : outlookModel);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If no JSON is saved for this email, the screen starts with one new FocusTimings row, so
		// the list is never empty on first show.
		String savedFocusTimes = Preferences.getInboxPauseFocusTimes(email);
		if (savedFocusTimes != null)
			parseSchedules(savedFocusTimes);
		else
			focusTimingList.add(new FocusTimings());
	}

	@Override
	protected void initUI() {
		RecyclerView rvFocusTime = view.findViewById(R.id.rvFocusTime);
		navHeader = view.findViewById(R.id.navHeader);
		btnSave = view.findViewById(R.id.btnTurnOnFocusTime);
		progressLayout = view.findViewById(R.id.progressBarLayout);
		progressBar = view.findViewById(R.id.progressBar);
		// Each callback gets a list index from the adapter, changes the row at that index, and
		// then checks all rows again.
		rvAdapter = new FocusTimesRvAdapter(focusTimingList, new FocusTimeListener() {
			@Override
			public void onClickedAddItem() {
				focusTimingList.add(new FocusTimings());
				checkForOverlapping();
			}

			@Override
			public void onDeleteItem(int itemPosition) {
				focusTimingList.remove(itemPosition);
				checkForOverlapping();
			}

			@Override
			public void onFromTimeUpdated(int itemPosition, int newHour, int newMinute) {
				focusTimingList.get(itemPosition).localMinutePause = newMinute;
				focusTimingList.get(itemPosition).localHourPause = newHour;
				checkForOverlapping();
			}

			@Override
			public void onToTimeUpdated(int itemPosition, int newHour, int newMinute) {
				focusTimingList.get(itemPosition).localMinuteUnPause = newMinute;
				focusTimingList.get(itemPosition).localHourUnPause = newHour;
				checkForOverlapping();
			}

			@Override
			public void onDayCheckedStateChanged(int itemPosition, int dayValue, boolean isNowChecked) {
				// Unchecking removes only the first matching day, by its index, so remove(int)
				// drops that element and is not an object remove.
				if (!isNowChecked) {
					ArrayList<Integer> days = focusTimingList.get(itemPosition).days;
					for (int i = 0; i < days.size(); i++) {
						if (days.get(i) == dayValue) {
							focusTimingList.get(itemPosition).days.remove(i);
							break;
						}
					}
				} else focusTimingList.get(itemPosition).days.add(dayValue);

				checkForOverlapping();
			}

			@Override
			public void onFromTimerExpanded(int itemPosition) {
				// The expand toggles only flip view state, so they skip the overlap check and the
				// refresh.
				focusTimingList.get(itemPosition).isFromTimerExpanded = !focusTimingList.get(itemPosition).isFromTimerExpanded;
			}

			@Override
			public void onToTimerExpanded(int itemPosition) {
				focusTimingList.get(itemPosition).isToTimerExpanded = !focusTimingList.get(itemPosition).isToTimerExpanded;
			}
		});
		rvFocusTime.setAdapter(rvAdapter);
		handlePauseSettings();
		applyTheme();
	}

	/**
	 * All flags are rebuilt from scratch on each call: every row is first cleared, then set to
	 * error or warning, so old flags never linger after an edit or delete.
	 */
	private void checkForOverlapping() {
		ArrayList<InboxTimeSlot> timeSlots = new ArrayList<>();
		for (int pos = 0; pos < focusTimingList.size(); pos++) {
			focusTimingList.get(pos).hasError = false;
			focusTimingList.get(pos).hasWarning = false;
			InboxTimeSlot slot = focusTimingList.get(pos).getTimeSlot();
			slot.itemPosition = pos;
			timeSlots.add(slot);

			// A row whose pause minutes are at or after its unpause minutes is an error, for
			// example pause 10:00 and unpause 9:30, and that row is left out of the overlap pass.
			if (focusTimingList.get(pos).getTotalPauseMinutes() >= focusTimingList.get(pos).getTotalUnpauseMinutes())
				focusTimingList.get(pos).hasError = true;
		}

		// Each slot keeps its row index in itemPosition, so the flags still reach the right rows
		// after sorting.
		Collections.sort(timeSlots); // sort time slots

		// warningItems holds positions in focusTimingList, which the loop below reads back.
		Set<Integer> warningItems = new HashSet<>();
		for (int i = 0; i < timeSlots.size() - 1; i++) {
			if (focusTimingList.get(timeSlots.get(i).itemPosition).hasError)
				continue; // ignore this entry as it has an error

			for (int j = i + 1; j < timeSlots.size(); j++) {
				if (focusTimingList.get(timeSlots.get(j).itemPosition).hasError)
					continue; // ignore this entry as it has an error

				// This break depends on the sorted order: once a later slot starts after slot i
				// ends, the slots after it are not compared with i.
				if (timeSlots.get(i).endTime < timeSlots.get(j).startTime)
					break; // no overlapping

				if (focusTimingList.get(timeSlots.get(i).itemPosition).containAnySameDay(focusTimingList.get(timeSlots.get(j).itemPosition))) {
					int maxStartTime = Math.max(timeSlots.get(i).startTime, timeSlots.get(j).startTime);
					int minEndTime = Math.min(timeSlots.get(i).endTime, timeSlots.get(j).endTime);
					// Touching ranges count as overlapping. For example, slots 10–20 and 20–30 on
					// a shared day give max start 20 <= min end 20, so both rows get a warning.
					if (maxStartTime <= minEndTime) {
						warningItems.add(timeSlots.get(i).itemPosition);
						warningItems.add(timeSlots.get(j).itemPosition);
					}
				}
			}
		}

		for (int index = 0; index < focusTimingList.size(); index++) {
			if (warningItems.contains(index))
				focusTimingList.get(index).hasWarning = true;
			else
				focusTimingList.get(index).hasWarning = false;
		}
		// A full refresh is used because one edit can change the flags of any row.
		rvAdapter.notifyDataSetChanged();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
	}

	@Override
	protected void registerUiEvents() {
		navHeader.setListener(new TitleBarActionListener() {
			@Override
			public void onClickedDone() {
			}

			@Override
			public void onClickedCancel() {
				requireActivity().getSupportFragmentManager().popBackStack();
			}
		});
	}

	@Override
	protected ArrayList<ScheduleAction> getSchedules() {
		// Day values 1 to 7 index this array, where 1 is "sunday". A row from 9:00 to 12:00 on
		// days [2, 4] gives four actions: a Monday pause, a Monday unpause, a Wednesday pause and
		// a Wednesday unpause.
		String[] days = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
		ArrayList<ScheduleAction> actions = new ArrayList<>();
		for (FocusTimings timing : focusTimingList) {
			for (int day : timing.days) {
				ScheduleAction startAction = new ScheduleAction();
				startAction.localHour = timing.localHourPause;
				startAction.localMinute = timing.localMinutePause;
				startAction.day = days[day - 1];
				startAction.action = InboxPauseActionType.ACTION_PAUSE.getValue();

				ScheduleAction endAction = new ScheduleAction();
				endAction.localHour = timing.localHourUnPause;
				endAction.localMinute = timing.localMinuteUnPause;
				endAction.day = days[day - 1];
				endAction.action = InboxPauseActionType.ACTION_UNPAUSE.getValue();
				actions.add(startAction);
				actions.add(endAction);
			}
		}
		return actions;
	}

	/**
	 * Any error stops the loop at once and sets errorType to ERROR; warnings only set WARNING. The
	 * data passes only when no row has an error or a warning.
	 */
	@Override
	protected boolean isDataValidated() {
		ValidationErrorType type = null;
		for (FocusTimings timings : focusTimingList) {
			if (timings.hasError) {
				errorType = ValidationErrorType.ERROR;
				return false;
			}

			if (timings.hasWarning) {
				type = ValidationErrorType.WARNING;
			}
		}
		if (type != null) errorType = type;
		return type == null;
	}

	/**
	 * A WARNING shows the overlap message; any other errorType shows the message about time order.
	 */
	@Override
	protected String getWarningMessageAlert() {
		return errorType == ValidationErrorType.WARNING ? getString(R.string.overlapping_time_ranges, getString(R.string.focus_time).toLowerCase(Locale.getDefault())) : getString(R.string.from_time_must_be_later_than_to_time);
	}

	@Override
	protected void onSchedulesUpdateSuccess() {
		// The rows are saved only after the server update works, so a failed update keeps the
		// previous saved JSON.
		Preferences.saveInboxPauseFocusTimes(email, new Gson().toJson(focusTimingList));
	}

	private void parseSchedules(String savedBunchJson) {
		Type appType = new TypeToken<ArrayList<FocusTimings>>(){}.getType();
		focusTimingList = new Gson().fromJson(savedBunchJson, appType);
		for (FocusTimings f : focusTimingList) {
			// Pickers always open collapsed, whatever state was saved with the rows.
			f.isFromTimerExpanded = false;
			f.isToTimerExpanded = false;
		}
	}
}
