/*
 * Stands in for the WeekViewEvent of the modified android-week-view library the app used (the
 * published 1.2.6 lacks calls the app makes). Written from the app's calls.
 */
package com.alamkanak.weekview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One event drawn by WeekView: a span of time with a name, a colour and, for scheduling links, a
 * slot type with the server's ids. Events compare by identity.
 */
public class WeekViewEvent implements Parcelable, Cloneable {
    private long id;
    private Calendar startTime;
    private Calendar endTime;
    private String name;
    private String location;
    private int color;
    private boolean allDay;
    /** Set on events read from the user's own calendars. */
    private boolean ownerEvents;
    private WeekViewEventType eventType;
    private long eventServerId;
    private long recurringId;

    public WeekViewEvent() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    boolean isOwnerEvents() {
        return ownerEvents;
    }

    public void setOwnerEvents(boolean ownerEvents) {
        this.ownerEvents = ownerEvents;
    }

    public WeekViewEventType getEventType() {
        return eventType;
    }

    public void setEventType(WeekViewEventType eventType) {
        this.eventType = eventType;
    }

    public long getEventServerId() {
        return eventServerId;
    }

    public void setEventServerId(long eventServerId) {
        this.eventServerId = eventServerId;
    }

    public long getRecurringId() {
        return recurringId;
    }

    public void setRecurringId(long recurringId) {
        this.recurringId = recurringId;
    }

    /**
     * A slot read from the server may have no recurring id; null is kept as 0.
     */
    public void setRecurringId(Integer recurringId) {
        this.recurringId = recurringId == null ? 0 : recurringId;
    }

    /**
     * A copy with its own start and end Calendars, so moving the copy's times leaves this one.
     */
    @Override
    public WeekViewEvent clone() {
        try {
            WeekViewEvent copy = (WeekViewEvent) super.clone();
            copy.startTime = startTime == null ? null : (Calendar) startTime.clone();
            copy.endTime = endTime == null ? null : (Calendar) endTime.clone();
            return copy;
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
        // Order must match the Parcel constructor; the Calendars go whole, with their zones.
        dest.writeLong(id);
        dest.writeSerializable(startTime);
        dest.writeSerializable(endTime);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeInt(color);
        dest.writeByte(allDay ? (byte) 1 : (byte) 0);
        dest.writeByte(ownerEvents ? (byte) 1 : (byte) 0);
        dest.writeString(eventType == null ? null : eventType.name());
        dest.writeLong(eventServerId);
        dest.writeLong(recurringId);
    }

    protected WeekViewEvent(Parcel in) {
        id = in.readLong();
        startTime = (Calendar) in.readSerializable();
        endTime = (Calendar) in.readSerializable();
        name = in.readString();
        location = in.readString();
        color = in.readInt();
        allDay = in.readByte() != 0;
        ownerEvents = in.readByte() != 0;
        String type = in.readString();
        eventType = type == null ? null : WeekViewEventType.valueOf(type);
        eventServerId = in.readLong();
        recurringId = in.readLong();
    }

    public static final Creator<WeekViewEvent> CREATOR = new Creator<WeekViewEvent>() {
        @Override
        public WeekViewEvent createFromParcel(Parcel source) {
            return new WeekViewEvent(source);
        }

        @Override
        public WeekViewEvent[] newArray(int size) {
            return new WeekViewEvent[size];
        }
    };
}
