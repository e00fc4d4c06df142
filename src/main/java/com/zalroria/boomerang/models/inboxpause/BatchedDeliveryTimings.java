package com.zalroria.boomerang.models.inboxpause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * One batched delivery schedule: on each selected day (Calendar day values, 1 is sunday) the mail
 * held back is delivered at each of the batch times. A new one delivers at 9:00, 13:00 and 17:00
 * on Monday to Friday.
 */
public class BatchedDeliveryTimings {

	public ArrayList<ScheduleAction> batchTimings = new ArrayList<>(Arrays.asList(at(9), at(13), at(17)));
	public ArrayList<Integer> selectedDays = new ArrayList<>(Arrays.asList(Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY));
	public boolean hasWarning;
	/**
	 * Positions in batchTimings of the times found twice, by this schedule or by another one on a
	 * shared day. Screen state only, so it is not saved.
	 */
	public transient Set<Integer> duplicateTimings = new HashSet<>();

	private static ScheduleAction at(int hour) {
		ScheduleAction action = new ScheduleAction();
		action.localHour = hour;
		return action;
	}

	public void resetDuplicateFlag() {
		duplicateTimings.clear();
	}

	/**
	 * Whether two of this schedule's own times are the same. With stopAtFirst false every such
	 * time is marked in duplicateTimings; with true it returns at the first one found.
	 */
	public boolean containsDuplicateValues(boolean stopAtFirst) {
		boolean found = false;
		for (int i = 0; i < batchTimings.size() - 1; i++) {
			for (int j = i + 1; j < batchTimings.size(); j++) {
				if (batchTimings.get(i).getTimeInMinutes() == batchTimings.get(j).getTimeInMinutes()) {
					if (stopAtFirst) {
						return true;
					}
					found = true;
					duplicateTimings.add(i);
					duplicateTimings.add(j);
				}
			}
		}
		return found;
	}

	public boolean containAnySameDay(BatchedDeliveryTimings other) {
		for (Integer day : selectedDays) {
			if (other.selectedDays.contains(day)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a time of this schedule is also one of other's. The shared times are marked in both
	 * schedules.
	 */
	public boolean containsSameTimings(BatchedDeliveryTimings other) {
		boolean found = false;
		for (int i = 0; i < batchTimings.size(); i++) {
			for (int j = 0; j < other.batchTimings.size(); j++) {
				if (batchTimings.get(i).getTimeInMinutes() == other.batchTimings.get(j).getTimeInMinutes()) {
					found = true;
					duplicateTimings.add(i);
					other.duplicateTimings.add(j);
				}
			}
		}
		return found;
	}
}
