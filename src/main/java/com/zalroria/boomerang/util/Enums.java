/*
 * Groups small enumerations as nested types; three of the four pair each constant with a rawValue
 * string, and AutomaticUnpauseOption also pairs each with a string resource for its label.
 */
package com.zalroria.boomerang.util;

import android.content.Context;

import com.zalroria.boomerang.R;

/**
 * Enumerations shared by the screens, the preferences and the requests. A rawValue is the form
 * that is stored and sent to the server.
 */
public class Enums {

    /**
     * Choices for when a paused inbox resumes; each rawValue equals the constant's own name, e.g.
     * twoDays is "twoDays".
     */
    public enum AutomaticUnpauseOption {
        oneHour("oneHour", R.string.after_1_hour),
        twoHours("twoHours", R.string.after_2_hour),
        fourHours("fourHours", R.string.after_4_hours),
        mondayMorning("mondayMorning", R.string.monday_morning),
        tomorrowMorning("tomorrowMorning", R.string.tomorrow_morning),
        tomorrowAfternoon("tomorrowAfternoon", R.string.tomorrow_afternoon),
        twoDays("twoDays", R.string.after_2_days),
        fourDays("fourDays", R.string.after_4_days),
        oneWeek("oneWeek", R.string.after_1_week),
        twoWeeks("twoWeeks", R.string.after_2_weeks),
        atSpecificTime("atSpecificTime", R.string.boomerang_specific_time);

        public final String rawValue;
        private final int textId;

        AutomaticUnpauseOption(String rawValue, int textId) {
            this.rawValue = rawValue;
            this.textId = textId;
        }

        /**
         * Reads the label from the option's string resource in the context's language; a null
         * option throws a NullPointerException.
         */
        public static String enumToText(Context context, AutomaticUnpauseOption option) {
            return context.getString(option.textId);
        }
    }

    /**
     * Has no rawValue, so only the constant itself tells the three calendar actions apart.
     */
    public enum CalendarSelectionType {
        CreateEvent,
        ShareFreeBusy,
        SuggestTimes
    }

    public enum NotificationType {
        AllOn("all"),
        None("none"),
        Priority("priority"),
        Empty("");

        public final String rawValue;

        NotificationType(String rawValue) {
            this.rawValue = rawValue;
        }
    }

    public enum PlanType {
        Basic("basic"),
        Personal("personal"),
        Pro("pro"),
        /**
         * Its rawValue is "pro - trial", with spaces around the dash, unlike the one-word values
         * of the other plans.
         */
        ProTrial("pro - trial"),
        Premium("premium"),
        Unknown("");

        public final String rawValue;

        PlanType(String rawValue) {
            this.rawValue = rawValue;
        }

        /**
         * Inbox pause pro features come with the Pro and Premium plans and the Pro trial.
         */
        public static boolean allowsInboxPausePro(PlanType planType) {
            // Basic, Personal and Unknown give false, as does a null plan, since each comparison
            // is by reference.
            return planType == Pro || planType == ProTrial || planType == Premium;
        }
    }
}
