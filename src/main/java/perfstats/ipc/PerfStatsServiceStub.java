/*
 * Converts a raw binder into the service interface, returning the in-process object when the
 * binder has one and a PerfStatsServiceProxy otherwise.
 */
package perfstats.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class PerfStatsServiceStub extends Binder implements PerfStatsService {
	public static PerfStatsService asInterface(IBinder binder) {
		IInterface iface = binder.queryLocalInterface("com.amazon.perfstats.IPerfStatsService");
		if ((iface != null) && ((iface instanceof PerfStatsService))) {
		    return (PerfStatsService)iface;
		}

		return new PerfStatsServiceProxy(binder);
	}
}
