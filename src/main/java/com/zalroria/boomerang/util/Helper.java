package com.zalroria.boomerang.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.models.inboxpause.WorkHourTiming;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Small helpers shared by screens: keyboard, sizes, string resources, time formatting.
 */
public class Helper {

    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /**
     * Hours of the default work day, Monday to Friday.
     */
    private static final int DEFAULT_WORK_START_HOUR = 9;
    private static final int DEFAULT_WORK_END_HOUR = 17;

    public static void showKeyboard(Activity activity, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the string resource with the given name, or defaultValue when the app has none by
     * that name. Example: "search_inbox" gives the translated "Inbox".
     */
    public static String getStringResourceByName(Context context, String name, String defaultValue) {
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resId == 0) {
            return defaultValue;
        }
        return context.getString(resId);
    }

    /**
     * Null becomes "".
     */
    public static String nullSafeValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * True for a whole number written in digits with an optional leading minus, e.g. "42" or
     * "-7"; false for "", "4.2" or "12a".
     */
    public static boolean isNumber(String value) {
        return NUMBER.matcher(value).matches();
    }

    public static long parseToLong(String value) {
        return Long.parseLong(value);
    }

    /**
     * Full width of the screen in pixels.
     */
    public static int getDeviceWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Width in pixels the activity's content has for a message: its content view's width once
     * laid out, the screen width before that.
     */
    public static int getWebViewWidth(Activity activity) {
        int width = activity.findViewById(android.R.id.content).getWidth();
        return width > 0 ? width : getDeviceWidth(activity);
    }

    /**
     * Scales a message text size by the system font size setting, so mail text grows with the
     * rest of the device's text. Example: 24 at a font scale of 1.15 gives 27.6.
     */
    public static float getHtmlScaledTextSize(float textSize) {
        return textSize * App.getContext().getResources().getConfiguration().fontScale;
    }

    /**
     * The zone's current offset from GMT, e.g. "GMT+05:30" or "GMT-08:00".
     */
    public static String getFormattedOffset(TimeZone timeZone) {
        int offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * A time of day as "h:mm a" in the device locale, e.g. 13, 30 gives "1:30 PM".
     */
    public static String getFormattedInboxPauseTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * Work hours to start from, keyed by Calendar day (SUNDAY is 1): 9:00 to 17:00 on Monday to
     * Friday; Saturday and Sunday are off (null).
     */
    public static HashMap<Integer, ArrayList<WorkHourTiming>> defaultWorkHours() {
        HashMap<Integer, ArrayList<WorkHourTiming>> workHours = new HashMap<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
                workHours.put(day, null);
                continue;
            }
            WorkHourTiming timing = new WorkHourTiming();
            timing.fromSchedule.localHour = DEFAULT_WORK_START_HOUR;
            timing.fromSchedule.localMinute = 0;
            timing.toSchedule.localHour = DEFAULT_WORK_END_HOUR;
            timing.toSchedule.localMinute = 0;
            ArrayList<WorkHourTiming> timings = new ArrayList<>();
            timings.add(timing);
            workHours.put(day, timings);
        }
        return workHours;
    }

    /**
     * Turns local weekdays, written "(0,2)" with 0 to 6, into the weekdays of the same moments in
     * UTC. The day shift is taken at the start time: when start falls on the next day in UTC every
     * day moves forward by one, when on the day before every day moves back by one, wrapping
     * within the week. Example: "(0,6)" moved forward gives "(1,0)".
     */
    public static String getUTCWeekDays(String weekdays, long start) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(start);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(start);

        int shift = Integer.compare(
                utc.get(Calendar.YEAR) * 1000 + utc.get(Calendar.DAY_OF_YEAR),
                local.get(Calendar.YEAR) * 1000 + local.get(Calendar.DAY_OF_YEAR));

        StringBuilder result = new StringBuilder("(");
        for (String day : weekdays.replace("(", "").replace(")", "").split(",")) {
            day = day.trim();
            if (day.isEmpty()) {
                continue;
            }
            if (result.length() > 1) {
                result.append(",");
            }
            result.append((Integer.parseInt(day) + shift + 7) % 7);
        }
        return result.append(")").toString();
    }

    /**
     * A new RFC 5322 Message-ID for a message from the current account, e.g.
     * "<1b4e28ba-2fa1-11d2-883f-0016d3cca427@example.com>".
     */
    public static String generateRfcMessageId() {
        String address = Locator.getStorageFacade().getEmailAddress().getAddress();
        String domain = address.substring(address.indexOf('@') + 1);
        return "<" + UUID.randomUUID().toString() + "@" + domain + ">";
    }

    /**
     * Recolours the outline of a view whose background is a shape, such as a bordered time field.
     */
    public static void changeViewStrokeColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background.mutate();
            shape.setStroke(ConfigUtils.dpToPx(1), color);
        }
    }
}
