package com.ralnotor.troposphere.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;

/**
 * Reads, once, the sign-in that an earlier version of the app kept in its registration database
 * (registration.sqlite under Utils.getOldDatabaseDir(), table registration with columns
 * email_address and password).
 */
public final class OldRegistrationDBHelper {
    private static final String TAG = "old_registration";
    private static final String MIGRATED = "old_registration_migrated";

    private OldRegistrationDBHelper() {
    }

    /** The old e-mail address and password, or null when already migrated or none is found. */
    public static Pair<String, String> importOldRegistrationData(BaseController controller) {
        File file = new File(Utils.getOldDatabaseDir(), "registration.sqlite");
        // The flag is checked before the file, so once the migration is marked done the old
        // database is never opened again.
        if (controller.prefs().getBoolean(MIGRATED, false) || !file.exists()) {
            return null;
        }
        // Opened read-only so the old file stays as it is; try-with-resources closes the cursor,
        // then the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT email_address, password FROM registration LIMIT 1", null)) {
            // Only the first row counts. An empty table gives null, and a NULL column gives a null
            // half of the pair.
            return cursor.moveToFirst() ? new Pair<>(cursor.getString(0), cursor.getString(1)) : null;
        } catch (RuntimeException e) {
            TropoLogger.e(TAG, e, "Unable to read the old registration");
            return null;
        }
    }

    /**
     * Nothing here sets the flag; the caller does once the import is handled. False makes the next
     * call read the file again.
     */
    public static void setMigrated(BaseController controller, boolean migrated) {
        controller.prefs().edit().putBoolean(MIGRATED, migrated).apply();
    }
}
