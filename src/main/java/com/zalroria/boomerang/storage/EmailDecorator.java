package com.zalroria.boomerang.storage;

import java.util.Collection;
import java.util.List;

/**
 * Adds local knowledge to emails coming from the server before the EmailCache stores them; the
 * GeofenceManager, for example, adds the location conditions it keeps on the device.
 */
public interface EmailDecorator {
    /**
     * Returns the decorated emails, one for each given email and in the same order.
     */
    List<Email> decorateEmails(Collection<Email> emails);
}
