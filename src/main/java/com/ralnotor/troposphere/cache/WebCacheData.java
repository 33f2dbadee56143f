package com.ralnotor.troposphere.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The store of response bodies beside WebCacheSQLiteHelper's metadata: bodies up to the size
 * that WebCacheSQLiteHelper flags as data in file are kept in their own SQLite database, larger
 * ones in a file each. All access but a flagged file read runs on DBThread.
 */
public class WebCacheData extends SQLiteOpenHelper {
    private static final String TAG = "webcache_data";
    /** The size above which WebCacheSQLiteHelper marks a body as kept in a file. */
    static final int MAX_SIZE_IN_DB = 0x7D000;

    /**
     * Made when the class loads, so BaseApp.getInstance() must already be set by then.
     */
    private static final WebCacheData instance = new WebCacheData();

    private final File filesDir = new File(BaseApp.getInstance().getCacheDir(), "webcache_files");

    private WebCacheData() {
        super(BaseApp.getInstance(), "webcache_data.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so the table holds one body per URL.
        db.execSQL("CREATE TABLE IF NOT EXISTS data (url TEXT PRIMARY KEY, value BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the body of the URL; a null body deletes it. */
    public static void put(String url, byte[] data) {
        DBThread.make(WebCacheSQLiteHelper.OperationType.PUT_DATA, new Object[]{instance, url, data});
    }

    /** The stored body of the URL, or null. */
    public static byte[] get(String url, boolean inFile) {
        // A file read runs on the caller's own thread, not on DBThread.
        if (inFile) {
            return instance.readFile(url);
        }
        WebCacheSQLiteHelper.DBParamHolder holder = new WebCacheSQLiteHelper.DBParamHolder();
        holder.param = new Object[]{instance, url};
        // make waits for DBThread, so holder.value is set by the time it returns.
        DBThread.make(WebCacheSQLiteHelper.OperationType.GET_DATA, holder);
        return (byte[]) holder.value;
    }

    public static void delete(String url) {
        DBThread.make(WebCacheSQLiteHelper.OperationType.DELETE_DATA, new Object[]{instance, url});
    }

    /** Called on DBThread when its transaction begins. */
    static void beginTransaction() {
        instance.getWritableDatabase().beginTransaction();
    }

    /** Called on DBThread when its transaction ends. */
    static void finishTransaction(boolean success) {
        SQLiteDatabase db = instance.getWritableDatabase();
        // Without this, endTransaction rolls back everything done since beginTransaction.
        if (success) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    void insert(String url, byte[] data) {
        // Clears both the row and the file first, so a body that changes size class is not kept in
        // both places.
        deleteItem(url);
        if (data.length > MAX_SIZE_IN_DB) {
            filesDir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file(url))) {
                out.write(data);
            } catch (IOException e) {
                // The old body is already gone, so a failed write leaves the URL without a row.
                TropoLogger.e(TAG, e, "Unable to write %s", url);
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("value", data);
        getWritableDatabase().insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void deleteItem(String url) {
        getWritableDatabase().delete("data", "url = ?", new String[]{url});
        // Deleting a file that does not exist does nothing.
        file(url).delete();
    }

    Object select(String url) {
        // The table is looked up first, so a row takes precedence over a file for the same URL.
        try (Cursor cursor = getReadableDatabase().query("data", new String[]{"value"}, "url = ?",
                new String[]{url}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getBlob(0);
            }
        }
        return readFile(url);
    }

    private File file(String url) {
        // A name-based UUID of the URL's UTF-8 bytes: the same URL always maps to the same file
        // name, and any URL gives a valid one.
        return new File(filesDir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private byte[] readFile(String url) {
        File file = file(url);
        try {
            // A missing file and a failed read both give null.
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
