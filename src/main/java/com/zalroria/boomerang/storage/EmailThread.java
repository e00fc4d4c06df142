/*
 * Models a conversation as a thread id plus a set of EmailId keys, and resolves those keys to
 * Email objects through the shared EmailCache each time getEmails runs. The result is a fresh
 * TreeSet ordered by emailCmp, oldest first, and every aggregate query (labels, unread, spam,
 * trash, starred, attachments, content) loops over that snapshot. Staleness is tracked with
 * lastFullUpdate: it is null until renewFullyUpdatedTime stamps the current time, and
 * needsFullUpdate compares each email's update time against that stamp. Equality and hashing use
 * only the thread id, while the natural ordering puts the thread with the newest email first.
 */
package com.zalroria.boomerang.storage;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class EmailThread implements Comparable<EmailThread> {
    private String threadId;
    /**
     * Mutations and the cache lookup in getEmails lock on this set itself, but getEmailCount and
     * the view from getEmailIds read it without the lock.
     */
    private Set<EmailId> emailIds = new HashSet<EmailId>();
    private EmailCache cache;
    private Date lastFullUpdate;

    // marked stale if it has not been fully updated in 12 hours
    private static final int STALE_THREAD_THRESHOLD = 12 * 60 * 60 * 1000;

    /**
     * Orders emails oldest first and falls back to an id comparison when the dates tie or either
     * date is null; because the TreeSet keeps only one of any pair this returns 0 for, two emails
     * with the same date and the same id collapse to a single entry.
     */
    private static Comparator<Email> emailCmp = new Comparator<Email>() {
        @Override
        // when sorting by date, break ties by comparing email IDs
        public int compare(Email e1, Email e2) {
            Date e1Date = e1.getEmailSortDate();
            Date e2Date = e2.getEmailSortDate();
            if (e1Date != null && e2Date != null) {
                int dateResult = e1Date.compareTo(e2Date);
                if (dateResult != 0) return dateResult;
            }
            return e1.getId().compareTo(e2.getId());
        }
    };

    /**
     * A null lastFullUpdate marks the thread as never fully fetched, which makes needsFullUpdate
     * return true.
     */
    public EmailThread(String threadId, Date lastFullUpdate, EmailCache cache) {
        this.threadId = threadId;
        this.cache = cache;
        this.lastFullUpdate = lastFullUpdate;
    }

    public EmailThread(String threadId, EmailCache cache) {
        this(threadId, null, cache);
    }

    public String getThreadId() {
        return threadId;
    }
    /**
     * HashSet.add leaves an existing equal element in place, so removing it first makes the set
     * hold the newly passed EmailId instance.
     */
    public void addEmailId(EmailId emailId) {
        synchronized (emailIds) {
            emailIds.remove(emailId); // force update on add
            emailIds.add(emailId);
        }
    }

    public void removeEmailId(EmailId emailId) {
        synchronized (emailIds) {
            emailIds.remove(emailId);
        }
    }
    public void removeAllEmailIds() {
        synchronized (emailIds) {
            emailIds.clear();
        }
    }

    /**
     * Returns a read-only view rather than a copy, so later add and remove calls show through it,
     * and iterating the view does not take the set's lock.
     */
    public Set<EmailId> getEmailIds() {
        return Collections.unmodifiableSet(emailIds);
    }
    public SortedSet<Email> getEmails() {
        // Rebuilt on every call, so callers that loop several times each trigger a fresh cache
        // lookup and sort.
        SortedSet<Email> result = new TreeSet<>(emailCmp);
        synchronized (emailIds) {
            result.addAll(cache.getEmailsByIds(emailIds));
        }
        return result;
    }
    public int getEmailCount() {
        return emailIds.size();
    }

    // Get the set of all labels on every message in this thread
    public Set<String> getLabels() {
        // Returns the union of the labels on every email, so a label counts if any single message
        // carries it.
        Set<String> result = new HashSet<String>();
        for (Email e : getEmails()) {
            result.addAll(e.getLabels());
        }
        return result;
    }
    // are any messages in the thread unread?
    public boolean hasUnReadEmail() {
        for (Email e1 : getEmails()) {
            if (!e1.isRead()) {
                return true;
            }
        }
        return false;
    }
    // is any message in the thread labeled spam?
    public boolean isMarkedAsSpam() {
        for (Email e1 : getEmails()) {
            // The labels are matched as exact strings, with the leading backslash included.
            if (e1.getLabels().contains("\\Spam")) {
                return true;
            }
        }
        return false;
    }
    // is any message in the thread labeled trash?
    public boolean isMarkedAsTrash() {
        for (Email e1 : getEmails()) {
            if (e1.getLabels().contains("\\Trash")) {
                return true;
            }
        }
        return false;
    }
    // is any message in the thread starred?
    public boolean hasStarredEmail() {
        for (Email e1 : getEmails()) {
            if (e1.isStarred()) {
                return true;
            }
        }
        return false;
    }
    // dows any message in the thread have an attachment?
    public boolean hasAttachment() {
        for (Email e1 : getEmails()) {
            if (e1.hasNonInlineAttachment()) {
                return true;
            }
        }
        return false;
    }
    // returns true if this thread is stale and should be re-fetched fully
    public boolean needsFullUpdate() {
        // A null stamp alone is enough; once it is set, an empty thread returns false.
        if (lastFullUpdate == null) {
            return true; // we've never fetched this thread before
        }
        long fullyFetchedMs = lastFullUpdate.getTime();
        for (Email e : getEmails()) {
            long emailFetchedMs = e.getLastUpdated().getTime();
            if (!e.hasMessageContent()) {
                return true; // email not fully updated
            }
            // Example: with a stamp at 09:00 and an email updated at 22:00 the same day, 09:00
            // plus 12 hours is 21:00, which is earlier than 22:00, so the thread is stale; an
            // email updated at 20:00 would not trip this check.
            if (fullyFetchedMs + STALE_THREAD_THRESHOLD < emailFetchedMs) {
                return true; // thread is stale
            }
        }
        return false;
    }
    /**
     * Keeps the same oldest-first ordering as getEmails.
     */
    public SortedSet<Email> getEmailsWithoutContent() {
        SortedSet<Email> result = new TreeSet<Email>(emailCmp);
        for (Email e : getEmails()) {
            if (!e.hasMessageContent()) {
                result.add(e);
            }
        }
        return result;
    }
    public void renewFullyUpdatedTime() {
        lastFullUpdate = new Date();
    }
    public Date getLastFullUpdate() {
        return lastFullUpdate;
    }
    /**
     * Only threadId is compared, so two instances with different email sets are equal, and
     * hashCode matches this.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof EmailThread)) {
            return false;
        }
        EmailThread other = (EmailThread) o;
        return this.threadId.equals(other.threadId);
    }

    @Override
    public int hashCode() {
        return this.threadId.hashCode();
    }
    @Override
    public String toString() {
        return "{ threadId: " + threadId + ", emailIds: " + emailIds + " }";
    }

    // threads are ordered by their newest email, newest thread first
    @Override
    public int compareTo(EmailThread o) {
        // Each side's newest email is last() in its sorted set, so both threads need at least one
        // email the cache can resolve, because TreeSet.last throws on an empty set.
        if (this.equals(o)) return 0;

        Email thisEmail = this.getEmails().last();
        Email otherEmail = o.getEmails().last();
        Date thisDate = thisEmail.getThreadSortDate();
        Date otherDate = otherEmail.getThreadSortDate();

        if (thisDate != null && otherDate != null) {
            // The arguments are reversed so that the later date sorts first, e.g. a thread at
            // 10:00 comes before one at 09:00.
            int dateResult = otherDate.compareTo(thisDate);
            if (dateResult != 0) return dateResult;
        }

        // On a date tie or a missing date, the higher sequence id under the \All key sorts first.
        if (thisEmail.hasSequenceId("\\All") && otherEmail.hasSequenceId("\\All")) {
            Integer thisSequenceId = thisEmail.getSequenceId("\\All");
            return Integer.valueOf(otherEmail.getSequenceId("\\All")).compareTo(thisSequenceId);
        }

        EmailId thisId = thisEmail.getId();
        EmailId otherId = otherEmail.getId();
        // Ids of the same class use their own compareTo; otherwise the comparison falls back to
        // their string forms.
        if (thisId.getClass() == otherId.getClass()) {
            return thisId.compareTo(otherId);
        }
        else {
            return thisId.toString().compareTo(otherId.toString());
        }
    }

    /**
     * The account comes from the cache, not from the thread.
     */
    public String getAccount() {
        return cache.getUserAddress();
    }
}
