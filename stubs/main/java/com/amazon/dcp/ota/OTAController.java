// Stand-in for the device's update client, which no registry serves: the group of the last update
// check is the system property persist.ota.last_check_group, which a run sets on the device.
package com.amazon.dcp.ota;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

public final class OTAController {
    public static final String LAST_CHECK_GROUP = "persist.ota.last_check_group";

    public OTAController(Context context) {
    }

    public String getLastCheckGroup() throws OTAUnavailableException {
        String group = SystemProperties.get(LAST_CHECK_GROUP);
        if (TextUtils.isEmpty(group)) {
            throw new OTAUnavailableException("No update check recorded");
        }
        return group;
    }

    public void close() {
    }
}
