package com.zalroria.boomerang.models.bookable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of an availability set's summary, read by Gson from "schedulePreviews": the day, such
 * as "Mon", and its hours, such as "9:00 AM - 5:00 PM", or "Unavailable".
 */
public class DaySchedulePreview implements Parcelable {

	private String day;
	private String hours;

	public DaySchedulePreview() {
	}

	public String getDay() {
		return day;
	}

	public String getHours() {
		return hours;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.day);
		dest.writeString(this.hours);
	}

	protected DaySchedulePreview(Parcel in) {
		this.day = in.readString();
		this.hours = in.readString();
	}

	public static final Creator<DaySchedulePreview> CREATOR = new Creator<DaySchedulePreview>() {
		@Override
		public DaySchedulePreview createFromParcel(Parcel source) {
			return new DaySchedulePreview(source);
		}

		@Override
		public DaySchedulePreview[] newArray(int size) {
			return new DaySchedulePreview[size];
		}
	};
}
