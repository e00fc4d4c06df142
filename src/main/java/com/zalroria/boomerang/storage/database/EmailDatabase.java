package com.zalroria.boomerang.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.enums.HasFilter;
import com.zalroria.boomerang.enums.InFilter;
import com.zalroria.boomerang.enums.IsFilter;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailAddress;
import com.zalroria.boomerang.storage.EmailCache;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.EmailThread;
import com.zalroria.boomerang.storage.EmailedAttachment;
import com.zalroria.boomerang.util.Dates;
import com.zalroria.boomerang.util.EmailSearchTag;
import com.zalroria.boomerang.util.SearchHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stores emails, labels, label pairings and thread times in one shared SQLite database, with rows
 * split by user address. Reads run in AsyncTasks and are folded into the cache before the callback
 * runs.
 */
public class EmailDatabase implements EmailPersister {

    /**
     * Constant for a unknown id EmailId or attachment id
     */
    public static final long UNKNOWN_ID = -1;

    /**
     * Constant for a unknown sequence id
     */
    public static final long UNKNOWN_SEQUENCE_ID = -1;

    /**
     * Constant for a unknown uid
     */
    public static final String UNKNOWN_UID = "-1";

    /**
     * Separator for attachment values
     */
    public static final String ATTACHMENT_SEPARATOR = "/";

    /**
     * Separator used to join references
     */
    public static final String REFERENCES_SEPARATOR = ",";

    private static final String LIMIT_FOR_THREADS_PER_LABEL = "0, 1000";

    /**
     * Object locks on during writes, helps prevent collisions from async writes
     */
    private static Object writeLock = new Object();

    /**
     * Singleton instance of the underlying SQLiteDatabase
     */
    private static SQLiteDatabase emailDatabase;

    /**
     * Set by setHasQuery while the query is built and read by getThreadIdsFromDatabaseWithQuery.
     * Setting either flag clears the other, so at most one is true.
     */
    private boolean hasPhoneNumber = false;

    private boolean hasAddress = false;

    /**
     * Holds the current logged in address, used to partition database
     */
    private String userAddress;

    private EmailCache cache;

    /**
     * Constructs a new email database with a cache
     *
     * @param userAddress the current logged in address, used to partition database
     * @param cache       the cache to populate once read off the database
     */
    public EmailDatabase(String userAddress, EmailCache cache) {
        this.userAddress = userAddress;
        this.cache = cache;
    }

    /**
     * Gets the underlying database singleton
     *
     * @return the initialized database
     */
    public static synchronized SQLiteDatabase getDatabase() {
        // One lazily opened connection is shared by every instance; rows are kept apart by their
        // user column.
        if (emailDatabase == null) {
            EmailDatabaseHelper helper = new EmailDatabaseHelper(App.getContext());
            emailDatabase = helper.getWritableDatabase();
        }

        return emailDatabase;
    }

    /**
     * Builds a list of placeholders to be used as parameters in a prepared statement like "WHERE ID IN"
     * <p>
     * "?,?,?"
     *
     * @param len the number of placeholders to add
     * @return a custom length comma delimited list of placeholders
     */
    public static String makePlaceholders(int len) {
        // Callers check for empty input before calling, since zero placeholders throw.
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new RuntimeException("No placeholders");
        } else {
            // len question marks plus len - 1 commas, e.g. 3 gives "?,?,?", five characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Deletes all rows from every table of the database.
     *
     * @return the number of deleted emails
     */
    public static int resetDatabase() {
        // Clears every user's rows, not just this instance's user. Only the count from the email
        // table is returned.
        SQLiteDatabase database = EmailDatabase.getDatabase();
        int affected = database.delete("email", null, null);
        database.delete("thread", null, null);
        database.delete("label", null, null);
        database.delete("email_label", null, null);
        database.delete("notification", null, null);
        database.delete("to_location", null, null);
        return affected;
    }

    /**
     * Gets the logged in user address of this database
     */
    @Override
    public String getUserAddress() {
        return userAddress;
    }

    /**
     * Saves a group of emails to the database, upserting, as a background task
     *
     * @param emails all of the emails to save
     */
    @Override
    public void saveEmails(Collection<Email> emails) {
        // An empty collection starts no background task.
        if (emails.size() <= 0) {
            return;
        }

        // The collection is handed to execute and read on the background thread after this method
        // returns.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                @SuppressWarnings("unchecked")
                Collection<Email> emails = (Collection<Email>) objects[0];

                // Serialises saveEmails batches with each other. The other writes in this class do
                // not take this lock.
                synchronized (writeLock) {
                    try {
                        for (Email email : emails) {
                            // Draft messages are not stored
                            if (email.getLabels().contains("\\Draft")) {
                                continue;
                            }
                            // Insert or update depending on whether the primary id is already stored
                            DatabaseEmailId dbeid = email.getId().toDatabaseId();

                            // Existence is decided by primary id alone.
                            long id = getEmailTableIdFromDatabase(dbeid);

                            if (id == UNKNOWN_ID) { // The Email does not exist in the database
                                addEmailToDatabase(email);
                            } else { // The Email exists in the database already
                                updateExistingEmail(email);
                            }
                        }
                    } catch (SQLiteDiskIOException e) {
                        // A disk error ends the whole batch. Emails written before it stay, and
                        // the rest are skipped.
                        App.getTracker().sendException(e.getMessage(), false);
                    }
                }
                return null;
            }

        }.execute(emails);
    }

    /**
     * Updates an email stored in the database. It is assumed that the email IS in the database
     * already, and this function should only be called after this determination.
     *
     * @param email the email populated with values to update the database with
     */
    private void updateExistingEmail(Email email) {
        final SQLiteDatabase db = EmailDatabase.getDatabase();
        final DatabaseEmailId databaseEmailId = email.getId().toDatabaseId();
        final ContentValues emailValues = new ContentValues();
        final String[] selectionArgs = {
                databaseEmailId.primaryId
        };

        // The secondary id is written only when present, so an existing stored value is kept
        // otherwise.
        if (databaseEmailId.hasSecondaryId()) {
            emailValues.put("secondary_eid", databaseEmailId.secondaryId);
        }

        // The rest of this email's values
        emailValues.put("thread_id", email.getThreadId());
        emailValues.put("message_id", email.getMessageId());
        emailValues.put("subject", email.getSubject());
        // Body columns are overwritten only when the email carries content, so a header-only
        // update keeps the stored preview, text and html.
        if (email.hasMessageContent()) {
            emailValues.put("preview", email.getPreview());
            emailValues.put("textpart", email.getTextPart());
            emailValues.put("htmlpart", email.getHtmlPart());
        }
        Date receivedDate = email.getReceivedDate();
        Date sentDate = email.getSentDate();
        // received falls back to the sent date when it is null; the sent column still holds the
        // sent date itself.
        Date date = receivedDate != null ? receivedDate : sentDate;
        emailValues.put("received", Dates.toIso8601String(date));
        emailValues.put("sent", Dates.toIso8601String(email.getSentDate()));
        emailValues.put("reply_to", email.getReplyTo().toString());
        emailValues.put("read", email.isRead());
        emailValues.put("fromheader", email.getFrom().toString());
        emailValues.put("toheader", EmailAddress.join(email.getTo()));
        emailValues.put("ccheader", EmailAddress.join(email.getCc()));
        emailValues.put("bccheader", EmailAddress.join(email.getBcc()));
        emailValues.put("references_header",
                TextUtils.join(REFERENCES_SEPARATOR, email.getReferences()));
        emailValues.put("attachments",
                EmailedAttachment.toJson(email.getAttachments()).toString());
        emailValues.put("scheduled_data", email.getScheduleData().toJson().toString());
        emailValues.put("last_updated", Dates.toIso8601String(email.getLastUpdated()));

        // Update the email
        db.update("email", emailValues, "primary_eid"
                + "=?", selectionArgs);

        // Unlabel this email in the case that the labels changed
        unlabelEmailInDatabase(databaseEmailId);

        // Relabel this email to refresh the labels
        for (String label : email.getLabels()) {
            // A missing label row is created first; otherwise labelEmailInDatabase would find no
            // label id and skip the pairing. All pairings were just deleted, so labels no longer
            // on the email drop out.
            long labelTableId = getLabelIdFromDatabase(label, userAddress);
            if (labelTableId == UNKNOWN_ID) {
                addLabelToDatabase(label, userAddress);
            }
            // -1 is stored for labels that carry no sequence id for this email.
            long sequenceId = UNKNOWN_SEQUENCE_ID;
            if (email.hasSequenceId(label)) {
                sequenceId = email.getSequenceId(label);
            }
            labelEmailInDatabase(databaseEmailId, userAddress, label, sequenceId);
        }
    }

    /**
     * Takes an email and adds it to the database return the id of the row
     *
     * @param email the field populated email to add
     * @return the row index of the newly added email
     */
    private long addEmailToDatabase(Email email) {
        final SQLiteDatabase db = EmailDatabase.getDatabase();
        final DatabaseEmailId databaseEmailId = email.getId().toDatabaseId();
        final ContentValues emailValues = new ContentValues();

        emailValues.put("user", userAddress);
        emailValues.put("primary_eid", databaseEmailId.primaryId);
        // A missing secondary id is stored as UNKNOWN_UID rather than null.
        emailValues.put("secondary_eid", databaseEmailId.hasSecondaryId() ? databaseEmailId.secondaryId
                : UNKNOWN_UID);
        emailValues.put("thread_id", email.getThreadId());
        emailValues.put("subject", email.getSubject());
        emailValues.put("preview", email.getPreview());
        emailValues.put("textpart", email.getTextPart());
        emailValues.put("htmlpart", email.getHtmlPart());
        emailValues.put("message_id", email.getMessageId());
        emailValues.put("last_updated", Dates.toIso8601String(email.getLastUpdated()));
        Date receivedDate = email.getReceivedDate();
        Date sentDate = email.getSentDate();
        Date date = receivedDate != null ? receivedDate : sentDate;
        emailValues.put("received", Dates.toIso8601String(date));
        emailValues.put("sent", Dates.toIso8601String(email.getSentDate()));
        emailValues.put("read", email.isRead());
        emailValues.put("reply_to", email.getReplyTo().toString());
        emailValues.put("fromheader", email.getFrom().toString());
        emailValues.put("toheader", EmailAddress.join(email.getTo()));
        emailValues.put("ccheader", EmailAddress.join(email.getCc()));
        emailValues.put("bccheader", EmailAddress.join(email.getBcc()));
        emailValues.put("references_header",
                TextUtils.join(REFERENCES_SEPARATOR, email.getReferences()));
        emailValues.put("attachments",
                EmailedAttachment.toJson(email.getAttachments()).toString());
        emailValues.put("scheduled_data", email.getScheduleData()
                .toJson()
                .toString());

        // Replace any existing row with the same key
        long rowId = db.insertWithOnConflict("email", null, emailValues,
                SQLiteDatabase.CONFLICT_REPLACE);

        // Label the email so we can query it by labels
        for (String label : email.getLabels()) {
            // Same labelling steps as in updateExistingEmail, but with nothing to remove first.
            long labelTableId = getLabelIdFromDatabase(label, userAddress);
            if (labelTableId == UNKNOWN_ID) {
                addLabelToDatabase(label, userAddress);
            }
            long sequenceId = UNKNOWN_SEQUENCE_ID;
            if (email.hasSequenceId(label)) {
                sequenceId = email.getSequenceId(label);
            }
            labelEmailInDatabase(databaseEmailId, userAddress, label, sequenceId);
        }

        // insertWithOnConflict returns -1 on error.
        return rowId;
    }

    /**
     * Maps each of this user's label names to its last update time. Labels with no time are left
     * out, and unparsable ones are reported and skipped.
     */
    public void getLastUpdatedLabelTimes(final AsyncResult<Map<String, Date>> callback) {
        new AsyncTask<Void, Integer, Map<String, Date>>() {
            @Override
            protected Map<String, Date> doInBackground(Void... params) {
                SQLiteDatabase db = EmailDatabase.getDatabase();
                String[] columns = {
                        "name", "last_updated"
                };
                String selection = "user" + "=?";
                String[] selectionArgs = {
                        userAddress
                };

                Cursor cursor = db.query("label", columns, selection, selectionArgs,
                        null, null,
                        null);

                Map<String, Date> labelLastUpdateTimes = new HashMap<String, Date>();

                if (cursor == null) {
                    return labelLastUpdateTimes;
                }

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return labelLastUpdateTimes;
                }

                int labelNameColumn = cursor.getColumnIndex("name");
                int lastUpdatedColumn = cursor.getColumnIndex("last_updated");

                try {
                    do {
                        String labelString = cursor.getString(labelNameColumn);
                        String updatedString = cursor.getString(lastUpdatedColumn);

                        Date timestamp;
                        if (updatedString != null) {
                            try {
                                timestamp = Dates.parseIso8601String(updatedString);
                                labelLastUpdateTimes.put(labelString, timestamp);
                            } catch (ParseException | NumberFormatException e) {
                                // Log an exception, something went wrong with the label date
                                String message = "Label date parsing error: " + updatedString;
                                App.getTracker().sendException(message, false);
                                // continue inside the do-while still reaches moveToNext, so one
                                // bad row does not end the loop.
                                continue;
                            }
                        }
                    } while (cursor.moveToNext());
                } catch (IllegalStateException e) {
                    // Stops iterating; the entries read so far are still returned.
                    App.getTracker().sendException("Label DB threw illegal state exception: " + e.getMessage(),
                            e, false);
                } finally {
                    cursor.close();
                }

                return labelLastUpdateTimes;
            }

            @Override
            protected void onPostExecute(Map<String, Date> labelUpdateTimes) {
                // Runs on the main thread after the background query completes.
                callback.onResult(labelUpdateTimes);
            }
        }.execute();
    }

    /**
     * Integrates a list of emails into the cache using the soft method
     *
     * @param result a package of emails and thread last updated values
     */
    private void updateCache(EmailsAndLastThreadUpdates result) {
        Map<String, Date> threadLastUpdateTimes = result.lastThreadUpdates;
        List<Email> emailList = result.emails;
        // Empty results return before the cache is touched, so thread times are not applied
        // either.
        if (emailList.size() <= 0) {
            return;
        }
        cache.initLastUpdatedThreads(threadLastUpdateTimes);
        cache.softUpdateEmails(emailList);
    }

    /**
     * Gets an EmailThread by its threadId, absorbs the database results into this Boomerang
     * instance's cache
     *
     * @param threadId the threadId to fetch the thread for
     * @param callback the callback to call once the thread database call has finished
     */
    public void getThreadById(final String threadId, final AsyncResult<EmailThread> callback) {
        // The query runs in the background and the cache is updated in onPostExecute. The callback
        // then reads from the cache rather than from the query result.
        new AsyncTask<String, Void, EmailsAndLastThreadUpdates>() {
            @Override
            protected EmailsAndLastThreadUpdates doInBackground(String... params) {
                String selection = "thread_id" + "=?"
                        + " AND " + "user" + "=?";
                String[] selectionArgs = {
                        threadId, userAddress
                };
                return getEmails(selection, selectionArgs);
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getThread(threadId));
            }
        }.execute();
    }

    /**
     * Gets an Email by its EmailId
     *
     * @param emailId  the emailId to pull email object for
     * @param callback the callback to call once the email database call has finished
     */
    public void getEmailById(final EmailId emailId, final AsyncResult<Email> callback) {
        new AsyncTask<EmailId, Void, EmailsAndLastThreadUpdates>() {
            @Override
            protected EmailsAndLastThreadUpdates doInBackground(EmailId... params) {
                // Only the primary id and user are matched; the secondary id is not used.
                DatabaseEmailId databaseEmailId = emailId.toDatabaseId();
                String selection = "primary_eid" + "=?"
                        + " AND " + "user" + "=?";
                String[] selectionArgs = {
                        databaseEmailId.primaryId, userAddress
                };
                return getEmails(selection, selectionArgs);
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getEmailById(emailId));
            }
        }.execute();
    }

    /**
     * Gets Emails by their EmailIds
     *
     * @param emailIds collection of EmailIds to fetch emails for
     * @param callback the callback to call once the email database call has finished
     */
    public void getEmailsByIds(final Collection<EmailId> emailIds, final AsyncResult<List<Email>> callback) {
        new AsyncTask<Object, Void, EmailsAndLastThreadUpdates>() {
            @Override
            protected EmailsAndLastThreadUpdates doInBackground(Object... params) {
                // Checked first because makePlaceholders throws on zero.
                if (emailIds.size() <= 0) {
                    return new EmailsAndLastThreadUpdates();
                }
                String selection = "primary_eid" + " IN ("
                        + makePlaceholders(emailIds.size()) + ")"
                        + " AND " + "user" + "=?";
                // Ids come first and the user last, matching the placeholder order. For example,
                // two ids give "primary_eid IN (?,?) AND user=?" with args [id1, id2, user].
                List<String> args = new ArrayList<String>(emailIds.size());
                for (EmailId eid : emailIds) {
                    DatabaseEmailId databaseEmailId = eid.toDatabaseId();
                    args.add(databaseEmailId.primaryId);
                }
                args.add(userAddress);
                String[] selectionArgs = args.toArray(new String[args.size()]);
                return getEmails(selection, selectionArgs);
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getEmailsByIds(emailIds));
            }

        }.execute(emailIds);
    }

    /**
     * Gets the emails of the given threads from the database
     *
     * @param threadIds collection of thread ids to fetch emails for
     * @return an intermediary wrapper object containing the emails and last updated thread values to
     * be parsed separately
     */
    private EmailsAndLastThreadUpdates getEmailsByThreadIds(Collection<String> threadIds) {
        if (threadIds.size() == 0) {
            return new EmailsAndLastThreadUpdates();
        }
        // Older SQLite takes at most 999 parameters a query, so more threads are read in parts.
        if (threadIds.size() > 998) {
            EmailsAndLastThreadUpdates all = new EmailsAndLastThreadUpdates();
            List<String> ids = new ArrayList<String>(threadIds);
            for (int from = 0; from < ids.size(); from += 998) {
                EmailsAndLastThreadUpdates part = getEmailsByThreadIds(ids.subList(from, Math.min(from + 998, ids.size())));
                all.emails.addAll(part.emails);
                all.lastThreadUpdates.putAll(part.lastThreadUpdates);
            }
            return all;
        }
        String selection = "thread_id" + " IN ("
                + makePlaceholders(threadIds.size()) + ")"
                + " AND " + "user" + "=?";
        // Same order as above: thread ids first, then the user.
        List<String> args = new ArrayList<String>(threadIds);
        args.add(userAddress);
        String[] selectionArgs = args.toArray(new String[args.size()]);
        return getEmails(selection, selectionArgs);
    }

    /**
     * Gets Threads by their thread ids
     *
     * @param threadIds collection of thread ids to fetch threads for
     * @param callback  the callback to call once the thread database call has finished
     */
    public void getThreadsByIds(final Collection<String> threadIds, final AsyncResult<List<EmailThread>> callback) {
        new AsyncTask<Object, Void, EmailsAndLastThreadUpdates>() {
            @Override
            protected EmailsAndLastThreadUpdates doInBackground(Object... objects) {
                return getEmailsByThreadIds(threadIds);
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getThreadsByIds(threadIds));
            }

        }.execute(threadIds);
    }

    /**
     * Gets Email threads by their label
     *
     * @param labelName the name of the label to get threads for
     * @param callback  the callback to call once the thread database call has finished
     */
    public void getThreadsByLabel(final String labelName, final AsyncResult<List<EmailThread>> callback) {
        new AsyncTask<String, Void, EmailsAndLastThreadUpdates>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes such fields visible
            // across the two.
            private Set<String> threadIds;

            @Override
            protected EmailsAndLastThreadUpdates doInBackground(String... strings) {
                String labelName = strings[0];
                threadIds = getThreadIdsFromDatabaseWithLabel(labelName);
                final EmailsAndLastThreadUpdates emailsThreadsAndLastUpdates = getEmailsByThreadIds(threadIds);
                // The unread view is built from the unread label's threads, narrowed to emails
                // that are unread and in the inbox.
                if (labelName.equals("\\Unread")) {
                    // Keep only unread emails in the inbox
                    ArrayList<Email> toDelete = new ArrayList<>();
                    for (Email e : emailsThreadsAndLastUpdates.emails) {
                        // One failing email removes its thread id from the returned ids and thread
                        // times. The thread's other emails stay in the list and still reach the
                        // cache.
                        if (e.isRead() || !e.getLabels().contains("\\Inbox")) {
                            toDelete.add(e);
                        }
                    }
                    if (!toDelete.isEmpty()) {
                        for (Email email : toDelete) {
                            emailsThreadsAndLastUpdates.emails.remove(email);
                            emailsThreadsAndLastUpdates.lastThreadUpdates.remove(email.getThreadId());
                            threadIds.remove(email.getThreadId());
                        }
                    }
                }

                return emailsThreadsAndLastUpdates;
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getThreadsByIds(threadIds));
            }

        }.execute(labelName);
    }

    /**
     * Gets all EmailThreads through the callback
     *
     * @param callback the callback to call once the thread database call has finished
     */
    public void getAllThreads(final AsyncResult<List<EmailThread>> callback) {
        new AsyncTask<Void, Void, EmailsAndLastThreadUpdates>() {
            private Set<String> threadIds;

            @Override
            protected EmailsAndLastThreadUpdates doInBackground(Void... params) {
                // Ids are collected with no user filter; the email query that follows restricts to
                // this user.
                threadIds = getAllThreadIdsFromDatabase();
                return getEmailsByThreadIds(threadIds);
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getThreadsByIds(threadIds));
            }
        }.execute();
    }

    /**
     * Get {@link EmailThread}s by query search
     *
     * @param searchParts the parts of the user's search
     * @param callback    callback to run on database thread completion
     */
    public void getThreadsByQuery(final ArrayList<SearchHelper.SearchParts> searchParts,
            final AsyncResult<List<EmailThread>> callback) {
        new AsyncTask<ArrayList<SearchHelper.SearchParts>, Void, EmailsAndLastThreadUpdates>() {
            private Set<String> threadIds;

            @Override
            protected EmailsAndLastThreadUpdates doInBackground(ArrayList<SearchHelper.SearchParts>... params) {
                // The callback is passed down so the in-memory address or phone match can report
                // to it directly.
                threadIds = getThreadIdsFromDatabaseWithQuery(params[0], callback);
                return getEmailsByThreadIds(threadIds);
            }

            @Override
            protected void onPostExecute(EmailsAndLastThreadUpdates result) {
                // Update the cache soft
                updateCache(result);
                callback.onResult(cache.getThreadsByIds(threadIds));
            }

        }.execute(searchParts);
    }

    /**
     * Gets emails from the email label view based on the selection args provided
     *
     * @param selection the where selection clause provided to sqlite
     * @param selectionArgs the selection args replacing "?" in the selection clause
     * @return an wrapper object wrapping a list of {@link Email}s with their last updated threads
     */
    private EmailsAndLastThreadUpdates getEmails(String selection, String[] selectionArgs) {
        // The view yields one row per email and label pair, so an email with three labels arrives
        // as three rows. Rows are merged by DatabaseEmailId so each email is returned once.
        final SQLiteDatabase db = EmailDatabase.getDatabase();
        final Cursor cursor = db.query("email_label_view", null, selection, selectionArgs,
                null, null, null);

        Map<DatabaseEmailId, Email> emails = new HashMap<DatabaseEmailId, Email>();

        if (cursor == null) {
            return new EmailsAndLastThreadUpdates();
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return new EmailsAndLastThreadUpdates();
        }

        // Get common column indices
        final int primaryEidColumn = cursor.getColumnIndex("primary_eid");
        final int secondaryEidColumn = cursor.getColumnIndex("secondary_eid");
        final int threadIdColumn = cursor.getColumnIndex("thread_id");
        final int subjectColumn = cursor.getColumnIndex("subject");
        final int previewColumn = cursor.getColumnIndex("preview");
        final int textPartColumn = cursor.getColumnIndex("textpart");
        final int htmlPartColumn = cursor.getColumnIndex("htmlpart");
        final int messageIdColumn = cursor.getColumnIndex("message_id");
        final int receivedDateColumn = cursor.getColumnIndex("received");
        final int sentDateColumn = cursor.getColumnIndex("sent");
        final int readColumn = cursor.getColumnIndex("read");
        final int replyToColumn = cursor.getColumnIndex("reply_to");
        final int fromHeaderColumn = cursor.getColumnIndex("fromheader");
        final int toHeaderColumn = cursor.getColumnIndex("toheader");
        final int ccHeaderColumn = cursor.getColumnIndex("ccheader");
        final int bccHeaderColumn = cursor.getColumnIndex("bccheader");
        final int referencesHeaderColumn = cursor.getColumnIndex("references_header");
        final int attachmentsColumn = cursor.getColumnIndex("attachments");
        final int scheduleColumn = cursor.getColumnIndex("scheduled_data");
        final int lastUpdatedDateColumn = cursor.getColumnIndex("last_updated");

        // Get indices just for the email label view
        final int labelNameColumn = cursor.getColumnIndex("name");
        final int sequenceIdColumn = cursor.getColumnIndex("sequence_id");

        try {
            do {
                // This email id is the *primary* id
                String emailId = cursor.getString(primaryEidColumn);
                String secondaryEid = cursor.getString(secondaryEidColumn);

                // These should be the same though
                String threadId = cursor.getString(threadIdColumn);

                // All same for the same emailId
                String subject = cursor.getString(subjectColumn);
                String preview = cursor.getString(previewColumn);
                String textPart = cursor.getString(textPartColumn);
                String htmlPart = cursor.getString(htmlPartColumn);
                String messageId = cursor.getString(messageIdColumn);
                String receivedDate = cursor.getString(receivedDateColumn);
                String sentDate = cursor.getString(sentDateColumn);
                String lastUpdated = cursor.getString(lastUpdatedDateColumn);
                boolean read = cursor.getInt(readColumn) == 1;
                String replyTo = cursor.getString(replyToColumn);
                String fromHeader = cursor.getString(fromHeaderColumn);
                String toHeader = cursor.getString(toHeaderColumn);
                String ccHeader = cursor.getString(ccHeaderColumn);
                String bccHeader = cursor.getString(bccHeaderColumn);
                String references = cursor.getString(referencesHeaderColumn);
                String attachments = cursor.getString(attachmentsColumn);
                String schedule = cursor.getString(scheduleColumn);

                // Per label column
                String labelName = cursor.getString(labelNameColumn);
                int sequenceId = cursor.getInt(sequenceIdColumn);

                DatabaseEmailId databaseEmailId = new DatabaseEmailId(emailId, secondaryEid);

                Email email;
                // Only the first row of an email builds it from the columns; later rows reuse that
                // instance and only contribute their label.
                if (!emails.containsKey(databaseEmailId)) {
                    email = new Email(databaseEmailId, threadId, subject, preview, textPart, htmlPart,
                            messageId, receivedDate, sentDate, lastUpdated, read, replyTo, fromHeader,
                            toHeader, ccHeader,
                            bccHeader, references, attachments, schedule);
                } else {
                    email = emails.get(databaseEmailId);
                }

                // A row with a null label name adds no label or sequence id.
                if (labelName != null) { // Record the email's label
                    Set<String> labels = new HashSet<String>();
                    labels.add(labelName);
                    Map<String, Integer> sequenceIds = new HashMap<String, Integer>();
                    sequenceIds.put(labelName, sequenceId);
                    email = email.withLabels(labels, Collections.emptySet()).withSequenceIdMap(sequenceIds);
                }
                // withLabels and withSequenceIdMap results are assigned, so the stored entry is
                // replaced after every row.
                emails.put(databaseEmailId, email);
            } while (cursor.moveToNext());
        } catch (IllegalStateException e) {
            // An IllegalStateException stops reading, but the emails merged so far are still
            // returned.
            App.getTracker().sendException("DB threw illegal state exception: " + e.getMessage(), e, false);
        } finally {
            cursor.close();
        }

        // Now go get the last updated thread times
        ArrayList<Email> emailList = new ArrayList<>(emails.values());
        Set<String> threadIds = new HashSet<>(emails.size());
        for (Email email : emailList) {
            threadIds.add(email.getThreadId());
        }

        Map<String, Date> threadLastUpdateTimes = new HashMap<String, Date>();
        EmailsAndLastThreadUpdates results = new EmailsAndLastThreadUpdates(emailList, threadLastUpdateTimes);

        // With no emails there are no thread ids. Returning here keeps makePlaceholders from being
        // called with zero.
        if (threadIds.size() <= 0) {
            return results;
        }

        // Thread rows are matched by thread_id alone; the thread table carries no user column.
        String threadSelection = "thread_id" + " IN ("
                + makePlaceholders(threadIds.size()) + ")";
        String[] threadSelectionArgs = threadIds.toArray(new String[threadIds.size()]);

        String[] threadColumn = {
                "thread_id", "last_updated"
        };

        Cursor threadCursor = db.query("thread", threadColumn, threadSelection,
                threadSelectionArgs,
                null, null, null);

        if (threadCursor == null) {
            return results;
        }

        if (!threadCursor.moveToFirst()) {
            threadCursor.close();
            return results;
        }

        int threadIdColumnIndex = threadCursor.getColumnIndex("thread_id");
        int lastUpdatedDateColumnIndex = threadCursor.getColumnIndex("last_updated");

        try {
            do {
                String threadId = threadCursor.getString(threadIdColumnIndex);

                String lastUpdatedString = threadCursor.getString(lastUpdatedDateColumnIndex);
                Date lastUpdated;
                try {
                    // Inside a do-while, continue jumps to the loop condition, so a bad date skips
                    // only that thread and the cursor still advances.
                    lastUpdated = Dates.parseIso8601String(lastUpdatedString);
                } catch (ParseException e) {
                    // Log an exception, something went wrong with the thread date
                    String message = "Thread updated date parsing error: " + lastUpdatedString;
                    App.getTracker().sendException(message, false);
                    continue;
                }
                threadLastUpdateTimes.put(threadId, lastUpdated);
            } while (threadCursor.moveToNext());
        } catch (IllegalStateException e) {
            App.getTracker().sendException("Thread DB threw illegal state exception: " + e.getMessage(), e,
                    false);
        } finally {
            threadCursor.close();
        }

        // This wraps the same list and map as the early returns above, now filled with whatever
        // thread times parsed.
        return new EmailsAndLastThreadUpdates(emailList, threadLastUpdateTimes);
    }

    /**
     * Get list of thread ids threads by query search
     *
     * @param searchParts the parts of the user's search
     * @return A list of thread ids matching the user's search query
     */
    private Set<String> getThreadIdsFromDatabaseWithQuery(ArrayList<SearchHelper.SearchParts> searchParts,
            final AsyncResult<List<EmailThread>> callback) {
        // The flags are cleared, set while building the parts string, and read together, so
        // overlapping searches cannot mix them.
        final String fieldsString;
        final boolean isAddress;
        final boolean isPhoneNumber;
        synchronized (this) {
            hasAddress = false;
            hasPhoneNumber = false;
            fieldsString = getPartsString(searchParts);
            isAddress = hasAddress;
            isPhoneNumber = hasPhoneNumber;
        }
        // With no SQL clause nothing is queried. An address-only or phone-only search then gets
        // its threads only through the in-memory callback. The built clause is passed as raw SQL
        // with no selection args. User text reaches it only inside quoted literals passed through
        // escapeQuotes. The user filter is applied later by getEmailsByThreadIds.
        final Set<String> sqlThreadIds = fieldsString.isEmpty() ? new HashSet<>()
                : getThreadIdsFromDatabase(fieldsString, null);
        // Address and phone searches start a separate async load of all threads and deliver their
        // own result to the callback, kept to the threads that the other terms found. The SQL
        // result is still returned, so the callback fires twice.
        if (isPhoneNumber || isAddress) {
            // Addresses and phone numbers are matched in memory against the html of each thread
            getAllThreads(emailThreads -> {
                Set<String> threadIds = new HashSet<>();
                Pattern regex;
                if (isAddress) {
                    // The pattern is compiled without flags, so matching is case sensitive.
                    String address = addressRegex();
                    regex = Pattern.compile(address);
                } else {
                    String phone = phoneRegex();
                    regex = Pattern.compile(phone);
                }

                for (EmailThread emailThread : emailThreads) {
                    if (!fieldsString.isEmpty() && !sqlThreadIds.contains(emailThread.getThreadId())) {
                        continue;
                    }
                    for (Email email : emailThread.getEmails()) {
                        // Only the first email with an html part in each thread is tested, because
                        // the loop breaks after it whether or not it matched.
                        if (email.hasHtmlPart()) {
                            String emailHtml = email.getHtmlPart();
                            Matcher matcher = regex.matcher(emailHtml);
                            if (matcher.find()) {
                                threadIds.add(emailThread.getThreadId());
                            }
                            break;
                        }
                    }
                }
                updateCache(getEmailsByThreadIds(threadIds));
                callback.onResult(cache.getThreadsByIds(threadIds));
            });
        }
        return sqlThreadIds;
    }

    /**
     * Get column name from enum
     *
     * @param tag   from user query
     * @param value from user query
     * @return db column name String array
     */
    private String[] enumToColumnName(EmailSearchTag tag, String value) {
        // A null or empty result makes getPartsString add no clause for the part. Only TO and FROM
        // use these column names directly; the other tags just need a non-empty result to reach
        // their own builder.
        if (tag == EmailSearchTag.TO) {
            return new String[] {
                    "toheader", "ccheader",
                    "bccheader"
            };
        } else if (tag == EmailSearchTag.FROM) {
            return new String[] {
                    "fromheader"
            };
        } else if (tag == EmailSearchTag.IN) {
            return new String[] {
                    "name"
            };
        } else if (tag == EmailSearchTag.BEFORE) {
            return new String[] {
                    "received"
            };
        } else if (tag == EmailSearchTag.AFTER) {
            return new String[] {
                    "received"
            };
        } else if (tag == EmailSearchTag.IQ) {
            return null;
        } else if (tag == EmailSearchTag.CATEGORY) {
            return null;
        } else if (tag == EmailSearchTag.IS) {
            // IS values other than these four fall through to the empty array, so they add no
            // clause.
            if (value.equalsIgnoreCase(IsFilter.Read.getValue())
                    || value.equalsIgnoreCase(IsFilter.Unread.getValue())) {
                return new String[] {
                        "read"
                };
            } else if (value.equalsIgnoreCase(IsFilter.Starred.getValue())
                    || value.equalsIgnoreCase(IsFilter.Important.getValue())) {
                return new String[] {
                        "name"
                };
            }

        } else if (tag == EmailSearchTag.HAS) {
            return new String[] {
                    "attachments"
            };
        } else if (tag == EmailSearchTag.EXCLUDE) {
            return new String[] {
                    "subject", "textpart",
                    "htmlpart"
            };
        }
        return new String[] {};
    }

    /**
     * Returns query party for fields
     *
     * @param searchParts User's query distilled to individual search objects
     * @return query param String
     */
    private String getPartsString(ArrayList<SearchHelper.SearchParts> searchParts) {
        // Parts with no explicit connector between them are joined by OR when the previous part
        // was plain text, and by AND otherwise. For example, text "cat" followed by from:bob gives
        // "<cat clause> OR <from clause>", while from:bob followed by "cat" gives "<from clause>
        // AND <cat clause>".
        String partsString;
        StringBuilder selection = new StringBuilder();
        // Whether the previous part was an explicit OR / AND connector
        boolean previousWasConnector = false;
        // Whether the previous part was plain text
        boolean previousWasText = false;
        StringBuilder lastOrExclusion;
        for (SearchHelper.SearchParts part : searchParts) {
            StringBuilder partString = new StringBuilder();
            boolean isConnector;
            boolean isText;
            if (!part.isFilterPart() || part.filterValue.isEmpty()) {
                if (part.normalText.toString().equalsIgnoreCase("OR")) {
                    // An explicit connector replaces any connector already at the end so two never
                    // stack. " OR " is four characters; "AND " is matched on the last four but
                    // five are cut to drop its leading space too. For example "x AND " becomes "x"
                    // before " OR " is appended.
                    if (selection.length() > 4) {
                        lastOrExclusion = new StringBuilder(selection.substring(selection.length() - 4,
                                selection.length()));
                        if (lastOrExclusion.toString().equalsIgnoreCase(" OR ")) {
                            selection.replace(selection.length() - 4, selection.length(), "");
                        } else if (lastOrExclusion.toString().equalsIgnoreCase("AND ")) {
                            selection.replace(selection.length() - 5, selection.length(), "");
                        }
                    }
                    selection.append(" OR ");
                    isConnector = true;
                    isText = false;

                } else if (part.normalText.toString().equalsIgnoreCase("AND")) {
                    if (selection.length() > 4) {
                        lastOrExclusion = new StringBuilder(selection.substring(selection.length() - 4,
                                selection.length()));
                        if (lastOrExclusion.toString().equalsIgnoreCase(" OR ")) {
                            selection.replace(selection.length() - 4, selection.length(), "");
                        } else if (lastOrExclusion.toString().equalsIgnoreCase("AND ")) {
                            selection.replace(selection.length() - 5, selection.length(), "");
                        }
                    }
                    selection.append(" AND ");
                    isConnector = true;
                    isText = false;
                } else {
                    String normalPart = part.normalText.toString();
                    // Whitespace-only text adds no clause and clears both flags, so the next part
                    // is joined with AND.
                    if (normalPart.replace(" ", "")
                            .length() > 0) {

                        String[] normalColumns = {
                                "toheader",
                                "ccheader",
                                "bccheader",
                                "fromheader",
                                "subject", "textpart",
                                "htmlpart"
                        };
                        // Each space-separated word becomes its own group of LIKE tests, and
                        // getFieldsString ANDs the groups together.
                        String[] partWords = part.normalText.toString()
                                .split(" ");
                        getFieldsString(partWords, normalColumns, partString);
                        isConnector = false;
                        isText = true;
                    } else {
                        isConnector = false;
                        isText = false;
                    }
                }

            } else {

                String[] parms = enumToColumnName(part.filterTag, part.filterValue);
                if (parms != null && parms.length > 0) {
                    // Start Switch
                    if (part.filterTag == EmailSearchTag.AFTER) {
                        getAfterAndBeforeQuery(partString, part, true);
                    } else if (part.filterTag == EmailSearchTag.BEFORE) {
                        getAfterAndBeforeQuery(partString, part, false);
                    } else if (part.filterTag == EmailSearchTag.EXCLUDE) {
                        setExcludeQuery(partString, part);
                    } else if (part.filterTag == EmailSearchTag.IS) {
                        setIsQuery(partString, part);
                    } else if (part.filterTag == EmailSearchTag.HAS) {
                        // A true result skips the joining step below, so no clause is added and
                        // the previous-part flags are left as they were for the next part.
                        if (setHasQuery(partString, part))
                            continue;
                    } else if (part.filterTag == EmailSearchTag.IQ) {
                        setIQQuery(partString);
                    } else if (part.filterTag == EmailSearchTag.IN) {
                        setInQuery(partString, part);
                    } else {
                        getFieldsString(new String[] {
                                part.filterValue
                        }, parms, partString);
                    }
                }
                // Filter parts count as neither text nor a connector, so the part after one is
                // joined with AND.
                isConnector = false;
                isText = false;
            }

            if (partString.length() > 0) {
                // Join to the previous part unless an explicit connector was given
                if (!previousWasConnector && selection.length() > 0) {
                    if (previousWasText) {
                        selection.append(" OR ");
                    } else {
                        selection.append(" AND ");
                    }
                }
                selection.append(partString);
            }
            previousWasConnector = isConnector;
            previousWasText = isText;
        }

        // A trailing explicit connector with nothing after it is cut off, e.g. "a OR " becomes
        // "a".
        if (!selection.toString()
                .isEmpty()) {
            lastOrExclusion = new StringBuilder(selection.substring(selection.length() - 4, selection.length()));
            if (lastOrExclusion.toString()
                    .equalsIgnoreCase(" OR ")) {
                partsString = selection.substring(0, selection.length() - lastOrExclusion.length());
            } else if (lastOrExclusion.toString()
                    .equalsIgnoreCase("AND ")) {
                partsString = selection.substring(0, selection.length() - lastOrExclusion.length());
            } else {
                partsString = selection.toString();
            }
        } else {
            partsString = "";
        }
        return partsString;
    }

    /**
     * Escapes single quotes so user text stays inside an SQL string literal
     *
     * @param value user entered text
     * @return the escaped text
     */
    private static String escapeQuotes(String value) {
        // Doubling a quote keeps it inside an SQL string literal, e.g. O'Neil becomes O''Neil.
        return value.replace("'", "''");
    }

    /**
     * Create query String for before and after queries
     *
     * @param query       Constructed query from user
     * @param searchParts the parts of the user's search
     * @param isAfter     flag checking if is after query
     */
    private void getAfterAndBeforeQuery(StringBuilder query, SearchHelper.SearchParts searchParts,
            boolean isAfter) {
        // After is inclusive (>=) and before is exclusive (<). The stored ISO text of received is
        // compared with SQLite's date-only string. A value that date() cannot parse gives NULL,
        // which matches no row.
        if (isAfter) {
            query.append("received");
            query.append(" >= ");
            query.append("Date('");
            query.append(escapeQuotes(searchParts.filterValue));
            query.append("') ");
        } else {
            query.append("received");
            query.append(" < ");
            query.append("Date('");
            query.append(escapeQuotes(searchParts.filterValue));
            query.append("') ");
        }
    }

    /**
     * Create query String for is queries
     *
     * @param query       Constructed query from user
     * @param searchParts the parts of the user's search
     */
    private void setIsQuery(StringBuilder query, SearchHelper.SearchParts searchParts) {
        if (searchParts.filterValue.equalsIgnoreCase(IsFilter.Read.getValue())) {
            query.append("(");
            query.append("read");
            // Booleans put into ContentValues are stored as 1 or 0, the same values getEmails
            // reads back with == 1.
            query.append(" = 1");
            query.append(") ");
        } else if (searchParts.filterValue.equalsIgnoreCase(IsFilter.Unread.getValue())) {
            query.append("(");
            query.append("read");
            query.append(" = 0");
            query.append(") ");
        } else if (searchParts.filterValue.equalsIgnoreCase(IsFilter.Starred.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            // The Java literal is a backslash followed by Starred, the same form in which label
            // names are stored.
            query.append("\\Starred");
            query.append("') ");
        } else if (searchParts.filterValue.equalsIgnoreCase(IsFilter.Important.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append("\\Important");
            query.append("') ");
        }
    }

    /**
     * Create query String for has queries
     *
     * @param query       Constructed query from user
     * @param searchParts the parts of the user's search
     * @return true if the filter is matched in memory instead of in the query
     */
    private boolean setHasQuery(StringBuilder query, SearchHelper.SearchParts searchParts) {
        // Matches rows whose attachments JSON text is anything other than an empty array.
        if (searchParts.filterValue.equalsIgnoreCase(HasFilter.ATTACHMENT.getValue())) {
            query.append("attachments");
            query.append(" != '[]'");
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.DOCUMENT.getValue())) {
            setDocumentQuery(query);
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.ADDRESS.getValue())) {
            // Address and phone can't be expressed in SQL here. The flag hands them to the
            // in-memory scan, and the later of the two wins.
            hasAddress = true;
            hasPhoneNumber = false;
            return true;
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.PHONE_NUMBER.getValue())) {
            hasPhoneNumber = true;
            hasAddress = false;
            return true;
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.SPREADSHEET.getValue())) {
            setSpreadsheetQuery(query);
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.PRESENTATION.getValue())) {
            setPresentationQuery(query);
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.DRIVE.getValue())) {
            setDriveQuery(query);
        } else if (searchParts.filterValue.equalsIgnoreCase(HasFilter.YOUTUBE.getValue())) {
            setYouTubeQuery(query, searchParts);
        }

        return false;
    }

    /**
     * Create query String for document queries
     *
     * @param query Constructed query from user
     */
    private void setDocumentQuery(StringBuilder query) {
        query.append("(");
        query.append("textpart");
        query.append(" REGEXP '");
        // In Java source "\\s" becomes the regex \s.
        query.append(".*google.com/[^\\s]+document.*");
        query.append("'");
        query.append(" OR ");
        query.append("htmlpart");
        query.append(" REGEXP '");
        query.append(".*google.com/[^\\s]+document.*");
        query.append("'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.doc%'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.docx%'");
        query.append(")");
    }

    /**
     * Create query String for address queries
     *
     * @param query Constructed query from user
     */
    private void setAddressQuery(StringBuilder query) {
        query.append("(");
        query.append("htmlpart");
        query.append(" REGEXP '");
        query.append(addressRegex());
        query.append("'");
        query.append(")");
    }

    /**
     * Address regex
     *
     * @return String
     */
    private String addressRegex() {
        return "((p)\\.?(o)\\.?\\s*(box)\\s*\\d+\\s*)?"
                + "((one|t(wo|hree|en|welve)|f(our|ive)|s(ix|even)|e(ight|leven)|nine)|\\d+)"
                + "[a-zA-Z\\d\\s-#,\\.]+\\s*[a-z\\d\\s-#,\\.]+"
                + "((A\\.?[LKSZRAP]|C\\.?[AOT]|D\\.?[EC]|F\\.?[LM]|G\\.?[AU]|H\\.?I|I\\.?[ADLN]"
                + "|K\\.?[SY]|L\\.?A|M\\.?[ADEHINOPST]|N\\.?[CDEHJMVY]|O\\.?[HKR]|P\\.?[ARW]|R\\.?I"
                + "|S\\.?[CD]|T\\.?[NX]|U\\.?T|V\\.?[AIT]|W\\.?[AIVY])\\.?"
                + "|((A(LABAMA|LASKA|RIZONA|RKANSAS)|C(ALIFORNIA|OLORADO|ONNECTICUT)"
                + "|DELAWARE|FLORIDA|GEORGIA|HAWAII|I(DAHO|LLINOIS|NDIANA|OWA)|K(ANSAS|ENTUCKY)"
                + "|LOUISIANA|M(AINE|ARYLAND|ASSACHUSETTS|ICHIGAN|INNESOTA|ISSISSIPPI|ISSOURI|ONTANA)"
                + "|NE(BRASKA|VADA|W (HAMPSHIRE|JERSEY|MEXICO|YORK))|NORTH (CAROLINA|DAKOTA)"
                + "|O(HIO|KLAHOMA|REGON)|PENNSYLVANIA|RHODE ISLAND"
                + "|SOUTH (CAROLINA|DAKOTA)|T(ENNESSEE|EXAS)|UTAH|V(ERMONT|IRGINIA)"
                + "|W(ASHINGTON|EST VIRGINIA|ISCONSIN|YOMING))))\\.?\\s+[\\d]{5}(-[\\d]{4})?";
    }

    /**
     * Create query String for phone number queries
     *
     * @param query Constructed query from user
     */
    private void setPhoneNumberQuery(StringBuilder query) {
        query.append("(");
        query.append("htmlpart");
        query.append(" REGEXP '");
        query.append(phoneRegex());
        query.append("'");
        query.append(")");
    }

    /**
     * Phone Regex
     *
     * @return String
     */
    private String phoneRegex() {
        return "\\b(\\(?\\d{3}\\)?)?(\\s|-?|.?)?\\d{3}(\\s|-?|.?)?\\d{4}\\b";
    }

    /**
     * Create query String for spreadsheet queries
     *
     * @param query Constructed query from user
     */
    private void setSpreadsheetQuery(StringBuilder query) {
        query.append("(");
        query.append("textpart");
        query.append(" REGEXP '");
        query.append(googleDriveRegex("spreadsheets"));
        query.append("'");
        query.append(" OR ");
        query.append("htmlpart");
        query.append(" REGEXP '");
        query.append(googleDriveRegex("spreadsheets"));
        query.append("'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.xls%'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.xlsx%'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.csv%'");
        query.append(")");
    }

    /**
     * Create query String for presentation queries
     *
     * @param query Constructed query from user
     */
    private void setPresentationQuery(StringBuilder query) {
        query.append("(");
        query.append("attachments");
        query.append(" LIKE '%.ppt%'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.pptx%'");
        query.append(")");
    }

    /**
     * Create query String for drive queries
     *
     * @param query Constructed query from user
     */
    private void setDriveQuery(StringBuilder query) {
        query.append("(");
        query.append("textpart");
        query.append(" LIKE '%");
        query.append("drive.google.com");
        query.append("%'");
        query.append(" OR ");
        query.append("htmlpart");
        query.append(" LIKE '%");
        query.append("drive.google.com");
        query.append("%'");
        query.append(")");
    }

    /**
     * Create query String for youtube queries
     *
     * @param query       Constructed query from user
     * @param searchParts the parts of the user's search
     */
    private void setYouTubeQuery(StringBuilder query, SearchHelper.SearchParts searchParts) {
        query.append("(");
        query.append("textpart");
        query.append(" LIKE '%");
        query.append("youtube.com");
        query.append("%'");
        query.append(" OR ");
        query.append("htmlpart");
        query.append(" LIKE '%");
        query.append("youtube.com");
        query.append("%'");
        query.append(")");
    }

    /**
     * Create query String for IQ queries
     *
     * @param query Constructed query from user
     */
    private void setIQQuery(StringBuilder query) {
        query.append("(");
        query.append("textpart");
        query.append(" REGEXP '");
        query.append(googleDriveRegex("document"));
        query.append("'");
        query.append(" OR ");
        query.append("htmlpart");
        query.append(" REGEXP '");
        query.append(googleDriveRegex("document"));
        query.append("'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.doc%'");
        query.append(" OR ");
        query.append("attachments");
        query.append(" LIKE '%.docx%'");
        query.append(")");
    }

    /**
     * Create query String for exclude queries
     *
     * @param query       Constructed query from user
     * @param searchParts the parts of the user's search
     */
    private void setExcludeQuery(StringBuilder query, SearchHelper.SearchParts searchParts) {
        // The value is excluded from subject and htmlpart. A value containing @ is also excluded
        // in its parts: the text before the @ and, when there is text after it, that text with its
        // @ kept.
        query.append("(");
        query.append("subject");
        query.append(" NOT LIKE '%");
        query.append(escapeQuotes(searchParts.filterValue));
        query.append("%'");
        if (searchParts.filterValue.contains("@")) {
            query.append(" AND ");
            query.append("(");
            query.append("htmlpart");
            query.append(" NOT LIKE '%");
            query.append(escapeQuotes(searchParts.filterValue));
            query.append("%'");
            query.append(" AND ");
            String[] address = searchParts.filterValue.split("@");
            query.append("(");
            query.append("htmlpart");
            query.append(" NOT LIKE '%");
            query.append(escapeQuotes(address[0]));
            query.append("%'");
            // A value ending in @ splits into one piece, so only the part before the @ is checked.
            if (address.length > 1) {
                query.append(" AND ");
                query.append("htmlpart");
                query.append(" NOT LIKE '%");
                query.append("@");
                query.append(escapeQuotes(address[1]));
                query.append("%'");
            }
            query.append(")");
            query.append(")");
        } else {
            query.append(" AND ");
            query.append("htmlpart");
            query.append(" NOT LIKE '%");
            query.append(escapeQuotes(searchParts.filterValue));
            query.append("%'");
        }
        query.append(")");
    }

    /**
     * Create query String for in queries
     *
     * @param query       Constructed query from user
     * @param searchParts the parts of the user's search
     */
    private void setInQuery(StringBuilder query, SearchHelper.SearchParts searchParts) {
        // Known folders map to system label names with a backslash prefix. Any other value is
        // taken as a custom label name.
        if (searchParts.filterValue.equalsIgnoreCase(InFilter.INBOX.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append("\\Inbox");
            query.append("') ");
        } else if (searchParts.filterValue.equalsIgnoreCase(InFilter.ANYWHERE.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append("\\Search");
            query.append("') ");
        } else if (searchParts.filterValue.equalsIgnoreCase(InFilter.TRASH.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append("\\Trash");
            query.append("') ");
        } else if (searchParts.filterValue.equalsIgnoreCase(InFilter.SPAM.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append("\\Spam");
            query.append("') ");
        } else if (searchParts.filterValue.equalsIgnoreCase(InFilter.ALL_MAIL.getValue())) {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append("\\All");
            query.append("') ");
        } else {
            query.append("(");
            query.append("name");
            query.append(" = '");
            query.append(escapeQuotes(searchParts.filterValue));
            query.append("') ");
        }
    }

    /**
     * Google drive regex
     *
     * @param start A Google drive URL prefix
     * @return String
     */
    private String googleDriveRegex(String start) {
        // start is inserted into the regex as is; callers pass plain words.
        return ".*google.com/[^\\s]+" + start + ".*";
    }

    /**
     * Create query String for normal fields
     *
     * @param enteredWords Parts of query
     * @param columns      row titles
     * @param stringBuilder User's query constructed
     */
    private void getFieldsString(String[] enteredWords, String[] columns, StringBuilder stringBuilder) {
        // Output shape: "(" then, per word, "(" plus one "col LIKE ('%word%')" per column joined
        // by OR, then ")" joined by AND, then ")". For example, ["cat"] over [subject, textpart]
        // gives "((subject LIKE ('%cat%') OR textpart LIKE ('%cat%')))".
        stringBuilder.append("(");
        StringBuilder lastOrExclusion;
        for (String enteredWord : enteredWords) {
            if (enteredWord.equalsIgnoreCase("OR")) {
                if (stringBuilder.length() > 4) {
                    lastOrExclusion = new StringBuilder(stringBuilder.substring(stringBuilder.length() - 4,
                            stringBuilder.length()));
                    if (lastOrExclusion.toString()
                            .equalsIgnoreCase(" OR ")) {
                        stringBuilder.replace(stringBuilder.length() - 4, stringBuilder.length(), "");
                    } else if (lastOrExclusion.toString()
                            .equalsIgnoreCase("AND ")) {
                        stringBuilder.replace(stringBuilder.length() - 5, stringBuilder.length(), "");
                    }
                }
                if (!stringBuilder.toString().endsWith("(")) {
                    stringBuilder.append(" OR ");
                }
            } else if (enteredWord.equalsIgnoreCase("AND")) {
                if (stringBuilder.length() > 4) {
                    lastOrExclusion = new StringBuilder(stringBuilder.substring(stringBuilder.length() - 4,
                            stringBuilder.length()));
                    if (lastOrExclusion.toString()
                            .equalsIgnoreCase(" OR ")) {
                        stringBuilder.replace(stringBuilder.length() - 4, stringBuilder.length(), "");
                    } else if (lastOrExclusion.toString()
                            .equalsIgnoreCase("AND ")) {
                        stringBuilder.replace(stringBuilder.length() - 5, stringBuilder.length(), "");
                    }
                }
                if (!stringBuilder.toString().endsWith("(")) {
                    stringBuilder.append(" AND ");
                }
            } else {
                stringBuilder.append("(");
                for (String column : columns) {
                    stringBuilder.append(column);
                    stringBuilder.append(" LIKE ('%");
                    stringBuilder.append(escapeQuotes(enteredWord));
                    stringBuilder.append("%')");
                    stringBuilder.append(" OR ");
                }
                // Cuts the four-character " OR " left after the last column of this word.
                stringBuilder.replace(stringBuilder.length() - 4, stringBuilder.length(), "");
                stringBuilder.append(")");
                stringBuilder.append(" AND ");
            }
        }
        // Cuts the connector left after the last word before the group is closed.
        if (stringBuilder.toString().endsWith(" AND ")) {
            stringBuilder.replace(stringBuilder.length() - 5, stringBuilder.length(), "");
        } else if (stringBuilder.toString().endsWith(" OR ")) {
            stringBuilder.replace(stringBuilder.length() - 4, stringBuilder.length(), "");
        }
        if (stringBuilder.toString().endsWith("(")) {
            stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
        } else {
            stringBuilder.append(")");
        }
    }

    /**
     * Retrieves all of the distinct threadIds in the database under the passed in label
     *
     * @param label the label to query
     * @return a set containing all the distinct threadIds
     */
    private Set<String> getThreadIdsFromDatabaseWithLabel(String label) {
        String selection = "name" + "=?"
                + " AND " + "user" + "=?";
        String[] selectionArgs = {
                label, userAddress
        };
        return getThreadIdsFromDatabase(selection, selectionArgs);
    }

    /**
     * Retrieves all of the distinct threadIds in the database
     *
     * @return a set containing all the distinct threadIds
     */
    private Set<String> getAllThreadIdsFromDatabase() {
        return getThreadIdsFromDatabase(null, null);
    }

    /**
     * Retrieves all of the distinct threadIds in the database that meet the provided criteria
     *
     * @return a set containing all the distinct threadIds
     */
    private Set<String> getThreadIdsFromDatabase(String selection, String[] selectionArgs) {
        SQLiteDatabase db = EmailDatabase.getDatabase();
        String[] columns = {
                // Columns available
                "thread_id"
        };

        // distinct=true returns each thread id once. selection is either parameterised (label
        // lookups) or a raw clause with null args (search).
        Cursor cursor = db.query(true, "email_label_view", columns, selection,
                selectionArgs, null,
                null,
                "received" + " DESC", null);

        Set<String> distinctThreadIds = new HashSet<String>();

        if (cursor == null) {
            return distinctThreadIds;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return distinctThreadIds;
        }

        int threadIdColumnIndex = cursor.getColumnIndex("thread_id");

        try {
            do {
                // Get the threadId out only
                String threadId = cursor.getString(threadIdColumnIndex);
                distinctThreadIds.add(threadId);
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return distinctThreadIds;
    }

    /**
     * Adds a label to the database
     *
     * @param label            the label name to use
     * @param valueOfLogonUser the user this label belongs to
     * @return the tableId of the added label
     */
    public long addLabelToDatabase(String label, String valueOfLogonUser) {
        SQLiteDatabase db = EmailDatabase.getDatabase();
        ContentValues labelValues = new ContentValues();
        labelValues.put("user", valueOfLogonUser);
        labelValues.put("name", label);
        // With CONFLICT_IGNORE an existing matching row is kept and -1 is returned, which equals
        // UNKNOWN_ID. Callers look the id up again instead of using this value.
        return db.insertWithOnConflict("label", null, labelValues,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Gets the id for an email from the email table
     *
     * @param databaseEmailId the emailid to query
     * @return the id from the database
     */
    private long getEmailTableIdFromDatabase(DatabaseEmailId databaseEmailId) {
        SQLiteDatabase db = EmailDatabase.getDatabase();
        String selection = "primary_eid" + "=?";
        String[] emailIdColumns = {
                "_id"
        };
        String[] emailSelectionArgs = {
                databaseEmailId.primaryId
        };
        Cursor emailIdCursor = db.query("email", emailIdColumns, selection,
                emailSelectionArgs,
                null, null, null);
        long id = UNKNOWN_ID;
        if (emailIdCursor != null) {
            if (emailIdCursor.moveToFirst()) {
                // Only the first matching row's _id is used. UNKNOWN_ID comes back when there is
                // no row or no cursor.
                int emailIdColumnIndex = emailIdCursor.getColumnIndex("_id");
                try {
                    id = emailIdCursor.getLong(emailIdColumnIndex);
                } catch (IllegalStateException e) {
                    App.getTracker().sendException(e.getMessage(), e, false);
                } finally {
                    emailIdCursor.close();
                }
            } else {
                emailIdCursor.close();
            }
        }
        return id;
    }

    /**
     * Gets the id of a label from the database
     *
     * @param label            the label name to query
     * @param valueOfLogonUser the user the label belongs to
     * @return the database row id of the label
     */
    private long getLabelIdFromDatabase(String label, String valueOfLogonUser) {
        SQLiteDatabase db = EmailDatabase.getDatabase();
        String selection = "name" + "=?"
                + " AND " + "user" + "=?";
        String[] labelIdColumns = {
                "_id"
        };
        String[] labelSelectionArgs = {
                label, valueOfLogonUser
        };
        Cursor labelIdCursor = db.query("label", labelIdColumns, selection,
                labelSelectionArgs,
                null, null, null);
        long id = UNKNOWN_ID;
        if (labelIdCursor != null) {
            if (labelIdCursor.moveToFirst()) {
                int labelIdColumnIndex = labelIdCursor.getColumnIndex("_id");
                try {
                    id = labelIdCursor.getLong(labelIdColumnIndex);
                } catch (IllegalStateException e) {
                    App.getTracker().sendException(e.getMessage(), e, false);
                } finally {
                    labelIdCursor.close();
                }
            } else {
                labelIdCursor.close();
            }
        }
        return id;
    }

    /**
     * Creates a relationship between an email and a label
     *
     * @param emailId          the id of the email in the database
     * @param valueOfLogonUser the logged in address
     * @param label            the label name to associate with the email
     * @param sequenceId       the sequenceId of an email
     * @return the id of the row that represents this relationship
     */
    private long labelEmailInDatabase(DatabaseEmailId emailId, String valueOfLogonUser, String label,
            long sequenceId) {
        // Both ids are looked up again here. If either is missing nothing is written and
        // UNKNOWN_ID comes back, which is why callers add a missing label first.
        long eid = getEmailTableIdFromDatabase(emailId);
        long lid = getLabelIdFromDatabase(label, valueOfLogonUser);
        if (eid != UNKNOWN_ID && lid != UNKNOWN_ID) {
            SQLiteDatabase db = EmailDatabase.getDatabase();
            ContentValues emailLabelValues = new ContentValues();

            // Foreign keys!
            emailLabelValues.put("email_id", eid);
            emailLabelValues.put("label_id", lid);
            emailLabelValues.put("sequence_id", sequenceId);

            // REPLACE lets a relabel overwrite the sequence id of an existing pairing.
            return db.insertWithOnConflict("email_label", null,
                    emailLabelValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            return UNKNOWN_ID;
        }
    }

    /**
     * Removes any relationships between the passed in email and any labels
     *
     * @param emailId the id of the email to unlabel
     */
    private void unlabelEmailInDatabase(DatabaseEmailId emailId) {
        // All label pairings of this email are removed, by its email table id.
        long id = getEmailTableIdFromDatabase(emailId);
        SQLiteDatabase db = EmailDatabase.getDatabase();
        String selection = "email_id" + "=?";
        String[] selectionArgs = {
                String.valueOf(id)
        };
        db.delete("email_label", selection, selectionArgs);
    }

    @Override
    public void deleteLabel(final String label) {
        new AsyncTask<String, Integer, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String label = params[0];
                // Argument order must match execute below: label, then user.
                String valueOfLogonUser = params[1];
                SQLiteDatabase db = EmailDatabase.getDatabase();
                String selection = "name" + "=?"
                        + " AND " + "user" + "=?";
                String[] selectionArgs = {
                        label, valueOfLogonUser
                };
                // Only the label row is removed here; email_label rows are not touched.
                db.delete("label", selection, selectionArgs);
                return null;
            }
        }.execute(label, userAddress);
    }

    @Override
    public void updateLastUpdatedForLabel(final String label, final Date timestamp) {
        new AsyncTask<String, Integer, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                // Argument order must match execute below: user, label, time.
                String valueOfLogonUser = params[0];
                String label = params[1];
                String lastUpdateTime = params[2];
                long id = getLabelIdFromDatabase(label, valueOfLogonUser);
                // Makes sure a label row exists so the update below has a row to change.
                if (id == UNKNOWN_ID) {
                    addLabelToDatabase(label, valueOfLogonUser);
                }
                SQLiteDatabase db = EmailDatabase.getDatabase();
                ContentValues values = new ContentValues();
                values.put("last_updated", lastUpdateTime);

                String selection = "user" + "=? AND " +
                        "name" + "=?";
                String[] selectionArgs = {
                        valueOfLogonUser, label
                };
                db.updateWithOnConflict("label", values, selection, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                return null;
            }
        }.execute(userAddress, label, Dates.toIso8601String(timestamp));
    }

    @Override
    public void updateLastFullUpdate(List<EmailThread> emailThreads) {
        new AsyncTask<Object, Integer, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                @SuppressWarnings("unchecked")
                List<EmailThread> emailThreads = (List<EmailThread>) params[0];
                SQLiteDatabase db = EmailDatabase.getDatabase();
                for (EmailThread t : emailThreads) {
                    ContentValues values = new ContentValues();
                    // Each thread keeps one row keyed by thread_id; REPLACE overwrites its
                    // previous time.
                    String timestamp = Dates.toIso8601String(t.getLastFullUpdate());
                    values.put("thread_id", t.getThreadId());
                    values.put("last_updated", timestamp);

                    // Replace any existing row for this thread
                    db.insertWithOnConflict("thread", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                return null;
            }
        }.execute(emailThreads);
    }

    /**
     * Both collections are mutable, since getThreadsByLabel removes entries from them. The no-arg
     * form gives empty mutable ones.
     */
    private static class EmailsAndLastThreadUpdates {

        public final List<Email> emails;
        public final Map<String, Date> lastThreadUpdates;

        public EmailsAndLastThreadUpdates() {
            this(new ArrayList<Email>(), new HashMap<String, Date>());
        }

        public EmailsAndLastThreadUpdates(List<Email> emails, Map<String, Date> lastThreadUpdates) {
            this.emails = emails;
            this.lastThreadUpdates = lastThreadUpdates;
        }
    }
}
