/*
 * Declares the remote service's single call, which hands back a binder-backed collection object.
 */
package perfstats.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface PerfStatsService extends IInterface {
	public abstract PerfStatsCollection getCollection() throws RemoteException;
}
