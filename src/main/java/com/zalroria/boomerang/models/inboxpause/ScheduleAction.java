package com.zalroria.boomerang.models.inboxpause;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One timed step of an inbox pause schedule: on "day" (a lower-case English weekday such as
 * "monday") at localHour:localMinute in the device zone, do "action" (an InboxPauseActionType
 * value: "pause", "unpause" or "deliver"). Gson writes it as it stands into the schedule sent to
 * the server and into the schedules kept in Preferences.
 */
public class ScheduleAction implements Parcelable {

	public String action;
	public String day;
	public int localHour;
	public int localMinute;
	/**
	 * Screen state only: whether the time picker of this entry is open.
	 */
	public boolean isExpanded;

	public ScheduleAction() {
	}

	/**
	 * Minutes after midnight, e.g. 13:30 gives 810.
	 */
	public int getTimeInMinutes() {
		return localHour * 60 + localMinute;
	}

	/**
	 * The time as "h:mm a" in the device locale, e.g. "1:30 PM".
	 */
	public String getTimeFormatted() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, localHour);
		calendar.set(Calendar.MINUTE, localMinute);
		return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(calendar.getTime());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor.
		dest.writeString(this.action);
		dest.writeString(this.day);
		dest.writeInt(this.localHour);
		dest.writeInt(this.localMinute);
		dest.writeByte(this.isExpanded ? (byte) 1 : (byte) 0);
	}

	protected ScheduleAction(Parcel in) {
		this.action = in.readString();
		this.day = in.readString();
		this.localHour = in.readInt();
		this.localMinute = in.readInt();
		this.isExpanded = in.readByte() != 0;
	}

	public static final Creator<ScheduleAction> CREATOR = new Creator<ScheduleAction>() {
		@Override
		public ScheduleAction createFromParcel(Parcel source) {
			return new ScheduleAction(source);
		}

		@Override
		public ScheduleAction[] newArray(int size) {
			return new ScheduleAction[size];
		}
	};
}
