/*
 * Collects static date helpers for the app: shared formatters and pattern constants, formatting
 * for list and table cells, ISO-8601 conversion, and calendar arithmetic for pause and reminder
 * choices. getConvertedDateAndOption matches an option name and calls one getTime… helper on a
 * fresh Calendar. Those helpers change the Calendar they are given in place and return its new
 * time, so a caller that reuses a Calendar sees it moved. The SimpleDateFormat fields are single
 * static instances shared by every caller. The remaining methods convert day-of-week and frequency
 * numbers between two numbering schemes and to and from their text names.
 */
package com.zalroria.boomerang.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Dates {


    /**
     * Pattern for a short weekday followed by a numeric month, day and two-digit year;
     * scheduleRecurringMessageDateTimeFormat is built from it.
     */
    public static final String BOOKABLE_RECURRING_DATE_FORMAT = "EEE, MM/dd/yy";

    public static final String FULL_DAY_FORMAT = "EEEE";
    public static final String SHORT_DAY_FORMAT = "EEE";
    public static final String DATE_ONLY_BOOKABLE = "MMM d, yyyy";

    /**
     * Android's getTimeFormat follows the device's 12- or 24-hour setting, read from
     * App.getContext() once, when this class is first loaded.
     */
    public static final java.text.DateFormat emailListTodayUSDateFormat = DateFormat.getTimeFormat(App.getContext());
    public static final SimpleDateFormat emailListThisYearUSDateFormat = new SimpleDateFormat("MMM d", Locale.US);
    /**
     * getDateInstance(SHORT) takes the default locale when the class loads, so this short date
     * layout follows the device rather than Locale.US.
     */
    public static final java.text.DateFormat emailListDateUSDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
    public static final SimpleDateFormat recipientInfoTable = new SimpleDateFormat("EEEE, MM/dd/yy", Locale.US);
    /**
     * The doubled quote emits a literal apostrophe in front of the two-digit year.
     */
    public static final SimpleDateFormat scheduleData = new SimpleDateFormat("EEE, d MMM ''yy h:mm a", Locale.US);
    public static final SimpleDateFormat trackTime = new SimpleDateFormat("MMM d 'around' h:mm a", Locale.US);
    /**
     * parseIso8601String is synchronized so that only one thread at a time uses this shared
     * instance.
     */
    public static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
    public static final SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.US);
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);
    /**
     * Day of month without padding, used by formatDayRecipientInfoTable; inside sortDays a local
     * variable with the same name hides it.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("d", Locale.US);
    public static final SimpleDateFormat suggestedEventDateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.US);
    public static final SimpleDateFormat suggestedEventTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat createEventDateTimeFormat = new SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm a", Locale.US);
    public static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("EEE, M/d, h:mm a", Locale.US);
    public static final SimpleDateFormat scheduleRecurringMessageDateTimeFormat = new SimpleDateFormat(BOOKABLE_RECURRING_DATE_FORMAT, Locale.US);
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat(FULL_DAY_FORMAT, Locale.US);
    public static final SimpleDateFormat searchDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat timePickerMonthDateFormat = new SimpleDateFormat("MMM d", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Replaces the final character, such as a trailing Z, with GMT-00:00 so that the Z letter in
     * iso8601Format reads the zone as GMT. Any failure, including a null or empty argument whose
     * substring call throws, is rethrown as a ParseException at offset 0. Its message is the
     * cause's message, or the text null when the cause has none.
     */
    public static synchronized Date parseIso8601String(String timestamp) throws ParseException {
        try {
            timestamp = timestamp.substring(0, timestamp.length() - 1) + "GMT-00:00";
            return iso8601Format.parse(timestamp);
        } catch (Exception e) {
            throw new ParseException("" + e.getMessage(), 0);
        }
    }

    /**
     * Each overload builds a new SimpleDateFormat per call, so nothing is shared with other
     * callers; the default time zone applies unless the TimeZone overload sets one.
     */
    public static String toCustomFormat(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String toCustomFormat(Date date, String format, Locale locale) {
        return new SimpleDateFormat(format, locale).format(date);
    }

    /**
     * Setting the zone before formatting renders the same Date as wall-clock time in timeZone
     * instead of in the device zone.
     */
    public static String toCustomFormat(Date date, String format, TimeZone timeZone) {
        final SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /**
     * Produces UTC wall-clock text with no zone suffix and no milliseconds, using a pattern built
     * with the default locale. A null date returns null.
     */
    public static String toIso8601String(Date date) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        final java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(tz);
        if (date == null) {
            return null;
        } else {
            return df.format(date);
        }
    }

    /**
     * Formats a {@code Date} into something short and suitable for use
     * in the ThreadListAdapter.
     *
     * @param date A Date
     * @return A formatted version of the {@code date}
     */
    public static String formatDateForMessageListView(Date date) {
        if (date == null)
            return App.getContext().getString(R.string.unknown_date);
        // Both calendars use the device zone, so their year and day-of-year fields can be compared
        // directly.
        final Calendar today = Calendar.getInstance();
        final Calendar dateToFormat = convertDateToCalendar(date);
        final boolean isSameYear = today.get(Calendar.YEAR) == dateToFormat.get(Calendar.YEAR);

        // Day-of-year repeats every year, so a date counts as today only when the year also
        // matches. Today shows the time, earlier days this year show month and day, and other
        // years show the locale's short date.
        if (isSameYear && today.get(Calendar.DAY_OF_YEAR) == dateToFormat.get(Calendar.DAY_OF_YEAR)) {
            return emailListTodayUSDateFormat.format(date);
        } else if (isSameYear) {
            return emailListThisYearUSDateFormat.format(date);
        } else {
            return emailListDateUSDateFormat.format(date);
        }
    }

    /**
     * Formats a date into something short and suitable for use in the recipient information table
     *
     * @param date
     * @return String
     */
    public static String formatDateRecipientInfoTable(Date date) {
        if (date == null)
            return App.getContext().getString(R.string.unknown_date);
        return recipientInfoTable.format(date);
    }

    /**
     * Formats a time into something short and suitable for use in the recipient information table
     *
     * @param date
     * @return String
     */
    public static String formatTimeRecipientInfoTable(Date date) {
        if (date == null)
            return App.getContext().getString(R.string.unknown_date);
        // Reuses the h:mm a formatter, giving 12-hour time with an AM/PM marker.
        return suggestedEventTimeFormat.format(date);
    }

    public static String formatDayRecipientInfoTable(Date date) {
        if (date == null)
            return App.getContext().getString(R.string.unknown_date);
        // Gives only the unpadded day of month, such as 7 or 21.
        return format.format(date);
    }

    /*
     * Helper private method
     */
    private static Calendar convertDateToCalendar(final Date date) {
        // Calendar.getInstance uses the default zone and locale, so fields read from the result
        // are device-local.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Compares optionName, ignoring case, with each option's raw value or its localized label, and
     * returns three items in order: the unpause Date, the AutomaticUnpauseOption and the localized
     * label. When no branch matches, the list holds null, null and an empty string, so callers
     * reading the first two items must allow for null.
     */
    public static List<Object> getConvertedDateAndOption(Context context, String optionName) {
        List<Object> result = new LinkedList<Object>();
        // A single Calendar set to now; the chosen helper moves it in place, and it is not read
        // afterwards.
        Calendar toDate = Calendar.getInstance();
        String optionNameId = "";
        Date time = null;
        Enums.AutomaticUnpauseOption option = null;

        if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.oneHour.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_1_hour))) {
            time = Dates.getTimeAfterOneHour(toDate);
            option = Enums.AutomaticUnpauseOption.oneHour;
            optionNameId = context.getString(R.string.after_1_hour);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.twoHours.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_2_hour))) {
            time = Dates.getTimeAfterTwoHour(toDate);
            option = Enums.AutomaticUnpauseOption.twoHours;
            optionNameId = context.getString(R.string.after_2_hour);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.fourHours.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_4_hours))) {
            time = Dates.getTimeAfterFourHour(toDate);
            option = Enums.AutomaticUnpauseOption.fourHours;
            optionNameId = context.getString(R.string.after_4_hours);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.mondayMorning.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.monday_morning))) {
            time = Dates.getTimeMondayMorning(toDate);
            option = Enums.AutomaticUnpauseOption.mondayMorning;
            optionNameId = context.getString(R.string.monday_morning);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.tomorrowMorning.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.tomorrow_morning))) {
            time = Dates.getTimeTomorrowMorning(toDate);
            option = Enums.AutomaticUnpauseOption.tomorrowMorning;
            optionNameId = context.getString(R.string.tomorrow_morning);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.tomorrowAfternoon.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.tomorrow_afternoon))) {
            time = Dates.getTimeTomorrowAfternoon(toDate);
            option = Enums.AutomaticUnpauseOption.tomorrowAfternoon;
            optionNameId = context.getString(R.string.tomorrow_afternoon);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.twoDays.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_2_days))) {
            time = Dates.getTimeAfterTwoDays(toDate);
            option = Enums.AutomaticUnpauseOption.twoDays;
            optionNameId = context.getString(R.string.after_2_days);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.fourDays.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_4_days))) {
            time = Dates.getTimeAfterFourDays(toDate);
            option = Enums.AutomaticUnpauseOption.fourDays;
            optionNameId = context.getString(R.string.after_4_days);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.oneWeek.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_1_week))) {
            time = Dates.getTimeAfterOneWeeks(toDate);
            option = Enums.AutomaticUnpauseOption.oneWeek;
            optionNameId = context.getString(R.string.after_1_week);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.twoWeeks.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.after_2_weeks))) {
            time = Dates.getTimeAfterTwoWeeks(toDate);
            option = Enums.AutomaticUnpauseOption.twoWeeks;
            optionNameId = context.getString(R.string.after_2_weeks);
        } else if (optionName.equalsIgnoreCase(Enums.AutomaticUnpauseOption.atSpecificTime.rawValue) || optionName.equalsIgnoreCase(context.getString(R.string.boomerang_specific_time))) {
            time = Dates.getTimeAfterTwoHour(toDate);
            option = Enums.AutomaticUnpauseOption.twoHours;
            optionNameId = context.getString(R.string.after_2_hour);
        }

        // Items are added even when null, so the list always has exactly three entries.
        result.add(time);
        result.add(option);
        result.add(optionNameId);

        return result;
    }

    /**
     * Like each getTime… helper below, this moves the passed Calendar itself and returns its new
     * instant, so pass a clone to keep the original. Subtracting hours rolls into the previous day
     * when needed: 01:30 becomes 23:30 the day before.
     */
    public static Date getTimeTwoHoursBefore(Calendar date) {
        date.add(Calendar.HOUR_OF_DAY, -2);
        return date.getTime();
    }

    public static Date getTimeFourHoursBefore(Calendar date) {
        date.add(Calendar.HOUR_OF_DAY, -4);
        return date.getTime();
    }

    /**
     * Sets 06:00:00 on the calendar's own day; the milliseconds field keeps whatever value the
     * Calendar had.
     */
    public static Date getTimeMorningOfThisEvent(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 6);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        return date.getTime();
    }

    public static Date getTimeOneDayBefore(Calendar date) {
        date.add(Calendar.DAY_OF_MONTH, -1);
        return date.getTime();
    }

    public static Date getTimeOneWeekBefore(Calendar date) {
        // Adding -1 to WEEK_OF_MONTH moves back 7 days and crosses month boundaries as needed.
        date.add(Calendar.WEEK_OF_MONTH, -1);
        return date.getTime();
    }

    public static Date getTimeOneMonthBefore(Calendar date) {
        // Calendar.add clamps the day when the target month is shorter, so the 31st moves to the
        // 30th when the previous month has 30 days.
        date.add(Calendar.MONTH, -1);
        return date.getTime();
    }

    public static Date getTimeAfterOneHour(Calendar date) {
        date.add(Calendar.HOUR_OF_DAY, 1);
        return date.getTime();
    }

    public static Date getTimeAfterTwoHour(Calendar date) {
        date.add(Calendar.HOUR_OF_DAY, 2);
        return date.getTime();
    }

    public static Date getTimeAfterFourHour(Calendar date) {
        date.add(Calendar.HOUR_OF_DAY, 4);
        return date.getTime();
    }

    /**
     * Sets 09:00 first, then steps forward to the next Monday, so on a Monday the result is a week
     * later and never today. From a Wednesday, five one-day steps land on Monday at 09:00. Seconds
     * and milliseconds keep their current values.
     */
    public static Date getTimeMondayMorning(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 9);
        date.set(Calendar.MINUTE, 0);

        setToNextDayOfWeek(Calendar.MONDAY, date);

        return date.getTime();
    }

    public static Date getTimeTomorrowMorning(Calendar date) {
        // Adding the day first and then setting the hour puts the result on the next calendar day
        // at 09:00, whatever the current hour.
        date.add(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 9);
        date.set(Calendar.MINUTE, 0);

        return date.getTime();
    }

    /**
     * Hour 13 gives 1 PM on the next calendar day; seconds are left as they were.
     */
    public static Date getTimeTomorrowAfternoon(Calendar date) {
        date.add(Calendar.DAY_OF_MONTH, 1);
        date.set(Calendar.HOUR_OF_DAY, 13);
        date.set(Calendar.MINUTE, 0);
        return date.getTime();
    }

    public static Date getTimeAfterTwoDays(Calendar date) {
        date.add(Calendar.DAY_OF_MONTH, 2);
        return date.getTime();
    }

    public static Date getTimeAfterFourDays(Calendar date) {
        date.add(Calendar.DAY_OF_MONTH, 4);
        return date.getTime();
    }

    public static Date getTimeAfterOneWeeks(Calendar date) {
        // Adding to DAY_OF_MONTH keeps the local clock time across a daylight-saving change, so
        // the gap can differ from 7 × 24 hours.
        date.add(Calendar.DAY_OF_MONTH, 7);
        return date.getTime();
    }

    public static Date getTimeAfterTwoWeeks(Calendar date) {
        date.add(Calendar.DAY_OF_MONTH, 14);
        return date.getTime();
    }

    /**
     * Zeroes all four time fields, milliseconds included, and returns the same mutated instance,
     * which then marks the first instant of that day.
     */
    public static Calendar getStartOfDayAt12Am(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Sets 23:59:59 on the passed calendar and returns that same mutated instance.
     */
    public static Calendar getEndOfDayBefore12Am(Calendar endOfLastDay) {
        endOfLastDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfLastDay.set(Calendar.MINUTE, 59);
        endOfLastDay.set(Calendar.SECOND, 59);
        return endOfLastDay;
    }

    /**
     * Always advances at least one day: if now already falls on desiredDay, the first add moves it
     * off that day, so the loop reaches the same weekday a week later. desiredDay must be a
     * Calendar constant from SUNDAY to SATURDAY, because any other value never matches and the
     * loop does not end. The time of day is kept.
     */
    public static void setToNextDayOfWeek(int desiredDay, Calendar now) {
        int day = now.get(Calendar.DAY_OF_WEEK);
        if (day == desiredDay) {
            now.add(Calendar.DAY_OF_WEEK, 1);
            day = now.get(Calendar.DAY_OF_WEEK);
        }
        while (day != desiredDay) {
            now.add(Calendar.DAY_OF_WEEK, 1);
            day = now.get(Calendar.DAY_OF_WEEK);
        }
    }

    public static boolean isDateInWeekend(Calendar date) {
        return date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }


    /**
     * Maps a frequency name to the numbers getFrequencyServerToLocal takes: YEARLY 0, MONTHLY 1,
     * DAILY 3, and anything else, WEEKLY included, 2. Matching is case-sensitive, and a null freq
     * makes the switch throw NullPointerException.
     */
    public static int getFrequencyNumFromText(String freq) {
        int freqNum;
        switch (freq) {
            case "YEARLY":
                freqNum = 0;
                break;
            case "MONTHLY":
                freqNum = 1;
                break;
            case "DAILY":
                freqNum = 3;
                break;
            default:
                freqNum = 2;
        }
        return freqNum;
    }

    public static void sortDays(List<String> dayEntries) {
        // Orders entries by the weekday in their leading short day name, Sunday first and Saturday
        // last. Entries on the same weekday are then ordered by the text after the first space.
        // Example: Tue Bob, Sun Ann, Tue Al sorts to Sun Ann, Tue Al, Tue Bob.
        Collections.sort(dayEntries, (s, t1) -> {
            try {
                // Built without a Locale, so day names must be in the device's default locale.
                // parse reads only the leading day name and ignores the rest of the string. An
                // entry that cannot be parsed makes the whole sort throw a RuntimeException.
                final SimpleDateFormat format = new SimpleDateFormat("EEE");
                final Date dateS = format.parse(s);
                final Date dateT1 = format.parse(t1);

                if (dateS.equals(dateT1)) {
                    // When an entry has no space, indexOf gives -1, so the whole string is
                    // compared.
                    final String nameS = s.substring(s.indexOf(" ") + 1);
                    final String nameT1 = t1.substring(t1.indexOf(" ") + 1);
                    return nameS.compareTo(nameT1);
                } else {
                    Calendar calendarS = Calendar.getInstance();
                    Calendar calendarT1 = Calendar.getInstance();
                    calendarS.setTime(dateS);
                    calendarT1.setTime(dateT1);
                    // The DAY_OF_WEEK values run from 1 for Sunday to 7 for Saturday, so the
                    // difference is negative when s falls earlier in the week.
                    return calendarS.get(Calendar.DAY_OF_WEEK) - calendarT1.get(Calendar.DAY_OF_WEEK);
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static Date getYesterdayDate(Calendar calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * Formats the instant as UTC wall-clock text, then parses that text back in the default time
     * zone, which shifts the result by the zone's offset. Example: in a zone at UTC+2, an instant
     * shown as 14:00 locally formats as 12:00 and parses back as 12:00 local, two hours before the
     * input. The pattern drops milliseconds, and any exception returns the input unchanged.
     */
    public static long localToUTC(long localTime) {
        try {
            final SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            final Date utcDate = new Date(localTime);
            sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String result = sourceFormat.format(utcDate);
            return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(result).getTime();
        } catch (Exception ignore) {
        }
        return localTime;
    }

    public static boolean isSameDayOfWeek(Calendar c1, Calendar c2) {
        return c1.get(Calendar.DAY_OF_WEEK) == c2.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Compares only year and day-of-year, each read in its own calendar's zone, so the time of day
     * is ignored.
     */
    public static boolean isSameDate(final Calendar calendar1, final Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * getOffset returns milliseconds. The result is tz2 minus tz1 in
     * minutes at the given instant, so DST is taken into account. For example, tz1 UTC and tz2
     * UTC+05:30 gives 330.
     */
    public static int getTimeDifference(final TimeZone tz1, final TimeZone tz2, final long dstOnDate) {
        int offset1Millis = TimeZone.getTimeZone(tz1.getID()).getOffset(dstOnDate);
        int offset2Millis = TimeZone.getTimeZone(tz2.getID()).getOffset(dstOnDate);
        return (offset2Millis - offset1Millis) / 60000;
    }

    /**
     * Maps 1 to 6, 2 to 0, and 3 through 7 to 1 through 5. With Calendar's numbering, where Sunday
     * is 1, Monday becomes 0 and Sunday becomes 6. getDayServerToLocal reverses this for inputs 0
     * to 6.
     */
    public static int getDayLocalToServer(int day) {
        if (day == 1) {
            return 6;
        } else if (day == 2) {
            return 0;
        } else {
            return day - 2;
        }
    }

    /**
     * 0 gives 2 (Calendar.MONDAY) and 5 gives 7 (Calendar.SATURDAY); 6 is the only value that
     * wraps, to 1.
     */
    public static int getDayServerToLocal(int day) {
        if (day == 6) {
            return 1;
        } else {
            return day + 2;
        }
    }

    /**
     * Converts the numbers from getFrequencyNumFromText into the ones getFrequencyTextFromNum
     * reads: 0 to 4, 1 to 3, 3 to 1, and anything else to 2. Round trip: MONTHLY gives 1, then 3,
     * then MONTHLY again.
     */
    public static int getFrequencyServerToLocal(int day) {
        switch (day) {
            case 0:
                return 4;
            case 1:
                return 3;
            case 3:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * The default label shares case 2, so any number outside 1 to 4 yields WEEKLY.
     */
    public static String getFrequencyTextFromNum(int freq) {
        String recurringString = "";
        switch (freq) {
            default:
            case 2:
                recurringString = "WEEKLY";
                break;
            case 3:
                recurringString = "MONTHLY";
                break;
            case 4:
                recurringString = "YEARLY";
                break;
            case 1:
                recurringString = "DAILY";
                break;
        }
        return recurringString;
    }

    /**
     * month is one-based (2 is February), unlike Calendar.MONTH. February always gives 28, and any
     * value not named here, including out-of-range ones, gives 31.
     */
    public static int getNumOfDaysInMonth(int month) {
        if (month == 2) return 28;
        if (month == 4 || month == 6
                || month == 9 || month == 11)
            return 30;
        else
            return 31;
    }
}
