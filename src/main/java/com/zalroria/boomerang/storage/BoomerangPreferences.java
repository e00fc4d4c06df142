package com.zalroria.boomerang.storage;

/**
 * Which returned messages the server brings back to the top of the inbox, and how: as unread, on
 * top of the inbox, starred, and labelled. The settings dialog changes the fields in place before
 * they are saved.
 */
public class BoomerangPreferences {
    public boolean unread;
    public boolean topInbox;
    public boolean starred;
    public boolean labelled;

    public BoomerangPreferences(boolean unread, boolean topInbox, boolean starred, boolean labelled) {
        this.unread = unread;
        this.topInbox = topInbox;
        this.starred = starred;
        this.labelled = labelled;
    }
}
