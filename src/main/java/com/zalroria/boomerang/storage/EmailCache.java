/*
 * Keeps an in-memory view of one account's mail: an LRU cache of emails by id, a map from thread
 * ids to threads, and per-label sets of email ids, with updates written through to the persister.
 * Server JSON enters through updateEmails(JsonArray), which merges each item with any cached copy
 * and runs the decorator. Every email then passes through updateEmail, which files its id under
 * labels and a thread before caching it, and the batch is saved. Reads such as getThreadsByLabel
 * turn label sets back into threads through the cached emails. setPersister and setDecorator must
 * be called before the update and persistence methods, which use those fields unchecked.
 */
package com.zalroria.boomerang.storage;

import android.text.TextUtils;

import androidx.collection.LruCache;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.storage.database.EmailPersister;
import com.zalroria.boomerang.storage.outlook.UserLabel;
import com.zalroria.boomerang.util.AccountCapabilities;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.LabelUtil;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class EmailCache {

    /**
     * Database side, set through setPersister; getUserAddress and the write-through methods call
     * it without a null check.
     */
    private EmailPersister persister;

    private EmailDecorator decorator;

    /**
     * Bounded by an approximate weight per entry rather than by a count of emails; see sizeOf
     * below.
     */
    private final LruCache<EmailId, Email> emails;

    /**
     * Includes the separate draft, -spam and -trash thread ids made by updateEmail; it is not
     * bounded and shrinks only through the clear methods.
     */
    private final Map<String,EmailThread> threads;

    /**
     * Ids stay in these sets after their email is evicted from the LRU, so lookups that resolve
     * ids through the cache skip such entries.
     */
    private final Map<String, HashSet<EmailId> > labels;

    /**
     * Last refresh time per label, filled from the database by initLastUpdatedLabels and advanced
     * by renewLastUpdatedForLabel.
     */
    private final Map<String, Date> lastUpdatedForLabels;

    private List<UserLabel> userLabelList;

    /**
     * Its canDraftsAppearAnyWhere answer decides whether getThreadsByLabel filters out draft
     * threads.
     */
    private final AccountCapabilities capabilities;

    /**
     * The LRU budget is a quarter of the maximum heap reported by the runtime. Each entry weighs
     * the length of its HTML part, or else its text part, or else its subject, so long messages
     * push older ones out sooner.
     */
    public EmailCache(AccountType accountType) {
        capabilities = new AccountCapabilities(accountType);
        int memClass = (int) Runtime.getRuntime().maxMemory();
        emails = new LruCache<EmailId, Email>(memClass/4) {
            @Override
            protected int sizeOf(EmailId emailId, Email email) {
                if(email.hasHtmlPart()) {
                    return email.getHtmlPart().length();
                }else if(email.hasTextPart()) {
                    return email.getTextPart().length();
                }else{
                    return email.getSubject().length();
                }
            }
        };

        threads = new HashMap<>();
        labels = new HashMap<>();
        lastUpdatedForLabels  = new HashMap<>();
        userLabelList  = new ArrayList<>();
    }

    public void setPersister(EmailPersister persister) {
        this.persister = persister;
    }

    public void setDecorator(EmailDecorator decorator) {
        this.decorator = decorator;
    }

    public String getUserAddress() {
        return persister.getUserAddress();
    }

    /**
     * Fills in stored times only for labels with no in-memory entry, so a time already renewed in
     * this session is kept over the stored one.
     */
    public void initLastUpdatedLabels(Map<String, Date> fromDb) {
        for(String label : fromDb.keySet()) {
            if(lastUpdatedForLabels.containsKey(label))
                continue;
            lastUpdatedForLabels.put(label, fromDb.get(label));
        }
    }

    /**
     * Creates a thread with its stored full-update time for each unknown thread id; threads
     * already present, and their email ids, are left as they are.
     */
    public void initLastUpdatedThreads(Map<String, Date> fromDb) {
        for(String threadId : fromDb.keySet()) {
            if(threads.containsKey(threadId))
                continue;

            EmailThread thread = new EmailThread(threadId, fromDb.get(threadId), this);
            threads.put(threadId, thread);
        }
    }

    /**
     * Replaces the label list with a new list built for the current user and stores the raw names
     * in preferences; both steps need the persister for the user address.
     */
    public void updateLabelList(List<String> labelList) {
        userLabelList  = new ArrayList<>(LabelUtil.createUserLabels(labelList, getUserAddress()));
        Preferences.updateLabels(labelList, getUserAddress());
    }

    public List<String> getUserLabelNames() {
        List<String> labelNames = new ArrayList<>();
        for(UserLabel userLabel: userLabelList){
            labelNames.add(userLabel.getLabelName());
        }
        return labelNames;
    }
    /**
     * Linear search by exact name that returns null when absent; labelName must be non-null.
     */
    public UserLabel getUserLabel(String labelName) {
        for(UserLabel userLabel: userLabelList){
            if(labelName.equals(userLabel.getLabelName())){
                return userLabel;
            }
        }
        return null;
    }
    /**
     * Returns the live list, so caller changes affect this cache until updateLabelList replaces
     * the list.
     */
    public List<UserLabel> getUserLabelList() {
        return userLabelList;
    }

    public void clearUserLabelList() {
        userLabelList.clear();
    }

    /**
     * Each element's id selects the cached copy to merge with, which may be null. An element that
     * fails to build is reported and skipped so the rest of the batch goes on. EmailId.make runs
     * outside the try, so an element without a known id key throws out of the method and nothing
     * is saved.
     */
    public void updateEmails(JsonArray elements) {
        // update the email objects in the DB and cache
        List<Email> emails = new ArrayList<Email>(elements.size());
        for (JsonElement jsonEmail : elements) {
            JsonObject emailObject = jsonEmail.getAsJsonObject();
            EmailId id = EmailId.make(emailObject);
            Email old = this.emails.get(id);
            try {
                Email updated = new Email(old, emailObject);
                emails.add(updated);
            } catch (Exception e) {
                App.getTracker().sendException(
                        "add email error: " + e.getMessage(), e, false);
            }
        }

        updateEmails(decorator.decorateEmails(emails));
    }

    /**
     * Merges each partial email into its cached copy when there is one, otherwise indexes it as it
     * is; unlike updateEmails, nothing here is written to the persister.
     */
    public void softUpdateEmails(Collection<Email> emails) {
        for(Email soft : emails) {
            Email cached = this.emails.get(soft.getId());
            if(cached != null) {
                soft = cached.withSoftUpdate(soft);
            }
            updateEmail(soft);
        }

    }

    /**
     * Indexes and caches every email, then hands the collection as passed in to the persister; the
     * adjusted copies that updateEmail returns and caches are not the objects saved here.
     */
    public void updateEmails(Collection<Email> emails) {
        for (Email updated : emails) {
            updateEmail(updated);
        }
        persister.saveEmails(emails);
    }

    /**
     * Sets the last updated time of the label to now, in memory and in the database.
     *
     * @param label
     */
    public void renewLastUpdatedForLabel(String label) {
        // calculate last updated
        Date lastUpdated = new Date();
        lastUpdatedForLabels.put(label, lastUpdated);
        // store last updated in database
        persister.updateLastUpdatedForLabel(label, lastUpdated);
    }

    public Date getLastUpdatedForLabel(String label) {
        // the time for labels that were never updated is set to the 0 epoch
        // since we really want a non-null result
        if(!lastUpdatedForLabels.containsKey(label) || lastUpdatedForLabels.get(label) == null) {
            return new Date(0);
        } else {
            return lastUpdatedForLabels.get(label);
        }

    }

    /**
     * Stamps each known thread and saves only those; an unknown id is reported and skipped, so the
     * saved list can be shorter than the input.
     */
    public void renewFullyUpdatedTime(Set<String> threadIds) {
        List<EmailThread> fullyUpdatedThreads = new ArrayList<>(threadIds.size());
        for(String threadId : threadIds) {
            if(threads.containsKey(threadId)) {
                EmailThread emailThread = threads.get(threadId);
                emailThread.renewFullyUpdatedTime();
                fullyUpdatedThreads.add(emailThread);
            } else {
                App.getTracker().sendException("Email thread not found after thread update", false);
            }
        }
        persister.updateLastFullUpdate(fullyUpdatedThreads);
    }

    /**
     * Only threads that still hold emails are touched, because getThreadsByIds drops empty ones.
     * Each thread is emptied before its emails, rewritten without a thread id, are re-indexed and
     * saved together in one batch.
     */
    public void removeAllEmailsFromThreads(Set<String> threadIds) {
        List<EmailThread> removedThreads = getThreadsByIds(threadIds);
        Set<Email> updatedEmails = new HashSet<>();
        for(EmailThread removedThread : removedThreads) {
            for(Email email : removedThread.getEmails()) {
                updatedEmails.add(email.withoutThreadId());
            }
            removedThread.removeAllEmailIds();
        }
        updateEmails(updatedEmails);
    }

    /**
     * Labels with no set are skipped, and sets that become empty stay in the map.
     */
    public void removeEmailIdFromLabels(Set<String> labels, EmailId emailId) {
        for(String label : labels) {
            HashSet<EmailId> existingEmails = this.labels.get(label);
            if(existingEmails == null) {
                continue;
            }
            existingEmails.remove(emailId);
        }
    }

    /**
     * Creates a label's set on first use; adding an id that is already present changes nothing.
     */
    private void addEmailIdstoLabels(Set<String> labels, EmailId emailId) {
        //add updated email to labels
        for(String label : labels) {
            HashSet<EmailId> existingEmails = this.labels.get(label);
            if(existingEmails == null) {
                existingEmails = new HashSet<>();
                this.labels.put(label, existingEmails);
            }
            existingEmails.add(emailId);
        }
    }

    /**
     * Creates the thread on first use; a null or empty thread id leaves the email in no thread.
     */
    private void addEmailIdToThread(String threadId, EmailId emailId) {
        if(!TextUtils.isEmpty(threadId)) {
            EmailThread thread = threads.get(threadId);
            if(thread == null) {
                thread = new EmailThread(threadId, this);
                threads.put(threadId, thread);
            }
            thread.addEmailId(emailId);
        }
    }

    /**
     * Reaches each thread through the cached email's thread id, skipping ids whose email was
     * evicted or whose thread is unknown. The TreeSet folds emails that share a thread into one
     * entry and orders the threads by their natural ordering.
     */
    private SortedSet<EmailThread> emailIdsToThreads(Collection<EmailId> emailIds) {
        SortedSet<EmailThread> result = new TreeSet<>();
        for(EmailId id : emailIds) {
            Email e = this.emails.get(id);
            if(e == null) {
                continue;
            }
            EmailThread thread = threads.get(e.getThreadId());
            if(thread == null) {
                continue;
            }
            result.add(thread);
        }
        return result;
    }

    /**
     * Files one email into the label and thread indexes, caches it and returns the cached version.
     * It is synchronized on this cache, so concurrent calls apply one at a time; other methods
     * take no lock.
     */
    private synchronized Email updateEmail(Email email) {
        EmailId id = email.getId();
        // remove from old labels, if that's needed
        Email cachedEmail = this.emails.get(id);
        // Label sets are compared whole. When they differ, the id leaves every old label and the
        // steps below re-add it under the new ones, so labels found only on the old copy drop out
        // of the index.
        if((cachedEmail != null) && !cachedEmail.getLabels().equals(email.getLabels())) {
            removeEmailIdFromLabels(cachedEmail.getLabels(), id);
        }
        if(cachedEmail != null) {
            boolean cachedTrash = cachedEmail.getLabels().contains("\\Trash");
            boolean newTrash = email.getLabels().contains("\\Trash");
            boolean cachedSpam = cachedEmail.getLabels().contains("\\Spam");
            boolean newSpam = email.getLabels().contains("\\Spam");
            // If there is a change in trash/spam label status, remove emailId from accompanying thread
            if(cachedTrash != newTrash || cachedSpam != newSpam ) {
                // Uses the thread id stored on the cached copy, which for a spam or trash email is
                // the suffixed thread.
                EmailThread thread = threads.get(cachedEmail.getThreadId());
                if(thread != null) {
                    thread.removeEmailId(id);
                }
            }
        }
        // add to email label, thread, etc. Also change thread id if draft, spam or trash
        Set<String> labels = email.getLabels();
        // Draft, spam and trash emails are indexed under that one label only and moved to a
        // separate thread, with draft taking precedence over spam and spam over trash. For example
        // thread t1 labelled \Spam and \Inbox becomes t1-spam, indexed under \Spam alone, while
        // the email's own label set is unchanged.
        if(labels.contains("\\Draft") ||
           labels.contains("\\Spam")  ||
           labels.contains("\\Trash")) {
            Set<String> newLabels = new HashSet<>(1);
            String threadId = email.getThreadId();
            if(labels.contains("\\Draft")) {
                // drafts get their own draft thread rather than the normal thread
                threadId = new DraftId(id).toRepr();
                newLabels.add("\\Draft");
            } else if(labels.contains("\\Spam")) {
                threadId = threadId + "-spam";
                newLabels.add("\\Spam");
            } else if(labels.contains("\\Trash")) {
                threadId = threadId + "-trash";
                newLabels.add("\\Trash");
            }
            email = email.withThreadId(threadId);
            addEmailIdstoLabels(newLabels, id);
            addEmailIdToThread(threadId, id);
        } else {
            String threadId = email.getThreadId();
            // Any hyphen is read as a spam or trash suffix and both suffixes are stripped, so
            // t1-trash goes back to t1 before the email is filed under its thread.
            if(threadId.contains("-")) {
                // back out of a spam / trash thread
                email = email.withThreadId(threadId.replace("-trash", "").replace("-spam", ""));
            } else if(labels.contains("\\Unread") && email.isRead() &&
                    labels.contains("\\Unread")){
                Set<String> fixedSet = new HashSet<>();
                for(String label: labels){
                    if(!label.equals("\\Unread")){
                        fixedSet.add(label);
                    }
                }
                labels = fixedSet;
            }
            addEmailIdstoLabels(labels, id);
            addEmailIdToThread(email.getThreadId(), id);
        }

        // carry over labels that were added locally
        if(cachedEmail != null) {
            // Only \All and \Search are carried over from the cached copy; every other label comes
            // from the incoming email.
            Set<String> oldCacheLabels = new HashSet<>(2);
            if(cachedEmail.getLabels().contains("\\All")) {
                oldCacheLabels.add("\\All");
            }
            if(cachedEmail.getLabels().contains("\\Search")) {
                oldCacheLabels.add("\\Search");
            }

            // unread emails in the inbox keep the \\Unread label
            if(!email.isRead() && !email.isRead() && email.getLabels().contains("\\Inbox")) {
                oldCacheLabels.add("\\Unread");
            }

            addEmailIdstoLabels(oldCacheLabels, id);
            email = email.withLabels(oldCacheLabels, Collections.<String>emptySet());
        }

        // finally, put in the emails map / cache
        emails.put(id, email);
        return email;
    }

    /**
     * Ids whose email is not in the LRU add nothing, and an empty result means none of the given
     * emails has a known thread.
     */
    public Set<String> getKnownRelatedThreadIds(Collection<EmailId> emailIds) {
        // first find what we know about them for related threads
        List<EmailId> emailsWeKnow = new ArrayList<>(emailIds.size());
        for(EmailId emailId : emailIds) {
            if(this.emails.get(emailId) != null) {
                emailsWeKnow.add(emailId);
            }
        }

        // now figure out the thread ids
        SortedSet<EmailThread> threads = emailIdsToThreads(emailsWeKnow);
        Set<String> exitingThreadIds = new HashSet<>(threads.size());
        for(EmailThread thread : threads) {
            exitingThreadIds.add(thread.getThreadId());
        }
        return exitingThreadIds;
    }

    /**
     * Unions the email ids of each known thread and skips unknown thread ids; the result may
     * include emails no longer in the LRU.
     */
    public Set<EmailId> getKnownRelatedEmailIds(Collection<String> threadIds) {
        Set<EmailId> relatedEmailIds = new HashSet<>();
        for(String threadId : threadIds) {
            EmailThread thread = getThread(threadId);
            if(thread != null) {
                relatedEmailIds.addAll(thread.getEmailIds());
            }
        }
        return relatedEmailIds;
    }

    public Email getEmailById(EmailId emailId) {
        return this.emails.get(emailId);
    }

    /**
     * Keeps the input order and drops ids with no cached email, so the result can be shorter than
     * the input.
     */
    public List<Email> getEmailsByIds(Collection<EmailId> emailIds) {
        List<Email> emails = new ArrayList<>();
        for(EmailId id : emailIds) {
            Email email = getEmailById(id);
            if(email != null) {
                emails.add(email);
            }
        }
        return emails;
    }

    /**
     * Returns the live index set, or null for a label never seen; changes to the returned set
     * alter the index.
     */
    public Set<EmailId> getEmailsByLabel(String label) {
        return labels.get(label);
    }

    public EmailThread getThread(String threadId) {
        return threads.get(threadId);
    }

    public List<EmailThread> getThreadsByIds(Collection<String> threadIds) {
        List<EmailThread> threads = new ArrayList<>();
        for(String id : threadIds) {
            EmailThread thread = this.threads.get(id);
            // the thread may be missing from the cache or have no emails left
            if(thread != null && thread.getEmailCount() > 0) {
                threads.add(thread);
            }
        }
        // Sorted by EmailThread's natural ordering, the same order the TreeSet gives in
        // emailIdsToThreads.
        Collections.sort(threads);
        return threads;
    }

    /**
     * This is used for label streams, so that we can return those emails as threads
     * @param label is the label to get threads for
     * @return all threads relating to this label
     */
    public List<EmailThread> getThreadsByLabel(String label) {
        Set<EmailId> emailIds = labels.get(label);

        List<EmailThread> threads;

        if(emailIds == null) {
            // If this particular label isn't in the cache yet return an empty list
            threads = new ArrayList<>();
        } else {
            // we have to convert emails to threads, and put the result into a list so we can remove and add to it
            threads = new ArrayList<>(emailIdsToThreads(emailIds));
        }

        // Filter out drafts, except within the drafts label.
        if(capabilities.canDraftsAppearAnyWhere() && !label.equals("\\Draft")) {
            List<EmailThread> filteredThreads = new ArrayList<>();
            for (EmailThread thread : threads) {
                if (!thread.getLabels().contains("\\Draft")) {
                    if (label.equals("\\Unread")) {
                        if (thread.hasUnReadEmail() && thread.getLabels().contains("\\Inbox")) {
                            filteredThreads.add(thread);
                        }
                    } else {
                        filteredThreads.add(thread);
                    }
                }
            }

            threads = filteredThreads;
        } else {
            // no draft filtering is needed here, only unread filtering
            if (label.equals("\\Unread")) {
                List<EmailThread> filteredThreads = new ArrayList<>();
                for (EmailThread thread : threads) {
                    if (thread.hasUnReadEmail() && thread.getLabels().contains("\\Inbox")) {
                        filteredThreads.add(thread);
                    }
                }
                threads = filteredThreads;
            }
        }
        return threads;
    }

    /**
     * Deletes the label in the database first, then strips it from each cached email and saves
     * those through updateEmails, which also moves their ids out of this label's set, and only
     * then drops the label's entry. Ids without a cached email are not rewritten.
     */
    public void deleteLabel(String label) {
        persister.deleteLabel(label);
        Set<EmailId> emailIds = labels.get(label);
        if(emailIds == null) {
            // we have no records of such a label
            return;
        }

        List<Email> emailsWithLabel = getEmailsByIds(new ArrayList(emailIds));
        Set<String> removedLabel = new HashSet<>(1);
        removedLabel.add(label);
        Set<String> emptySet = Collections.emptySet();

        List<Email> updatedLabelEmails = new ArrayList<>(emailsWithLabel.size());
        for(Email email : emailsWithLabel) {
            // first remove the labels from the email objects themselves
            Email withoutLabel = email.withLabels(emptySet, removedLabel);
            updatedLabelEmails.add(withoutLabel);
        }

        // make sure that removing the label is persisted to the objects in the emails map as well as the database
        updateEmails(updatedLabelEmails);

        // now remove them from our local list
        labels.remove(label);
    }

    /**
     * Empties every in-memory structure; the database, persister and decorator are left as they
     * are.
     */
    public void clearCache() {
        emails.evictAll();
        threads.clear();
        labels.clear();
        lastUpdatedForLabels.clear();
        userLabelList.clear();
    }

    /**
     * Drops only the thread map, so emails and label sets stay but thread lookups return nothing
     * until updates or initLastUpdatedThreads rebuild threads.
     */
    public void clearThreads() {
        threads.clear();
    }

    // marks every email of the thread read and drops its unread label
    public void removeUnreadThread(String threadId){
        // threadId must name a known thread, since the lookup result is used unchecked. Each email
        // is cached through updateEmail, and the version it returns is saved in its own persister
        // call.
        for(Email email: threads.get(threadId).getEmails()){
            email = email.withRead();
            Set<String> toRemove = new HashSet<>();
            toRemove.add("\\Unread");
            email = email.withLabels(new HashSet<String>(), toRemove);
            email = updateEmail(email);
            ArrayList<Email> list = new ArrayList<>();
            list.add(email);
            persister.saveEmails(list);
        }
    }
}
