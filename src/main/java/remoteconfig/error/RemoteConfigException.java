/*
 * Unchecked base for the remote-config errors, so callers need not declare them.
 */
package remoteconfig.error;

public class RemoteConfigException extends RuntimeException {

	public RemoteConfigException(String message) {
	    super(message);
	}
	
	public RemoteConfigException(String message, Exception cause) {
		super(message, cause);
	}
}
