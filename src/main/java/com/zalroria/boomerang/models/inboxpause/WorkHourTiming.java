package com.zalroria.boomerang.models.inboxpause;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One work period of a day: the inbox is unpaused at fromSchedule and paused again at
 * toSchedule. The flags are screen state of the work hour editor. Timings are ordered by start,
 * then end, and are equal when both times are.
 */
public class WorkHourTiming implements Parcelable, Comparable<WorkHourTiming> {

	public ScheduleAction fromSchedule = new ScheduleAction();
	public ScheduleAction toSchedule = new ScheduleAction();
	public boolean isFromExpanded;
	public boolean isToExpanded;
	public boolean hasError;
	public boolean hasWarning;

	public WorkHourTiming() {
	}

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

	@Override
	public int compareTo(WorkHourTiming other) {
		int byStart = Integer.compare(fromSchedule.getTimeInMinutes(), other.fromSchedule.getTimeInMinutes());
		return byStart != 0 ? byStart : Integer.compare(toSchedule.getTimeInMinutes(), other.toSchedule.getTimeInMinutes());
	}

	/**
	 * Same start and end time; the day, action and screen flags do not count.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WorkHourTiming)) {
			return false;
		}
		WorkHourTiming other = (WorkHourTiming) o;
		return fromSchedule.getTimeInMinutes() == other.fromSchedule.getTimeInMinutes()
				&& toSchedule.getTimeInMinutes() == other.toSchedule.getTimeInMinutes();
	}

	@Override
	public int hashCode() {
		return fromSchedule.getTimeInMinutes() * 31 + toSchedule.getTimeInMinutes();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor.
		dest.writeParcelable(this.fromSchedule, flags);
		dest.writeParcelable(this.toSchedule, flags);
		dest.writeByte(this.isFromExpanded ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isToExpanded ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasError ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hasWarning ? (byte) 1 : (byte) 0);
	}

	protected WorkHourTiming(Parcel in) {
		this.fromSchedule = in.readParcelable(ScheduleAction.class.getClassLoader());
		this.toSchedule = in.readParcelable(ScheduleAction.class.getClassLoader());
		this.isFromExpanded = in.readByte() != 0;
		this.isToExpanded = in.readByte() != 0;
		this.hasError = in.readByte() != 0;
		this.hasWarning = in.readByte() != 0;
	}

	public static final Creator<WorkHourTiming> CREATOR = new Creator<WorkHourTiming>() {
		@Override
		public WorkHourTiming createFromParcel(Parcel source) {
			return new WorkHourTiming(source);
		}

		@Override
		public WorkHourTiming[] newArray(int size) {
			return new WorkHourTiming[size];
		}
	};
}
