package com.zalroria.boomerang.storage.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalroria.boomerang.gcm.NotificationDisplayData;
import com.zalroria.boomerang.storage.EmailId;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.NotificationEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The emails announced by push notifications that the user has not dealt with yet, one row per
 * email in the notification table, kept per account. Both methods run synchronously on the
 * caller's thread, so a notification built right after saveNotification already counts the new
 * email.
 */
public class NotificationDatabase {

    private final String userAddress;

    public NotificationDatabase(String userAddress) {
        this.userAddress = userAddress;
    }

    public void saveNotification(String sender, String subject, EmailId emailId) {
        ContentValues values = new ContentValues();
        values.put(NotificationEntry.COLUMN_NAME_USER, userAddress);
        values.put(NotificationEntry.COLUMN_NAME_SENDER, sender);
        values.put(NotificationEntry.COLUMN_NAME_SUBJECT, subject);
        values.put(NotificationEntry.COLUMN_NAME_PRIMARY_EID, emailId.toDatabaseId().primaryId);
        EmailDatabase.getDatabase().insert(NotificationEntry.TABLE_NAME, null, values);
    }

    /**
     * Forgets this account's pending notifications, once the user has opened or dismissed them.
     */
    public void clearPendingNotifications() {
        EmailDatabase.getDatabase().delete(NotificationEntry.TABLE_NAME,
                NotificationEntry.COLUMN_NAME_USER + "=?", new String[] { userAddress });
    }

    /**
     * This account's pending notifications, oldest first. No rows gives an empty list.
     */
    public List<NotificationDisplayData> getPendingNotifications() {
        List<NotificationDisplayData> notifications = new ArrayList<NotificationDisplayData>();
        String[] projection = {
                NotificationEntry.COLUMN_NAME_SENDER,
                NotificationEntry.COLUMN_NAME_SUBJECT
        };
        String selection = NotificationEntry.COLUMN_NAME_USER + "=?";
        String[] selectionArgs = {
                userAddress
        };
        Cursor cursor = EmailDatabase.getDatabase().query(NotificationEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                NotificationEntry._ID + " ASC");
        if (cursor == null) {
            return notifications;
        }
        try {
            int senderIndex = cursor.getColumnIndex(NotificationEntry.COLUMN_NAME_SENDER);
            int subjectIndex = cursor.getColumnIndex(NotificationEntry.COLUMN_NAME_SUBJECT);
            while (cursor.moveToNext()) {
                notifications.add(new NotificationDisplayData(cursor.getString(senderIndex),
                        cursor.getString(subjectIndex)));
            }
        } finally {
            cursor.close();
        }
        return notifications;
    }
}
