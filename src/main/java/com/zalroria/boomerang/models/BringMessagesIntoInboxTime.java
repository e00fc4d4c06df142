package com.zalroria.boomerang.models;

/**
 * A time of day at which mail held by a paused inbox is brought in. time is in epoch
 * milliseconds, of which only the hour and minute count; timeLabel is its display text. A
 * highlighted time is too close to another one.
 */
public class BringMessagesIntoInboxTime {

    private String timeLabel;
    private long time;
    private boolean highlight;

    public BringMessagesIntoInboxTime(String timeLabel, long time) {
        this.timeLabel = timeLabel;
        this.time = time;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public void setTimeLabel(String timeLabel) {
        this.timeLabel = timeLabel;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
}
