/*
 * Holds a team's name, encoded id, schedule link and bookable schedules, and carries them through
 * a Parcel. writeToParcel writes the four fields in one order. readFromParcel and the Parcel
 * constructor read them back in that same order, rebuilding the schedule list through
 * BookableSchedule.CREATOR.
 */
package com.zalroria.boomerang.models.bookable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.storage.BookableSchedule;

import java.util.ArrayList;

public class Team implements Parcelable {

	private String scheduleUrl;
	private String encodedTeamId;
	private String name;
	/**
	 * Parcelled as a typed list, so each BookableSchedule is written and rebuilt through its own
	 * Parcelable code.
	 */
	private ArrayList<BookableSchedule> bookableSchedules;

	public String getScheduleURL() {
		return scheduleUrl;
	}

	public void setScheduleURL(String scheduleUrl) {
		this.scheduleUrl = scheduleUrl;
	}

	public String getEncodedTeamId() {
		return encodedTeamId;
	}

	public void setEncodedTeamId(String encodedTeamId) {
		this.encodedTeamId = encodedTeamId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<BookableSchedule> getBookableSchedules() {
		return bookableSchedules;
	}

	public void setBookableSchedules(ArrayList<BookableSchedule> bookableSchedules) {
		this.bookableSchedules = bookableSchedules;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.scheduleUrl);
		dest.writeString(this.encodedTeamId);
		dest.writeString(this.name);
		// The schedules are written last, so the readers must take the three strings before them.
		dest.writeTypedList(this.bookableSchedules);
	}

	/**
	 * Refills this object in the order writeToParcel uses; keep it in step with the Parcel
	 * constructor.
	 */
	public void readFromParcel(Parcel source) {
		this.scheduleUrl = source.readString();
		this.encodedTeamId = source.readString();
		this.name = source.readString();
		this.bookableSchedules = source.createTypedArrayList(BookableSchedule.CREATOR);
	}

	public Team() {
	}

	protected Team(Parcel in) {
		this.scheduleUrl = in.readString();
		this.encodedTeamId = in.readString();
		this.name = in.readString();
		this.bookableSchedules = in.createTypedArrayList(BookableSchedule.CREATOR);
	}

	public static final Creator<Team> CREATOR = new Creator<Team>() {
		@Override
		public Team createFromParcel(Parcel source) {
			return new Team(source);
		}

		@Override
		public Team[] newArray(int size) {
			return new Team[size];
		}
	};
}
