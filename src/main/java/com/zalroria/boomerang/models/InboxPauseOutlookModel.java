package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.models.inboxpause.ScheduleAction;

import java.util.ArrayList;

/**
 * What a Outlook inbox pause sends to the server: the sticky settings and, for a scheduled pause,
 * the timed actions. Passed between the pause screens as a Parcelable under "data".
 */
public class InboxPauseOutlookModel implements Parcelable {

	public StickySettingsOutlook stickySettings = new StickySettingsOutlook();
	/**
	 * The weekly pause, unpause or delivery actions; null or empty for a pause without schedule.
	 */
	public ArrayList<ScheduleAction> schedule = null;

	public InboxPauseOutlookModel() {
	}

	/**
	 * A deep copy, made by a Parcel round trip, so edits to it leave this model unchanged.
	 */
	public InboxPauseOutlookModel copy() {
		Parcel parcel = Parcel.obtain();
		try {
			writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.stickySettings, flags);
		dest.writeTypedList(this.schedule);
	}

	protected InboxPauseOutlookModel(Parcel in) {
		this.stickySettings = in.readParcelable(StickySettingsOutlook.class.getClassLoader());
		this.schedule = in.createTypedArrayList(ScheduleAction.CREATOR);
	}

	public static final Creator<InboxPauseOutlookModel> CREATOR = new Creator<InboxPauseOutlookModel>() {
		@Override
		public InboxPauseOutlookModel createFromParcel(Parcel source) {
			return new InboxPauseOutlookModel(source);
		}

		@Override
		public InboxPauseOutlookModel[] newArray(int size) {
			return new InboxPauseOutlookModel[size];
		}
	};
}
