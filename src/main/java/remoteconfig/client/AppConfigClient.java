/*
 * Builds a client holding an application Context and a fixed config identifier, starting from an
 * empty JSON configuration.
 */
package remoteconfig.client;

import android.content.Context;

import app.util.PerfLogUtil;
import remoteconfig.error.ConfigLookupException;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AppConfigClient {

	private static final String APP_CONFIG_ARN = "arn:aws:remote-config:us-west-2:123456789012:appConfig:YOUR_APP_CONFIG_ID";
	
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();
    public final Context context;
    public final String appConfigId;
    public JSONObject configuration;
    
	public AppConfigClient(Context appContext) {
		this.configuration = new JSONObject();
		
        // A null Context fails fast with NullPointerException before the identifier is checked.
        if (appContext == null) {
            throw new NullPointerException("The Context may not be null");
        } else {
            try {
                // Called only to validate the identifier's format; its parsed result is not kept,
                // and a rejected value surfaces as ConfigLookupException carrying the original
                // cause.
                PerfLogUtil.parseArn(APP_CONFIG_ARN);
            } catch (IllegalArgumentException e) {
                throw new ConfigLookupException("Invalid appConfigId ARN.", e);
            }
            
            this.context = appContext;
            this.appConfigId = APP_CONFIG_ARN;
        }
	}
}
