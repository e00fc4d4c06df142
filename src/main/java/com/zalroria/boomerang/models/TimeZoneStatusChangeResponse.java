package com.zalroria.boomerang.models;

/**
 * Reply to the schedule time zone progress check, read by Gson:
 * {"onAScheduleTzChangeData": {"isDone": true, "currentState": "paused"}}. Until the change is done,
 * isDone is false or missing.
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
