package com.zalroria.boomerang.storage.database;

import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailThread;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Where the EmailCache mirrors its changes, so that they outlive the process. EmailDatabase is
 * the implementation; every call is for the account returned by getUserAddress.
 */
public interface EmailPersister {

    String getUserAddress();

    /**
     * Inserts the emails, or updates those already stored.
     */
    void saveEmails(Collection<Email> emails);

    void deleteLabel(String label);

    void updateLastUpdatedForLabel(String label, Date timestamp);

    /**
     * Records that the given threads were just fully fetched.
     */
    void updateLastFullUpdate(List<EmailThread> emailThreads);
}
