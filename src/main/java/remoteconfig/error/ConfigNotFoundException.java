/*
 * Signals no stored configuration; ConfigFetchTask catches it and delivers null.
 */
package remoteconfig.error;

public final class ConfigNotFoundException extends RemoteConfigException {
    public ConfigNotFoundException() {
        super("Configuration not found");
    }
}
