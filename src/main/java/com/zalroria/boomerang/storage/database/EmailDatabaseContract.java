/*
 * Holds the table and column names the helper uses to build its SQL, with one nested class per
 * table. The classes that implement BaseColumns add the _id column, which the helper makes the
 * integer primary key.
 */
package com.zalroria.boomerang.storage.database;

import android.provider.BaseColumns;

/**
 * The database contract.
 */
public final class EmailDatabaseContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private EmailDatabaseContract() {
    }

    /**
     * Columns of one stored email row; the helper declares primary_eid NOT NULL and UNIQUE, and
     * stores the received, sent and last_updated dates as TEXT.
     */
    public static final class EmailEntry implements BaseColumns {
        public static final String TABLE_NAME = "email";

        public static final String COLUMN_NAME_USER = "user";

        public static final String COLUMN_NAME_PRIMARY_EID = "primary_eid";

        public static final String COLUMN_NAME_SECONDARY_EID = "secondary_eid";

        public static final String COLUMN_NAME_THREAD_ID = "thread_id";

        public static final String COLUMN_NAME_SUBJECT = "subject";

        public static final String COLUMN_NAME_PREVIEW = "preview";

        public static final String COLUMN_NAME_TEXT_PART = "textpart";

        public static final String COLUMN_NAME_HTML_PART = "htmlpart";

        public static final String COLUMN_NAME_MESSAGE_ID = "message_id";

        public static final String COLUMN_NAME_RECEIVED_DATE = "received";

        public static final String COLUMN_NAME_SENT_DATE = "sent";

        public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";

        public static final String COLUMN_NAME_READ_STATUS = "read";

        public static final String COLUMN_NAME_REPLY_TO = "reply_to";

        public static final String COLUMN_NAME_FROM_HEADER = "fromheader";

        public static final String COLUMN_NAME_TO_HEADER = "toheader";

        public static final String COLUMN_NAME_CC_HEADER = "ccheader";

        public static final String COLUMN_NAME_BCC_HEADER = "bccheader";

        public static final String COLUMN_NAME_REFERENCES_HEADER = "references_header";

        public static final String COLUMN_NAME_ATTACHMENTS = "attachments";

        public static final String COLUMN_NAME_SCHEDULE_DATA = "scheduled_data";
    }

    /**
     * The helper makes a label unique per user and name pair, so the same name can exist once for
     * each user.
     */
    public static final class LabelEntry implements BaseColumns {
        public static final String TABLE_NAME = "label";

        public static final String COLUMN_NAME_USER = "user";

        public static final String COLUMN_NAME_NAME = "name";

        public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
    }

    /**
     * The sent date here is an INTEGER column, unlike the TEXT date columns of the email table.
     * This is the only table the helper's onUpgrade leaves in place.
     */
    public static final class ToLocationEntry implements BaseColumns {
        public static final String TABLE_NAME = "to_location";

        public static final String COLUMN_NAME_USER = "user";

        public static final String COLUMN_NAME_SUBJECT = "subject";

        public static final String COLUMN_NAME_SENDER = "sender";

        public static final String COLUMN_NAME_PRIMARY_EID = "primary_eid";

        public static final String COLUMN_NAME_SECONDARY_EID = "secondary_eid";

        public static final String COLUMN_NAME_MESSAGE_ID = "message_id";

        public static final String COLUMN_NAME_THREAD_ID = "thread_id";

        public static final String COLUMN_NAME_SENT_DATE = "sent_date";

        public static final String COLUMN_NAME_LOCATION = "location";
    }

    /**
     * Join table between emails and labels. It has no _id column and is keyed by the email id and
     * label id pair. Its rows are removed by cascade when either referenced row is deleted while
     * foreign keys are enabled.
     */
    public static final class EmailLabelEntry {
        public static final String TABLE_NAME = "email_label";

        public static final String COLUMN_NAME_EMAIL_ID = "email_id";

        public static final String COLUMN_NAME_LABEL_ID = "label_id";

        public static final String COLUMN_NAME_SEQUENCE_ID = "sequence_id";
    }

    /**
     * Thread rows link to emails only by matching thread_id text, with no foreign key, so the
     * helper deletes orphaned thread rows itself.
     */
    public static final class ThreadEntry implements BaseColumns {
        public static final String TABLE_NAME = "thread";

        public static final String COLUMN_NAME_THREAD_ID = "thread_id";

        public static final String COLUMN_NAME_LAST_UPDATED = "last_updated";
    }

    /**
     * Notification rows have no foreign key to the email table; primary_eid relates to it only by
     * value.
     */
    public static final class NotificationEntry implements BaseColumns {
        public static final String TABLE_NAME = "notification";

        public static final String COLUMN_NAME_USER = "user";

        public static final String COLUMN_NAME_SUBJECT = "subject";

        public static final String COLUMN_NAME_SENDER = "sender";

        public static final String COLUMN_NAME_PRIMARY_EID = "primary_eid";
    }
}
