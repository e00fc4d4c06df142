/*
 * Creates, upgrades and trims the SQLite store for emails, labels, threads, notifications and
 * location entries, building its SQL from the contract names. SQLiteOpenHelper calls onCreate for
 * a new file, and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION.
 * Both version paths clear the storage facade's in-memory data, drop every table except
 * to_location, and rebuild through onCreate. On each open, onOpen enables foreign keys on writable
 * connections so email_label rows cascade. When the email count exceeds the limit, it then deletes
 * the lowest-id email rows and any thread rows left without an email.
 */
package com.zalroria.boomerang.storage.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.storage.StorageFacade;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.EmailEntry;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.EmailLabelEntry;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.LabelEntry;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.NotificationEntry;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.ThreadEntry;
import com.zalroria.boomerang.storage.database.EmailDatabaseContract.ToLocationEntry;

/**
 * Encapsulates connection to the SQLite database for managing emails and labels.
 */
public class EmailDatabaseHelper extends SQLiteOpenHelper {

    // Change version each time you change the database schema.
    public static final int DATABASE_VERSION = 22;

    public static final String DATABASE_NAME = "emails.db";

    /**
     * Same text as the view name built in SQL_CREATE_EMAIL_LABEL_VIEW ("email_label" plus
     * "_view"), so queries can name the view without rebuilding the string.
     */
    public static final String EMAIL_LABEL_VIEW = "email_label_view";

    /**
     * onOpen compares this against the row count of the whole email table across all users; only a
     * count strictly above it triggers a trim.
     */
    private static final int MAXIMUM_NUMBER_OF_EMAILS = 30000;

    // After we hit the hard maximum number of emails, delete some emails.
    private static final int NUMBER_OF_EMAILS_TO_CUT_WHEN_OVER_LIMIT = 15000;

    /**
     * SQL fragments are padded with spaces so concatenated pieces never run together; for example,
     * "subject" + TEXT_TYPE + NOT_NULL gives "subject TEXT  NOT NULL ".
     */
    private static final String PRIMARY_KEY = " PRIMARY KEY ";

    private static final String UNIQUE = " UNIQUE ";

    private static final String TEXT_TYPE = " TEXT ";

    private static final String INTEGER_TYPE = " INTEGER ";

    private static final String REFERENCES = " REFERENCES ";

    private static final String NOT_NULL = " NOT NULL ";

    private static final String ON_DELETE_CASCADE = " ON DELETE CASCADE ";

    private static final String COMMA_SEP = ",";

    private static final String CREATE_TABLE = " CREATE TABLE ";

    private static final String IF_NOT_EXIST = " IF NOT EXISTS ";

    private static final String SQL_CREATE_GMAIL_ID_INDEX = "CREATE INDEX "
            + EmailEntry.TABLE_NAME + "_gmail_id_index" + " ON " + EmailEntry.TABLE_NAME + "("
            + EmailEntry.COLUMN_NAME_PRIMARY_EID + ")";

    private static final String SQL_CREATE_USER_INDEX = "CREATE INDEX "
            + EmailEntry.TABLE_NAME + "_user_id" + " ON " + EmailEntry.TABLE_NAME + "("
            + EmailEntry.COLUMN_NAME_USER + ")";

    /**
     * Index on (name, user), with the label name as the leading key and user as the second.
     */
    private static final String SQL_CREATE_LABEL_INDEX = "CREATE INDEX " + LabelEntry.TABLE_NAME + "_" + LabelEntry.COLUMN_NAME_NAME
            + " ON " + LabelEntry.TABLE_NAME + "(" + LabelEntry.COLUMN_NAME_NAME + COMMA_SEP
            + LabelEntry.COLUMN_NAME_USER + ")";

    private static final String SQL_CREATE_THREAD_INDEX = "CREATE INDEX " + EmailEntry.TABLE_NAME + "_" + EmailEntry.COLUMN_NAME_THREAD_ID
            + " ON " + EmailEntry.TABLE_NAME + "(" + EmailEntry.COLUMN_NAME_THREAD_ID + ")";

    /**
     * Uses the email table prefix like SQL_CREATE_THREAD_INDEX, so only the suffix keeps the two
     * index names apart: "email_thread_id" versus "email_thread_id_for_thread_table". SQLite index
     * names share one namespace, and a clash would make onCreate fail.
     */
    private static final String SQL_CREATE_THREAD_INDEX_FOR_THREAD_TABLE = "CREATE INDEX " + EmailEntry.TABLE_NAME + "_" + ThreadEntry.COLUMN_NAME_THREAD_ID
            + "_for_thread_table" + " ON " + ThreadEntry.TABLE_NAME + "(" + ThreadEntry.COLUMN_NAME_THREAD_ID + ")";

    private static final String SQL_CREATE_EMAIL = CREATE_TABLE + EmailEntry.TABLE_NAME
            + " ("
            + BaseColumns._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + EmailEntry.COLUMN_NAME_USER + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + EmailEntry.COLUMN_NAME_PRIMARY_EID + TEXT_TYPE + NOT_NULL + UNIQUE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_SECONDARY_EID + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_THREAD_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + EmailEntry.COLUMN_NAME_SUBJECT + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + EmailEntry.COLUMN_NAME_PREVIEW + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_TEXT_PART + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_HTML_PART + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_MESSAGE_ID + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_RECEIVED_DATE + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_SENT_DATE + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_LAST_UPDATED + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_READ_STATUS + " INTEGER " + NOT_NULL + COMMA_SEP
            + EmailEntry.COLUMN_NAME_REPLY_TO + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_FROM_HEADER + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_TO_HEADER + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_CC_HEADER + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_BCC_HEADER + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_REFERENCES_HEADER + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_ATTACHMENTS + TEXT_TYPE + COMMA_SEP
            + EmailEntry.COLUMN_NAME_SCHEDULE_DATA + TEXT_TYPE
            + " )";

    private static final String SQL_DELETE_EMAIL = "DROP TABLE IF EXISTS " + EmailEntry.TABLE_NAME;

    /**
     * The table-level UNIQUE (user, name) rejects a second row with the same user and label name
     * instead of storing a duplicate.
     */
    private static final String SQL_CREATE_LABEL = CREATE_TABLE + LabelEntry.TABLE_NAME
            + " ("
            + BaseColumns._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + LabelEntry.COLUMN_NAME_USER + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + LabelEntry.COLUMN_NAME_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + LabelEntry.COLUMN_NAME_LAST_UPDATED + TEXT_TYPE + COMMA_SEP
            + UNIQUE + " ( " + LabelEntry.COLUMN_NAME_USER + COMMA_SEP + LabelEntry.COLUMN_NAME_NAME + " ) "
            + " )";

    private static final String SQL_DELETE_LABEL = "DROP TABLE IF EXISTS " + LabelEntry.TABLE_NAME;

    private static final String SQL_CREATE_THREAD = CREATE_TABLE + ThreadEntry.TABLE_NAME
            + " ("
            + BaseColumns._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + ThreadEntry.COLUMN_NAME_THREAD_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + ThreadEntry.COLUMN_NAME_LAST_UPDATED + TEXT_TYPE
            + ")";

    private static final String SQL_CREATE_NOTIFICATION = CREATE_TABLE + NotificationEntry.TABLE_NAME
            + " ("
            + NotificationEntry._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
            + NotificationEntry.COLUMN_NAME_USER + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + NotificationEntry.COLUMN_NAME_SUBJECT + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + NotificationEntry.COLUMN_NAME_SENDER + TEXT_TYPE + NOT_NULL + COMMA_SEP
            + NotificationEntry.COLUMN_NAME_PRIMARY_EID + TEXT_TYPE + NOT_NULL
            + " )";

    /**
     * IF NOT EXISTS matters because onUpgrade does not drop this table. When onCreate runs again
     * after an upgrade, the existing table and its rows are kept instead of the CREATE failing.
     */
    private static final String SQL_CREATE_TO_LOCATION =
            CREATE_TABLE + IF_NOT_EXIST + ToLocationEntry.TABLE_NAME
                    +
                    " ("
                    + ToLocationEntry._ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_USER + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_SUBJECT + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_SENDER + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_SENT_DATE + INTEGER_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_PRIMARY_EID + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_SECONDARY_EID + TEXT_TYPE + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_MESSAGE_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_THREAD_ID + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + ToLocationEntry.COLUMN_NAME_LOCATION + TEXT_TYPE + NOT_NULL
                    + ")";
    private static final String SQL_DELETE_NOTIFICATION =
            "DROP TABLE IF EXISTS " + NotificationEntry.TABLE_NAME;

    private static final String SQL_DELETE_THREAD_LABEL =
            "DROP TABLE IF EXISTS " + ThreadEntry.TABLE_NAME;

    /**
     * The composite primary key (email_id, label_id) allows each label only once per email. ON
     * DELETE CASCADE runs only when the connection has foreign keys enabled, which onOpen does.
     */
    private static final String SQL_CREATE_EMAIL_LABEL = CREATE_TABLE + EmailLabelEntry.TABLE_NAME
            + " ("
            + EmailLabelEntry.COLUMN_NAME_EMAIL_ID + INTEGER_TYPE + NOT_NULL + REFERENCES +
            EmailEntry.TABLE_NAME + "(" + EmailEntry._ID + ")" + ON_DELETE_CASCADE + COMMA_SEP
            + EmailLabelEntry.COLUMN_NAME_LABEL_ID + INTEGER_TYPE + NOT_NULL + REFERENCES +
            LabelEntry.TABLE_NAME + "(" + LabelEntry._ID + ")" + ON_DELETE_CASCADE + COMMA_SEP
            + EmailLabelEntry.COLUMN_NAME_SEQUENCE_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP
            + " PRIMARY KEY  (" + EmailLabelEntry.COLUMN_NAME_EMAIL_ID + COMMA_SEP
            + EmailLabelEntry.COLUMN_NAME_LABEL_ID  + ") )";

    /**
     * The LEFT JOINs keep emails that have no labels. Such an email yields one row with null label
     * columns, while an email with three labels yields three rows.
     */
    private static final String SQL_CREATE_EMAIL_LABEL_VIEW = "CREATE VIEW "
            + EmailLabelEntry.TABLE_NAME + "_view"
            + " as SELECT * FROM " + EmailEntry.TABLE_NAME
            + " LEFT JOIN " + EmailLabelEntry.TABLE_NAME
            + " ON " + EmailEntry.TABLE_NAME + "." + EmailEntry._ID + " = " + EmailLabelEntry.TABLE_NAME
            + "." + EmailLabelEntry.COLUMN_NAME_EMAIL_ID
            + " LEFT JOIN " + LabelEntry.TABLE_NAME
            + " ON " + LabelEntry.TABLE_NAME + "." + LabelEntry._ID + " = " + EmailLabelEntry.TABLE_NAME
            + "." + EmailLabelEntry.COLUMN_NAME_LABEL_ID;

    private static final String SQL_DELETE_EMAIL_LABEL = "DROP TABLE IF EXISTS " + EmailLabelEntry.TABLE_NAME;

    private static final String SQL_DELETE_EMAIL_LABEL_VIEW = "DROP VIEW IF EXISTS " + EmailLabelEntry.TABLE_NAME + "_view";

    /**
     * Deletes the 15000 rows with the lowest _id; for example, with 30500 emails at open, 15500
     * remain. Their email_label rows go by cascade, and thread rows are cleaned up separately
     * afterwards.
     */
    private static final String SQL_DECREASE_DATABASE_SIZE = "DELETE FROM "
                + EmailEntry.TABLE_NAME
                + " WHERE "
                + EmailEntry._ID
                + " IN ("
                + "SELECT "
                + EmailEntry._ID
                + " FROM "
                + EmailEntry.TABLE_NAME
                + " ORDER BY "
                + EmailEntry._ID
                + " ASC LIMIT "
                + String.valueOf(NUMBER_OF_EMAILS_TO_CUT_WHEN_OVER_LIMIT)
                + ")";

    // The outer thread id is qualified so it is not resolved against the email alias.
    private static final String SQL_REMOVE_INVALID_THREAD_IDS =
            "DELETE"
                    + " FROM "
                    + ThreadEntry.TABLE_NAME
                    + " WHERE NOT EXISTS "
                    + "(SELECT 1"
                    + " FROM "
                    + EmailEntry.TABLE_NAME
                    + " e WHERE e."
                    + EmailEntry.COLUMN_NAME_THREAD_ID
                    + " = "
                    + ThreadEntry.TABLE_NAME + "."
                    + ThreadEntry.COLUMN_NAME_THREAD_ID
                    + ")";

    public EmailDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The email and label tables are created before the join table that references them and
        // before the view that selects from them, and each index follows its table.
        db.execSQL(SQL_CREATE_EMAIL);
        db.execSQL(SQL_CREATE_GMAIL_ID_INDEX);
        db.execSQL(SQL_CREATE_THREAD_INDEX);
        db.execSQL(SQL_CREATE_USER_INDEX);
        db.execSQL(SQL_CREATE_LABEL);
        db.execSQL(SQL_CREATE_LABEL_INDEX);
        db.execSQL(SQL_CREATE_THREAD);
        db.execSQL(SQL_CREATE_THREAD_INDEX_FOR_THREAD_TABLE);
        db.execSQL(SQL_CREATE_EMAIL_LABEL);
        db.execSQL(SQL_CREATE_EMAIL_LABEL_VIEW);
        db.execSQL(SQL_CREATE_NOTIFICATION);
        db.execSQL(SQL_CREATE_TO_LOCATION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The in-memory data is cleared before the tables are dropped so it does not outlive them.
        // This step is skipped when the locator returns no facade.
        StorageFacade storageFacade = Locator.getStorageFacade();
        if (storageFacade != null) {
            storageFacade.clearInMemoryData();
        }
        // Dropping a table also drops its indexes, so onCreate can recreate them without IF NOT
        // EXISTS. The view is dropped explicitly because SQLite keeps views after their tables are
        // dropped, and the CREATE VIEW in onCreate would otherwise fail. Every stored email,
        // label, thread and notification is lost, while to_location survives.
        db.execSQL(SQL_DELETE_EMAIL);
        db.execSQL(SQL_DELETE_LABEL);
        db.execSQL(SQL_DELETE_EMAIL_LABEL);
        db.execSQL(SQL_DELETE_THREAD_LABEL);
        db.execSQL(SQL_DELETE_EMAIL_LABEL_VIEW);
        db.execSQL(SQL_DELETE_NOTIFICATION);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same wipe-and-rebuild path, so opening the file with a lower
        // DATABASE_VERSION does not raise the exception the base class throws by default.
        onUpgrade(db, oldVersion, newVersion);
    }


    @Override
    public void onOpen(SQLiteDatabase db) {

        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }

        // The trim check runs on every open. Thread cleanup must come after the email delete,
        // because it removes only thread rows whose thread_id no longer matches any remaining
        // email.
        if (DatabaseUtils.queryNumEntries(db, EmailEntry.TABLE_NAME)
                > MAXIMUM_NUMBER_OF_EMAILS) {
            db.execSQL(SQL_DECREASE_DATABASE_SIZE);
            db.execSQL(SQL_REMOVE_INVALID_THREAD_IDS);
        }
    }
}
