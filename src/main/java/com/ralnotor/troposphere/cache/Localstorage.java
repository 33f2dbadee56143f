/*
 * Stores byte values by string key in a single-table SQLite database reached through one lazily
 * created instance. The public static methods are synchronized on the class, so calls run one at a
 * time. Each of them opens the database and compiles the upsert statement on first use, then
 * reuses them. Each write runs in its own transaction, and errors are logged rather than thrown.
 */
package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

public class Localstorage extends SQLiteOpenHelper {

    private static final String DB_NAME = "localstorage.db"; 

    /**
     * The holder class is loaded only when HELPER is first read, which creates the instance
     * lazily. If the constructor throws, the exception is printed and HELPER stays null.
     */
    private static class InstanceHolder {
        static Localstorage HELPER;

        static {
            try {
                HELPER = new Localstorage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS content (url TEXT PRIMARY KEY, value BLOB)";

    private SQLiteStatement insertStatement;
    private SQLiteDatabase database;

    private Localstorage() {
        // Uses the application instance as its context and schema version 1.
        super(BaseApp.getInstance(), DB_NAME, null, 1);
    }

    /**
     * Opens the database only once; the compiled INSERT OR REPLACE statement is kept and rebound
     * by every later insert.
     */
    private void init() {
        if (database == null) {
            database = getWritableDatabase();
            insertStatement = database.compileStatement("INSERT OR REPLACE INTO content values (?,?)");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * No upgrade steps are defined for version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null value removes the key instead of storing it.
     */
    public synchronized static void put(String key, byte[] value) {
        if (value == null)
            InstanceHolder.HELPER.delete(key);
        else
            InstanceHolder.HELPER.insert(key, value);
    }

    /**
     * INSERT OR REPLACE overwrites any earlier value for the same key. If binding or executing
     * throws, endTransaction rolls back because the transaction was never marked successful.
     */
    private void insert(String key, byte[] value) {
        init();

        try {
            database.beginTransaction();
            insertStatement.bindString(1, key);
            insertStatement.bindBlob(2, value);
            insertStatement.executeInsert();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            TropoLogger.e("Localstorage", e, "Incorrect insert");
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
        }
    }

    public synchronized static void remove(String key) {
        InstanceHolder.HELPER.delete(key);
    }

    private void delete(String key) {
        init();

        try {
            database.beginTransaction();
            database.delete("content", "url=?", new String[] { key });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            TropoLogger.e("Localstorage", e, "Incorrect delete");
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
        }

        select(key);
    }

    public synchronized static byte[] get(String key) {
        return InstanceHolder.HELPER.select(key);
    }

    /**
     * Returns null both when the key is absent and when the query fails, so callers cannot tell
     * these cases apart.
     */
    private byte[] select(String key) {
        init();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT value FROM content WHERE url=?", new String[] { key });
            if (cursor.moveToNext()) {
                return cursor.getBlob(0);
            }

            return null;
        } catch (Exception e) {
            TropoLogger.e("Localstorage", e, "Incorrect select");
            return null;
        } finally {
            if (cursor != null)
                try {
                    cursor.close();
                } catch (Exception e) {
                }
        }
    }
}
