package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.util.Enums;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The calendar settings reply, read by Gson from the JSON of the calendar settings request:
 * {"settings": {"calendars": [...]}, "timezones": [...], "hasZoomCredentials": false}.
 */
public class CalendarSettings {

	public Settings settings;
	/**
	 * The zones the server offers, in its order.
	 */
	public ArrayList<Timezone> timezones;
	/**
	 * True when the account has linked Zoom, so a Zoom meeting can be offered as a location.
	 */
	public boolean hasZoomCredentials;

	public static class Settings {
		public ArrayList<Calendar> calendars;
	}

	/**
	 * One calendar of the account. isSelected and calendarSelectionType are screen state and are
	 * not sent by the server.
	 */
	public static class Calendar implements Parcelable, Cloneable {
		public String calendarId;
		public String title;
		/**
		 * The account's access, such as "owner", "writer" or "reader".
		 */
		public String permission;
		/**
		 * True when the calendar counts for the account's availability.
		 */
		public boolean isSynced;
		/**
		 * True for the account's primary calendar.
		 */
		public boolean isDefault;
		public boolean isSelected;
		public Enums.CalendarSelectionType calendarSelectionType;

		public Calendar() {
		}

		/**
		 * A field by field copy; every field is a value or an immutable object.
		 */
		@Override
		public Calendar clone() {
			try {
				return (Calendar) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Order must match the Parcel constructor. A null selection type is written as null.
			dest.writeString(this.calendarId);
			dest.writeString(this.title);
			dest.writeString(this.permission);
			dest.writeByte(this.isSynced ? (byte) 1 : (byte) 0);
			dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
			dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
			dest.writeString(this.calendarSelectionType == null ? null : this.calendarSelectionType.name());
		}

		protected Calendar(Parcel in) {
			this.calendarId = in.readString();
			this.title = in.readString();
			this.permission = in.readString();
			this.isSynced = in.readByte() != 0;
			this.isDefault = in.readByte() != 0;
			this.isSelected = in.readByte() != 0;
			String type = in.readString();
			this.calendarSelectionType = type == null ? null : Enums.CalendarSelectionType.valueOf(type);
		}

		public static final Creator<Calendar> CREATOR = new Creator<Calendar>() {
			@Override
			public Calendar createFromParcel(Parcel source) {
				return new Calendar(source);
			}

			@Override
			public Calendar[] newArray(int size) {
				return new Calendar[size];
			}
		};
	}

	/**
	 * A zone offered by the server: its ID, e.g. "Asia/Kolkata", and its offset text, e.g.
	 * "+05:30".
	 */
	public static class Timezone {
		/**
		 * Orders zones by their UTC offset: "-03:30" is compared as -330.
		 */
		public static final Comparator<Timezone> BY_OFFSET =
				Comparator.comparingInt(timezone -> Integer.parseInt(timezone.utcOffset.replace(":", "")));

		public String id;
		public String utcOffset;
	}
}
