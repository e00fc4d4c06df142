package com.zalroria.boomerang.models.inboxpause;

import com.zalroria.boomerang.enums.InboxPauseActionType;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The mix and match actions of one week day; dayId is the Calendar day value, 1 (sunday) to 7.
 */
public class MixAndMatchActionItem {

	public int dayId;
	public ArrayList<MixAndMatchActionData> actions = new ArrayList<>();
	/**
	 * Two actions of the day share a time.
	 */
	public boolean hasWarning;

	public MixAndMatchActionItem() {
	}

	public MixAndMatchActionItem(int dayId) {
		this.dayId = dayId;
	}

	/**
	 * One item per day, sunday first, so a day sits at position dayId - 1. Monday to Friday
	 * unpause at 8:00, pause at 9:00, deliver at 13:00 and unpause at 17:00; the weekend has no
	 * actions.
	 */
	public static ArrayList<MixAndMatchActionItem> getDefaultValues() {
		ArrayList<MixAndMatchActionItem> items = new ArrayList<>();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
			MixAndMatchActionItem item = new MixAndMatchActionItem(day);
			if (day != Calendar.SUNDAY && day != Calendar.SATURDAY) {
				item.actions.add(new MixAndMatchActionData(InboxPauseActionType.ACTION_UNPAUSE, 8, 0));
				item.actions.add(new MixAndMatchActionData(InboxPauseActionType.ACTION_PAUSE, 9, 0));
				item.actions.add(new MixAndMatchActionData(InboxPauseActionType.ACTION_DELIVERY, 13, 0));
				item.actions.add(new MixAndMatchActionData(InboxPauseActionType.ACTION_UNPAUSE, 17, 0));
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * Marks every action whose time another action of the day also has, sets hasWarning when
	 * there is one and returns it.
	 */
	public boolean containsDuplicateTimingValues() {
		for (MixAndMatchActionData action : actions) {
			action.isDuplicate = false;
		}
		for (int i = 0; i < actions.size() - 1; i++) {
			for (int j = i + 1; j < actions.size(); j++) {
				if (actions.get(i).getScheduleTimeInSeconds() == actions.get(j).getScheduleTimeInSeconds()) {
					actions.get(i).isDuplicate = true;
					actions.get(j).isDuplicate = true;
				}
			}
		}
		hasWarning = false;
		for (MixAndMatchActionData action : actions) {
			hasWarning |= action.isDuplicate;
		}
		return hasWarning;
	}

	/**
	 * A copy with copies of the actions, so changing one leaves the other as it was.
	 */
	public MixAndMatchActionItem deepCopy() {
		MixAndMatchActionItem copy = new MixAndMatchActionItem(dayId);
		for (MixAndMatchActionData action : actions) {
			copy.actions.add(action.copy());
		}
		copy.hasWarning = hasWarning;
		return copy;
	}
}
