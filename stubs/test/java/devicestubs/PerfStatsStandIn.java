// Device stand-in for the tests and the example: the device's perfstats system service. It holds
// the metric records that a run queues and serves them in order, BATCH_SIZE a batch, through the
// same binder transactions that the app's proxies send. Neither binder attaches a local
// interface, so the app goes through its proxies as on a device.
package devicestubs;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PerfStatsStandIn extends Binder {
    public static final String TAG = "PerfStatsStandIn";
    public static final int BATCH_SIZE = 2;

    private final List<String> records = new ArrayList<>();
    private int next;
    private int batchesLeft = Integer.MAX_VALUE;

    private final Binder collection = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.amazon.perfstats.IPerfStatsCollection");
                if (batchesLeft-- <= 0) {
                    throw new DeadObjectException();
                }
                reply.writeNoException();
                reply.writeString(nextBatch());
                return true;
            }
            if (code == 2) {
                data.enforceInterface("com.amazon.perfstats.IPerfStatsCollection");
                data.readInt();
                int count = data.readInt();
                int startIndex = data.readInt();
                Log.i(TAG, "Upload acknowledged: " + count + " metrics from StartIndex " + startIndex);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    /** Queues metric records, each a flat JSON object. */
    public synchronized void queue(String... metricRecords) {
        records.addAll(Arrays.asList(metricRecords));
    }

    /** Serves this many more batches, then fails each fetch as a service that has died. */
    public synchronized void dieAfter(int batches) {
        batchesLeft = batches;
    }

    /** Status 1 while records remain after this batch, 0 on the last one, 2 when none is held. */
    private synchronized String nextBatch() {
        int start = next;
        next = Math.min(records.size(), start + BATCH_SIZE);
        int status = start == next ? 2 : next < records.size() ? 1 : 0;
        String batch = "{\"StartIndex\":" + start + ",\"ProviderStatus\":" + status
                + ",\"MetricBatch\":[" + String.join(",", records.subList(start, next)) + "]}";
        Log.i(TAG, "Batch served: " + batch);
        return batch;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 2) {
            data.enforceInterface("com.amazon.perfstats.IPerfStatsService");
            reply.writeNoException();
            reply.writeStrongBinder(collection);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
