package com.zalroria.boomerang.util;

import android.content.Context;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.enums.bookable.AdvanceOptionType;
import com.zalroria.boomerang.enums.bookable.IntervalType;
import com.zalroria.boomerang.models.BookableEmailContact;
import com.zalroria.boomerang.models.meta.AdvanceBookableMeta;
import com.zalroria.boomerang.models.meta.MetaData;
import com.zalroria.boomerang.models.meta.MetaDataGeneric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rows, choices and texts of a scheduling link's advanced options. Buffer time and start
 * increments are picked from a list of minutes; the other options from a pair of choices, "off"
 * and a count in a unit picked on wheels.
 */
public class MetaDataHelper {

    private static final int[] BUFFER_MINUTES = {0, 5, 10, 15, 30, 60};
    private static final int[] START_INCREMENT_MINUTES = {5, 10, 15, 20, 30, 60};

    /**
     * The options in the order the advanced options screen relies on: reminder, future bookings,
     * buffer, minimum notice, bookings per day, start increments.
     */
    public static ArrayList<AdvanceBookableMeta> getBookableAdvanceOptions(Context context) {
        ArrayList<AdvanceBookableMeta> options = new ArrayList<>();
        options.add(new AdvanceBookableMeta(AdvanceOptionType.REMINDER_FOR_GUESTS, context.getString(R.string.reminder_for_guests)));
        options.add(new AdvanceBookableMeta(AdvanceOptionType.ALLOW_FUTUER_BOOKING, context.getString(R.string.allow_future_bookings)));
        options.add(new AdvanceBookableMeta(AdvanceOptionType.BUFFER_TIME_BETWEEN_MEETINGS, context.getString(R.string.buffer_time_between_meetings)));
        options.add(new AdvanceBookableMeta(AdvanceOptionType.MIN_BOOKING_NOTICE, context.getString(R.string.min_booking_notice)));
        options.add(new AdvanceBookableMeta(AdvanceOptionType.MAX_BOOKING_PER_DAY, context.getString(R.string.max_bookings_per_day)));
        options.add(new AdvanceBookableMeta(AdvanceOptionType.START_INCREMENTS, context.getString(R.string.start_time_increments)));
        return options;
    }

    /**
     * A count of minutes as the list items name it, e.g. "15 minutes".
     */
    public static String getMinutesLabel(Context context, int minutes) {
        return minutes + " " + context.getResources().getQuantityString(IntervalType.MINUTES.getStringResourceId(), minutes)
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The choices of an option. For the interval options the first item is "off" and the second
     * the item whose value is picked on the wheels.
     */
    public static ArrayList<MetaData> getAdvanceOptionsSubList(Context context, AdvanceOptionType type) {
        ArrayList<MetaData> items = new ArrayList<>();
        switch (type) {
            case BUFFER_TIME_BETWEEN_MEETINGS:
                for (int minutes : BUFFER_MINUTES) {
                    items.add(new MetaDataGeneric(minutes == 0 ? context.getString(R.string.none) : getMinutesLabel(context, minutes)));
                }
                break;
            case START_INCREMENTS:
                for (int minutes : START_INCREMENT_MINUTES) {
                    items.add(new MetaDataGeneric(getMinutesLabel(context, minutes)));
                }
                break;
            case REMINDER_FOR_GUESTS:
                items.add(new MetaDataGeneric(context.getString(R.string.reminder_dont_send)));
                items.add(new MetaDataGeneric(context.getString(R.string.reminder_send)));
                break;
            case ALLOW_FUTUER_BOOKING:
                items.add(new MetaDataGeneric(context.getString(R.string.future_booking_indefinitely)));
                items.add(new MetaDataGeneric(context.getString(R.string.future_booking_within)));
                break;
            case MIN_BOOKING_NOTICE:
                items.add(new MetaDataGeneric(context.getString(R.string.none)));
                items.add(new MetaDataGeneric(context.getString(R.string.min_booking_notice_require)));
                break;
            case MAX_BOOKING_PER_DAY:
                items.add(new MetaDataGeneric(context.getString(R.string.no_limit)));
                items.add(new MetaDataGeneric(context.getString(R.string.max_booking_per_day_limit)));
                break;
        }
        return items;
    }

    public static String getAdvanceOptionsItemDescription(Context context, AdvanceOptionType type) {
        switch (type) {
            case REMINDER_FOR_GUESTS:
                return context.getString(R.string.reminder_for_guests_description);
            case ALLOW_FUTUER_BOOKING:
                return context.getString(R.string.allow_future_bookings_description);
            case BUFFER_TIME_BETWEEN_MEETINGS:
                return context.getString(R.string.buffer_time_between_meetings_description);
            case MIN_BOOKING_NOTICE:
                return context.getString(R.string.min_booking_notice_description);
            case MAX_BOOKING_PER_DAY:
                return context.getString(R.string.max_bookings_per_day_description);
            default:
                return context.getString(R.string.start_time_increments_description);
        }
    }

    /**
     * The example under a picker, with one argument: the picked interval (such as "2 hours") or,
     * for start increments, a few start times. 0 when the option has none.
     */
    public static int getSelectedMessage(AdvanceOptionType type) {
        switch (type) {
            case REMINDER_FOR_GUESTS:
                return R.string.reminder_for_guests_message;
            case ALLOW_FUTUER_BOOKING:
                return R.string.allow_future_bookings_message;
            case MIN_BOOKING_NOTICE:
                return R.string.min_booking_notice_message;
            case START_INCREMENTS:
                return R.string.start_time_increments_message;
            default:
                return 0;
        }
    }

    /**
     * The units offered on the wheel of an interval option, smallest first.
     */
    public static ArrayList<IntervalType> getIntervalTypes(Context context, AdvanceOptionType type) {
        if (type == AdvanceOptionType.ALLOW_FUTUER_BOOKING || type == AdvanceOptionType.MAX_BOOKING_PER_DAY) {
            return new ArrayList<>(Arrays.asList(IntervalType.DAYS, IntervalType.WEEKS, IntervalType.MONTHS));
        }
        return new ArrayList<>(Arrays.asList(IntervalType.MINUTES, IntervalType.HOURS, IntervalType.DAYS));
    }

    /**
     * How a picked interval reads, with the count and the unit as arguments.
     */
    public static int getSelectedDisplayStringResource(AdvanceOptionType type) {
        switch (type) {
            case ALLOW_FUTUER_BOOKING:
                return R.string.future_booking_selected_display;
            case MIN_BOOKING_NOTICE:
                return R.string.min_booking_notice_selected_display;
            case MAX_BOOKING_PER_DAY:
                return R.string.max_booking_per_day_selected_display;
            default:
                return R.string.reminder_selected_display;
        }
    }

    /**
     * The unit code the server takes for bookings per period: "d", "w" or "m".
     */
    public static String getMaxMeetingUnit(IntervalType type) {
        switch (type) {
            case WEEKS:
                return "w";
            case MONTHS:
                return "m";
            default:
                return "d";
        }
    }

    /**
     * The guests as one line, each by name when it has one, e.g. "Priya Shah, ben@outlook.example".
     */
    public static String getStringRecipients(ArrayList<BookableEmailContact> recipients) {
        StringBuilder line = new StringBuilder();
        if (recipients != null) {
            for (BookableEmailContact contact : recipients) {
                if (line.length() > 0) {
                    line.append(", ");
                }
                line.append(contact.displayName != null && !contact.displayName.isEmpty() ? contact.displayName : contact.email);
            }
        }
        return line.toString();
    }

    /**
     * A month counts as 30 days and a year as 365, e.g. 2 hours is 120 minutes.
     */
    public static int intervalToMinutes(int interval, IntervalType type) {
        switch (type) {
            case HOURS:
                return interval * 60;
            case DAYS:
                return interval * 60 * 24;
            case WEEKS:
                return interval * 60 * 24 * 7;
            case MONTHS:
                return interval * 60 * 24 * 30;
            case YEARS:
                return interval * 60 * 24 * 365;
            default:
                return interval;
        }
    }
}
