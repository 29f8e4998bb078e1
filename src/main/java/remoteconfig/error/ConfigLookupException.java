/*
 * Unchecked lookup failure, thrown by AppConfigClient when its identifier fails validation, with
 * optional cause.
 */
package remoteconfig.error;

public class ConfigLookupException extends RemoteConfigException {
    public ConfigLookupException(String message, Exception cause) {
        super(message, cause);
    }

    public ConfigLookupException(String message) {
        super(message);
    }
}
