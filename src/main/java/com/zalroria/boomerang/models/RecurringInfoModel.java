package com.zalroria.boomerang.models;

/**
 * A recurrence picked in the schedule screen. It travels between screens as Gson JSON (the
 * "RecurringInfo" extra), is sent with a new recurring message by DraftedEmail, and is sent again
 * by the reschedule request. Times are epoch milliseconds.
 */
public class RecurringInfoModel {

	/**
	 * Server id of the recurrence being rescheduled; 0 for a new one.
	 */
	public long id;
	/**
	 * "DAILY", "WEEKLY", "MONTHLY" or "YEARLY".
	 */
	public String frequency;
	public int interval;
	/**
	 * Local weekdays in the form "(0,2)".
	 */
	public String weekdays;
	/**
	 * Week of the month for a monthly rule, -1 for the last one; 0 when not used.
	 */
	public int setPosition;
	/**
	 * 1 ends after numOccurrences messages, 2 ends on the end date, 3 never ends.
	 */
	public int selectedEndOption;
	/**
	 * Null when the recurrence has no end date.
	 */
	public Long end;
	public int numOccurrences;
	public long start;
}
