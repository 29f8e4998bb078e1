/*
 * Carries stored configuration content to callers as configuration.content, keeping the string
 * exactly as passed, with no parsing.
 */
package remoteconfig.model;

/**
 * A configuration found in the local store for one app configuration id.
 */
public final class ConfigResult {
    public final Configuration configuration;

    public ConfigResult(String content) {
        this.configuration = new Configuration(content);
    }

    public static final class Configuration {
        public final String content;

        public Configuration(String content) {
            this.content = content;
        }
    }
}
