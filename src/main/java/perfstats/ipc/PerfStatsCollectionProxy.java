/*
 * Client-side binder proxy for the collection interface: each call packs its arguments into a
 * Parcel, sends it synchronously through the remote binder, unpacks the reply, and recycles both
 * parcels even on failure.
 */
package perfstats.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PerfStatsCollectionProxy implements PerfStatsCollection {
	
    public final IBinder remote;
    
    public PerfStatsCollectionProxy(IBinder remote) {
        this.remote = remote;
    }
    
    @Override
    public final String getNextBatch() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.amazon.perfstats.IPerfStatsCollection");
            // Transaction code and interface token must match what the remote side expects; flag 0
            // blocks until the reply arrives.
            remote.transact(1, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply before the result is
            // read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void sendUploadStatus(int metricsCount, int startIndex)
    		throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.amazon.perfstats.IPerfStatsCollection");
            // Write order must match the receiving side's read order exactly.
            data.writeInt(1);
            data.writeInt(metricsCount);
            data.writeInt(startIndex);
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

	@Override
	public final IBinder asBinder() {
		return remote;
	}
}
