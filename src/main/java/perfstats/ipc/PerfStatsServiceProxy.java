/*
 * Client-side proxy for the service interface; its one call asks the remote side for a collection
 * binder and turns it into a usable collection object.
 */
package perfstats.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class PerfStatsServiceProxy implements PerfStatsService {

    public final IBinder remote;
    
	public PerfStatsServiceProxy(IBinder remote) {
		this.remote = remote;
	}
	
	@Override
	public final PerfStatsCollection getCollection() throws RemoteException {
	    Parcel data = Parcel.obtain();
	    Parcel reply = Parcel.obtain();
	    PerfStatsCollection collection = null;
	    try {
	        data.writeInterfaceToken("com.amazon.perfstats.IPerfStatsService");
	        remote.transact(2, data, reply, 0);
	        reply.readException();
	        // A null binder in the reply yields a null collection rather than an exception.
	        IBinder binder = reply.readStrongBinder();
            if (binder == null) {
                collection = null;
            } else {
                // When the binder lives in this process the local object is used directly;
                // otherwise calls go through a new PerfStatsCollectionProxy wrapping the binder.
                IInterface iface = binder.queryLocalInterface("com.amazon.perfstats.IPerfStatsCollection");
                if ((iface != null) && ((iface instanceof PerfStatsCollection))) {
                    collection = (PerfStatsCollection)iface;
                } else {
                    collection = new PerfStatsCollectionProxy(binder);
                }
            }
	    } finally {
	        reply.recycle();
	        data.recycle();
	    }

	    return collection;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}
}
