package com.zalroria.boomerang.models;

import java.util.TimeZone;

/**
 * A request to move an account's inbox pause schedule to another time zone.
 */
public class UpdateScheduleTimeZone {

	public TimeZone timeZone;
	public String emailAddress;

	public UpdateScheduleTimeZone(TimeZone timeZone, String emailAddress) {
		this.timeZone = timeZone;
		this.emailAddress = emailAddress;
	}
}
