/*
 * Holds one bookable availability set: its name, time zone, synced calendars, day schedules and
 * three slot lists (recurring, dated and removed), filled from JSON through Gson names.
 * getPostData turns the set into form fields for saving, serialising each slot list to a JSON
 * string. When the set's zone differs from the device's, it also moves dated and removed slots
 * into the set's zone. Synced calendars arrive as objects through setSyncedCalendars, and
 * convertSyncedCalendarsToStringArr must run before getPostData for their ids to be sent. The
 * whole set, slots included, can be carried in a Parcel.
 */
package com.zalroria.boomerang.models.bookable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.models.CalendarSettings;
import com.zalroria.boomerang.models.SuggestCalendarEvent;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.util.Dates;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.internal.StringUtil;

public class BookableAvailabilitySet implements Parcelable {

	@SerializedName("availabilitySetId")
	private String id;
	private boolean isDefault;
	private String name;
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Calendar ids sent as syncedCalendarIds; only convertSyncedCalendarsToStringArr or a Parcel
	 * fills this list.
	 */
	private ArrayList<String> syncCalendars;

	public ArrayList<DaySchedulePreview> getSchedulePreviews() {
		return schedulePreviews;
	}

	public void setSchedulePreviews(ArrayList<DaySchedulePreview> schedulePreviews) {
		this.schedulePreviews = schedulePreviews;
	}

	public ArrayList<SuggestCalendarEvent> getRecurringSlots() {
		return recurringSlots;
	}

	public void setRecurringSlots(ArrayList<SuggestCalendarEvent> recurringSlots) {
		this.recurringSlots = recurringSlots;
	}

	public ArrayList<SuggestCalendarEvent> getIndividualSlots() {
		return individualSlots;
	}

	public void setIndividualSlots(ArrayList<SuggestCalendarEvent> individualSlots) {
		this.individualSlots = individualSlots;
	}

	public ArrayList<SuggestCalendarEvent> getExcludedSlots() {
		return excludedSlots;
	}

	public void setExcludedSlots(ArrayList<SuggestCalendarEvent> excludedSlots) {
		this.excludedSlots = excludedSlots;
	}

	@SerializedName("timezone")
	private String timeZone;
	/**
	 * String-to-string map read from the "schedules" JSON key and parcelled as a Serializable
	 * HashMap.
	 */
	@SerializedName("schedules")
	private HashMap<String, String> schedules;
	/**
	 * Calendar objects given through setSyncedCalendars. This list is not written to the Parcel,
	 * so only the ids in syncCalendars survive parcelling.
	 */
	private ArrayList<CalendarSettings.Calendar> syncedCalendars;

	private ArrayList<DaySchedulePreview> schedulePreviews;
	@SerializedName("recurring")
	private ArrayList<SuggestCalendarEvent> recurringSlots;
	@SerializedName("individual")
	private ArrayList<SuggestCalendarEvent> individualSlots;
	@SerializedName("removed")
	private ArrayList<SuggestCalendarEvent> excludedSlots;

	/**
	 * Replaces syncCalendars with a fresh list of each synced calendar's calendarId, so repeated
	 * calls do not pile up ids. With no synced calendars it leaves an empty list, and getPostData
	 * then sends no syncedCalendarIds.
	 */
	public void convertSyncedCalendarsToStringArr() {
		syncCalendars = new ArrayList<>();
		if (syncedCalendars != null && syncedCalendars.size()> 0) {
			for (CalendarSettings.Calendar calendar : syncedCalendars) {
				syncCalendars.add(calendar.calendarId);
			}
		}
	}

	public ArrayList<String> getSyncCalendars() {
		return syncCalendars;
	}

	/**
	 * Builds the save form. When it returns, all three slot keys are present, with a null or empty
	 * list sent as the string "[]".
	 */
	public PostData getPostData() {
		PostData data = new PostData();

		Gson gson = new Gson();

		// Any exception, including a null timeZone, is rethrown so that no partial form is
		// returned.
		try {
			// No shift is applied when the selected zone is the device zone.
			boolean otherZone = !timeZone.equals(TimeZone.getDefault().getID());

			// With an id, the form names the set to update; without one, no availabilitySetId is
			// sent.
			if (id != null) { // update
				data.put("availabilitySetId", id);
			}

			data.put("name", name);
			data.put("timezone", timeZone);

			if (syncCalendars != null && syncCalendars.size()> 0) {
				// Ids joined with commas, for example "a,b".
				data.put("syncedCalendarIds", StringUtil.join(syncCalendars, ","));
			}
			if (recurringSlots != null && !recurringSlots.isEmpty()) {
				// Gson writes each slot under its JSON names (start, end, allDay) and leaves out
				// null fields, so each slot carries only the fields that are set.
				JsonArray jsonArray = (JsonArray) gson.toJsonTree(recurringSlots, new TypeToken<List<SuggestCalendarEvent>>() {}.getType());
				data.put("recurringEvents", jsonArray.toString());
			} else {
				data.put("recurringEvents", "[]");
			}

			if (individualSlots != null && !individualSlots.isEmpty()) {
				// Dated slots are shifted in their serialised form, so the stored slot objects keep
				// their times. Recurring slots are sent unshifted.
				JsonArray jsonArray = (JsonArray) gson.toJsonTree(individualSlots, new TypeToken<List<SuggestCalendarEvent>>() {}.getType());
				if (otherZone) {
					toSetZone(jsonArray);
				}
				data.put("individualEvents", jsonArray.toString());
			} else {
				data.put("individualEvents", "[]");
			}

			if (excludedSlots != null && !excludedSlots.isEmpty()) {
				// Removed slots are sent under removedRecurringEvents and, like dated slots, are
				// shifted when the zone differs.
				JsonArray jsonArray = (JsonArray) gson.toJsonTree(excludedSlots, new TypeToken<List<SuggestCalendarEvent>>() {}.getType());
				if (otherZone) {
					toSetZone(jsonArray);
				}
				data.put("removedRecurringEvents", jsonArray.toString());
			} else {
				data.put("removedRecurringEvents", "[]");
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return data;
	}

	/**
	 * Moves each serialised slot's start and end, in seconds, from the device's zone to the set's
	 * zone by the zones' difference at the slot's own start, so a slot past a daylight-saving
	 * change keeps its wall-clock time. A difference of 120 minutes moves both back by 7,200.
	 */
	private void toSetZone(JsonArray slots) {
		for (JsonElement element : slots) {
			JsonObject slot = element.getAsJsonObject();
			// Start is in seconds; it is turned into milliseconds only to find the zones'
			// difference at that instant.
			long start = slot.get("start").getAsLong();
			long shift = 60L * Dates.getTimeDifference(TimeZone.getDefault(), TimeZone.getTimeZone(timeZone), start * 1000);
			slot.addProperty("start", start - shift);
			// The end moves by the start's shift, so the length is kept: start 10,000 and end
			// 13,600 with a shift of 7,200 become 2,800 and 6,400.
			slot.addProperty("end", slot.get("end").getAsLong() - shift);
		}
	}

	public HashMap<String, String> getSchedules() {
		return schedules;
	}

	public void setSchedules(HashMap<String, String> schedules) {
		this.schedules = schedules;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must match readFromParcel and the Parcel constructor;
		// syncedCalendars is not written.
		dest.writeString(this.id);
		// isDefault travels as one byte, 1 for true and 0 for false.
		dest.writeByte(this.isDefault ? (byte) 1 : (byte) 0);
		dest.writeString(this.name);
		dest.writeString(this.timeZone);
		dest.writeStringList(this.syncCalendars);
		dest.writeSerializable(this.schedules);
		// Previews use the untyped list form and are read back with DaySchedulePreview's class
		// loader, while the slot lists use SuggestCalendarEvent.CREATOR.
		dest.writeList(this.schedulePreviews);
		dest.writeTypedList(this.recurringSlots);
		dest.writeTypedList(this.individualSlots);
		dest.writeTypedList(this.excludedSlots);
	}

	/**
	 * Same reads, in the same order, as the Parcel constructor, but into this existing object.
	 */
	public void readFromParcel(Parcel source) {
		this.id = source.readString();
		this.isDefault = source.readByte() != 0;
		this.name = source.readString();
		this.timeZone = source.readString();
		this.syncCalendars = source.createStringArrayList();
		this.schedules = (HashMap<String, String>) source.readSerializable();
		// readList adds to the list it is given, so a fresh list is made first.
		this.schedulePreviews = new ArrayList<DaySchedulePreview>();
		source.readList(this.schedulePreviews, DaySchedulePreview.class.getClassLoader());
		this.recurringSlots = source.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		this.individualSlots = source.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		this.excludedSlots = source.createTypedArrayList(SuggestCalendarEvent.CREATOR);
	}

	public BookableAvailabilitySet() {
	}

	protected BookableAvailabilitySet(Parcel in) {
		this.id = in.readString();
		this.isDefault = in.readByte() != 0;
		this.name = in.readString();
		this.timeZone = in.readString();
		this.syncCalendars = in.createStringArrayList();
		this.schedules = (HashMap<String, String>) in.readSerializable();
		this.schedulePreviews = new ArrayList<DaySchedulePreview>();
		in.readList(this.schedulePreviews, DaySchedulePreview.class.getClassLoader());
		this.recurringSlots = in.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		this.individualSlots = in.createTypedArrayList(SuggestCalendarEvent.CREATOR);
		this.excludedSlots = in.createTypedArrayList(SuggestCalendarEvent.CREATOR);
	}

	public static final Creator<BookableAvailabilitySet> CREATOR = new Creator<BookableAvailabilitySet>() {
		@Override
		public BookableAvailabilitySet createFromParcel(Parcel source) {
			return new BookableAvailabilitySet(source);
		}

		@Override
		public BookableAvailabilitySet[] newArray(int size) {
			return new BookableAvailabilitySet[size];
		}
	};

	/**
	 * Adds to any calendars already held, so calling it twice with the same list repeats them. A
	 * null argument is ignored and leaves the list as it was.
	 */
	public void setSyncedCalendars(List<CalendarSettings.Calendar> calendarSets) {
		if (calendarSets == null) {
			return;
		}
		if(syncedCalendars == null) {
			syncedCalendars = new ArrayList<>();
		}
		syncedCalendars.addAll(calendarSets);
	}
}
