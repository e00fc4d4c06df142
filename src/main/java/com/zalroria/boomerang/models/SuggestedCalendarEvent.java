package com.zalroria.boomerang.models;

import java.util.Calendar;

/**
 * A time picked in the calendar view for suggesting a meeting, listed in the suggest times
 * screen. id is the id of the week view event it was made from.
 */
public class SuggestedCalendarEvent {
	private long id;
	private String name;
	private Calendar start;
	private Calendar end;
	private boolean allDay;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Calendar getStart() {
		return start;
	}

	public void setStart(Calendar start) {
		this.start = start;
	}

	public Calendar getEnd() {
		return end;
	}

	public void setEnd(Calendar end) {
		this.end = end;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
}
