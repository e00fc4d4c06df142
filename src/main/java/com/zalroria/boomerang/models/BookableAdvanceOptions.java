package com.zalroria.boomerang.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.enums.bookable.AdvanceOptionType;
import com.zalroria.boomerang.enums.bookable.IntervalType;
import com.zalroria.boomerang.util.MetaDataHelper;

/**
 * Booking limits of a scheduling link, read by Gson from a schedule's "advanceOptions". The values
 * are strings, as they are sent: minNotice, reminderMinutes, bufferBetween and startTimeIncrement
 * in minutes, maxDays in days, maxMeetings a count per maxMeetingsUnit ("d", "w" or "m"). "0"
 * means no limit, no reminder or no buffer. The unit fields keep the unit picked on the screen, so
 * a value is shown back in it; without one, the largest unit that divides the value is used.
 */
public class BookableAdvanceOptions implements Parcelable {

    public String minNotice = "0";
    public IntervalType minNoticeUnit;
    public String maxDays = "0";
    public IntervalType maxDaysUnit;
    public String maxMeetings = "0";
    public String maxMeetingsUnit = "d";
    public IntervalType maxMeetingsLocalUnit;
    public String reminderMinutes = "0";
    public IntervalType reminderUnit;
    public String bufferBetween = "0";
    public String startTimeIncrement = "30";

    public BookableAdvanceOptions() {
    }

    public String getMinNotice() {
        return minNotice;
    }

    public String getFutureBookings() {
        return maxDays;
    }

    public String getMaxMeetingsPerDay() {
        return maxMeetings;
    }

    public String getReminder() {
        return reminderMinutes;
    }

    public String getBufferBetween() {
        return bufferBetween;
    }

    public String getStartIncrements() {
        return startTimeIncrement;
    }

    private static int toInt(String value) {
        try {
            return value == null ? 0 : (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Minutes of the option's value: reminder and notice are minutes, future bookings days.
     */
    private int minutesOf(AdvanceOptionType type) {
        switch (type) {
            case REMINDER_FOR_GUESTS:
                return toInt(reminderMinutes);
            case MIN_BOOKING_NOTICE:
                return toInt(minNotice);
            case ALLOW_FUTUER_BOOKING:
                return toInt(maxDays) * 60 * 24;
            default:
                return 0;
        }
    }

    /**
     * The unit a value is shown in. For example a notice of 120 minutes with no unit picked
     * shows as 2 hours, and 14 future days as 2 weeks.
     */
    public IntervalType getIntervalType(AdvanceOptionType type) {
        IntervalType picked = null;
        switch (type) {
            case REMINDER_FOR_GUESTS:
                picked = reminderUnit;
                break;
            case MIN_BOOKING_NOTICE:
                picked = minNoticeUnit;
                break;
            case ALLOW_FUTUER_BOOKING:
                picked = maxDaysUnit;
                break;
            case MAX_BOOKING_PER_DAY:
                if (maxMeetingsLocalUnit != null) {
                    return maxMeetingsLocalUnit;
                }
                return "w".equals(maxMeetingsUnit) ? IntervalType.WEEKS
                        : "m".equals(maxMeetingsUnit) ? IntervalType.MONTHS : IntervalType.DAYS;
            default:
                return IntervalType.MINUTES;
        }
        if (picked != null) {
            return picked;
        }
        int minutes = minutesOf(type);
        if (type == AdvanceOptionType.ALLOW_FUTUER_BOOKING) {
            int days = minutes / (60 * 24);
            return days > 0 && days % 30 == 0 ? IntervalType.MONTHS
                    : days > 0 && days % 7 == 0 ? IntervalType.WEEKS : IntervalType.DAYS;
        }
        return minutes > 0 && minutes % (60 * 24) == 0 ? IntervalType.DAYS
                : minutes > 0 && minutes % 60 == 0 ? IntervalType.HOURS : IntervalType.MINUTES;
    }

    /**
     * The value in the unit of getIntervalType, e.g. 120 minutes in hours is 2.
     */
    private int countOf(AdvanceOptionType type) {
        if (type == AdvanceOptionType.MAX_BOOKING_PER_DAY) {
            return toInt(maxMeetings);
        }
        return minutesOf(type) / MetaDataHelper.intervalToMinutes(1, getIntervalType(type));
    }

    /**
     * The value the option's picker starts on: for buffer and start increments the name of the
     * list item (such as "15 minutes" or "None"), for the others the count in its unit, "0" when
     * unset.
     */
    public String getSelectedValue(Context context, AdvanceOptionType type) {
        if (type == AdvanceOptionType.BUFFER_TIME_BETWEEN_MEETINGS || type == AdvanceOptionType.START_INCREMENTS) {
            int minutes = toInt(type == AdvanceOptionType.BUFFER_TIME_BETWEEN_MEETINGS ? bufferBetween : startTimeIncrement);
            return minutes == 0 ? context.getString(R.string.none) : MetaDataHelper.getMinutesLabel(context, minutes);
        }
        return String.valueOf(countOf(type));
    }

    private String display(Context context, int resourceId, AdvanceOptionType type, boolean singularUnit) {
        int count = countOf(type);
        IntervalType unit = getIntervalType(type);
        return context.getString(resourceId, String.valueOf(count),
                context.getResources().getQuantityString(unit.getStringResourceId(), singularUnit ? 1 : count));
    }

    public String getReminderSelectedDisplay(Context context) {
        return toInt(reminderMinutes) == 0 ? context.getString(R.string.reminder_dont_send)
                : display(context, R.string.reminder_selected_display, AdvanceOptionType.REMINDER_FOR_GUESTS, false);
    }

    public String getFutureBookingSelectedDisplay(Context context) {
        return toInt(maxDays) == 0 ? context.getString(R.string.future_booking_indefinitely)
                : display(context, R.string.future_booking_selected_display, AdvanceOptionType.ALLOW_FUTUER_BOOKING, false);
    }

    public String getBufferTimeSelectedDisplay(Context context) {
        return getSelectedValue(context, AdvanceOptionType.BUFFER_TIME_BETWEEN_MEETINGS);
    }

    public String getMinNoticeSelectedDisplay(Context context) {
        return toInt(minNotice) == 0 ? context.getString(R.string.none)
                : display(context, R.string.min_booking_notice_selected_display, AdvanceOptionType.MIN_BOOKING_NOTICE, false);
    }

    public String getMaxMeetingsSelectedDisplay(Context context) {
        return toInt(maxMeetings) == 0 ? context.getString(R.string.no_limit)
                : display(context, R.string.max_booking_per_day_selected_display, AdvanceOptionType.MAX_BOOKING_PER_DAY, true);
    }

    public String getStartIncrementsSelectedDisplay(Context context) {
        return getSelectedValue(context, AdvanceOptionType.START_INCREMENTS);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; a unit travels as its name, or null.
        dest.writeString(minNotice);
        dest.writeString(minNoticeUnit != null ? minNoticeUnit.name() : null);
        dest.writeString(maxDays);
        dest.writeString(maxDaysUnit != null ? maxDaysUnit.name() : null);
        dest.writeString(maxMeetings);
        dest.writeString(maxMeetingsUnit);
        dest.writeString(maxMeetingsLocalUnit != null ? maxMeetingsLocalUnit.name() : null);
        dest.writeString(reminderMinutes);
        dest.writeString(reminderUnit != null ? reminderUnit.name() : null);
        dest.writeString(bufferBetween);
        dest.writeString(startTimeIncrement);
    }

    private static IntervalType unit(String name) {
        return name != null ? IntervalType.valueOf(name) : null;
    }

    protected BookableAdvanceOptions(Parcel in) {
        minNotice = in.readString();
        minNoticeUnit = unit(in.readString());
        maxDays = in.readString();
        maxDaysUnit = unit(in.readString());
        maxMeetings = in.readString();
        maxMeetingsUnit = in.readString();
        maxMeetingsLocalUnit = unit(in.readString());
        reminderMinutes = in.readString();
        reminderUnit = unit(in.readString());
        bufferBetween = in.readString();
        startTimeIncrement = in.readString();
    }

    public static final Creator<BookableAdvanceOptions> CREATOR = new Creator<BookableAdvanceOptions>() {
        @Override
        public BookableAdvanceOptions createFromParcel(Parcel in) {
            return new BookableAdvanceOptions(in);
        }

        @Override
        public BookableAdvanceOptions[] newArray(int size) {
            return new BookableAdvanceOptions[size];
        }
    };
}
