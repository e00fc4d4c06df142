package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.util.Enums;

import java.util.Date;

/**
 * Inbox pause settings of an Outlook account, kept from one pause to the next. The field names are
 * the keys of the Outlook server's "stickySettings" object, which differ from Gmail's. Outlook auto
 * replies have no subject. Text fields start empty, never null, because the screens read them
 * without null checks.
 */
public class StickySettingsOutlook implements Parcelable {

	public boolean autoResponderEnabled = false;
	/**
	 * Stored as HTML; the screens show it as plain text.
	 */
	public String autoResponderBody = "";
	/**
	 * Adds the promotional line to the auto reply. Only paid plans may turn it off.
	 */
	public boolean addViralHook = true;

	public boolean unpauseAutomaticallyEnabled = true;
	/**
	 * Display text of the chosen unpause option, e.g. "after 1 hour". Empty falls back to one
	 * hour on the screen.
	 */
	public String unpauseAutomaticallyChoice = "";
	public Enums.AutomaticUnpauseOption unPauseOption = null;
	/**
	 * When to unpause; null when automatic unpause is off.
	 */
	public Date automaticUnpauseTime = null;

	public boolean exceptionEnabled = false;
	/**
	 * Comma separated lists, each as typed by the user.
	 */
	public String exceptionAddresses = "";
	public String exceptionToAddresses = "";
	public String exceptionDomains = "";
	public String exceptionWords = "";
	/**
	 * Lets mail sent with high importance through while paused.
	 */
	public boolean allowHighImportance = false;

	public boolean periodicUnpausesEnabled = false;
	/**
	 * Either the server's comma separated seconds ("28800,46800") or, once a screen has read it,
	 * a JSON array of epoch milliseconds ("[1700031600000]"). Only the hour and minute count.
	 */
	public String periodicUnpauses = "[]";
	public boolean weekdaysOnly = false;

	public StickySettingsOutlook() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor. A null date is written as -1, a null option as
		// null.
		dest.writeByte(this.autoResponderEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.autoResponderBody);
		dest.writeByte(this.addViralHook ? (byte) 1 : (byte) 0);
		dest.writeByte(this.unpauseAutomaticallyEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.unpauseAutomaticallyChoice);
		dest.writeString(this.unPauseOption == null ? null : this.unPauseOption.name());
		dest.writeLong(this.automaticUnpauseTime == null ? -1 : this.automaticUnpauseTime.getTime());
		dest.writeByte(this.exceptionEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.exceptionAddresses);
		dest.writeString(this.exceptionToAddresses);
		dest.writeString(this.exceptionDomains);
		dest.writeString(this.exceptionWords);
		dest.writeByte(this.allowHighImportance ? (byte) 1 : (byte) 0);
		dest.writeByte(this.periodicUnpausesEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.periodicUnpauses);
		dest.writeByte(this.weekdaysOnly ? (byte) 1 : (byte) 0);
	}

	protected StickySettingsOutlook(Parcel in) {
		this.autoResponderEnabled = in.readByte() != 0;
		this.autoResponderBody = in.readString();
		this.addViralHook = in.readByte() != 0;
		this.unpauseAutomaticallyEnabled = in.readByte() != 0;
		this.unpauseAutomaticallyChoice = in.readString();
		String option = in.readString();
		this.unPauseOption = option == null ? null : Enums.AutomaticUnpauseOption.valueOf(option);
		long time = in.readLong();
		this.automaticUnpauseTime = time == -1 ? null : new Date(time);
		this.exceptionEnabled = in.readByte() != 0;
		this.exceptionAddresses = in.readString();
		this.exceptionToAddresses = in.readString();
		this.exceptionDomains = in.readString();
		this.exceptionWords = in.readString();
		this.allowHighImportance = in.readByte() != 0;
		this.periodicUnpausesEnabled = in.readByte() != 0;
		this.periodicUnpauses = in.readString();
		this.weekdaysOnly = in.readByte() != 0;
	}

	public static final Creator<StickySettingsOutlook> CREATOR = new Creator<StickySettingsOutlook>() {
		@Override
		public StickySettingsOutlook createFromParcel(Parcel source) {
			return new StickySettingsOutlook(source);
		}

		@Override
		public StickySettingsOutlook[] newArray(int size) {
			return new StickySettingsOutlook[size];
		}
	};
}
