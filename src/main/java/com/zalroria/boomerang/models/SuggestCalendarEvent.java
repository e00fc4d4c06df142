/*
 * Represents one availability slot in one of two forms. A weekly recurring slot is identified by
 * recurringId and placed by dayOfWeek, hour, minute and duration. A dated slot is given by start
 * and end. Gson maps start, end and allDay to and from JSON, the toWeekViewEvent methods turn a
 * slot into a week-view event for display, and the static factories turn week-view events back
 * into slots with times in seconds. writeToParcel, readFromParcel and the Parcel constructor must
 * all share one fixed order for the nine fields.
 */
package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewEventType;
import com.alamkanak.weekview.WeekViewUtil;
import com.zalroria.boomerang.ui.ThemeManager;
import com.zalroria.boomerang.util.Helper;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class SuggestCalendarEvent implements Parcelable {

	/**
	 * Server id as text; serverId() turns it into the number set on week-view events.
	 */
	String id = null;
	@SerializedName("start")
	Long startDate = null;
	@SerializedName("end")
	Long endDate = null;
	@SerializedName("allDay")
	Boolean isAllDay = null;
	/**
	 * 0 for Sunday through 6 for Saturday, as set by WeekViewEventToThis from Calendar.DAY_OF_WEEK
	 * minus one.
	 */
	Integer dayOfWeek = null;
	public Integer hour = null;
	public Integer minute = null;
	/**
	 * Length in minutes; toWeekViewEvent overwrites it from the end time whenever endDate is set
	 * on a non-recurring slot.
	 */
	public Integer duration = null;
	/**
	 * When non-null, toWeekViewEvent treats the slot as recurring and ignores startDate and
	 * endDate.
	 */
	Integer recurringId = null;

	public SuggestCalendarEvent() {}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public Integer getRecurringId() {
		return recurringId;
	}

	/**
	 * The id as a number, or 0 when it is null or not numeric.
	 */
	private int serverId() {
		return this.id != null && Helper.isNumber(this.id) ? Integer.parseInt(this.id) : 0;
	}

	/**
	 * A recurring slot is put on its weekday in the current week. Any other slot starts at
	 * startDate, or at the current time when startDate is null.
	 */
	public WeekViewEvent toWeekViewEvent() {
		Calendar calendar = Calendar.getInstance();

		if (recurringId != null) {
			final int today = calendar.get(Calendar.DAY_OF_WEEK);
			// subtract time by today amount
			calendar.add(Calendar.DAY_OF_MONTH, -today);

			int dur = 0, min, hr;

			min = minute == null ? 0 : minute;
			hr = hour == null ? 0 : hour;
			// A missing hour and minute mean midnight, and a missing duration means 60 minutes.
			dur = duration != null ? duration : 60;
			int day = dayOfWeek == null ? 0 : dayOfWeek;
			day++;
			calendar.add(Calendar.DAY_OF_MONTH, day % 8);
			calendar.set(Calendar.HOUR_OF_DAY, hr);
			calendar.set(Calendar.MINUTE, min);
			calendar.set(Calendar.SECOND, 0);

			// The recurring id serves as both the event id and the server id, and the event is
			// marked RECURRING.
			WeekViewEvent event = WeekViewUtil.createEvent(calendar, recurringId, ThemeManager.getCurrentMultiSelectDrawerColor(), dur);
			event.setEventType(WeekViewEventType.RECURRING);
			event.setEventServerId(recurringId);
			event.setRecurringId(recurringId);

			return event;
		}

		if (startDate != null) {
			calendar.setTimeInMillis(startDate);
		}

		if (endDate != null) {
			// Minutes from start to end: an end 90 minutes after the start gives 5,400,000 ms /
			// 60,000 = 90. A negative result, from an end before the start, falls back to 60, and
			// the value is kept in the duration field.
			duration = ((int) (endDate - calendar.getTimeInMillis())) / 60000;
			if (duration < 0) {
				duration = 60;
			}
		}

		// With no endDate, the stored duration is passed on as it is.
		WeekViewEvent weekViewEvent = WeekViewUtil.createEvent(calendar,
				serverId(), ThemeManager.getCurrentMultiSelectDrawerColor(), this.duration);
		weekViewEvent.setEventServerId(serverId());

		return weekViewEvent;
	}

	/**
	 * @return a WeekViewEvent with type removed
	 */
	public WeekViewEvent toRemovedWeekViewEvent() {
		Calendar calendar = Calendar.getInstance();

		if (startDate != null) {
			calendar.setTimeInMillis(startDate);
		}

     	// Same minute calculation as toWeekViewEvent, with the same fallback of 60. It is kept
     	// local, so the duration field is left unchanged.
     	int endD = 60;
		if (endDate != null) {
			endD = ((int) (endDate - calendar.getTimeInMillis())) / 60000;
			if (endD < 0) {
				endD = 60;
			}
		}
		WeekViewEvent event = WeekViewUtil.createSuggestedEvent(calendar, serverId(), ThemeManager.getCurrentMultiSelectDrawerColor(), endD);
		event.setEventServerId(serverId());
		// Built with createSuggestedEvent rather than createEvent, marked REMOVED_SLOT, and
		// carrying recurringId.
		event.setEventType(WeekViewEventType.REMOVED_SLOT);
		event.setRecurringId(recurringId);

		return event;
	}

	/**
	 * Converts a week-view event into a recurring-style slot: weekday, start hour and minute, and
	 * whole minutes of length. An event from 10:00 to 11:30 gives duration 90.
	 */
	public static SuggestCalendarEvent WeekViewEventToThis(WeekViewEvent input, boolean withDates, boolean noId) {
		SuggestCalendarEvent toReturn = new SuggestCalendarEvent();
		Calendar cal = Calendar.getInstance();
		cal.setTime(input.getStartTime().getTime());
		toReturn.dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) - 1);

		toReturn.duration = (int) (((input.getEndTime().getTimeInMillis() - input.getStartTime().getTimeInMillis()) / 1000) / 60);
		toReturn.hour = input.getStartTime().get(Calendar.HOUR_OF_DAY);
		toReturn.minute = input.getStartTime().get(Calendar.MINUTE);

  	if (withDates) {
			// With withDates, start and end are also stored, in seconds since the epoch.
			toReturn.startDate = input.getStartTime().getTimeInMillis() / 1000;
			toReturn.endDate = input.getEndTime().getTimeInMillis() / 1000;
		}
		// The id stays null when noId is set or when the event's server id is 0.
		if (input.getEventServerId() != 0 && !noId) {
			toReturn.id = input.getEventServerId() + "";
		}

		return toReturn;
	}

	/**
	 * Converts a week-view event into a dated slot: start and end in seconds and not all-day, with
	 * no weekday, hour, minute or duration.
	 */
	public static SuggestCalendarEvent IndividualWeekViewEventToThis(WeekViewEvent input, boolean noId) {
		SuggestCalendarEvent toReturn = new SuggestCalendarEvent();
		toReturn.isAllDay = false;
		toReturn.startDate = input.getStartTime().getTimeInMillis() / 1000;
		toReturn.endDate = input.getEndTime().getTimeInMillis() / 1000;

		if (input.getEventServerId() != 0 && !noId) {
			toReturn.id = input.getEventServerId() + "";
		}
		return toReturn;
	}

	public static final Creator<SuggestCalendarEvent> CREATOR = new Creator<SuggestCalendarEvent>() {
		@Override
		public SuggestCalendarEvent createFromParcel(Parcel source) {
			return new SuggestCalendarEvent(source);
		}

		@Override
		public SuggestCalendarEvent[] newArray(int size) {
			return new SuggestCalendarEvent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boxed fields go through writeValue, which also records null, so the readers get null
		// back where null was written.
		dest.writeString(this.id);
		dest.writeValue(this.startDate);
		dest.writeValue(this.endDate);
		dest.writeValue(this.isAllDay);
		dest.writeValue(this.dayOfWeek);
		dest.writeValue(this.hour);
		dest.writeValue(this.minute);
		dest.writeValue(this.duration);
		dest.writeValue(this.recurringId);
	}

	/**
	 * Refills an existing object in the same order as the Parcel constructor; a change to one
	 * needs the same change in the other and in writeToParcel.
	 */
	public void readFromParcel(Parcel source) {
		this.id = source.readString();
		this.startDate = (Long)source.readValue(Long.class.getClassLoader());
		this.endDate = (Long) source.readValue(Long.class.getClassLoader());
		this.isAllDay = (Boolean) source.readValue(Boolean.class.getClassLoader());
		this.dayOfWeek = (Integer) source.readValue(Integer.class.getClassLoader());
		this.hour = (Integer) source.readValue(Integer.class.getClassLoader());
		this.minute = (Integer) source.readValue(Integer.class.getClassLoader());
		this.duration = (Integer) source.readValue(Integer.class.getClassLoader());
		this.recurringId = (Integer) source.readValue(Integer.class.getClassLoader());
	}

	protected SuggestCalendarEvent(Parcel in) {
		this.id = in.readString();
		this.startDate = (Long) in.readValue(Long.class.getClassLoader());
		this.endDate = (Long) in.readValue(Long.class.getClassLoader());
		this.isAllDay = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.dayOfWeek = (Integer) in.readValue(Integer.class.getClassLoader());
		this.hour = (Integer) in.readValue(Integer.class.getClassLoader());
		this.minute = (Integer) in.readValue(Integer.class.getClassLoader());
		this.duration = (Integer) in.readValue(Integer.class.getClassLoader());
		this.recurringId = (Integer) in.readValue(Integer.class.getClassLoader());
	}

}
