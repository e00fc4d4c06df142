/*
 * Stores emails tied to a location in the "to_location" SQLite table, which it gets from
 * EmailDatabase, and reads them back in several shapes. Every query or write runs in an
 * AsyncTask's background thread, and each reader hands its result to an AsyncResult callback from
 * onPostExecute. saveLocation, getSavedLocations and getEmailById scope rows to the user address
 * given at construction. removeEntries and the two static methods work by row _id or over every
 * user's rows. Each row holds the email's two-part database id, header fields, a sent date in
 * milliseconds and the RangedLocation as JSON text. Readers parse that JSON to rebuild an
 * id-to-location map, Email objects that carry a location condition, or Geofence objects.
 */
package com.zalroria.boomerang.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.geofence.GeofenceManager;
import com.zalroria.boomerang.storage.Email;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.RangedLocation;
import com.zalroria.boomerang.storage.ReturnLater;
import com.zalroria.boomerang.storage.ScheduledEmailData;
import com.zalroria.boomerang.storage.conditions.LocationCondition;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToLocationDatabase {

    /**
     * Account that this instance writes into the "user" column and filters reads by; removeEntries
     * and the static methods do not use it.
     */
    private String userAddress;

    public ToLocationDatabase(String userAddress) {
        this.userAddress = userAddress;
    }

    public String getUserAddress() {
        return userAddress;
    }

    /**
     * Inserts one row and passes the callback the row id from SQLiteDatabase.insert, which is -1
     * when the insert fails. That row id is the key that removeEntries, getEmailsByDbIds and the
     * geofence ids built in getSavedGeofences work with.
     */
    public void saveLocation(final Email email, final RangedLocation location, AsyncResult<Long> callback) {
        new AsyncTask<Object, Void, Long>() {
            @Override
            protected Long doInBackground(Object... args) {
                Email email = (Email) args[0];
                RangedLocation location = (RangedLocation) args[1];
                // The email id is stored as two columns; getSavedLocations and getEmailsByDbIds
                // rebuild it from both, while getEmailById matches on the primary part alone.
                DatabaseEmailId id = email.getId().toDatabaseId();
                SQLiteDatabase db = EmailDatabase.getDatabase();
                ContentValues values = new ContentValues();
                values.put("user", userAddress);
                values.put("subject", email.getSubject());
                values.put("sender", email.getFrom().getAddress());
                values.put("primary_eid", id.primaryId);
                values.put("secondary_eid", id.secondaryId);
                values.put("message_id", email.getMessageId());
                values.put("thread_id", email.getThreadId());
                // sent_date gets the first non-null of sent, received and last-updated dates; the
                // code expects at least one of them to be set before getTime is called.
                Date sentDate = email.getSentDate();
                if (sentDate == null) {
                    sentDate = email.getReceivedDate();
                }
                if (sentDate == null) {
                    sentDate = email.getLastUpdated();
                }
                // Stored as epoch milliseconds; the readers turn it back into a Date with new
                // Date(cursor.getLong(...)).
                values.put("sent_date", sentDate.getTime());
                // The location is kept as JSON text; every reader parses it with JsonParser and
                // passes the object to the RangedLocation constructor.
                values.put("location", location.toJson().toString());
                return db.insert("to_location", null, values);
            }

            @Override
            protected void onPostExecute(Long id) {
                // onPostExecute runs on the main thread, so the callback gets the new row id there
                // rather than on the worker thread.
                callback.onResult(id);
            }

        }.execute(email, location);
    }

    /**
     * Deletes rows by _id with no user filter and no completion callback, so callers cannot tell
     * when the delete has finished.
     */
    public void removeEntries(final List<Long> ids) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... args) {
                List<Long> ids = (List<Long>) args[0];
                // Each id becomes one bound string argument; for ids [4, 9] this gives ["4", "9"],
                // and makePlaceholders is given the same count so every placeholder in the IN
                // clause has an argument.
                String[] selectionArgs = new String[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    selectionArgs[i] = ids.get(i).toString();
                }
                String selection = "_id IN (" + EmailDatabase.makePlaceholders(ids.size()) + ")";
                EmailDatabase.getDatabase().delete("to_location", selection, selectionArgs);
                return null;
            }
        }.execute(ids);
    }

    /**
     * Builds a map from EmailId to location for this user's rows. If two rows map to equal EmailId
     * keys, the row read later replaces the earlier one in the HashMap.
     */
    public void getSavedLocations(AsyncResult<Map<EmailId, RangedLocation>> callback) {
        new AsyncTask<Object, Void, Map<EmailId, RangedLocation>>() {

            @Override
            protected Map<EmailId, RangedLocation> doInBackground(Object... args) {
                Map<EmailId, RangedLocation> locationMap = new HashMap<EmailId, RangedLocation>();
                String[] projection = {
                        "primary_eid",
                        "secondary_eid",
                        "location"
                };
                String selection = "user=?";
                String[] selectionArgs = {
                        userAddress
                };
                Cursor cursor = EmailDatabase.getDatabase().query("to_location",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null);
                // A null cursor or a query with no rows both yield an empty map rather than null,
                // and the cursor is closed before the early return.
                if (cursor == null) {
                    return locationMap;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return locationMap;
                }
                int locationIndex = cursor.getColumnIndex("location");
                int primaryIdIndex = cursor.getColumnIndex("primary_eid");
                int secondaryIdIndex = cursor.getColumnIndex("secondary_eid");
                try {
                    // Both the success path and the malformed-JSON path must call moveToNext
                    // before looping again; without it the while loop would reread the same row
                    // forever.
                    while (true) {
                        DatabaseEmailId id = new DatabaseEmailId(
                                cursor.getString(primaryIdIndex),
                                cursor.getString(secondaryIdIndex));
                        String locationJson = cursor.getString(locationIndex);
                        // Empty placeholder that the parse result replaces; on a parse failure the
                        // row is skipped, so the empty object never reaches RangedLocation.
                        JsonObject json = new JsonObject();
                        try {
                            // getAsJsonObject throws IllegalStateException when the text is valid
                            // JSON but not an object. That exception is not caught here but by the
                            // outer catch, which ends the loop at that row.
                            json = new JsonParser().parse(locationJson).getAsJsonObject();
                        } catch (JsonSyntaxException e) {
                            // A row with unparsable JSON is reported to the tracker and left out
                            // of the map, and reading continues with the next row.
                            App.getTracker().sendException("Malformed location JSON: " + locationJson, e, false);
                            if (!cursor.moveToNext()) {
                                break;
                            }
                            continue;
                        }
                        RangedLocation location = new RangedLocation(json);
                        locationMap.put(EmailId.make(id), location);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                } catch (IllegalStateException e) {
                    App.getTracker().sendException("Location DB threw illegal state exception: " + e.getMessage(), e, false);
                } finally {
                    cursor.close();
                }
                return locationMap;
            }

            @Override
            protected void onPostExecute(Map<EmailId, RangedLocation> locationMap) {
                callback.onResult(locationMap);
            }

        }.execute();

    }


    /**
     * Static, so it reads rows for any user by their _id. Ids with no row, or whose JSON is
     * malformed, are missing from the result, and the query has no ORDER BY, so rows come back in
     * whatever order SQLite gives them.
     */
    public static void getEmailsByDbIds(List<Long> ids,
                                        AsyncResult<List<Email>> callback) {
        new AsyncTask<Object, Void, List<Email>>() {

            @Override
            protected List<Email> doInBackground(Object... args) {
                List<Long> ids = (List<Long>) args[0];
                List<Email> emails = new ArrayList<Email>();
                // An empty id list returns at once, before an IN clause with no placeholders is
                // built.
                if (ids.size() <= 0) {
                    return emails;
                }
                String[] selectionArgs = new String[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    selectionArgs[i] = ids.get(i).toString();
                }
                String selection = "_id IN (" + EmailDatabase.makePlaceholders(ids.size()) + ")";
                Cursor cursor = EmailDatabase.getDatabase().query(
                        "to_location",
                        new String[] {
                                "primary_eid",
                                "secondary_eid",
                                "subject",
                                "sender",
                                "message_id",
                                "sent_date",
                                "thread_id",
                                "location"
                        },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null);
                if (cursor == null) {
                    return emails;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return emails;
                }
                int primaryIdIndex = cursor.getColumnIndex("primary_eid");
                int secondaryIdIndex = cursor.getColumnIndex("secondary_eid");
                int subjectIndex = cursor.getColumnIndex("subject");
                int senderIndex = cursor.getColumnIndex("sender");
                int messageIdIndex = cursor.getColumnIndex("message_id");
                int sentDateIndex = cursor.getColumnIndex("sent_date");
                int threadIdIndex = cursor.getColumnIndex("thread_id");
                int locationIndex = cursor.getColumnIndex("location");
                try {
                    while (true) {
                        // Unlike getEmailById, the EmailId here is rebuilt from the row's two id
                        // columns, not taken from the caller.
                        EmailId id = EmailId.make(new DatabaseEmailId(
                                cursor.getString(primaryIdIndex),
                                cursor.getString(secondaryIdIndex)));
                        String messageId = cursor.getString(messageIdIndex);
                        String sender = cursor.getString(senderIndex);
                        String subject = cursor.getString(subjectIndex);
                        String threadId = cursor.getString(threadIdIndex);
                        Date date = new Date(cursor.getLong(sentDateIndex));
                        String locationJson = cursor.getString(locationIndex);
                        JsonObject json = new JsonObject();
                        try {
                            json = new JsonParser().parse(locationJson).getAsJsonObject();
                        } catch (JsonSyntaxException e) {
                            App.getTracker().sendException("Malformed location JSON: " + locationJson, e, false);
                            if (!cursor.moveToNext()) {
                                break;
                            }
                            continue;
                        }
                        RangedLocation location = new RangedLocation(json);
                        LocationCondition locationCondition = new LocationCondition(location);
                        // Starts from the shared empty ReturnLater and ScheduledEmailData and sets
                        // only the location condition. Any other scheduling fields keep whatever
                        // those empty values hold.
                        ReturnLater returnLater = ReturnLater.empty.withLocationCondition(locationCondition);
                        ScheduledEmailData scheduledEmailData = ScheduledEmailData.empty.withReturnLater(returnLater);
                        Email email = new Email(id,
                                threadId,
                                messageId,
                                sender,
                                subject,
                                date,
                                scheduledEmailData);
                        emails.add(email);
                        // The loop ends when moveToNext finds no further row; the malformed-JSON
                        // branch above does the same check before it continues.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                } catch (IllegalStateException e) {
                    App.getTracker().sendException("Location DB threw illegal state exception: " + e.getMessage(), e, false);
                } finally {
                    cursor.close();
                }
                return emails;
            }

            @Override
            protected void onPostExecute(List<Email> emails) {
                callback.onResult(emails);
            }

        }.execute(ids);

    }

    /**
     * Matches on this user and primary_eid and uses only the first row found. Returns null when there is
     * no row, when the JSON is malformed, or when the cursor throws. The Email keeps the caller's
     * id rather than one read from the row.
     */
    public void getEmailById(EmailId emailId, AsyncResult<Pair<Long, Email>> callback) {
        new AsyncTask<EmailId, Void, Pair<Long, Email>>() {

            @Override
            protected Pair<Long, Email> doInBackground(EmailId... args) {
                EmailId id = args[0];
                DatabaseEmailId databaseId = id.toDatabaseId();
                // The secondary id part is not compared, so any row of this user with the same
                // primary id can match.
                String selection = "user=? AND primary_eid=?";
                String[] selectionArgs = {
                        userAddress,
                        databaseId.primaryId
                };
                Cursor cursor = EmailDatabase.getDatabase().query(
                        "to_location",
                        new String[] {
                                "_id",
                                "subject",
                                "sender",
                                "message_id",
                                "sent_date",
                                "thread_id",
                                "location"
                        },
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null);
                if (cursor == null) {
                    return null;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }
                int dbIdIndex = cursor.getColumnIndex("_id");
                int subjectIndex = cursor.getColumnIndex("subject");
                int senderIndex = cursor.getColumnIndex("sender");
                int messageIdIndex = cursor.getColumnIndex("message_id");
                int sentDateIndex = cursor.getColumnIndex("sent_date");
                int threadIdIndex = cursor.getColumnIndex("thread_id");
                int locationIndex = cursor.getColumnIndex("location");
                try {
                    // The row's _id is returned as the first element of the pair; it is the same
                    // value that removeEntries and getEmailsByDbIds take.
                    long dbId = cursor.getLong(dbIdIndex);
                    String messageId = cursor.getString(messageIdIndex);
                    String sender = cursor.getString(senderIndex);
                    String subject = cursor.getString(subjectIndex);
                    String threadId = cursor.getString(threadIdIndex);
                    Date date = new Date(cursor.getLong(sentDateIndex));
                    String locationJson = cursor.getString(locationIndex);
                    JsonObject json = new JsonObject();
                    try {
                        json = new JsonParser().parse(locationJson).getAsJsonObject();
                    } catch (JsonSyntaxException e) {
                        App.getTracker().sendException("Malformed location JSON: " + locationJson, e, false);
                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed on this path as well.
                        return null;
                    }
                    RangedLocation location = new RangedLocation(json);
                    LocationCondition locationCondition = new LocationCondition(location);
                    ReturnLater returnLater = ReturnLater.empty.withLocationCondition(locationCondition);
                    ScheduledEmailData scheduledEmailData = ScheduledEmailData.empty.withReturnLater(returnLater);
                    Email email = new Email(id,
                            threadId,
                            messageId,
                            sender,
                            subject,
                            date,
                            scheduledEmailData);
                    return new Pair<Long, Email>(dbId, email);
                } catch (IllegalStateException e) {
                    // After reporting the error, control falls through to the final return, so the
                    // callback receives null.
                    App.getTracker().sendException("Location DB threw illegal state exception: " + e.getMessage(), e, false);
                } finally {
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Pair<Long, Email> pair) {
                callback.onResult(pair);
            }

        }.execute(emailId);
    }

    /**
     * Static, and queries every row of every user. It turns each row into a Geofence whose id
     * comes from GeofenceManager.createFenceId with that row's user and _id.
     */
    public static void getSavedGeofences(final AsyncResult<List<Geofence>> callback) {
        new AsyncTask<Void, Void, List<Geofence>>() {
            @Override
            protected List<Geofence> doInBackground(Void... args) {
                final Cursor cursor = EmailDatabase.getDatabase().query("to_location",
                        new String[] { "_id",
                                "user",
                                "location" },
                        null,
                        null,
                        null,
                        null,
                        null);
                // The list is created before the null check so that both the null cursor and the
                // empty result give the callback an empty list.
                final List<Geofence> geofences = new ArrayList<Geofence>();
                if (cursor == null) {
                    return geofences;
                }
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return geofences;
                }
                final int dbIdIndex = cursor.getColumnIndex("_id");
                final int userIndex = cursor.getColumnIndex("user");
                final int locationIndex = cursor.getColumnIndex("location");
                try {
                    // Unlike the while(true) loops above, this is a do-while. The continue in the
                    // malformed-JSON branch jumps to the moveToNext condition, so a bad row is
                    // skipped without an explicit advance.
                    do {
                        long dbId = cursor.getLong(dbIdIndex);
                        String user = cursor.getString(userIndex);
                        String locationJson = cursor.getString(locationIndex);
                        JsonObject json = new JsonObject();
                        try {
                            json = new JsonParser().parse(locationJson).getAsJsonObject();
                        } catch (JsonSyntaxException e) {
                            // This report uses the sendException overload without the exception
                            // object, unlike the other readers.
                            App.getTracker().sendException("Malformed location JSON: " + locationJson, false);
                            continue;
                        }
                        RangedLocation location = new RangedLocation(json);
                        String geofenceId = GeofenceManager.createFenceId(user, dbId);
                        // RangedLocation turns itself into a Geofence carrying the id built above;
                        // a malformed row adds no geofence.
                        geofences.add(location.toGeofence(geofenceId));
                    } while (cursor.moveToNext());
                } catch (IllegalStateException e) {
                    // Geofences built before a cursor state error are still returned to the
                    // callback.
                    App.getTracker().sendException("Location DB threw illegal state exception: " + e.getMessage(), e, false);
                } finally {
                    cursor.close();
                }
                return geofences;
            }

            @Override
            protected void onPostExecute(List<Geofence> geofences) {
                // Delivers the list on the main thread; rows whose JSON failed to parse are not
                // represented in it.
                callback.onResult(geofences);
            }
        }.execute();
    }

}
