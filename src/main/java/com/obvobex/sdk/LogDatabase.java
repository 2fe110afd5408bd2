/*
 * Keeps log records in a local SQLite table so they can be sent in batches and removed only after
 * they are sent. One shared instance is created by init and fetched by getInstance. The database
 * opens lazily on first use, and each SQL statement is compiled once and then reused. Rows go in
 * as NEW through insertLog, and fetchBatch reads the oldest ones and marks them TO_SEND. After a
 * send, the batch either deletes the TO_SEND rows or puts them back to NEW.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class LogDatabase {
    private static String TAG = "MIBRemoteLogServiceDb";
    /**
     * Opens and versions the database file; close shuts it through this helper.
     */
    private DatabaseHelper helper;
    /**
     * Null until openDatabase first runs, then reused by every query on this instance.
     */
    private SQLiteDatabase database;
    /**
     * This and the following statements are compiled on first use and kept; each call rebinds the
     * parameters before executing.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement markStatusStatement;
    private SQLiteStatement deleteSentStatement;
    private SQLiteStatement resetStatement;
    private SQLiteStatement countStatement;
    /**
     * Set by init and cleared by close, so an init after close builds a new object with its own
     * connection and statements.
     */
    private static LogDatabase instance;

    private LogDatabase(Context context) {
        helper = new DatabaseHelper(context);
    }


    /**
     * Rows read by one fetchBatch call, all already marked TO_SEND in the table.
     */
    static class LogBatch {
        ArrayList<LogEntry> entries = new ArrayList<>();

        ArrayList<LogEntry> getEntries() {
            return entries;
        }

        /**
         * Deletes every TO_SEND row in the table, not only the entries held in this batch.
         */
        void deleteSent(Context context) throws MIBException {
            LogDatabase.deleteSent(context);
        }

        /**
         * Puts every TO_SEND row in the table back to NEW, again not limited to this batch's
         * entries.
         */
        void resetToNew(Context context) throws MIBException {
            LogDatabase.resetToNew(context);
        }
    }

    /**
     * One stored row; fetchBatch sets its status to TO_SEND instead of reading the status column.
     */
    static class LogEntry {
        int id;
        long timestamp;
        String level;
        String tag;
        String text;
        /**
         * Holds the throwable's text that insertLog stores in MIB_LOG_DETAIL, not the detail JSON.
         */
        String detail;
        /**
         * Holds the detail JSON text, which insertLog writes into the MIB_CTX_INFO column.
         */
        String ctxInfo;
        String status;

        /**
         * Returns null after logging an error when the stored text is not a valid JSON object.
         */
        JSONObject parseCtxInfo() {
            JSONObject json = null;
            try {
                json = new JSONObject(ctxInfo);
            } catch (JSONException e) {
                MIBLog.logErrorThrowableRecorded(TAG, "Cannot parse json '" + ctxInfo + "'", e, false);
            }
            return json;

        }

        String getDetail() {
            return detail;
        }

        int getId() {
            return id;
        }

        String getLevel() {
            return level;
        }

        String getStatus() {
            return status;
        }

        String getTag() {
            return tag;
        }

        String getText() {
            return text;
        }

        long getTimestamp() {
            return timestamp;
        }

        /**
         * Any failure while putting fields is swallowed, so the result can lack the fields after
         * it; a null ctxInfo leaves that key out.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", getId());
                json.put("timestamp", getTimestamp());
                json.put("level", getLevel());
                json.put("tag", getTag());
                json.put("text", getText());
                json.put("detail", getDetail());
                json.put("ctxInfo", parseCtxInfo());
                json.put("status", getStatus());
            } catch (Exception exc) {
            }
            return json;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            return json.toString();
        }
    }

    /**
     * Database named MIB_LOG at schema version 1; raising the version makes the helper run
     * onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "MIB_LOG", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            MIBLog.logVerboseRecorded(
                    TAG,
                    "Create log table",
                    false
            );
            // AUTOINCREMENT keeps ids rising, which fetchBatch uses to mark a batch by its highest
            // id; every column is NOT NULL, so each insert must bind a value to each one.
            sqLiteDatabase.execSQL(
                    "create table MIB_LOG(MIB_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, MIB_LOG_TIMESTAMP INTEGER NOT NULL, MIB_LOG_LEVEL TEXT NOT NULL, MIB_LOG_TAG TEXT NOT NULL, MIB_LOG_TEXT TEXT NOT NULL, MIB_LOG_DETAIL TEXT NOT NULL, MIB_CTX_INFO TEXT NOT NULL, MIB_LOG_STATUS TEXT NOT NULL );"
            );

            // Produces CREATE INDEX MIB_LOG_STATUS_Idx ON MIB_LOG (MIB_LOG_STATUS); for the status
            // filters used by the delete and reset statements.
            String createIndex = String.format("CREATE INDEX %s_Idx ON %s (%s);",
                    "MIB_LOG_STATUS",
                    "MIB_LOG",
                    "MIB_LOG_STATUS"
            );

            MIBLog.logVerboseRecorded(
                    TAG,
                    "Create log table index",
                    false
            );


            sqLiteDatabase.execSQL(createIndex);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            MIBLog.logVerboseRecorded(
                    TAG,
                    "Database version has changed, drop the table MIB_LOG",
                    false
            );

            // Any version change drops all stored logs, unsent ones included, and rebuilds an
            // empty table.
            sqLiteDatabase.execSQL(
                    String.format("DROP TABLE IF EXISTS %s;", "MIB_LOG")
            );

            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Calls init first, so it works before the singleton exists; the compiled statement is DELETE
     * FROM MIB_LOG WHERE MIB_LOG_STATUS = 'TO_SEND';.
     */
    private static void deleteSent(Context context) throws MIBException {
        init(context);
        LogDatabase instance = getInstance();
        instance.openDatabase();
        try {
            if (instance.deleteSentStatement == null) {
                final String deleteSentStatement = String.format(
                        "DELETE FROM %s WHERE %s = '%s';",
                        "MIB_LOG",
                        "MIB_LOG_STATUS",
                        LogStatus.TO_SEND.name()
                );
                instance.deleteSentStatement = instance.database.compileStatement(deleteSentStatement);
            }
            instance.deleteSentStatement.execute();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }

    /**
     * Later calls do nothing and keep the first context until close clears the instance.
     */
    static synchronized void init(Context context) {
        if (instance != null) {
            return;
        }

        MIBLog.logVerboseRecorded(TAG, "Initialize remote log service db", false);
        instance = new LogDatabase(context);
    }

    /**
     * Throws SQL_EXCEPTION instead of returning null when init has not run.
     */
    static synchronized LogDatabase getInstance() throws MIBException {
        if (instance == null)
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, "Not initialized, call init first");
        return instance;
    }

    /**
     * Closes the helper's database and clears the shared instance, so the next init builds a new
     * object.
     */
    synchronized void close() throws MIBException {
        if (helper == null)
            return;

        try {
            MIBLog.logVerboseRecorded(TAG, "Close db", false);
            helper.close();
            instance = null;
        } catch (Exception exc) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, exc);
        }
    }

    /**
     * Compiles UPDATE MIB_LOG SET MIB_LOG_STATUS = 'NEW' WHERE MIB_LOG_STATUS = 'TO_SEND'; once
     * and then reruns it.
     */
    private static void resetToNew(Context context) throws MIBException {
        init(context);
        LogDatabase instance = getInstance();
        instance.openDatabase();
        try
        {
            if (instance.resetStatement == null) {
                final String resetStatement = String.format(
                        "UPDATE %s SET %s = '%s' WHERE %s = '%s';",
                        "MIB_LOG",
                        "MIB_LOG_STATUS",
                        LogStatus.NEW.name(),
                        "MIB_LOG_STATUS",
                        LogStatus.TO_SEND.name()
                );

                instance.resetStatement = instance.database.compileStatement(resetStatement);
            }
            instance.resetStatement.execute();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }

    /**
     * Stored as name() text, so renaming a constant changes the value that is written and matched
     * in the table.
     */
    private enum LogStatus {
        TO_SEND,
        NEW;
    }

    /**
     * Stores the current time in milliseconds and the level by its name, with the status NEW.
     */
    synchronized void insertLog(MIBLog.Level level,
                          String tag,
                          String text,
                          JSONObject detail,
                          Throwable throwable) throws MIBException {
        openDatabase();

        try {
            if (insertStatement == null) {
                final String createStatement = String.format(
                        "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?);",
                        "MIB_LOG",
                        "MIB_LOG_TIMESTAMP",
                        "MIB_LOG_LEVEL",
                        "MIB_LOG_TAG",
                        "MIB_LOG_TEXT",
                        "MIB_LOG_DETAIL",
                        "MIB_CTX_INFO",
                        "MIB_LOG_STATUS");
                insertStatement = database.compileStatement(createStatement);
            }

            insertStatement.bindLong(1, (new Date()).getTime());
            insertStatement.bindString(2, level.name());
            // A null tag or text makes bindString throw, which surfaces as SQL_EXCEPTION, because
            // the NOT NULL columns need a value.
            insertStatement.bindString(3, tag);
            insertStatement.bindString(4, text);
            // The throwable's toString goes to the detail column and the detail JSON goes to the
            // context column; a missing one is stored as an empty string.
            insertStatement.bindString(5, throwable != null ? throwable.toString() : "");
            insertStatement.bindString(6, detail != null ? detail.toString() : "");
            insertStatement.bindString(7, LogStatus.NEW.name());

            insertStatement.executeInsert();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }


    /**
     * The first call runs getWritableDatabase, which runs onCreate or onUpgrade as needed; later
     * calls return at once.
     */
    private void openDatabase() throws MIBException {
        if (helper == null) {
            MIBLog.logErrorRecorded(TAG, "Cannot open database", false);
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, "Cannot open database");
        }
        if (database != null) {
            return;
        }
        try {
            MIBLog.logVerboseRecorded(TAG, "Open db", false);
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }

    /**
     * Counts every row whatever its status, so rows marked TO_SEND but not yet deleted also count.
     */
    boolean hasLogs() throws MIBException {
        openDatabase();
        try {
            if (countStatement == null) {
                final String sql = String.format("SELECT COUNT(1) FROM %s", "MIB_LOG");
                countStatement = database.compileStatement(sql);
            }

            return countStatement.simpleQueryForLong() != 0;

        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }

    /**
     * Sets the status on every row with an id up to maxId, whatever its current status.
     */
    private void markStatus(int maxId, LogStatus status) throws MIBException {
        openDatabase();

        try {
            if (markStatusStatement == null) {
                final String createStatement = String.format(
                        "UPDATE %s SET %s = ? WHERE %s <= ? ;",
                        "MIB_LOG",
                        "MIB_LOG_STATUS",
                        "MIB_LOG_ID");

                markStatusStatement = database.compileStatement(createStatement);
            }

            markStatusStatement.bindString(1, status.name());
            markStatusStatement.bindLong(2, maxId);

            markStatusStatement.execute();
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        }
    }

    /**
     * Reads up to batchSize of the oldest rows, whatever their status, and marks them TO_SEND
     * before returning them.
     */
    synchronized LogBatch fetchBatch(int batchSize) throws MIBException {
        openDatabase();

        LogBatch batch = new LogBatch();
        Cursor cursor = null;
        try {

            // With batchSize 50 the query ends ORDER BY MIB_LOG_ID ASC LIMIT 50 ; SQLite treats a
            // negative limit as no limit.
            final String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s ASC LIMIT %d ;",
                    "MIB_LOG_ID",
                    "MIB_LOG_TIMESTAMP",
                    "MIB_LOG_LEVEL",
                    "MIB_LOG_TAG",
                    "MIB_LOG_TEXT",
                    "MIB_LOG_DETAIL",
                    "MIB_CTX_INFO",
                    "MIB_LOG_STATUS",
                    "MIB_LOG",
                    "MIB_LOG_ID",
                    batchSize);

            cursor = database.rawQuery(query, null);
            // On an empty table the empty batch is returned and no rows are marked.
            if (cursor == null || !cursor.moveToFirst())
                return batch;

            int maxId = -1;
            do {
                int index = 0;
                LogEntry entry = new LogEntry();
                entry.id = cursor.getInt(index++);
                entry.timestamp = cursor.getLong(index++);
                entry.level = cursor.getString(index++);
                entry.tag = cursor.getString(index++);
                entry.text = cursor.getString(index++);
                entry.detail = cursor.getString(index++);
                entry.ctxInfo = cursor.getString(index++);
                entry.status = LogStatus.TO_SEND.name();
                // Ids arrive in ascending order, so this ends as the highest id read. The rows
                // read are the lowest ids, and inserts hold the same lock, so marking ids up to
                // this value marks exactly the rows read.
                maxId = entry.id;
                batch.entries.add(entry);
            } while (cursor.moveToNext());

            markStatus(maxId, LogStatus.TO_SEND);
        } catch (Exception e) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, e);
        } finally {
            // Closed on every path, including the early empty return and errors.
            if (cursor != null) {
                cursor.close();
            }
        }
        return batch;
    }

}
