package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The calendar events reply, read by Gson from the JSON of the calendar events request:
 * {"events": [{"title", "start", "end", "allDay", "color", "location"}]}.
 */
public class Events implements Parcelable {

	public ArrayList<Event> events = new ArrayList<>();

	public Events() {
	}

	/**
	 * One event of the user's calendars. start and end are ISO 8601 text with a zone offset, e.g.
	 * "2025-05-06T09:00:00+0000"; color is "#RRGGBB".
	 */
	public static class Event implements Parcelable {
		public String title;
		public String start;
		public String end;
		public boolean allDay;
		public String color;
		public String location;

		public Event() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Order must match the Parcel constructor.
			dest.writeString(this.title);
			dest.writeString(this.start);
			dest.writeString(this.end);
			dest.writeByte(this.allDay ? (byte) 1 : (byte) 0);
			dest.writeString(this.color);
			dest.writeString(this.location);
		}

		protected Event(Parcel in) {
			this.title = in.readString();
			this.start = in.readString();
			this.end = in.readString();
			this.allDay = in.readByte() != 0;
			this.color = in.readString();
			this.location = in.readString();
		}

		public static final Creator<Event> CREATOR = new Creator<Event>() {
			@Override
			public Event createFromParcel(Parcel source) {
				return new Event(source);
			}

			@Override
			public Event[] newArray(int size) {
				return new Event[size];
			}
		};
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(this.events);
	}

	protected Events(Parcel in) {
		this.events = in.createTypedArrayList(Event.CREATOR);
	}

	public static final Creator<Events> CREATOR = new Creator<Events>() {
		@Override
		public Events createFromParcel(Parcel source) {
			return new Events(source);
		}

		@Override
		public Events[] newArray(int size) {
			return new Events[size];
		}
	};
}
