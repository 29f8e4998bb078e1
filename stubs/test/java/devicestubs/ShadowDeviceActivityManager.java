// Device stand-in for the tests: a Robolectric shadow of ActivityManager whose
// getProcessMemoryInfo answers, as a device does, one Debug.MemoryInfo per pid asked, filled with
// this process's memory figures. Enabled for every run by robolectric.properties.
package devicestubs;

import android.app.ActivityManager;
import android.os.Debug;

import java.lang.management.ManagementFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runtime runtime = Runtime.getRuntime();
        int heapKb = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        int nonHeapKb = (int) (ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getUsed() / 1024);
        // Each pid gets this JVM's heap and non-heap use in KB, unlike Android, which measures
        // each pid's own process.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = heapKb;
            info.dalvikPrivateDirty = heapKb;
            info.nativePss = nonHeapKb;
            info.nativePrivateDirty = nonHeapKb;
            infos[i] = info;
        }
        return infos;
    }
}
