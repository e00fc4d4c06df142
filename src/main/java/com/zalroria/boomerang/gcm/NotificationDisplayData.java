package com.zalroria.boomerang.gcm;

/**
 * One pending email as a grouped notification lists it: who sent it and its subject.
 */
public class NotificationDisplayData {
    public final String sender;
    public final String subject;

    public NotificationDisplayData(String sender, String subject) {
        this.sender = sender;
        this.subject = subject;
    }
}
