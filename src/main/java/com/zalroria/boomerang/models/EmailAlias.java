package com.zalroria.boomerang.models;

import com.zalroria.boomerang.storage.EmailAddress;

/**
 * One entry of the unified inbox's "from" picker: an address mail can be sent as, together with
 * the account that sends it. An account's own entry has the account as both parts.
 */
public class EmailAlias {

    private final EmailAddress account;
    private final EmailAddress emailAddress;

    public EmailAlias(EmailAddress account, EmailAddress emailAddress) {
        this.account = account;
        this.emailAddress = emailAddress;
    }

    /**
     * Address of the account that sends as this alias.
     */
    public String getAccount() {
        return account.getAddress();
    }

    /**
     * The alias's own address.
     */
    public String getAddress() {
        return emailAddress.getAddress();
    }

    public EmailAddress getEmailAddress() {
        return emailAddress;
    }

    /**
     * The picker's ArrayAdapter shows this text for the entry.
     */
    @Override
    public String toString() {
        return emailAddress.getNormalizedHeader();
    }
}
