package com.zalroria.boomerang.models.inboxpause;

/**
 * One work period of a day: the inbox is unpaused at fromSchedule and paused again at
 * toSchedule. The flags are screen state of the work hour editor.
 */
public class WorkHourTiming {

	public ScheduleAction fromSchedule = new ScheduleAction();
	public ScheduleAction toSchedule = new ScheduleAction();
	public boolean isFromExpanded;
	public boolean isToExpanded;
	public boolean hasError;
	public boolean hasWarning;

	public WorkHourTiming copy() {
		WorkHourTiming copy = new WorkHourTiming();
		copy.fromSchedule = copyOf(fromSchedule);
		copy.toSchedule = copyOf(toSchedule);
		copy.isFromExpanded = isFromExpanded;
		copy.isToExpanded = isToExpanded;
		copy.hasError = hasError;
		copy.hasWarning = hasWarning;
		return copy;
	}

	private static ScheduleAction copyOf(ScheduleAction action) {
		ScheduleAction copy = new ScheduleAction();
		copy.action = action.action;
		copy.day = action.day;
		copy.localHour = action.localHour;
		copy.localMinute = action.localMinute;
		copy.isExpanded = action.isExpanded;
		return copy;
	}
}
