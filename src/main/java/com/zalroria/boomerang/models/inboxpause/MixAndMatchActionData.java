package com.zalroria.boomerang.models.inboxpause;

import com.zalroria.boomerang.enums.InboxPauseActionType;

/**
 * One step of a mix and match day: at the time of scheduleAction, pause, unpause or deliver.
 * Only the hour and minute of scheduleAction are used here; the day comes from the item holding
 * it.
 */
public class MixAndMatchActionData implements Comparable<MixAndMatchActionData> {

	public ScheduleAction scheduleAction = new ScheduleAction();
	public InboxPauseActionType actionType = InboxPauseActionType.ACTION_PAUSE;
	public boolean isTimePickerExpanded;
	/**
	 * Another action of the same day has the same time. Screen state only, so it is not saved.
	 */
	public transient boolean isDuplicate;

	public MixAndMatchActionData() {
	}

	public MixAndMatchActionData(InboxPauseActionType actionType, int hour, int minute) {
		this.actionType = actionType;
		scheduleAction.localHour = hour;
		scheduleAction.localMinute = minute;
	}

	public int getScheduleTimeInSeconds() {
		return scheduleAction.localHour * 3600 + scheduleAction.localMinute * 60;
	}

	/**
	 * By time of day only.
	 */
	@Override
	public int compareTo(MixAndMatchActionData other) {
		return Integer.compare(getScheduleTimeInSeconds(), other.getScheduleTimeInSeconds());
	}

	public MixAndMatchActionData copy() {
		MixAndMatchActionData copy = new MixAndMatchActionData(actionType, scheduleAction.localHour, scheduleAction.localMinute);
		copy.isTimePickerExpanded = isTimePickerExpanded;
		return copy;
	}
}
