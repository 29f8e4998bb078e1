// Device stand-in for the tests and the example: a Robolectric shadow of ServiceManager that
// answers "amazonperfstats" with the perfstats stand-in, as the device's service manager does.
// Enabled for every run by robolectric.properties.
package devicestubs;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowPerfStatsServiceManager extends ShadowServiceManager {
    private static volatile PerfStatsStandIn perfStats = new PerfStatsStandIn();

    /** Puts a new, empty stand-in behind "amazonperfstats" and returns it. */
    public static PerfStatsStandIn newPerfStats() {
        perfStats = new PerfStatsStandIn();
        return perfStats;
    }

    @Implementation
    protected static IBinder getService(String name) {
        return "amazonperfstats".equals(name) ? perfStats : ShadowServiceManager.getService(name);
    }
}
