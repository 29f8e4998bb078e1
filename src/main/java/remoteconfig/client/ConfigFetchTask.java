/*
 * Loads the locally stored configuration for config.appConfigId, keeps it only if its content
 * parses as JSON, then passes the outcome, possibly null, to config.deliver with the listener.
 * Corrupted content instead clears the local configuration table under the database's lock before
 * null is delivered.
 */
package remoteconfig.client;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.perfstats.ConfigSyncListener;
import app.database.ConfigDatabase;
import remoteconfig.model.ConfigResult;
import remoteconfig.error.ConfigNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigFetchTask implements Runnable {

    public final ConfigSyncListener listener;
    public final ConfigHolder config;

    public ConfigFetchTask(ConfigHolder config, ConfigSyncListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public void run() {
        ConfigResult usableConfig = null;
        ConfigDatabase database = config.database;

        // Without a database, nothing is looked up and null is delivered.
        if (database != null) {
            try {
                ConfigResult storedConfig = database.find(config.appConfigId);
                if (storedConfig != null) {
                    // only accept the stored configuration if its content parses as JSON
                    new JSONObject(storedConfig.configuration.content);
                    usableConfig = storedConfig;
                }
            } catch (ConfigNotFoundException err) {
                usableConfig = null;
            } catch (JSONException err) {
                Log.w("c", "Removing corrupted configuration from local database.");

                // Locking on the database object keeps the wipe from interleaving with other code
                // synchronizing on it; delete with a null where-clause removes every row.
                synchronized (database) {
                    SQLiteDatabase db = null;

                    try {
                        db = database.getWritableDatabase();
                        db.beginTransaction();
                        db.delete("configuration", null, null);
                        db.setTransactionSuccessful();
                    } finally {
                        if (db != null) {
                            // endTransaction commits only if setTransactionSuccessful ran, so a
                            // failing delete is rolled back, and release runs either way.
                            db.endTransaction();
                        }

                        database.release();
                    }
                }
            }
        }

        config.deliver(usableConfig, listener);
    }
}
