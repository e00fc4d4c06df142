/*
 * Keeps a per-day list of timed pause and unpause actions, read back from JSON saved per email or
 * built from defaults, and shows it through a RecyclerView adapter. When saved data is loaded,
 * each day's duplicate-time warning is worked out again. Adding and copying actions change
 * daysActions and then refresh the changed day's row. Like other inbox-pause screens, getSchedules
 * turns every action into a ScheduleAction with a weekday name, and isDataValidated blocks saving
 * while any day has a warning.
 */
package com.zalroria.boomerang.ui.inboxpause.mix;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.callbacks.TitleBarActionListener;
import com.zalroria.boomerang.callbacks.inboxpause.MixAndMatchRvListener;
import com.zalroria.boomerang.models.InboxPauseGmailModel;
import com.zalroria.boomerang.models.InboxPauseOutlookModel;
import com.zalroria.boomerang.models.inboxpause.MixAndMatchActionData;
import com.zalroria.boomerang.models.inboxpause.MixAndMatchActionItem;
import com.zalroria.boomerang.models.inboxpause.ScheduleAction;
import com.zalroria.boomerang.ui.inboxpause.BottomSheetHandler;
import com.zalroria.boomerang.ui.inboxpause.InboxPauseActionBaseFragment;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class MixAndMatchFragment extends InboxPauseActionBaseFragment {
	public static final String TAG = "MixAndMatchFragment";
	/**
	 * Code here finds a day by dayId - 1, so the item at index k must have dayId k + 1.
	 */
	private ArrayList<MixAndMatchActionItem> daysActions = new ArrayList<>();
	private MixAndMatchRvAdapter rvAdapter;
	private RecyclerView rvMixAndMatch;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_inbox_pause_mix_and_match;
	}

	public static MixAndMatchFragment newInstance(boolean isGmail, InboxPauseGmailModel gmailModel, InboxPauseOutlookModel outlookModel) {
		MixAndMatchFragment fragment = new MixAndMatchFragment();
		Bundle arg = new Bundle();
		arg.putBoolean("isGmail", isGmail);
		arg.putParcelable("data", isGmail ? gmailModel : outlookModel);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String savedMixes = Preferences.getInboxMixAndMatch(email);
		if (savedMixes != null) {
			parseSchedules(savedMixes);
			for (MixAndMatchActionItem item : daysActions) {
				// Warnings are not trusted from the stored JSON; they are recomputed from each
				// day's action times.
				item.hasWarning = item.containsDuplicateTimingValues();
			}
		} else {
			daysActions = MixAndMatchActionItem.getDefaultValues();
		}
	}

	@Override
	protected void initUI() {
		rvMixAndMatch = view.findViewById(R.id.rvMixAndMatch);
		navHeader = view.findViewById(R.id.navHeader);
		btnSave = view.findViewById(R.id.btnTurnOnMixAndMatch);
		progressLayout = view.findViewById(R.id.progressBarLayout);
		progressBar = view.findViewById(R.id.progressBar);

		// Callback positions are used directly as indexes into daysActions.
		rvAdapter = new MixAndMatchRvAdapter(daysActions, new MixAndMatchRvListener() {
			@Override
			public void onClickedAddItem() {

			}

			@Override
			public void onDeleteItem(int itemPosition, int dayId) {
				// Only the changed row is redrawn.
				rvAdapter.notifyItemChanged(itemPosition);
			}

			@Override
			public void onClickedCopy(int itemPosition) {
				// The source day is read when the copy is confirmed, not when the sheet opens, so
				// it copies the actions as they are at that moment.
				MixAndMatchActionItem newItem = daysActions.get(itemPosition);
				BottomSheetHandler.showCopyDayScheduleBottomSheet(MixAndMatchFragment.this, daysActions.get(itemPosition).dayId, getMatchingActionsDays(daysActions.get(itemPosition).dayId), selectedIds -> {
					for (Integer dayId : selectedIds) {
						// A new deep copy is made for each target day, so the days never share
						// action objects, and the copied pickers start collapsed.
						ArrayList<MixAndMatchActionData> copiedActions = newItem.deepCopy().actions;
						for (MixAndMatchActionData data : copiedActions)
							data.isTimePickerExpanded = false;

						daysActions.get(dayId - 1).actions = copiedActions;
						checkForOverlapping(dayId - 1);
					}
				});
			}

			@Override
			public void onClickedAddAction(int itemPosition) {
				BottomSheetHandler.showInboxPauseScheduleActionSelector(MixAndMatchFragment.this, actionType -> {
					MixAndMatchActionItem item = daysActions.get(itemPosition);
					MixAndMatchActionData lastElement = !item.actions.isEmpty() ? item.actions.get(item.actions.size() - 1) : null;
					MixAndMatchActionData actionData = new MixAndMatchActionData();

					if (lastElement != null) {
						// A new action goes one hour after the day's last action and keeps its
						// minute, wrapping at midnight: 23:30 gives 0:30. An empty day starts at
						// 8:00.
						actionData.scheduleAction.localHour = (lastElement.scheduleAction.localHour + 1) % 24;
						actionData.scheduleAction.localMinute = lastElement.scheduleAction.localMinute;
					} else {
						actionData.scheduleAction.localMinute = 0;
						actionData.scheduleAction.localHour = 8;
					}
					actionData.actionType = actionType;

					item.actions.add(actionData);
					checkForOverlapping(itemPosition);
				});

			}

			@Override
			public void onTimeUpdated(int itemPosition) {
				rvAdapter.notifyItemChanged(itemPosition);
			}
		});
		rvMixAndMatch.setAdapter(rvAdapter);

		handlePauseSettings();
		applyTheme();
	}

	/**
	 * The argument is a list index, not a dayId; callers pass dayId - 1 or an adapter position.
	 */
	private void checkForOverlapping(int dayId) {
		MixAndMatchActionItem item = daysActions.get(dayId);
		item.containsDuplicateTimingValues();
		rvAdapter.notifyItemChanged(dayId);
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

	/**
	 * Returns the other days whose action times match the selected day once both are sorted. Only
	 * times are compared, not action types. For example, 9:00, 8:00 matches 8:00, 9:00, and two
	 * empty days match each other because the inner loop never runs.
	 */
	private ArrayList<Integer> getMatchingActionsDays(int selectedDayId) {
		ArrayList<Integer> matchedDays = new ArrayList<>();
		ArrayList<MixAndMatchActionData> selectedList = getSorted(daysActions.get(selectedDayId - 1).actions);
		for (MixAndMatchActionItem dayItem : daysActions) {
			if (dayItem.dayId != selectedDayId && selectedList.size() == dayItem.actions.size()) {
				ArrayList<MixAndMatchActionData> currentList = getSorted(dayItem.actions);
				boolean isSame = true;
				for (int i = 0; i < currentList.size(); i++) {
					int expectedTime = selectedList.get(i).getScheduleTimeInSeconds();
					if (currentList.get(i).getScheduleTimeInSeconds() != expectedTime) {
						isSame = false;
						break;
					}
				}
				if (isSame) matchedDays.add(dayItem.dayId);
			}
		}
		return matchedDays;
	}

	/**
	 * Sorts the given list in place and returns that same list, so the call reorders the day's
	 * stored actions.
	 */
	private ArrayList<MixAndMatchActionData> getSorted(ArrayList<MixAndMatchActionData> actionList) {
		Collections.sort(actionList, MixAndMatchActionData::compareTo);
		return actionList;
	}

	@Override
	protected ArrayList<ScheduleAction> getSchedules() {
		String[] weekDays = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
		ArrayList<ScheduleAction> actions = new ArrayList<>();
		for (MixAndMatchActionItem item : daysActions) {
			// A dayId outside 1 to 7 would throw an ArrayIndexOutOfBoundsException here.
			String day = weekDays[item.dayId - 1];
			for (MixAndMatchActionData data : item.actions) {
				ScheduleAction action = new ScheduleAction();
				action.localHour = data.scheduleAction.localHour;
				action.localMinute = data.scheduleAction.localMinute;
				action.day = day;
				action.action = data.actionType.getValue();
				actions.add(action);
			}
		}
		return actions;
	}

	@Override
	protected boolean isDataValidated() {
		// A warning on any one day blocks the save.
		for (MixAndMatchActionItem item : daysActions) {
			if (item.hasWarning)
				return false;
		}
		return true;
	}

	@Override
	protected String getWarningMessageAlert() {
		return getString(R.string.inbox_pause_same_time_for_schedules);
	}

	@Override
	protected void onSchedulesUpdateSuccess() {
		// The whole day list is saved only after a successful update.
		Preferences.saveInboxMixAndMatch(email, new Gson().toJson(daysActions));
	}

	private void parseSchedules(String savedBunchJson) {
		Type appType = new TypeToken<ArrayList<MixAndMatchActionItem>>() {
		}.getType();
		daysActions = new Gson().fromJson(savedBunchJson, appType);
	}
}
