/*
 * Measures the current process's memory through ActivityManager and keeps the figures in a string
 * map that toJsonString renders as an array of key/value pairs. collectTotalPss forces a garbage
 * collection and queries this process's pid. In detailed mode on Android M or later, it merges
 * getMemoryStats with the Dalvik, native and other counters and reads the total from
 * "summary.total-pss". Otherwise it clears the map and returns getTotalPss. toJsonString
 * serializes whatever the last collectTotalPss call left.
 */
package app.util;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

public final class MemoryStats {
    public final HashMap<String, String> stats = new HashMap<>();


    /**
     * Keys are quoted but not escaped, and values are written raw, so they must already be valid
     * JSON values. For example, {"nativePss":"1200"} renders as [["nativePss",1200]], and an empty
     * map renders as "[]".
     */
    public final String toJsonString() {
        StringBuilder builder = new StringBuilder();

        builder.append("[");
        for (Map.Entry<String, String> entry : this.stats.entrySet()) {
            builder.append("[\"");
            builder.append(entry.getKey());
            builder.append("\",");
            builder.append(entry.getValue());
            builder.append("],");
        }
        if (this.stats.isEmpty()) {
            builder.append("]");
        } else {
            // Replaces the trailing comma left by the last pair with the closing bracket.
            builder.replace(builder.length() - 1, builder.length(), "]");
        }
        return builder.toString();
    }

    @SuppressFBWarnings(
            value = "DM_GC",
            justification = "In this case would we like to offer up speed for a smaller memory footprint."
    )
    public final int collectTotalPss(ActivityManager activityManager, boolean detailed) {
        // Stays 0 when activityManager is null, or when detailed stats lack "summary.total-pss".
        int totalPss = 0;
        Runtime.getRuntime().gc();
        if (activityManager != null) {
            int pid = android.os.Process.myPid();
            int[] pids = new int[1];
            pids[0] = pid;
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);
            if ((detailed) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                // putAll merges into the existing map, so keys from earlier calls remain unless
                // they are overwritten.
                this.stats.putAll(memoryInfo[0].getMemoryStats());
                this.stats.put("dalvikPrivateDirty", String.valueOf(memoryInfo[0].dalvikPrivateDirty));
                this.stats.put("dalvikPss", String.valueOf(memoryInfo[0].dalvikPss));
                this.stats.put("dalvikSharedDirty", String.valueOf(memoryInfo[0].dalvikSharedDirty));
                this.stats.put("nativePrivateDirty", String.valueOf(memoryInfo[0].nativePrivateDirty));
                this.stats.put("nativePss", String.valueOf(memoryInfo[0].nativePss));
                this.stats.put("nativeSharedDirty", String.valueOf(memoryInfo[0].nativeSharedDirty));
                this.stats.put("otherPrivateDirty", String.valueOf(memoryInfo[0].otherPrivateDirty));
                this.stats.put("otherPss", String.valueOf(memoryInfo[0].otherPss));
                this.stats.put("otherSharedDirty", String.valueOf(memoryInfo[0].otherSharedDirty));
                if (this.stats.get("summary.total-pss") != null) {
                    totalPss = Integer.parseInt(this.stats.get("summary.total-pss"));
                }
            }
            else{
                this.stats.clear();
                totalPss = memoryInfo[0].getTotalPss();
            }
        }
        return totalPss;
    }

}
