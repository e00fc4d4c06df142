package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.util.Enums;

import java.util.Date;

/**
 * Inbox pause settings of a Gmail account, kept from one pause to the next. The field names are
 * the keys of the server's "stickySettings" object, so Gson reads it straight in, and the whole
 * object is also stored as JSON in Preferences.saveStickySettings. Text fields start empty, never
 * null, because the screens read them without null checks.
 */
public class StickySettingsGmail implements Parcelable {

	public boolean autoResponderEnabled = false;
	public String autoResponderSubject = "";
	/**
	 * Stored as HTML; the screens show it as plain text.
	 */
	public String autoResponderBody = "";
	/**
	 * Adds the promotional line to the auto reply. Only paid plans may turn it off.
	 */
	public boolean addViralHook = true;
	/**
	 * Hides the pause label in Gmail.
	 */
	public boolean hideLabel = false;

	public boolean automaticUnpauseEnabled = true;
	/**
	 * Display text of the chosen unpause option, e.g. "after 1 hour". Empty falls back to one
	 * hour on the screen.
	 */
	public String automaticUnpauseOption = "";
	public Enums.AutomaticUnpauseOption unPauseOption = null;
	/**
	 * When to unpause; null when automatic unpause is off.
	 */
	public Date automaticUnpauseTime = null;

	public boolean deliveryExceptionEnabled = false;
	/**
	 * Comma separated lists, each as typed by the user.
	 */
	public String deliveryExceptionAddresses = "";
	public String deliveryExceptionToAddresses = "";
	public String deliveryExceptionDomains = "";
	public String deliveryExceptionWords = "";

	public boolean periodicUnpauseEnabled = false;
	/**
	 * JSON array of epoch milliseconds, e.g. "[1700031600000,1700049600000]". Only the hour and
	 * minute of each time count.
	 */
	public String periodicUnpauseTimes = "[]";
	public boolean weekdaysOnly = false;

	public StickySettingsGmail() {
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
		dest.writeString(this.autoResponderSubject);
		dest.writeString(this.autoResponderBody);
		dest.writeByte(this.addViralHook ? (byte) 1 : (byte) 0);
		dest.writeByte(this.hideLabel ? (byte) 1 : (byte) 0);
		dest.writeByte(this.automaticUnpauseEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.automaticUnpauseOption);
		dest.writeString(this.unPauseOption == null ? null : this.unPauseOption.name());
		dest.writeLong(this.automaticUnpauseTime == null ? -1 : this.automaticUnpauseTime.getTime());
		dest.writeByte(this.deliveryExceptionEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.deliveryExceptionAddresses);
		dest.writeString(this.deliveryExceptionToAddresses);
		dest.writeString(this.deliveryExceptionDomains);
		dest.writeString(this.deliveryExceptionWords);
		dest.writeByte(this.periodicUnpauseEnabled ? (byte) 1 : (byte) 0);
		dest.writeString(this.periodicUnpauseTimes);
		dest.writeByte(this.weekdaysOnly ? (byte) 1 : (byte) 0);
	}

	protected StickySettingsGmail(Parcel in) {
		this.autoResponderEnabled = in.readByte() != 0;
		this.autoResponderSubject = in.readString();
		this.autoResponderBody = in.readString();
		this.addViralHook = in.readByte() != 0;
		this.hideLabel = in.readByte() != 0;
		this.automaticUnpauseEnabled = in.readByte() != 0;
		this.automaticUnpauseOption = in.readString();
		String option = in.readString();
		this.unPauseOption = option == null ? null : Enums.AutomaticUnpauseOption.valueOf(option);
		long time = in.readLong();
		this.automaticUnpauseTime = time == -1 ? null : new Date(time);
		this.deliveryExceptionEnabled = in.readByte() != 0;
		this.deliveryExceptionAddresses = in.readString();
		this.deliveryExceptionToAddresses = in.readString();
		this.deliveryExceptionDomains = in.readString();
		this.deliveryExceptionWords = in.readString();
		this.periodicUnpauseEnabled = in.readByte() != 0;
		this.periodicUnpauseTimes = in.readString();
		this.weekdaysOnly = in.readByte() != 0;
	}

	public static final Creator<StickySettingsGmail> CREATOR = new Creator<StickySettingsGmail>() {
		@Override
		public StickySettingsGmail createFromParcel(Parcel source) {
			return new StickySettingsGmail(source);
		}

		@Override
		public StickySettingsGmail[] newArray(int size) {
			return new StickySettingsGmail[size];
		}
	};
}
