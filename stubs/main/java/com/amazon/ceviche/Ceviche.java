// Stand-in for the device's metrics client, which no registry serves: track writes each event
// to the log, where a run or a test reads what was tracked.
package com.amazon.ceviche;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class Ceviche {
    public static final String TAG = "MetricsClient";

    public static Ceviche with(Context context) {
        return new Ceviche();
    }

    /** Logs the event's name and its props as they are at the call, as a JSON object. */
    public void track(String name, EventProps props) {
        Log.i(TAG, name + " " + new JSONObject(props));
    }
}
