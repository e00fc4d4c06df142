package com.zalroria.boomerang.models;

/**
 * One suggested time as the tentative events request sends it, written by Gson: start and end in
 * epoch seconds, and whether it takes the whole day.
 */
public class ServerEvent {
	public long start;
	public long end;
	public boolean allDay;
}
