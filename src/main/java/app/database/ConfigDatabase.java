/*
 * Keeps configuration JSON in a SQLite table named configuration, one row per app configuration
 * id. find reads the row's content column through fromCursor and wraps it in a ConfigResult, while
 * storeIfAbsent inserts a row but keeps any existing one. Both open the writable database and
 * close the helper in a finally block, so no connection outlives a call. Their lock is this
 * instance only.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import remoteconfig.error.ConfigNotFoundException;
import remoteconfig.model.ConfigResult;

/**
 * Local store of the remote configuration: one row per app configuration id with its JSON content.
 * Callers open it with openDatabase() and hand it back with release().
 */
public final class ConfigDatabase extends SQLiteOpenHelper {
    public static final String[] columns = {"app_config_id", "content"};

    public ConfigDatabase(Context context) {
        super(context, "remote_config.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on app_config_id is what the CONFLICT_IGNORE insert in storeIfAbsent
        // collides with, so the first content stored for an id stays.
        db.execSQL("CREATE TABLE configuration (app_config_id TEXT PRIMARY KEY, content TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the row the cursor is on, so the caller must first have moved it onto a row, as find
     * does with moveToFirst.
     */
    public static DatabaseHelperFactory fromCursor(Cursor cursor) {
        return new DatabaseHelperFactory(cursor.getString(cursor.getColumnIndexOrThrow("content")));
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    public void release() {
        close();
    }

    public synchronized ConfigResult find(String appConfigId) {
        Cursor cursor = null;
        try {
            cursor = openDatabase().query("configuration", columns, "app_config_id = ?",
                    new String[] {appConfigId}, null, null, null);
            if (!cursor.moveToFirst()) {
                // This exception is unchecked, since find declares none; the finally block still
                // closes the cursor and the helper.
                throw new ConfigNotFoundException();
            }
            return new ConfigResult(fromCursor(cursor).json);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
    }

    /** Stores the content for the id unless a configuration is already stored for it. */
    public synchronized void storeIfAbsent(String appConfigId, String content) {
        try {
            ContentValues values = new ContentValues();
            values.put("app_config_id", appConfigId);
            values.put("content", content);
            openDatabase().insertWithOnConflict("configuration", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } finally {
            release();
        }
    }
}
