package com.zalroria.boomerang.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.alamkanak.weekview.WeekViewEvent;
import com.zalroria.boomerang.models.BookableAdvanceOptions;
import com.zalroria.boomerang.models.BookableEmailContact;
import com.zalroria.boomerang.models.SuggestCalendarEvent;
import com.zalroria.boomerang.models.bookable.BookableAvailabilitySet;
import com.zalroria.boomerang.util.SuggestedEventsHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A scheduling link ("bookable schedule") as the server lists it, read by Gson from the plain
 * field names. A schedule either follows an availability set, or keeps its own slots under
 * "recurring", "individual" and "removed", in the form of the availability set's slots. Dates in
 * customStart and customEnd are epoch seconds or free text. The booking limits are under
 * "advanceOptions", the extra guests under "additionalRecipients".
 */
public class BookableSchedule implements Parcelable {

	public String url;
	public String title;
	public String description;
	public String location;
	public int duration;
	public String timezone;
	public boolean active;
	public String customStart;
	public String customEnd;
	public String calendarToAddTo;
	public String[] syncedCalendars = new String[0];
	/**
	 * Set only for a team's schedule.
	 */
	public String teamBookableCalendarId;
	public BookableAvailabilitySet availabilitySet;

	@SerializedName("recurring")
	private ArrayList<SuggestCalendarEvent> recurringSlots = new ArrayList<>();
	@SerializedName("individual")
	private ArrayList<SuggestCalendarEvent> individualSlots = new ArrayList<>();
	@SerializedName("removed")
	private ArrayList<SuggestCalendarEvent> excludedSlots = new ArrayList<>();
	private BookableAdvanceOptions advanceOptions;
	private ArrayList<BookableEmailContact> additionalRecipients = new ArrayList<>();

	public BookableSchedule() {
	}

	private String getTimeZoneId() {
		return timezone != null && !timezone.isEmpty() ? timezone : TimeZone.getDefault().getID();
	}

	private static <T> ArrayList<T> orEmpty(ArrayList<T> list) {
		return list != null ? list : new ArrayList<T>();
	}

	/**
	 * The weekly slots, as calendar events of the current week.
	 */
	public ArrayList<WeekViewEvent> getRecurringSlots() {
		return SuggestedEventsHelper.suggestedEventsToRecurringSlots(orEmpty(recurringSlots));
	}

	/**
	 * The one-off slots, in the schedule's time zone.
	 */
	public ArrayList<WeekViewEvent> getIndividualSlots() {
		return SuggestedEventsHelper.suggestedEventsToIndividualSlots(orEmpty(individualSlots), getTimeZoneId());
	}

	/**
	 * The weekly slots removed on single days.
	 */
	public ArrayList<WeekViewEvent> getExcludedSlots() {
		return SuggestedEventsHelper.suggestedEventsToExcludedSlots(orEmpty(excludedSlots), getTimeZoneId(),
				orEmpty(recurringSlots));
	}

	/**
	 * The default options when the server sent none.
	 */
	public BookableAdvanceOptions getAdvanceOptions() {
		return advanceOptions != null ? advanceOptions : new BookableAdvanceOptions();
	}

	public ArrayList<BookableEmailContact> getAdditionalRecipients() {
		return orEmpty(additionalRecipients);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor. The advance options and guests travel as
		// Gson JSON.
		Gson gson = new Gson();
		dest.writeString(this.url);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.location);
		dest.writeInt(this.duration);
		dest.writeString(this.timezone);
		dest.writeByte(this.active ? (byte) 1 : (byte) 0);
		dest.writeString(this.customStart);
		dest.writeString(this.customEnd);
		dest.writeString(this.calendarToAddTo);
		dest.writeStringArray(this.syncedCalendars);
		dest.writeString(this.teamBookableCalendarId);
		dest.writeParcelable(this.availabilitySet, flags);
		dest.writeTypedList(this.recurringSlots);
		dest.writeTypedList(this.individualSlots);
		dest.writeTypedList(this.excludedSlots);
		dest.writeString(this.advanceOptions != null ? gson.toJson(this.advanceOptions) : null);
		dest.writeString(gson.toJson(orEmpty(this.additionalRecipients)));
	}

	protected BookableSchedule(Parcel in) {
		Gson gson = new Gson();
		this.url = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.location = in.readString();
		this.duration = in.readInt();
		this.timezone = in.readString();
		this.active = in.readByte() != 0;
		this.customStart = in.readString();
		this.customEnd = in.readString();
		this.calendarToAddTo = in.readString();
		this.syncedCalendars = in.createStringArray();
		this.teamBookableCalendarId = in.readString();
		this.availabilitySet = in.readParcelable(BookableAvailabilitySet.class.getClassLoader());
		this.recurringSlots = in.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		this.individualSlots = in.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		this.excludedSlots = in.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		String options = in.readString();
		this.advanceOptions = options != null ? gson.fromJson(options, BookableAdvanceOptions.class) : null;
		this.additionalRecipients = gson.fromJson(in.readString(),
				new TypeToken<ArrayList<BookableEmailContact>>() {}.getType());
	}

	public static final Creator<BookableSchedule> CREATOR = new Creator<BookableSchedule>() {
		@Override
		public BookableSchedule createFromParcel(Parcel source) {
			return new BookableSchedule(source);
		}

		@Override
		public BookableSchedule[] newArray(int size) {
			return new BookableSchedule[size];
		}
	};
}
