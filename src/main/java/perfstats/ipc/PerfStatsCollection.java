package perfstats.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls into a remote statistics collection; any call may throw RemoteException.
 */
public interface PerfStatsCollection extends IInterface {
	String getStats() throws RemoteException;
	void logMetric(int metric, int value) throws RemoteException;
}
