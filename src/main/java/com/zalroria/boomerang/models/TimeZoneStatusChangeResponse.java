package com.zalroria.boomerang.models;

/**
 * Reply to the schedule time zone progress check, read by Gson:
 * {"onAScheduleTzChangeData": {"isDone": true, "currentState": "paused"}}. Both inner values stay
 * null while the change is still running.
 */
public class TimeZoneStatusChangeResponse {

	public ScheduleTzChangeData onAScheduleTzChangeData;

	public static class ScheduleTzChangeData {
		public Boolean isDone;
		/**
		 * "paused" or "unpaused" once the change is done.
		 */
		public String currentState;
	}
}
