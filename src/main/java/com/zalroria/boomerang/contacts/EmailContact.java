package com.zalroria.boomerang.contacts;

/**
 * One address that autocomplete can offer. Contacts from the mail service carry the time the
 * service last updated them; contacts made up for typed or previously used addresses carry 0.
 * timesContacted and thumbnailUri are 0 and null unless a source supplies them; the mail service
 * supplies neither.
 */
public class EmailContact {

    private final String name;
    private final String address;
    private final long updated;
    private final int timesContacted;
    private final String thumbnailUri;

    /**
     * @param name         display name, "" when unknown
     * @param address      bare email address
     * @param updated      when the mail service last updated the contact, in ms; 0 when unknown
     * @param timesContacted how often the address was written to; 0 when unknown
     * @param thumbnailUri content URI of the contact's picture, or null
     */
    public EmailContact(String name, String address, long updated, int timesContacted, String thumbnailUri) {
        this.name = name;
        this.address = address;
        this.updated = updated;
        this.timesContacted = timesContacted;
        this.thumbnailUri = thumbnailUri;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    long getUpdated() {
        return updated;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }
}
