package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.models.inboxpause.ScheduleAction;

import java.util.ArrayList;

/**
 * What a Gmail inbox pause sends to the server: the sticky settings and, for a scheduled pause,
 * the timed actions. Passed between the pause screens as a Parcelable under "data".
 */
public class InboxPauseGmailModel implements Parcelable {

	public StickySettingsGmail stickySettings = new StickySettingsGmail();
	/**
	 * The weekly pause, unpause or delivery actions; null or empty for a pause without schedule.
	 */
	public ArrayList<ScheduleAction> schedule = null;

	public InboxPauseGmailModel() {
	}

	/**
	 * A deep copy, made by a Parcel round trip, so edits to it leave this model unchanged.
	 */
	public InboxPauseGmailModel copy() {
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

	protected InboxPauseGmailModel(Parcel in) {
		this.stickySettings = in.readParcelable(StickySettingsGmail.class.getClassLoader());
		this.schedule = in.createTypedArrayList(ScheduleAction.CREATOR);
	}

	public static final Creator<InboxPauseGmailModel> CREATOR = new Creator<InboxPauseGmailModel>() {
		@Override
		public InboxPauseGmailModel createFromParcel(Parcel source) {
			return new InboxPauseGmailModel(source);
		}

		@Override
		public InboxPauseGmailModel[] newArray(int size) {
			return new InboxPauseGmailModel[size];
		}
	};
}
