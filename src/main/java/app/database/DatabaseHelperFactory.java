/*
 * Holds one configuration row's content column as read by ConfigDatabase.fromCursor.
 */
package app.database;

/**
 * One stored configuration as read from the database: its JSON content.
 */
public final class DatabaseHelperFactory {
    public final String json;

    public DatabaseHelperFactory(String json) {
        this.json = json;
    }
}
