package com.zalroria.boomerang.models.inboxpause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One focus time: on each of the days (Calendar day values, 1 is sunday) the inbox is paused at
 * localHourPause:localMinutePause and unpaused at localHourUnPause:localMinuteUnPause. The flags
 * are screen state. A new one covers 9:00 to 11:00 on Monday to Friday.
 */
public class FocusTimings {

	public ArrayList<Integer> days = new ArrayList<>(Arrays.asList(Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY));
	public int localHourPause = 9;
	public int localMinutePause = 0;
	public int localHourUnPause = 11;
	public int localMinuteUnPause = 0;
	public boolean isFromTimerExpanded;
	public boolean isToTimerExpanded;
	public boolean hasError;
	public boolean hasWarning;

	public int getTotalPauseMinutes() {
		return localHourPause * 60 + localMinutePause;
	}

	public int getTotalUnpauseMinutes() {
		return localHourUnPause * 60 + localMinuteUnPause;
	}

	/**
	 * The paused range in minutes after midnight; itemPosition is left for the caller to set.
	 */
	public InboxTimeSlot getTimeSlot() {
		return new InboxTimeSlot(getTotalPauseMinutes(), getTotalUnpauseMinutes());
	}

	public boolean containAnySameDay(FocusTimings other) {
		for (Integer day : days) {
			if (other.days.contains(day)) {
				return true;
			}
		}
		return false;
	}
}
