// Stand-in for the device's identity data store, which no registry serves: it answers the device
// type and serial number from the device's own build values.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Build;

public final class DeviceDataStore {
    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore();
    }

    public String getValue(String key) {
        switch (key) {
            case "DeviceType":
                return Build.MODEL;
            case "Device Serial Number":
                return Build.SERIAL;
            default:
                throw new IllegalArgumentException("Unknown device data key: " + key);
        }
    }
}
