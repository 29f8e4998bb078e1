/*
 * Declares the two calls a client makes on a remote stats collection object across a binder.
 */
package perfstats.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface PerfStatsCollection extends IInterface {
	String getNextBatch() throws RemoteException;
	void sendUploadStatus(int metricsCount, int startIndex) throws RemoteException;
}
