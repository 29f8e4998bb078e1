/*
 * Ties one app configuration id to a ConfigDatabase and a map of device attributes. Building a
 * holder stores the string form of client.configuration under the id only if no row exists yet, so
 * content stored earlier wins. deliver sends a lookup result to the listener's success or failure
 * callback.
 */
package remoteconfig.client;

import app.database.ConfigDatabase;
import app.perfstats.ConfigSyncListener;
import remoteconfig.error.ConfigNotFoundException;
import remoteconfig.model.ConfigResult;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one app configuration id with its local database and the device attributes it is tagged
 * with. A first holder stores the client's default configuration where none is stored yet.
 */
public final class ConfigHolder {
    public final String appConfigId;
    public final ConfigDatabase database;
    public final Attributes attributes = new Attributes();

    public ConfigHolder(AppConfigClient client) {
        this.appConfigId = client.appConfigId;
        this.database = new ConfigDatabase(client.context);
        database.storeIfAbsent(appConfigId, client.configuration.toString());
    }

    /** Hands a found configuration to the listener, or a ConfigNotFoundException for null. */
    public void deliver(ConfigResult result, ConfigSyncListener listener) {
        if (result == null) {
            listener.handleFailure(new ConfigNotFoundException());
        } else {
            listener.handleSuccess(result);
        }
    }

    /** Device attributes by name. */
    public static final class Attributes {
        private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

        /**
         * ConcurrentHashMap rejects nulls, so a null name or value throws NullPointerException; a
         * repeated name replaces the old value.
         */
        public void add(Object value, String name) {
            values.put(name, value);
        }
    }
}
