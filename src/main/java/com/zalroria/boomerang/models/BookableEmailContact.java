/*
 * Lets one extra guest travel between Android components as a Parcel by writing its email and then
 * its displayName, and reading them back in that same order.
 */
package com.zalroria.boomerang.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra guest of a scheduling link, as the server lists it under "additionalRecipients":
 * {"email": "...", "displayName": "..."}. displayName may be empty.
 */
public class BookableEmailContact implements Parcelable {

    public String email;
    public String displayName;

    public BookableEmailContact(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one side without the other
     * would swap the email and the display name.
     */
    protected BookableEmailContact(Parcel in) {
        email = in.readString();
        displayName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(displayName);
    }

    /**
     * Android calls this to rebuild guests from a Parcel.
     */
    public static final Creator<BookableEmailContact> CREATOR = new Creator<BookableEmailContact>() {
        @Override
        public BookableEmailContact createFromParcel(Parcel in) {
            return new BookableEmailContact(in);
        }

        @Override
        public BookableEmailContact[] newArray(int size) {
            return new BookableEmailContact[size];
        }
    };
}
