package com.zalroria.boomerang.models.inboxpause;

/**
 * A range of the day in minutes after midnight, with the list position of the entry it came
 * from. Slots sort by start time, then end time.
 */
public class InboxTimeSlot implements Comparable<InboxTimeSlot> {

	public int startTime;
	public int endTime;
	public int itemPosition;

	public InboxTimeSlot(int startTime, int endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public int compareTo(InboxTimeSlot other) {
		int byStart = Integer.compare(startTime, other.startTime);
		return byStart != 0 ? byStart : Integer.compare(endTime, other.endTime);
	}
}
